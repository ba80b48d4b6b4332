/*
 * A two-seat table view for the game room. Each seat view holds the PlayerInfo seated there.
 * Construction loads the table and play images shared by all boards, then creates both seats as
 * children. layout moves the board and re-places each seat at an offset from the board's corner.
 * paint draws the table, the play overlay when state is 2, the seats, and a yellow frame when the
 * board is current and active. The seat accessors accept only indexes 0 and 1.
 */
package room;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gui.ComponentGroup;
import gui.Rect;
import gui.UiUtil;

public class ChessBoard extends ComponentGroup {
    /**
     * Static, so every board shares one size; each construction resets it from the loaded table
     * image.
     */
    public static int boardWidth;
    public static int boardHeight;
    public boolean highlighted=false;
    /**
     * Loaded by the first loadImages call and reused by every later board.
     */
    private static Image tableImage=null;
    private static Image playImage=null;
    /**
     * paint draws the play overlay only when this is 2; clear sets it back to 0.
     */
    protected byte state;
    protected boolean ownTable;
    protected  int index;

     /**
      * initBoard creates this with two entries, so the valid seat indexes are 0 and 1.
      */
     public PlayerView [] seats;

     public ChessBoard(int id) {
         initBoard(id);
    }

     /**
      * Out-of-range ids are ignored and return false; getPlayer and getSlot return null for them.
      */
     public boolean setPlayer(int id,PlayerInfo user) {
         if( id<0 || id>= seats.length ){
             return false;
        }else{
            seats[id].player=user;
            return true;
        }
    }

    public PlayerInfo getPlayer(int index){
        if( index<0 || index>= seats.length ){
            return null;
        }else{
            return seats[index].player;
        }
    }
    public PlayerView getSlot(int id){
        if( id<0 || id>= seats.length ){
            return null;
        }else{
            return seats[id];
        }
    }

    /**
     * Empties both seats but keeps the seat views as children, and resets state so the play
     * overlay stops being drawn.
     */
    public void clear(){
         for( int i=0; i<seats.length;++i ){
           seats[i].player=null;
        }
        state=0;
    }

    /**
     * Slots are placed relative to bounds. initBoard places them before the bounds are known, and
     * this repeats the placement once bounds is updated.
     */
    public void layout(Rect rect) {
        bounds.setBounds(rect.x, rect.y, rect.width,rect.height);
        for( int i=0; i<seats.length; ++i ){
            layoutSeat(i);
        }
    }
    /**
     * A seat's corner is the board origin plus the x and y offsets from one row of
     * UiUtil.layoutTable, and its size is that row's width and height. With the board at (10,20)
     * and a row starting (5,8), the seat lands at (15,28). An index with no case keeps its bounds.
     */
    private void layoutSeat(int i){
        switch(i){
            case 0:seats[i].setBounds(bounds.x+ UiUtil.layoutTable[0][0], bounds.y+UiUtil.layoutTable[0][1],
                    UiUtil.layoutTable[0][2],UiUtil.layoutTable[0][3]);break;

            case 1:seats[i].setBounds(bounds.x+ UiUtil.layoutTable[2][0], bounds.y+UiUtil.layoutTable[2][1],
                    UiUtil.layoutTable[2][2],UiUtil.layoutTable[2][3]);break;
            case 2:seats[i].setBounds(bounds.x+ UiUtil.layoutTable[2][0], bounds.y+UiUtil.layoutTable[2][1],
                    UiUtil.layoutTable[2][2],UiUtil.layoutTable[2][3]);break;
            case 3:seats[i].setBounds(bounds.x+ UiUtil.layoutTable[3][0], bounds.y+UiUtil.layoutTable[3][1],
                    UiUtil.layoutTable[3][2],UiUtil.layoutTable[3][3]);break;
        }
    }
    /**
     * tag is not declared here, so this ORs a fixed bit pattern into the field inherited from
     * ComponentGroup. Seats are first placed against the current bounds, and layout repeats that
     * later.
     */
    private void initBoard(int index){
        tag|=0x30000;
        this.index=index;
        loadImages();
        seats=new PlayerView[2];
        for( int i=0; i<seats.length; ++i ){
            seats[i]=new PlayerView(i);
            layoutSeat(i);
            addChild(seats[i]);
        }
    }

    /**
     * Only the first call reads the files. Any exception while loading is rethrown as
     * OutOfMemoryError, so a missing image aborts construction of the board.
     */
    private void loadImages() throws OutOfMemoryError {
        try{
            if( null==tableImage ){
                tableImage=Image.createImage("/table.png");
                playImage=Image.createImage("/play.png");
            }
            if( null==tableImage ) return;
            boardWidth = tableImage.getWidth();
            boardHeight = tableImage.getHeight();
        }catch(Exception e){
            throw new OutOfMemoryError();
        }
    }
    public void paint(Graphics graphics) {
        int x=bounds.x;
        int y=bounds.y;

        // The table is drawn first, then the overlay, then the seat children, and the frame last
        // so it sits on top.
        graphics.drawImage(tableImage, x, y, Graphics.TOP|Graphics.LEFT);
        if( 2==state && null!=playImage){
            graphics.drawImage(playImage, x+UiUtil.playImageOffset[0], y+UiUtil.playImageOffset[1], Graphics.TOP|Graphics.LEFT);
        }
        super.paint(graphics);

        // drawRect covers width+1 pixels. With width 100, the outer line spans x to x+99 and the
        // inner one x+1 to x+98, so both stay inside bounds.
        if( isCurrent() && active ){
            graphics.setColor(0xffff00);
            graphics.drawRect(bounds.x+1, bounds.y+1, bounds.width-3, bounds.height-3);
            graphics.setColor(0xffff80);
            graphics.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
         }
    }

    public void redrawSeat(int id) {
        if( id<0 || id>= seats.length ) return;
        seats[id].requestRedraw();
    }
    /**
     * True when any seated player is playing (status 2); empty slots are skipped.
     */
    public boolean hasSelection() {
            for(int i = 0; i < seats.length;++i)        {
                if(seats[i].player!=null && seats[i].player.status == 2){
                    return true;
                }
        }
        return false;
    }
}
