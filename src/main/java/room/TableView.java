package room;

import javax.microedition.lcdui.Graphics;

import gui.ComponentGroup;
import gui.Rect;
import gui.ScrollBar;

/**
 * The tables of the current room in rows, with a scroll bar at the right edge. Only the whole
 * rows that fit are shown, from the row of pageStart on.
 */
public class TableView extends ComponentGroup {
    public ChessBoard[] tables;
    /** First table shown; always the first of a row. */
    int pageStart;
    int columns;
    int pageSize;
    ScrollBar scrollBar = new ScrollBar();

    public TableView() {
        // Not a child, so focus never lands on it, but its repaints go through this view.
        scrollBar.setContainer(this);
    }

    /**
     * Builds count empty tables and focuses the first seat of the first table.
     */
    public void setTableCount(int count) {
        removeAllChildren();
        tables = new ChessBoard[count];
        for (int i = 0; i < count; i++) {
            tables[i] = new ChessBoard(i);
            addChild(tables[i]);
        }
        // The board size is known once a board has loaded the table image.
        columns = (getWidth() - 4) / ChessBoard.boardWidth;
        pageSize = columns * (getHeight() / ChessBoard.boardHeight);
        scrollBar.setBounds(getX() + getWidth() - 4, getY(), 4, getHeight());
        scrollBar.setRange(0, (count + columns - 1) / columns * ChessBoard.boardHeight);
        tables[0].focusChild(tables[0].getSlot(0));
    }

    public int getTableCount() {
        return tables.length;
    }

    /**
     * Places every table by its row counted from the page's first row, so tables off the page lie
     * outside the view and their repaints fall outside the screen.
     */
    public void refreshTables() {
        int cell = (getWidth() - 4) / columns;
        Rect rect = new Rect(0, 0, ChessBoard.boardWidth, ChessBoard.boardHeight);
        for (int i = 0; i < tables.length; i++) {
            rect.x = getX() + i % columns * cell + (cell - rect.width) / 2;
            rect.y = getY() + (i / columns - pageStart / columns) * rect.height;
            tables[i].layout(rect);
        }
        scrollBar.setValue(pageStart / columns * rect.height);
        requestRedraw();
    }

    /**
     * Shows the page whose first row holds the given table.
     */
    public void setPageStart(int index) {
        pageStart = index - index % columns;
        refreshTables();
    }

    public ChessBoard getTable(int index) {
        return index < 0 || index >= tables.length ? null : tables[index];
    }

    public ChessBoard getFocusedTable() {
        return (ChessBoard) getFocusedChild();
    }

    public void selectTable(ChessBoard table) {
        focusChild(table);
    }

    /**
     * When entered, scrolls by whole rows so that the table is on the page.
     */
    public void scrollToTable(int index, boolean entered) {
        if (entered && index < pageStart)
            setPageStart(index);
        else if (entered && index >= pageStart + pageSize)
            setPageStart(index - pageSize + columns);
    }

    /**
     * Null for a table or seat out of range, -1 included.
     */
    public PlayerInfo getSeat(int table, int seat) {
        ChessBoard board = getTable(table);
        return board == null ? null : board.getPlayer(seat);
    }

    public void setSeat(int table, int seat, PlayerInfo player) {
        tables[table].setPlayer(seat, player);
    }

    /**
     * Repaints one seat.
     */
    public void updateSeat(int table, int seat) {
        tables[table].redrawSeat(seat);
    }

    public void paint(Graphics g) {
        for (int i = pageStart; i < tables.length && i < pageStart + pageSize; i++)
            tables[i].paint(g);
        scrollBar.paint(g);
    }
}
