/*
 * Stores one move, or one captured piece, on Board.moves so that undoMoves can reverse it. A
 * record with toX -1 is void and only names a piece to show again at fromX, fromY.
 */
package game;

public class MoveRecord {
   
    /**
     * 走棋的一方
     */
    public final PlayerView player;

    /**
     * 悔棋时要放回原位的棋子
     */
    public final Piece piece;
    /**
     * 原来的位置  
     */
    public final int fromX;
    /**
     * 原来的位置  
     */
    public final int fromY;
    /**
     * 目标位置  
     */
    public final int toX;
    /**
     * 目标位置  
     */
    public final int toY;
    
    
    public MoveRecord(PlayerView player,Piece piece,int fromX,int fromY,int toX,int toY){
        this.player=player;
        this.piece=piece;
        this.fromX=fromX;this.fromY=fromY;
        this.toX=toX;this.toY=toY;
        
    }
    /**
     * Copies the move into the player's from/to highlight fields and returns true; a void record
     * changes nothing.
     */
    public boolean apply() {
        if(isVoid()) return false;
        player.fromShown=true;
        player.toShown=true;
        player.fromX=fromX;
        player.fromY=fromY;
        player.toX=toX;
        player.toY=toY;
        return true;
    }

    // 目标为-1 表示记录的是被吃掉的棋子
    public boolean isVoid() {
        return toX==-1;
    }
}
