/*
 * Holds a 9-by-10 grid of pieces, draws it, and turns taps into the local player's selection and
 * move. handleTouch maps a tap to a cell, checks the selected piece's canMoveTo and passes an
 * accepted move to players[0].sendMove. movePiece applies a move to cells, and undoMoves walks the
 * moves list backwards to restore earlier moves. The cell-to-pixel mapping uses the same 23-pixel
 * pitch as Piece.setPosition, so repaintCells can redraw just the touched cells.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gui.GameUtil;

public class Board {
    private final int left;
	private final int top;
	private GameCanvas owner;
    private PlayerView[] players= null;
    /**
     * Indexed cells[column][row], with columns 0–8 and rows 0–9; an empty point is null.
     */
    public Piece[][] cells;	//二维坐标
	public final int gridX;
    public final int gridY;
    /**
     * Holds MoveRecord objects oldest first; recordMove appends to the end and undoMoves removes
     * from the end.
     */
    public Vector moves;
    
    private Image boardImage=null;
    
    /**
     * 清除棋盘 
     */
    public void clearBoard(){
        for(int i=0;i<9;i++)
            for(int j=0;j<10;j++)
                cells[i][j]=null;
    }

    public Board(Canvas c,int l,int t,PlayerView[] ps)
    {
        cells = new Piece[9][10];
        moves=new Vector();
        loadImage();
		owner=(GameCanvas)c;
		left = l;	
		top = t;
        gridX = left + 12;
        gridY = top + 12;
		players =ps;
		onLayout();
	}
    
    /**
     * 移动棋子 
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     */
    public void movePiece(int fromX,int fromY,int toX,int toY)
    {
        // The source cell must hold a piece. A captured piece is hidden and dropped from cells,
        // and undoMoves sets visible back on for void records.
        if (cells[toX][toY] != null) {
            cells[toX][toY].visible =false;
        }
        cells[toX][toY] = cells[fromX][fromY];
        cells[toX][toY].setPosition(toX, toY);
        cells[fromX][fromY]= null;
        repaintCells(fromX,fromY,toX,toY);
    }

	public void onLayout() {
	}
	/**
	 * Gives the top-left pixel of a 21-pixel piece image: column 2 with left 0 gives 2*23+12-10 =
	 * 48.
	 */
	public int colToPixel(int column) {
        return column * 23 + gridX -10;
    }
    public int rowToPixel(int row) {
        return row * 23 + gridY -10;
    }
    private void loadImage(){
        try{
            boardImage=Image.createImage("/mimg.png");
        }catch(Exception e){}
    }
    
	public boolean handleTouch(int x, int y) {
	    // Only a tap outside the 208 by 231 area returns false. Taps inside return true even when
	    // they are ignored because of the turn or a busy dialog.
	    if( x<left || x>left+208 || y<top || y>top+231)
	        return false;
	    
	    if(!players[0].isLocalTurn) return true;
        if(owner.busyDialog) return true;
        GameUtil.playAlert();
        // Inverts colToPixel: with left 0, x 50 gives (50-2)/23 = 2, the column drawn from pixel
        // 48. The results are clamped to the grid.
        int cx=(x-left-2)/23; if(cx<0) cx=0;  if(cx>8) cx=8;
        int py=(y-top-2)/23;   if(py<0) py=0;   if(py>9) py=9;
        // If a piece was already selected, its point moves into toX/toY and toShown is turned off.
        // The repaint below then covers both the old and the new selection.
        if(cells[cx][py]!=null&&players[0].isOwn(cells[cx][py])){
            owner.pending=true;
            cells[cx][py].onSelect();
            if(players[0].fromX >=0 && players[0].fromY >=0)
            {
                if(players[0].fromX >=0 && players[0].fromY >=0){
                    players[0].toX = players[0].fromX;
                    players[0].toY = players[0].fromY;
                    players[0].fromX = cx;
                    players[0].fromY = py;
                    players[0].fromShown=true;
                    players[0].toShown=false;
                }
                                       
            }
            else
            {
                players[0].fromX = cx;
                players[0].fromY = py;
                players[0].fromShown=true;
            }
        }else if(cells[cx][py]==null){
            // Empty and hostile targets take the same path. The move is only sent, and isLocalTurn
            // is cleared so later taps are ignored; cells are not changed here.
            if(players[0].fromX >=0 && players[0].fromY >=0) 
                if(players[0].fromX >=0 && players[0].fromY >=0&&cells[players[0].fromX][players[0].fromY].canMoveTo(cells,cx,py))
                {
                    players[0].isLocalTurn = false;
                    players[0].sendMove(players[0].fromX, players[0].fromY, cx, py);
                    players[0].toX = cx;
                    players[0].toY = py;
                    players[0].toShown=true;
                    players[0].marked=true;
                }
        }else if(cells[cx][py]!=null&&!players[0].isOwn(cells[cx][py])) {
            if(players[0].fromX >=0 && players[0].fromY >=0) 
                if(players[0].fromX >=0 && players[0].fromY >=0&&cells[players[0].fromX][players[0].fromY].canMoveTo(cells,cx,py)&&
                        cells[players[0].fromX][players[0].fromY].canMoveTo(cells,cx,py)) 
                {
                    players[0].isLocalTurn = false;
                    players[0].sendMove(players[0].fromX, players[0].fromY, cx, py);
                    players[0].toX = cx;
                    players[0].toY = py;
                    players[0].toShown=true;
                    players[0].marked=true;
                }
        }
        
        repaintCells(players[0].fromX,players[0].fromY,players[0].toX,players[0].toY);
	    return true;
	}
    
    /**
     * 刷新棋子
     */
    public void repaintCells(int fromX,int fromY,int toX,int toY)
    {
        // Nothing is redrawn while loading, and a negative fromX means nothing is selected.
        if(owner.loading) return;
        int x1,x2,y1,y2;
        x1 = colToPixel(fromX);
        y1 = rowToPixel(fromY);
        x2 = colToPixel(toX);
        y2 = rowToPixel(toY);
        if(fromX <0 ) return;
        if(toY < 0)
        {
            owner.repaint(x1,y1,21,21);
        }else{
            // One rectangle covers both cells: from (1,2) to (1,4) gives width 21 and height
            // 2*23+21 = 67.
            owner.repaint(Math.min(x1,x2),Math.min(y1,y2),Math.abs(x2-x1)+21,Math.abs(y2-y1)+21);
        }
    }
    
	/**
	 * Draws in this order: background, grid, sprites, frame, highlights and cursor, then corner
	 * marks. The caller's color is restored at the end.
	 */
	public void paint(Graphics g) {
	    int c = g.getColor();
	    g.setColor(0xefdb84);
	    g.fillRect(left, top, 209, 232);
        drawGrid(g);
        if(!owner.loading){
            players[0].paintSprites(g);
            players[1].paintSprites(g);
        }
        
        g.setColor(0x9c7723);
	    g.drawRect(left, top, 208, 231);
	    g.setColor(0xf7f0cc);
        g.drawRect(left+1, top+1, 206, 229);
        //走棋提示
        g.setColor(0x6600);
        if(!owner.loading){
            players[0].paintHighlights(g);
            players[1].paintHighlights(g);
            if(owner.isReady()&&!owner.isObserver()) players[0].paintCursor(g);
        }
        g.setColor(0);
	    // These corner marks are drawn after the sprites so they stay visible over the players.
	    drawPalaceDiagonal(g,0);
	    drawPalaceDiagonal(g,7);
	    
	    g.setColor(c);
	}
	
	private void drawGrid(Graphics g){
	    int i;
	    g.setColor(0);
	    g.drawRect(gridX-4, gridY-4, 192, 215);
	    g.drawRect(gridX-4+1, gridY-4+1, 190, 213);
        for(i=0;i<10;i++)
        {
            // The ten horizontal lines span 8 gaps (184 pixels), and the nine vertical lines span
            // 9 gaps (207 pixels).
            g.drawLine(gridX, gridY+23*i, gridX+184, gridY+23*i);
            if(i < 9){
                g.drawLine(gridX+23*i,gridY,gridX+23*i,gridY+207);
            }
        }
        g.drawImage(boardImage,gridX+1,gridY+92 + 1, Graphics.TOP | Graphics.LEFT);
        
        drawCrossMark(g,0);
        drawCrossMark(g,7);
        
        drawCornerBrackets(g,1,2,0);
        drawCornerBrackets(g,7,2,0);
        
        // Places marks at columns 0, 2, 4, 6 and 8 on rows 3 and 6. Mask 2 at column 0 and mask 1
        // at column 8 keep the marks inside the grid.
        for(i=0;i<9;i+=2){
            drawCornerBrackets(g,i,3,(i==0?2:(i==8? 1: 0)));
            drawCornerBrackets(g,i,6,(i==0?2:(i==8? 1: 0)));
        }
        
        drawCornerBrackets(g,1,7,0);
        drawCornerBrackets(g,7,7,0);
        
	}

	private void drawCrossMark(Graphics g,int y){
	    g.drawLine(gridX + 69, gridY + 23 * y, gridX + 115, gridY + 23 * (y+ 2));
	    g.drawLine(gridX + 115, gridY + 23 * y, gridX + 69, gridY + 23 * (y+ 2));
	}
    
	/**
	 * Draws short 5-pixel strokes, 5 pixels in from each corner of the square over columns 3–5 and
	 * rows insteadY to insteadY+2.
	 */
	private void drawPalaceDiagonal(Graphics g,int insteadY){
	    g.drawLine(gridX + 69+5, gridY + insteadY * 23+5,gridX + 69+5+5,gridY+ insteadY * 23+5+5);
	    g.drawLine(gridX + 115-5-5, gridY + (insteadY+2) * 23-5-5,gridX + 115-5,gridY+ (insteadY+2) * 23-5);
	    g.drawLine(gridX + 115-5, gridY + insteadY * 23+5,gridX + 115-5-5,gridY+ insteadY * 23+5+5);
	    g.drawLine(gridX + 69+5+5, gridY + (insteadY+2) * 23-5-5,gridX + 69+5,gridY+ (insteadY+2) * 23-5);
	}

    /**
     * Draws L-shaped marks 2 pixels off the point. Mask 2 skips the left pair, mask 1 skips the
     * right pair, and any other value draws both.
     */
    private void drawCornerBrackets(Graphics g,int insteadX,int insteadY,int forbidMask){
        int x=insteadX * 23+gridX;
        int y=insteadY * 23+gridY;
        if(forbidMask != 2){
            g.drawLine(x-2-5, y-2,x-2,y-2);
            g.drawLine(x-2, y-2,x-2,y-2-4);
            
            g.drawLine(x-2, y+2,x-2-5,y+2);
            g.drawLine(x-2, y+2,x-2,y+2+4);
        }
        
        if(forbidMask != 1){
            g.drawLine(x+2, y-2,x+2+5,y-2);
            g.drawLine(x+2, y-2,x+2,y-2-4);
            
            g.drawLine(x+2, y+2,x+2+5,y+2);
            g.drawLine(x+2, y+2,x+2,y+2+4);
        }
    }
    public void recordMove(PlayerView player,Piece piece,int fx,int fy,int tx,int ty){
        moves.addElement(new MoveRecord(player,piece,fx,fy,tx,ty));
    }
    /**
     * 悔棋  
     */
    public boolean undoMoves(int cnt){
        // Newest records are undone first. Void records restore their taken piece without
        // counting, each move record uses one of cnt, and the loop stops at the first move record
        // once cnt reaches 0. For a move record, piece is the piece that moved.
        if(moves.size()+1<cnt) return false;
        // Returns false without changes only when cnt exceeds the record count by more than one.
        // Otherwise it returns true, even if fewer moves were found.
        MoveRecord m=null;
        for(int i=moves.size()-1;i>=0;i--){
            m=(MoveRecord)moves.elementAt(i);//undo Move
            // For example, take records [move R, void Q at (0,5), move P from (0,0) to (0,5)] with
            // cnt 1. P goes back to (0,0), (0,5) is cleared and cnt falls to 0. Then Q is shown at
            // (0,5) again, and R ends the loop.
            if(m.isVoid()||cnt>0){
                if(m.isVoid()){
                    // A void record is restored without setPosition, so the piece keeps the col,
                    // row and pixel place it already had.
                    m.piece.visible=true;
                    cells[m.fromX][m.fromY]= m.piece;
                }else{
                    cnt--;
                    cells[m.fromX][m.fromY]= m.piece;
                    m.piece.setPosition(m.fromX, m.fromY);
                    cells[m.toX][m.toY]= null;
                }
                moves.removeElementAt(i);
            }else break;
        }
        return true;
    }
	
}
