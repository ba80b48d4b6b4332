package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import gui.CanvasView;
import gui.GameUtil;
import gui.LabelWidget;
import gui.MarqueeLabel;
import gui.Rect;
import gui.TextItem;
import gui.UiUtil;
import gui.Widget;

/**
 * The room screen: the tables above, the server and room name in a status bar below. Keys and
 * touch move the focus from seat to seat; FIRE, a soft key or a touch on a seat opens the menu of
 * the focused seat, which drives the lobby's requests.
 */
public class RoomCanvas extends Canvas {
    /**
     * The pop-up menu: a title line and one label per entry.
     */
    public static class Menu extends TextItem {
        public boolean open = false;

        public Menu(Canvas canvas) {
            super(canvas);
        }

        Widget itemAt(int x, int y) {
            for (int i = 0; i < childCount; i++) {
                if (hit(children[i], x, y))
                    return children[i];
            }
            return null;
        }
    }

    private static final int SIT = 0, WATCH = 1, STAND = 2, READY = 3, INFO = 4, ROOM = 5, MEMBER = 6, EXIT = 7;
    private static final String[] ITEM_TEXT = { "坐下", "旁观", "站起", "准备", "玩家信息", "换房间", "注册会员", "退出" };

    public ServerLobby lobby;
    public TableView tableView;
    public MarqueeLabel statusBar;
    public Menu menu;
    private GLWorld world;
    private CanvasView view;
    private LabelWidget[] items = new LabelWidget[ITEM_TEXT.length];
    /** The seat the open menu belongs to. */
    private PlayerView menuSeat;
    /** True while a request waits for its answer; input is ignored. */
    private boolean paused = false;

    public RoomCanvas(GLWorld world) {
        this.world = world;
        UiUtil.setFullScreen(this, true);
        int barHeight = UiUtil.fontHeight + 2;
        view = new CanvasView(this);
        tableView = new TableView();
        tableView.setBounds(0, 0, UiUtil.screenWidth, UiUtil.screenHeight - barHeight);
        view.addChild(tableView);
        statusBar = new MarqueeLabel(new Rect(0, UiUtil.screenHeight - barHeight, UiUtil.screenWidth, barHeight));
        statusBar.selectable = false;
        view.addChild(statusBar);
        menu = new Menu(this);
        for (int i = 0; i < items.length; i++)
            items[i] = new LabelWidget(ITEM_TEXT[i]);
    }

    static boolean hit(Widget w, int x, int y) {
        return x >= w.getX() && y >= w.getY() && x < w.getX() + w.getWidth() && y < w.getY() + w.getHeight();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Focuses the seat, bringing its table onto the page, when focus is set; repaints it either way.
     */
    public void highlightSeat(PlayerView seat, boolean focus) {
        if (focus) {
            tableView.scrollToTable(seat.getTable().index, true);
            seat.getTable().focusChild(seat);
        }
        seat.requestRedraw();
    }

    /**
     * Opens the menu of the seat ref with its top at y, or closes it when show is false. The
     * entries are those that fit the seat and the user's own state.
     */
    public void showMenu(int y, Object ref, boolean show) {
        menu.open = show;
        menuSeat = (PlayerView) ref;
        if (show) {
            ChessBoard table = menuSeat.getTable();
            PlayerInfo player = menuSeat.player;
            PlayerInfo self = lobby.selfPlayer;
            menu.removeAllChildren();
            menu.setText("第" + (table.index + 1) + "桌");
            addItem(SIT, player == null && table.state != 2);
            addItem(WATCH, player != null && table.state == 2 && self.tableIndex < 0);
            addItem(STAND, self.tableIndex >= 0);
            addItem(READY, self.status == 1 && !self.ready);
            addItem(INFO, player != null && player.status != 66);
            addItem(ROOM, true);
            addItem(MEMBER, !GameUtil.guest);
            addItem(EXIT, true);
            menu.setBounds((UiUtil.screenWidth - menu.getWidth()) / 2,
                    Math.min(y, UiUtil.screenHeight - menu.getHeight()), 0, 0);
            menu.focusFirst();
        }
        repaint();
    }

    private void addItem(int index, boolean shown) {
        if (shown)
            menu.setItem(items[index]);
    }

    private void openMenu() {
        PlayerView seat = (PlayerView) tableView.getFocusedTable().getFocusedChild();
        showMenu(seat.getY() + seat.getHeight(), seat, true);
    }

    /**
     * Runs a menu entry. A guest who sits is asked to register instead; watching is a sit request
     * for a seat of a playing table.
     */
    private void choose(Widget item) {
        PlayerView seat = menuSeat;
        int i = 0;
        while (items[i] != item)
            i++;
        showMenu(0, null, false);
        short table = (short) seat.getTable().index;
        short seatIndex = (short) seat.seatIndex;
        switch (i) {
        case SIT:
            if (GameUtil.guest)
                lobby.promptRegister();
            else
                lobby.sitAt(table, seatIndex);
            break;
        case WATCH:
            lobby.sendMoveRequest((short) 1, table, seatIndex);
            break;
        case STAND:
            lobby.sendMoveRequest((short) 0, (short) -1, (short) -1);
            break;
        case READY:
            lobby.sendReady();
            break;
        case INFO:
            GameUtil.showUser(seat.player, seat.player.self);
            break;
        case ROOM:
            lobby.showRoomPicker();
            break;
        case MEMBER:
            GameUtil.showPrompt("注册会员需要会员卡号和密码,您现在就要注册会员吗?", lobby, 5, 2);
            break;
        case EXIT:
            world.exitGame();
            break;
        }
    }

    /**
     * Moves the focus by step seats, counting two seats a table, row by row.
     */
    private void moveFocus(int step) {
        ChessBoard table = tableView.getFocusedTable();
        int i = table.index * 2 + ((PlayerView) table.getFocusedChild()).seatIndex + step;
        if (i >= 0 && i < tableView.getTableCount() * 2)
            highlightSeat(tableView.tables[i / 2].getSlot(i % 2), true);
    }

    protected void paint(Graphics g) {
        g.setColor(UiUtil.backgroundColor);
        g.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
        view.paintView(g);
        if (menu.open)
            menu.paintView(g);
    }

    protected void keyPressed(int keyCode) {
        if (paused)
            return;
        // Soft keys are checked first: their codes need not have a game action.
        boolean softKey = keyCode == -6 || keyCode == -7;
        int action = softKey ? 0 : getGameAction(keyCode);
        if (menu.open) {
            if (softKey)
                showMenu(0, null, false);
            else if (action == UP)
                menu.focusPrevious();
            else if (action == DOWN)
                menu.focusNext();
            else if (action == FIRE)
                choose(menu.getFocusedChild());
        } else if (softKey || action == FIRE) {
            openMenu();
        } else if (action == LEFT || action == RIGHT) {
            moveFocus(action == LEFT ? -1 : 1);
        } else if (action == UP || action == DOWN) {
            moveFocus((action == UP ? -2 : 2) * tableView.columns);
        }
    }

    /**
     * A touch on a seat focuses it and opens its menu; a touch on the scroll bar goes to the table
     * at that height of the list. With the menu open, a touch on an entry runs it and any other
     * touch closes the menu.
     */
    protected void pointerPressed(int x, int y) {
        if (paused)
            return;
        if (menu.open) {
            Widget item = menu.itemAt(x, y);
            if (item == null)
                showMenu(0, null, false);
            else
                choose(item);
        } else if (hit(tableView.scrollBar, x, y)) {
            highlightSeat(tableView.tables[tableView.getTableCount() * (y - tableView.getY()) / tableView.getHeight()].getSlot(0), true);
        } else {
            for (int i = tableView.pageStart; i < tableView.getTableCount() && i < tableView.pageStart + tableView.pageSize; i++) {
                for (int s = 0; s < 2; s++) {
                    if (hit(tableView.tables[i].getSlot(s), x, y)) {
                        highlightSeat(tableView.tables[i].getSlot(s), true);
                        openMenu();
                        return;
                    }
                }
            }
        }
    }
}
