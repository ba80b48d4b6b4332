/*
 * Runs the in-game screen of a two-seat networked board game on an MIDP Canvas. At construction it
 * slices sprite strips into single-frame images and builds two PlayerView panels that share one
 * Board through the players array. enter must run first, because it sets state, which isObserver
 * and most other methods read. Keys, touches and menu commands open dialogs through newDialog, and
 * the chosen answer returns through handleAction, which sends the request or reply through Match.
 * Shared flags such as loading, busyDialog, hostTurn and locked decide which actions are accepted
 * and which status banner or alert is shown.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import chat.ChatRoom;

import gui.AccountRecord;
import gui.GameUtil;
import gui.RecordSettings;
import gui.UiUtil;

import room.PlayerInfo;
import room.ServerLobby;

/**
 * Also serves as its own CommandListener; setMenu registers it again after each change to the
 * command set.
 */
public class GameCanvas extends Canvas implements CommandListener {

    private MIDlet midlet;
    /**
     * Fills the canvas background and sits behind each sliced frame, so any see-through pixels in
     * the strips blend with the canvas.
     */
    private int bgColor = 0xE0E0F0;
    public Display display;
    public Match match;
    /**
     * Slot 0 is always the local or first-watched seat and slot 1 the other seat; playerFor keeps
     * this mapping.
     */
    public PlayerView[] players = new PlayerView[2];
    /**
     * Board receives the array before either slot is filled. The constructor fills both slots
     * afterwards, and Board sees them through the same array reference.
     */
    public Board board = new Board(this, 0x1a, 0x12, players);
    private Command cancelCmd = new Command("取消", Command.OK, 2);
    private Command okCmd = new Command("确定", Command.OK, 2);
    /**
     * Holds the three chat-icon frames that drawChatIcon selects between.
     */
    private Image[] chatIcons = new Image[3];
    private Image[] boyGirlImages = new Image[2];
    private Image[] sideIcons = new Image[2];
    private Image[][] sideFrames = new Image[2][7];
    private Image breakImage = null;
    private Image[] spareImages = new Image[3];
    private Image waitImage = null;
    private Image[] numberImages = new Image[11];
    private Image[] smallNumberImages = new Image[10];
    private Image kaiImage = null;
    public ServerLobby lobby;
    public AccountRecord state;
    /**
     * Holds whatever was on the display when enter ran; isCurrent compares the display against it.
     */
    public Displayable previous = null;
    /**
     * Index 0 is cancel and index 1 is confirm; handleAction treats choice 1 as acceptance.
     */
    private static final String[] yesNoLabels = new String[]{"取消", "确定"};
    /**
     * Counts as a move for hasMoves even while board.moves is empty; an accepted type 109 dialog
     * clears it.
     */
    public boolean pending = false;
    /**
     * Set by alert when a response arrives while hostTurn is set, in place of showing it.
     */
    public boolean messageQueued = false;
    private String[] settingsItems = new String[]{"声音提示开", "禁用聊天室"};
    private Form settingsForm;
    private ChoiceGroup settingsChoice;
    /**
     * canRegret, canDraw and canStart decide whether the matching menu command opens its dialog or
     * only shows the "cannot use" notice.
     */
    public boolean canRegret = true;
    public boolean canDraw = true;
    public boolean canResign = true;
    public boolean canStart = true;
    /**
     * Starts true after resetGame and is cleared only in onShow. While it is set, Start, regret,
     * resign, draw and swap are ignored, and drawStatus shows the receiving banner.
     */
    public boolean loading = true;
    /**
     * Set when a request goes out and cleared by a direction-1 alert. While it is set, the same
     * commands as loading are ignored, and the waiting banner is drawn.
     */
    public boolean busyDialog;
    private ChatRoom chatScreen;
    public int chatMode;
    private boolean chatOpened;
    private boolean newChatMessage;
    private boolean inChat;
    /**
     * Screen to restore when the chat room reports event 2; it is cleared after use.
     */
    public Displayable returnTo;
    public boolean hostTurn;
    private boolean gameOverShown = false;
    /**
     * Set after this side surrenders; while it is set, the back command does nothing for a seated
     * player.
     */
    public boolean locked = false;
    private Command backCmd = new Command("返回", Command.OK, 2);
    private Command settingsCmd = new Command("设置", Command.OK, 2);
    private Command helpCmd = new Command("帮助", Command.OK, 2);
    private Command startCmd = new Command("开始", Command.OK, 2);
    private Command regretCmd = new Command("悔棋", Command.OK, 2);
    private Command resignCmd = new Command("认输", Command.OK, 2);
    private Command drawCmd = new Command("和棋", Command.OK, 2);
    private Command swapCmd = new Command("交换", Command.OK, 2);
    private Command chatCmd = new Command("聊天室", Command.OK, 2);
    private Command opponentCmd = new Command("对方", Command.OK, 2);
    private Command selfCmd = new Command("本方", Command.OK, 2);
    /**
     * Used for observers. Every entry also appears in fullMenu, so removing fullMenu in setMenu
     * clears either set.
     */
    private Command[] compactMenu = new Command[]{this.settingsCmd, this.backCmd, this.helpCmd, this.chatCmd, this.selfCmd, this.opponentCmd};
    private Command[] fullMenu = new Command[]{this.startCmd, this.backCmd, this.settingsCmd, this.chatCmd, this.helpCmd, this.selfCmd, this.opponentCmd, this.regretCmd, this.resignCmd, this.drawCmd, this.swapCmd};

    /**
     * Images must load before the PlayerViews are built. breakImage, waitImage and kaiImage are
     * passed as references that are null until loadImages assigns them.
     */
    public GameCanvas(MIDlet midlet, ServerLobby lobby) {
        // Passing false keeps the command bar visible so the menu commands can be reached.
        UiUtil.setFullScreen(this, false);
        this.midlet = midlet;
        this.lobby = lobby;
        display = Display.getDisplay(midlet);
        loadChatIcons();
        loadImages();
        // The remote or second view's panel sits near the top at y 20; the local view at y 161 is
        // below the board.
        players[1] = new PlayerView(1, this, board, 0, 20, boyGirlImages, sideIcons, sideFrames, breakImage, waitImage, numberImages, smallNumberImages, kaiImage);
        players[0] = new PlayerView(0, this, board, 0, 161, boyGirlImages, sideIcons, sideFrames, breakImage, waitImage, numberImages, smallNumberImages, kaiImage);
    }

    /**
     * Cuts the chat strip into three 20x17 frames. The icon is drawn, repainted and hit-tested at
     * (1, 130) with that same size, so all four places must change together.
     */
    private void loadChatIcons() {
        Image img = null;
        Graphics g = null;
        int w = 0;
        int h = 0;
        // A failure anywhere here leaves the slots that have not yet been filled null.
        try {
            w = 0x14;
            h = 17;
            img = Image.createImage("/chat.png");
            for (int i = 0; i < 3; i++) {
                chatIcons[i] = Image.createImage(w, h);
                g = chatIcons[i].getGraphics();
                g.setColor(bgColor);
                g.fillRect(0, 0, w, h);
                // Drawing the strip at -i*w moves frame i to the origin, and the small image clips
                // the rest. For example, i 2 draws at -40, so strip columns 40 to 59 fill the
                // icon.
                g.drawImage(img, -i * w, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each resource group sits in its own try block, so one missing or bad file does not stop the
     * other groups from loading.
     */
    private void loadImages() {
        Image img = null;
        Graphics g = null;
        int w = 0;
        int h = 0;
        try {
            w = 24;
            h = 24;
            // The strip holds two 24x24 frames side by side.
            img = Image.createImage("/boygirl.png");
            for (int i = 0; i < 2; i++) {
                boyGirlImages[i] = Image.createImage(w, h);
                g = boyGirlImages[i].getGraphics();
                g.setColor(bgColor);
                g.fillRect(0, 0, w, h);
                g.drawImage(img, -i * w, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
        try {
            w = 9;
            h = 9;
            img = Image.createImage("/num.png");
            // Worked example: i 0 draws at -9 and takes strip frame 1, i 9 takes frame 10, and i
            // 10 draws at 0, taking frame 0.
            for (int i = 0; i < 11; i++) {
                numberImages[i] = Image.createImage(w, h);
                g = numberImages[i].getGraphics();
                g.setColor(bgColor);
                g.fillRect(0, 0, w, h);
                // The last slot takes the first frame of the strip
                g.drawImage(img, -(i == 10 ? 0 : i + 1) * w, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
        try {
            w = 7;
            h = 0xb;
            img = Image.createImage("/numm.png");
            // Ten 7x11 frames taken in strip order.
            for (int i = 0; i < 10; i++) {
                smallNumberImages[i] = Image.createImage(w, h);
                g = smallNumberImages[i].getGraphics();
                g.setColor(bgColor);
                g.fillRect(0, 0, w, h);
                g.drawImage(img, -i * w, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
        try {
            // Each side strip is cut into seven 21x21 frames. k 0 reads the red strip and k 1 the
            // blue strip.
            w = 0x15;
            h = 0x15;
            for (int k = 0; k < 2; k++) {
                img = Image.createImage(k == 0 ? "/redside.png" : "/blueside.png");
                for (int i = 0; i < 7; i++) {
                    sideFrames[k][i] = Image.createImage(w, h);
                    g = sideFrames[k][i].getGraphics();
                    // Side frames get a backdrop color different from the canvas background.
                    g.setColor(0xEFDB84);
                    g.fillRect(0, 0, w, h);
                    g.drawImage(img, -i * w, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The side icon is frame 3 of the same strip, drawn from offset -63, over the
                // canvas background.
                sideIcons[k] = Image.createImage(w, h);
                g = sideIcons[k].getGraphics();
                g.setColor(bgColor);
                g.fillRect(0, 0, w, h);
                g.drawImage(img, -3 * w, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
        try {
            // Whole images, not cut into frames. If one fails, the ones after it in this block
            // stay null.
            breakImage = Image.createImage("/break.png");
            waitImage = Image.createImage("/waitt.png");
            kaiImage = Image.createImage("/kai.png");
        } catch (Exception e) {
        }
    }

    /**
     * Returns per-game flags, the board and both panels to their start state. It reads state, so
     * it runs only after enter has set it.
     */
    private void resetGame() {
        newChatMessage = false;
        gameOverShown = false;
        busyDialog = false;
        canRegret = true;
        canStart = true;
        canDraw = true;
        loading = true;
        messageQueued = false;
        board.clearBoard();
        players[0].reset();
        players[1].reset();
        // Set when the local seat has resumed 1 and for every observer. While it is set, response
        // alerts are only flagged and the chat icon is not repainted.
        hostTurn = state.resumed == 1 || isObserver();
        pending = false;
        locked = false;
    }

    public PlayerView getPlayerOne() {
        return players[0];
    }

    /**
     * Maps a server seat to a view index so the local seat lands on 0. Observers subtract 2 from
     * state.seat first. Adding 2 keeps the left operand non-negative, since Java's % can return a
     * negative result. Example: state.seat 1 with seat 0 gives (0 + 2 - 1) % 2 = 1.
     */
    public PlayerView playerFor(int seat) {
        return players[(seat + 2 - (state.seat - (isObserver() ? 2 : 0))) % 2];
    }

    /**
     * Returns null when neither panel's name matches. name must not be null, because equals is
     * called on it.
     */
    public PlayerView findPlayer(String name) {
        for (int i = 0; i < 2; i++) {
            if (name.equals(players[i].name)) {
                return players[i];
            }
        }
        return null;
    }

    /**
     * Assumes the two views hold different seatIndex values, which the same assumption applies to
     * redIndex and blueIndex.
     */
    public PlayerView playerBySide(int side) {
        return players[players[0].seatIndex == side ? 0 : 1];
    }

    public boolean isObserver() {
        // Seats 0 and 1 are playing seats; any seat of 2 or more watches.
        return state.seat >= 2;
    }

    /**
     * Sets state before setMenu and resetGame because both read it. The Match is created on first
     * entry, reused afterwards, and the return value of join is passed back.
     */
    public boolean enter(AccountRecord seatState) {
        // Captured before this canvas is shown, so it records the screen that was current when
        // entry began.
        previous = display.getCurrent();
        state = seatState;
        setMenu(isObserver());
        resetGame();
        if (null == match) {
            match = new Match(this);
        }
        return match.join(state);
    }

    public boolean isCurrent() {
        return previous == display.getCurrent();
    }

    /**
     * Only a seated player without resumed 1 and with no challenge dialog sent leaves the loading
     * state and is shown the canvas here.
     */
    public void onShow() {
        // Chat is set up for every viewer, but only a seated player takes the path that clears
        // loading and shows the canvas.
        openChat();
        if (!isObserver()) {
            if (state.resumed != 1) {
                if (!gameOverShown) {
                    loading = false;
                    showCanvas();
                }
            }
        }
    }

    public void showCanvas() {
        display.setCurrent(this);
    }

    /**
     * Looks up the player through the lobby by uid, then maps that player's server seat to a local
     * panel through playerFor.
     */
    public PlayerView playerForBytes(byte[] uid) {
        return playerFor(findPlayerInfo(uid).seatIndex);
    }

    public PlayerInfo findPlayerInfo(byte[] uid) {
        return lobby.findPlayer(uid);
    }

    public PlayerInfo findPlayer(byte[] uid) {
        return lobby.findPlayer(uid);
    }

    /**
     * Tells the lobby to resume with 0, closes the match and asks for garbage collection.
     */
    public void exitGame() {
        lobby.resumeGame(0);
        match.close();
        System.gc();
    }

    public boolean hasMoves() {
        // True once the board has recorded a move or a pending move is flagged.
        return board.moves.size() > 0 || pending;
    }

    /**
     * Sends at most once per pendingSend grant. The flag is cleared before sending, so a second
     * Start press finds it false and returns false without sending.
     */
    private boolean sendPending(int cmd) {
        if (!match.pendingSend) {
            return false;
        }
        match.pendingSend = false;
        // Scores go in seatIndex order, not local-first. redIndex gives the index of the view with
        // seatIndex 0.
        match.sendReady(cmd, players[0].name.getBytes(), players[0].timeLeft, players[0].savedCount, players[redIndex()].score, players[blueIndex()].score);
        return true;
    }

    public int redIndex() {
        // Example: with players[0].seatIndex 1, the red view is players[1] and blueIndex gives 0.
        return players[0].seatIndex == 0 ? 0 : 1;
    }

    public int blueIndex() {
        return players[0].seatIndex == 0 ? 1 : 0;
    }

    /**
     * Direction 1 marks a response to this side's request, so it clears busyDialog. Any other
     * direction only shows a notice, and nothing at all is shown while hostTurn is set.
     */
    public void alert(String message, int direction) {
        boolean isRespond = false;
        switch (direction) {
            case 1:
                this.busyDialog = false;
                isRespond = true;
                break;
        }
        if (this.hostTurn && isRespond) {
            this.messageQueued = true;
        }
        if (!this.hostTurn) {
            if (isRespond) {
                GameUtil.showAlert("信息", message, 1, this);
                // The match's pending dialog is dismissed once the response alert is on screen.
                this.match.dismiss();
            } else {
                GameUtil.showNotice(message);
            }
        }
    }

    private void showRules() {
        // Help text listing the rules, the menu options and the keypad shortcuts; it is shown with
        // a null second argument.
        String msg = "游戏规则:\n对局时，由执红棋的一方先走，双方轮流各走一步，直至分出胜、负、和，对局即终了。轮到走棋的一方，将某个棋子从一个交叉点走到另一个交叉点，或者吃掉对方的棋子而占领其交叉点，都算走一步。双方各走一步，称为一个回合。\n\n功能选项:\n\n开始: 当棋局还没有开始时，用做游戏开始按钮，否则用作对局中的开始新一盘按钮。\n更多: 显示其它游戏选项。\n返回: 返回到游戏大厅，游戏将会退出。\n设置: 游戏的功能设置。\n聊天室:进入聊天室。\n帮助: 游戏的使用方法。\n对方:查看上方用户的信息。\n本方:查看下方用户的信息。\n悔棋: 对局时向对方发送悔棋信息。\n认输: 对局时向对方发送投降信息。\n和棋: 对局时向对方发送和棋信息。\n交换: 对局时，当游戏已开始但是还没有下棋的情况下双方交换棋子颜色。\n\n快捷键说明：\n\n 5: 进入聊天室\n 2: 上移\n 8: 下移\n 4: 左移\n 6: 右移\n *: 声音开关\n #: 打开/屏蔽聊天";
        GameUtil.showTitled(msg, null);
    }

    private void showSettings() {
        // The form is built only once and reused on later visits.
        if (null == this.settingsForm) {
            this.settingsForm = new Form("设置");
            // Both boxes can be ticked at once.
            this.settingsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, this.settingsItems, null);
            this.settingsForm.append(this.settingsChoice);
            this.settingsForm.addCommand(this.okCmd);
            this.settingsForm.addCommand(this.cancelCmd);
            this.settingsForm.setCommandListener(new CommandListener() {
                private final GameCanvas owner;

                {
                    this.owner = GameCanvas.this;
                }

                public void commandAction(Command cmd, Displayable disp) {
                    GameUtil.playAlert();
                    if (cmd == this.owner.okCmd) {
                        // getSelectedFlags needs an array at least as long as the group, which
                        // holds two entries.
                        boolean[] selected = new boolean[3];
                        this.owner.settingsChoice.getSelectedFlags(selected);
                        RecordSettings.soundOn = selected[0];
                        // Item 1 is "disable chat", so chatOn holds the inverse of that tick.
                        this.owner.setChatOn(!selected[1]);
                    }
                    // Both OK and cancel return to the canvas; cancel leaves the settings
                    // unchanged.
                    this.owner.showCanvas();
                }
            });
        }
        // The boxes are re-synced with the current settings each time the form opens, so edits
        // that were cancelled do not persist.
        this.settingsChoice.setSelectedIndex(0, RecordSettings.soundOn);
        this.settingsChoice.setSelectedIndex(1, !GameUtil.session.chatOn);
        this.display.setCurrent(this.settingsForm);
    }

    /**
     * Turns chat on or off; nothing changes when it already is. chatOpened records that the
     * receiver has already started. After that, turning chat on only reactivates the screen
     * instead of starting it twice.
     */
    private void setChatOn(boolean on) {
        if (on == GameUtil.session.chatOn) {
            return;
        }
        // chatScreen must already exist when the value changes; openChat creates it.
        GameUtil.session.chatOn = on;
        if (!on) {
            this.newChatMessage = false;
            this.chatScreen.setActive(false);
        } else if (this.chatOpened) {
            this.chatScreen.setActive(true);
        } else {
            this.chatOpened = true;
            this.chatScreen.startReceiver();
        }
    }

    private void drawStatus(Graphics g) {
        // When both flags are set, the loading text is shown, because loading is tested first.
        if (this.busyDialog || this.loading) {
            int prevColor = g.getColor();
            g.setColor(0x8A6400);
            // Draws a 30-pixel-high banner centred vertically with 25 pixels of margin on each
            // side. Example: a height of 320 puts its top at 145.
            g.fillRect(0x19, (getHeight() - 0x1e) / 2, UiUtil.screenWidth - 0x32, 0x1e);
            g.setColor(0xFFFFFF);
            String statusMsg = this.loading ? "正在接收历史数据..." : "等待对方应答!";
            g.drawString(statusMsg, 0x1f, ((getHeight() - 0x1e) / 2) + 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(prevColor);
        }
    }

    public void playAlert() {
        GameUtil.playAlert();
    }

    /**
     * Marks the session as extended and compact, creates the chat screen once, and passes it the
     * session on every call. The receiver starts only if chat is enabled.
     */
    public void openChat() {
        state.extendedProtocol = true;
        state.compactMode = true;
        if (null == this.chatScreen) {
            this.chatScreen = new ChatRoom(this.display, this);
        }
        // For an observer, playerFor(state.seat - 2) always resolves to players[0]. For example,
        // state.seat 3 gives seat 1, and (1 + 2 - 1) % 2 = 0.
        this.chatScreen.setSession(this.state, this.chatMode, this.state.seat >= 2 ? this.playerFor(this.state.seat - 2).name.getBytes() : null);
        if (GameUtil.session.chatOn) {
            this.chatOpened = true;
            this.chatScreen.startReceiver();
        }
    }

    /**
     * Event 1 is an incoming message. Event 2 means the chat screen closed, which clears inChat
     * and restores returnTo when one is set.
     */
    public void onChatEvent(int event) {
        switch (event) {
            case 1:
                if (!this.inChat) {
                    this.newChatMessage = true;
                }
                refreshChatIcon();
                return;
            case 2:
                this.inChat = false;
                if (null != this.returnTo) {
                    this.display.setCurrent(this.returnTo);
                }
                this.returnTo = null;
                return;
            default:
                return;
        }
    }

    private void drawChatIcon(Graphics g) {
        // Frame 0: chat on, 1: chat on with new message, 2: chat off
        int i = 0;
        if (GameUtil.session.chatOn) {
            if (this.newChatMessage) {
                i = 1;
            }
        } else {
            i = 2;
        }
        // Same position and 20x17 size that refreshChatIcon repaints and isChatButtonHit tests.
        g.drawImage(this.chatIcons[i], 1, 130, Graphics.TOP | Graphics.LEFT);
    }

    private void refreshChatIcon() {
        // The repaint is limited to the icon's 20x17 rectangle at (1, 130).
        if (!this.hostTurn) {
            repaint(1, 130, 20, 17);
        }
    }

    /**
     * The icon drawn at (1, 130), 20x17.
     */
    private boolean isChatButtonHit(int x, int y) {
        // The bounds are inclusive: x 1 to 20 and y 130 to 146 cover exactly the 20x17 icon.
        if (x < 1 || x > 20 || y < 130 || y > 146) {
            return false;
        }
        GameUtil.playAlert();
        return openChatScreen();
    }

    private boolean openChatScreen() {
        // Returns false when the chat screen was never created or chat is turned off; the caller
        // then treats the tap as not handled.
        if (null == this.chatScreen || !GameUtil.session.chatOn) {
            return false;
        }
        // inChat stops incoming messages from lighting the icon while the user reads them.
        this.inChat = true;
        this.newChatMessage = false;
        this.display.setCurrent(this.chatScreen);
        return true;
    }

    protected void pointerPressed(int x, int y) {
        // For a seated player in a running match, the board gets the touch first. Otherwise, or
        // when the board does not take the touch, it tries the two panels and then the chat icon,
        // stopping at the first that handles it.
        if (isObserver() || !this.match.running || !this.board.handleTouch(x, y)) {
            if (this.players[0].handleClick(x, y)) {
                return;
            }
            if (this.players[1].handleClick(x, y)) {
                return;
            }
            if (isChatButtonHit(x, y)) {
                return;
            }
        } else {
            // A touch the board accepted restarts the local countdown at 30 and redraws the cursor
            // if it is shown.
            if (this.players[0].active) {
                this.players[0].repaintCursor();
            }
            this.players[0].countdown = 30;
        }
    }

    protected void keyPressed(int keyCode) {
        // 5 opens the chat room, # toggles chat, * toggles sound
        if (keyCode == KEY_NUM5) {
            openChatScreen();
            return;
        }
        // Only 5 returns early. After # or *, the key still falls through to the move handling
        // below.
        if (keyCode == KEY_POUND) {
            setChatOn(!GameUtil.session.chatOn);
            refreshChatIcon();
        } else if (keyCode == KEY_STAR) {
            RecordSettings.soundOn = !RecordSettings.soundOn;
        }
        // Moves respond only on the local turn. The first key press merely shows the cursor; later
        // presses go to handleKey.
        if (!isObserver() && this.match.running && this.players[0].isLocalTurn) {
            GameUtil.playAlert();
            if (this.players[0].active) {
                this.players[0].handleKey(keyCode);
            } else {
                this.players[0].active = true;
                this.players[0].repaintCursor();
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        // Checks the chat icon again on release, so a tap on it is tested at both press and
        // release.
        isChatButtonHit(x, y);
    }

    public boolean isReady() {
        return this.match.running;
    }

    protected void pointerDragged(int x, int y) {
    }

    /**
     * Clears everything except the bottom 30 pixels. The status banner is drawn last, so it lies
     * over the board and panels.
     */
    public void paint(Graphics g) {
        g.setColor(bgColor);
        g.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight - 30);
        g.setFont(UiUtil.font);
        drawChatIcon(g);
        g.setColor(0);
        for (int i = 0; i < 2; i++) {
            this.players[i].paint(g);
        }
        this.board.paint(g);
        drawStatus(g);
    }

    public OptionDialog newDialog(int type, String message, String[] options, int x, int y) {
        // Type 100 opens at most once per game, and gameOverShown is reset by resetGame. Any
        // repeat returns null, and callers ignore the result.
        if (type == 100) {
            if (this.gameOverShown) {
                return null;
            }
            this.gameOverShown = true;
        }
        return new OptionDialog(type, message, options, this.inChat, this, x, y);
    }

    /**
     * Sends the local seatIndex + 1, name, clock and saved count, with both scores in
     * red-then-blue order. The return value is Match's result.
     */
    public boolean sendCommand(int cmd) {
        return this.match.sendAction(cmd, this.players[0].seatIndex + 1, this.players[0].name.getBytes(), this.players[0].timeLeft, this.players[0].savedCount, this.players[redIndex()].score, this.players[blueIndex()].score);
    }

    /**
     * Re-applies the last recorded move. If that apply returns false, the move before it is
     * applied instead.
     */
    public void refreshMoves() {
        if (this.board.moves.size() <= 0) {
            return;
        }
        if (!((MoveRecord) this.board.moves.lastElement()).apply()) {
            ((MoveRecord) this.board.moves.elementAt(this.board.moves.size() - 2)).apply();
        }
    }

    /**
     * Receives the dialog type and the chosen option. Each branch returns to the canvas, except
     * type 100 and an accepted 113 or 114, which leave the game.
     */
    public void handleAction(int type, int choice, int playerId, int data) {
        GameUtil.playAlert();
        switch (type) {
            case 100:
                exitGame();
                return;
            case 101:
                PlayerView player = playerFor(playerId);
                if (player == null) {
                    return;
                }
                // A player with no pending moves is always refused, so undoMove never runs with
                // nothing to undo.
                if (player.pendingMoves == 0) {
                    choice = 0;
                }
                switch (choice) {
                    case 0:
                        // In this and the later replies, the second argument is 1 when accepting
                        // and 2 when refusing.
                        this.match.respond(player.seatIndex + 1, 2);
                        break;
                    case 1:
                        // After undoing, the local side loses the turn, all highlights are
                        // cleared, the remaining last move is re-applied, and the match restarts
                        // play from the player whose move was undone.
                        player.undoMove();
                        this.match.respond(player.seatIndex + 1, 1);
                        this.players[0].isLocalTurn = false;
                        this.players[0].clearHighlights(false);
                        this.players[1].clearHighlights(false);
                        refreshMoves();
                        this.match.begin(player);
                        break;
                }
                showCanvas();
                return;
            case 102:
                showCanvas();
                return;
            case 103:
                PlayerView offerer = playerFor(playerId);
                if (offerer == null) {
                    return;
                }
                switch (choice) {
                    case 0:
                        this.match.answer(offerer.seat, 2);
                        break;
                    case 1:
                        this.match.answer(offerer.seat, 1);
                        // Accepting a draw locks the match before ending the round.
                        this.match.setLocked(true);
                        this.match.endRound();
                        break;
                }
                showCanvas();
                return;
            case 104:
                showCanvas();
                return;
            case 105:
                switch (choice) {
                    case 1:
                        this.busyDialog = true;
                        // Resigning sets locked, so the back command then does nothing.
                        this.match.surrender(this.players[0].seat);
                        this.locked = true;
                        break;
                }
                showCanvas();
                return;
            case 107:
                switch (choice) {
                    case 0:
                        this.match.confirm(this.players[0].seat, 2);
                        break;
                    case 1:
                        // Accepting a new game clears the board and unlocks the match. Only the
                        // seatIndex 0 view starts active; then pieces are placed and both clocks
                        // reset.
                        this.match.confirm(this.players[0].seat, 1);
                        this.board.clearBoard();
                        this.match.setLocked(false);
                        this.players[0].active = this.players[0].seatIndex == 0;
                        this.players[0].placePieces();
                        this.players[1].placePieces();
                        this.players[0].resetClock();
                        this.players[1].resetClock();
                        break;
                }
                showCanvas();
                return;
            case 108:
                showCanvas();
                return;
            case 109:
                switch (choice) {
                    case 0:
                        sendCommand(2);
                        break;
                    case 1:
                        // Accepting drops the pending flag and every recorded move.
                        sendCommand(1);
                        this.pending = false;
                        this.board.moves.removeAllElements();
                        break;
                }
                showCanvas();
                return;
            case 111:
                switch (choice) {
                    case 1:
                        this.busyDialog = true;
                        this.match.restart(this.players[0].seat + 1);
                        break;
                }
                showCanvas();
                return;
            case 113:
                if (choice == 1) {
                    // true is passed when leaving an active game with moves (type 113); type 114
                    // passes false.
                    this.match.leave(true);
                    exitGame();
                    return;
                }
                showCanvas();
                return;
            case 114:
                if (choice == 1) {
                    this.match.leave(false);
                    exitGame();
                    return;
                }
                showCanvas();
                return;
            case 115:
                switch (choice) {
                    case 1:
                        this.busyDialog = true;
                        // The request carries both seatIndex + 1 and seat + 1.
                        this.match.requestRegret(this.players[0].seatIndex + 1, this.players[0].seat + 1);
                        break;
                }
                showCanvas();
                return;
            case 116:
                switch (choice) {
                    case 1:
                        this.busyDialog = true;
                        this.match.swapColors(this.players[0].seat + 1);
                        break;
                }
                showCanvas();
                return;
            case 117:
                switch (choice) {
                    case 1:
                        this.busyDialog = true;
                        this.match.requestDraw(this.players[0].seat + 1);
                        break;
                }
                showCanvas();
                return;
            case 118:
                showCanvas();
                return;
            default:
                return;
        }
    }

    /**
     * Removes the full set first, so repeated calls never add duplicate commands, whichever set
     * was installed before.
     */
    public void setMenu(boolean compact) {
        for (Command c : this.fullMenu) {
            removeCommand(c);
        }
        if (compact) {
            for (Command c : this.compactMenu) {
                addCommand(c);
            }
        } else {
            for (Command c : this.fullMenu) {
                addCommand(c);
            }
        }
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == this.backCmd) {
            if (isObserver()) {
                // Observers always get the plain leave dialog.
                newDialog(114, "你真的要离开吗?", yesNoLabels, -1, -1);
            } else if (!this.locked) {
                // With no running game or no moves, leaving is plain. Otherwise the type 113
                // dialog warns about a penalty.
                if (!this.match.running || !hasMoves()) {
                    newDialog(114, "你真的要离开吗?", yesNoLabels, -1, -1);
                } else {
                    newDialog(113, "你愿意逃跑并被扣分吗?如果你愿意请现在退出!", yesNoLabels, -1, -1);
                }
            }
        } else if (cmd == this.settingsCmd) {
            showSettings();
        } else if (cmd == this.helpCmd) {
            showRules();
        } else if (cmd == this.startCmd) {
            if (!this.loading) {
                if (!this.busyDialog) {
                    // With resumed 1, Start waits until the other side is ready. The command is 2
                    // minus the other view's seatIndex: seatIndex 0 gives 2 and seatIndex 1 gives
                    // 1. resumed is cleared only if the send actually went out.
                    if (this.state.resumed == 1 && !this.match.readyFlags[0]) {
                        if (this.match.readyFlags[1]) {
                            if (sendPending(2 - this.players[1].seatIndex)) {
                                this.state.resumed = 0;
                            }
                        } else {
                            alert("等待对方先开始游戏!", 2);
                        }
                    } else if (!this.match.running) {
                        // Not running yet: the ready message carries the local seatIndex + 1.
                        sendPending(this.players[0].seatIndex + 1);
                    } else if (hasMoves()) {
                        // Restarting is offered only once moves exist and canStart is set.
                        if (this.canStart) {
                            newDialog(111, "您要重新开始一盘棋?", yesNoLabels, -1, -1);
                        } else {
                            alert("当前该项不能使用!", 2);
                        }
                    } else {
                        alert("当前该项不能使用!", 2);
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (cmd == this.regretCmd) {
            if (this.loading) {
                return;
            }
            if (this.busyDialog) {
                return;
            }
            if (!this.match.running) {
                alert("游戏没有开始，当前该项不能使用!", 2);
            } else if (hasMoves()) {
                // Regret needs at least one pending local move.
                if (this.players[0].pendingMoves != 0) {
                    if (this.canRegret) {
                        newDialog(115, "您要悔棋吗?", yesNoLabels, -1, -1);
                    } else {
                        alert("当前该项不能使用!", 2);
                    }
                } else {
                    alert("当前您不能悔棋!", 2);
                }
            } else {
                alert("还没有开始下棋，当前该项不能使用!", 2);
            }
        } else if (cmd == this.resignCmd) {
            if (this.loading) {
                return;
            }
            if (this.busyDialog) {
                return;
            }
            if (!this.match.running) {
                alert("游戏没有开始，当前该项不能使用!", 2);
            } else if (hasMoves()) {
                newDialog(105, "您真的认输了?", yesNoLabels, -1, -1);
            } else {
                alert("当前该项不能使用!", 2);
            }
        } else if (cmd == this.drawCmd) {
            if (this.loading) {
                return;
            }
            if (this.busyDialog) {
                return;
            }
            if (!this.match.running) {
                alert("游戏没有开始，当前该项不能使用!", 2);
            } else if (hasMoves()) {
                if (this.canDraw) {
                    newDialog(117, "您要和棋吗?", yesNoLabels, -1, -1);
                } else {
                    alert("当前该项不能使用!", 2);
                }
            } else {
                alert("还没有开始下棋，当前该项不能使用!", 2);
            }
        } else if (cmd == this.swapCmd) {
            if (this.loading) {
                return;
            }
            if (this.busyDialog) {
                return;
            }
            if (!this.match.running) {
                alert("当前该项不能使用!", 2);
            } else if (this.match.moved || hasMoves()) {
                alert("现在已经下过棋，不能交换颜色!", 2);
            } else if (this.players[0].seatIndex == 1) {
                alert("当前该项不能使用!", 2);
            } else {
                newDialog(116, "您要交换颜色吗?", yesNoLabels, -1, -1);
            }
        } else if (cmd == this.chatCmd) {
            openChatScreen();
        } else if (cmd == this.opponentCmd) {
            // Uses the panel's own click handler with coordinates (0, 0) to show that seat's
            // details.
            this.players[1].handleClick(0, 0);
        } else if (cmd == this.selfCmd) {
            this.players[0].handleClick(0, 0);
        }
    }
}
