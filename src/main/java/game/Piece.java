/*
 * Holds one piece's kind, side, grid point and pixel place, draws its image, and judges moves on a
 * Piece[column][row] grid. canMoveTo first rejects any move that wouldFaceKing reports, then
 * checks the movement pattern for the kind. Only kind 6 looks at what stands on the target. draw
 * uses the pixel place that setPosition derives from offsetX and offsetY.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Piece {
    private Canvas canvas;
    private int offsetX;
    private int offsetY;
    private Image image;
    public int kind;
    public int col;
    public int row;
    public int side;
    public boolean visible=true;
	
	public Piece(Canvas c,int offsetx,int offsety){
        canvas=c;
        offsetX=offsetx;offsetY=offsety;
    }
    public void setImage(Image img){
        image=img;
    }
    public void setPosition(int x,int y){
        col=x;row=y;
        // Uses the same formula as Board.colToPixel when offsetX is gridX: column 3 with offset 12
        // gives 3*23+12-10 = 71.
        this.x=col*23+offsetX-10;
        this.y=row*23+offsetY-10;
    }

    private int x,y;
    
    public void draw(Graphics g){
        if(visible) g.drawImage(image,x,y,Graphics.TOP | Graphics.LEFT);
    }
    public void onSelect(){
        
    }
    /**
     * For kind 5 this is true when column tx holds another kind-5 piece with no piece strictly
     * between it and row ty. For other kinds it is true when this piece is the only one between
     * two kind-5 pieces in its column and the move leaves the column.
     */
    private boolean wouldFaceKing(Piece[][] ps,int tx,int ty){
        //检查是否将帅相望
        int i=0;
        if(kind==5){
            for(i=0;i<10;i++){
                if(ps[tx][i]!=null&&ps[tx][i].kind==5&&ps[tx][i]!=this){
                    // Scans the open range between the two rows; with the other piece at row 0 and
                    // ty 9 it checks rows 1 to 8.
                    int k=((i>ty)?ty:i)+1;
                    boolean blocked=false;
                    int end=(i>ty)?i:ty;
					for(;k<end;k++){
                        if(ps[tx][k]!=null) {
                            blocked=true;break;
                        }
                    }
                    if(!blocked) return true;
                    return false;
                }
            }
            return false;
        }
        int generals=0,spanCount=0;
        boolean inSpan=false,inside=false;
        // Walks this piece's column from row 0, counting pieces from the first kind-5 piece
        // through the second. A count of 3 with both found means exactly one piece stands between
        // them, and inside checks that this piece is that one.
        for(i=0;i<10;i++){
            if(ps[col][i]!=null){                
                if(ps[col][i].kind==5)  {
                    generals++;
                    inSpan=true;
                }
                if(inSpan) spanCount++;
                if(inSpan&&ps[col][i]==this) inside=true;
                if(generals==2) break;
            }
        }
        if(spanCount==3&&generals==2&&inside&&tx!=col) return true;
        return false;
    }
    public boolean canMoveTo(Piece[][] ps,int tx,int ty){
        if(wouldFaceKing(ps,tx,ty)) return false;
		switch(kind){
			case 1:
                // countBetweenRows counts pieces between the two rows of column tx, and
                // countBetweenColumns counts pieces between the two columns of row ty.
                if(col==tx&&countBetweenRows(ps,tx,ty)==0) return true;
                else if(row==ty&&countBetweenColumns(ps,tx,ty)==0) return true;
                break;
			// The adjacent orthogonal point must be empty before either of its two targets counts;
			// from (4,5), a blocked (4,4) rules out (3,3) and (5,3).
			case 2:
                if(!isOffBoard(col,row-1)&&ps[col][row-1]==null){
                    if(isSamePoint(col-1,row-2,tx,ty)) return true;
                    if(isSamePoint(col+1,row-2,tx,ty)) return true;
                }
                if(!isOffBoard(col+1,row)&&ps[col+1][row]==null){
                    if(isSamePoint(col+2,row-1,tx,ty)) return true;
                    if(isSamePoint(col+2,row+1,tx,ty)) return true;
                }
                if(!isOffBoard(col,row+1)&&ps[col][row+1]==null){
                    if(isSamePoint(col+1,row+2,tx,ty)) return true;
                    if(isSamePoint(col-1,row+2,tx,ty)) return true;
                }
                if(!isOffBoard(col-1,row)&&ps[col-1][row]==null){
                    if(isSamePoint(col-2,row-1,tx,ty)) return true;
                    if(isSamePoint(col-2,row+1,tx,ty)) return true;
                }
                break;
			// Applies only to targets in rows 5–9: two diagonal steps with the midpoint empty.
			// From (2,9) to (4,7), the point (3,8) must be empty.
			case 3:
                if(ty>4){
                    if(!isOffBoard(col-1,row-1)&&ps[col-1][row-1]==null&&
                        isSamePoint(col-2,row-2,tx,ty)) return true;
                    if(!isOffBoard(col+1,row-1)&&ps[col+1][row-1]==null&&
                        isSamePoint(col+2,row-2,tx,ty)) return true;
                    if(!isOffBoard(col-1,row+1)&&ps[col-1][row+1]==null&&
                        isSamePoint(col-2,row+2,tx,ty)) return true;
                    if(!isOffBoard(col+1,row+1)&&ps[col+1][row+1]==null&&
                        isSamePoint(col+2,row+2,tx,ty)) return true;
                }
                break;
			// Allows one diagonal step whose target lies in columns 3–5, rows 7–9.
			case 4:
                if(inPalace(tx,ty)){
                    if(isSamePoint(col-1,row-1,tx,ty)) return true;
                    if(isSamePoint(col+1,row-1,tx,ty)) return true;
                    if(isSamePoint(col-1,row+1,tx,ty)) return true;
                    if(isSamePoint(col+1,row+1,tx,ty)) return true;
                }
                break;
			// Allows one orthogonal step inside the same area.
			case 5:
                if(inPalace(tx,ty)){
                    if(isSamePoint(col,row-1,tx,ty)) return true;
                    if(isSamePoint(col,row+1,tx,ty)) return true;
                    if(isSamePoint(col-1,row,tx,ty)) return true;
                    if(isSamePoint(col+1,row,tx,ty)) return true;
                }
                break;
			// screens is the number of pieces that must stand between: 0 to move to an empty
			// point, 1 to land on a piece of the other side. A target of the same side is refused.
			case 6:
                int screens=0;
                if(ps[tx][ty]!=null)
                {
                    if(ps[tx][ty].side==this.side) return false;
                    else screens=1;
                }
                if(this.col==tx&&countBetweenRows(ps,tx,ty)==screens) return true;
                else if(this.row==ty&&countBetweenColumns(ps,tx,ty)==screens) return true;
                break;
			// One step toward row 0 is always a candidate. Sideways steps count only when the
			// target is in rows 0–4, so (4,5) to (4,4) passes and (4,5) to (3,5) does not.
			case 7:
                if(ty>4){
                    if(isSamePoint(col,row-1,tx,ty)) return true;
                }
                else{
                    if(isSamePoint(col,row-1,tx,ty)) return true;
                    if(isSamePoint(col-1,row,tx,ty)) return true;
                    if(isSamePoint(col+1,row,tx,ty)) return true;
                    
                }
                break;
		}
		return false;
	}
	
	private boolean isOffBoard(int tx,int ty){
		return tx<0||tx>8||ty<0||ty>9;
	}
	private boolean inPalace(int tx,int ty){
		return tx>=3&&tx<=5&&ty>=7&&ty<=9;
	}
	
	private boolean isSamePoint(int tx1,int ty1,int tx2,int ty2){
        return tx1==tx2&&ty1==ty2;
    }
    /**
     * Counts pieces strictly between row and ty in column tx. Row 2 to ty 7 checks rows 3 to 6,
     * and adjacent rows give 0.
     */
    private int countBetweenRows(Piece[][] ps,int tx,int ty){
		int i=((row>ty)?ty:row)+1;
		int j=((row>ty)?row:ty);
		int count=0;
		for(;i<j;i++) {
            if(ps[tx][i]!=null) count++;
        }
		return count;
	}
	/**
	 * Does the same count along row ty, between col and tx.
	 */
	private int countBetweenColumns(Piece[][] ps,int tx,int ty){
		int i=((col>tx)?tx:col)+1;
		int j=((col>tx)?col:tx);
		int count=0;
		for(;i<j;i++)
            if(ps[i][ty]!=null) count++;
		return count;
	}
}
