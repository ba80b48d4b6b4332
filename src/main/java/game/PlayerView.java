/*
 * Manages one side of the board: its 16 pieces, clock, score counter, avatar markers, last-move
 * highlights and keyboard cursor. Side 0 is the bottom view and side 1 the top; the top view
 * mirrors incoming coordinates, and only the bottom view sends anything to the match. makeMove
 * records moves on the shared Board and checks for repeated cycles, tick counts down the clock and
 * sends a give-up on timeout, and paint draws the panel. Each view reaches the other through
 * gameCanvas.players, so both must be stored there before moves or cursor painting run.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gui.GameUtil;
import room.PlayerInfo;

/**
 * 棋盘区域的玩家视图。
 * 棋盘上下各有一个，各自管理己方棋子、时钟和指示标记。
 */
public class PlayerView {

    public int seat;                // 座位编号
    public boolean faceUp;          // 明暗旗帜
    public String name;             // 玩家昵称
    public int score;               // 得分
    public boolean marked;          // 走棋标记

    /**
     * One Piece per piece of this side, created in the constructor; layoutPieces puts pawns at
     * indexes 0-4, cannons at 5-6, back-row pairs at 7-14 and the single centre piece at 15.
     */
    private final Piece[] sprites = new Piece[16];
    /**
     * Indexed [seatIndex][image role]; layoutPieces uses roles 0 to 6.
     */
    private final Image[][] spriteSheets;

    /**
     * paintClock treats this as seconds, and tick lowers it by each dt.
     */
    public int timeLeft = 58;       // 剩余时间
    /**
     * Snapshot of moveCount taken by resetClock; sendMove reports moveCount minus this.
     */
    public int savedCount = 0;
    public int totalTime = 0;       // 总时间
    public int moveCount = 0;

    public boolean paused;
    public final int side;          // 0=下方(己方), 1=上方(对方)
    public final GameCanvas gameCanvas;

    private final Canvas canvas;
    private final int left;
    private final int baseY;
    private final Image[] avatarImages;
    private final Image[] sideIcons;
    private final Image[] digitImages;
    private final Image[] numberImages;
    private final Image breakImage;

    public boolean isLocalTurn;
    public int seatIndex;           // 座位号（用于选择图片）
    private Board board;

    private final int rowY;
    private final int barY;
    private final Image waitImage;

    private Image readyImage;
    private final int scoreY;

    public int pendingMoves;        // 可悔棋步数
    public boolean surrendered = false;
    /**
     * Value given to acknowledgeResult; sendResult decrements it before comparing it with seat.
     */
    private int pendingAck;

    // 走法记录
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;
    public boolean fromShown;       // 起点是否显示
    public boolean toShown;         // 终点是否显示

    // 光标
    private int cursorX = 0;
    private int cursorY = 0;

    // 走棋方标记
    public boolean active = false;

    // 思考倒计时
    public int countdown = 30;

    public PlayerInfo connection;

    public boolean warned = false;

    // 得分数字
    private int[] counterDigits = {0, 0};

    // 超时是否已发送
    public boolean timeoutSent;

    // 时钟显示
    private char[] clockText = {'0','0',':','0','0'};
    private int[] clockDigits = {0,0,0,0};
    private int offset;             // 下方偏移 68，上方偏移 0

    /** 恢复计时与计数到保存值 */
    public void resetClock() {
        // After this, sendMove reports zero moves since the snapshot until moveCount grows.
        timeLeft = totalTime;
        savedCount = moveCount;
    }

    /** 悔棋 */
    public void undoMove() {
        if (board.moves.isEmpty()) {
            return;
        }
        // If the newest record is this player's own move, one record is undone; otherwise the
        // opponent moved last and two are undone.
        int count = ((MoveRecord) board.moves.lastElement()).player == this ? 1 : 2;

        if (count == 2) {
            // A two-record undo needs a credit from both players; the opponent's is spent here,
            // and this player's own credit is spent below.
            if (opponent().pendingMoves == 0 || pendingMoves == 0) return;
            opponent().pendingMoves--;
        }
        if (pendingMoves == 0) return;

        pendingMoves--;
        board.undoMoves(count);
    }

    /** 切换棋子可见状态（参数为 true 时隐藏） */
    public void setEnabled(boolean b) {
        for (int i = 0; i < 16; i++) {
            // Inverted: passing true hides every piece, and false shows them.
            sprites[i].visible = !b;
        }
    }

    /** 设置座位并摆放棋子 */
    public void setSeat(int idx) {
        this.seat = idx;
        this.seatIndex = idx;
        // placePieces reads seatIndex to pick sprite images, so seatIndex must be set first.
        this.isLocalTurn = seatIndex == 0;
        placePieces();
    }

    /** 绘制所有棋子 */
    public void paintSprites(Graphics g) {
        for (int i = 0; i < 16; i++) {
            sprites[i].draw(g);
        }
    }

    /** 重置状态 */
    public void reset() {
        score = 0;
        // false skips repainting, because the old highlight cells are only being cleared.
        clearHighlights(false);
        paused = false;
        warned = false;
        active = false;
        surrendered = false;
        resetCursor();
    }

    /** 光标回到初始位置 */
    public void resetCursor() {
        // Column 1, row 7 is where the bottom view's left cannon starts.
        cursorX = 1;
        cursorY = 7;
    }

    /** 返回棋子是否属于该玩家 */
    public boolean isOwn(Piece p) { return p.side == side; }

    /** 摆放棋子 */
    public void placePieces() {
        clearHighlights(false);
        // Undo credits start again at zero for a new layout.
        pendingMoves = 0;
        layoutPieces();
        for (int i = 0; i < 16; i++) {
            sprites[i].visible = true;
            sprites[i].side = side;
            // Each piece is written into board.cells[col][row] only after layoutPieces has called
            // its setPosition.
            board.cells[sprites[i].col][sprites[i].row] = sprites[i];
        }
    }

    /** 执行走棋 */
    public void makeMove(int fromX, int fromY, int toX, int toY) {
        marked = false;
        if (!gameCanvas.hostTurn) {
            GameUtil.playAlert();
        }
        // After the bottom side moves, its turn ends and the think countdown restarts; after the
        // top side moves, the bottom side becomes active unless this canvas only observes.
        if (isFirstPlayer()) {
            active = false;
            countdown = 30;
        } else if (!gameCanvas.isObserver()) {
            opponent().active = true;
            opponent().repaintCursor();
        }
        // The top view mirrors coordinates onto this board; for example, (1,7) becomes (7,2).
        if (0 != side) {
            fromX = 8 - fromX;
            fromY = 9 - fromY;
            toX = 8 - toX;
            toY = 9 - toY;
        }
        // Runs before the pieces move, so it can still see what stands on the destination.
        checkGiveUp(toX, toY);
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        fromShown = true;
        toShown = true;
        pendingMoves++;
        // A capture is recorded first, as an opponent record with -1 destination, and then the
        // mover's record, so the mover's record is always the newest.
        if (board.cells[toX][toY] != null) {
            board.recordMove(opponent(), board.cells[toX][toY], toX, toY, -1, -1);
        }
        board.recordMove(this, board.cells[fromX][fromY], fromX, fromY, toX, toY);
        // 重复走子检测
        if (isFirstPlayer() && !gameCanvas.isObserver() && isDeadlock()) {
            gameCanvas.match.sendGiveUp(seat);
        }
        // Must come last, because the board cells above were read at their old positions.
        board.movePiece(fromX, fromY, toX, toY);
    }

    /**
     * Picks the other slot of gameCanvas.players by side.
     */
    public PlayerView opponent() { return gameCanvas.players[side == 0 ? 1 : 0]; }

    /** 吃掉将帅时认输处理 */
    public void checkGiveUp(int toX, int toY) {
        // Only the bottom view reacts; kind 5 is the piece placed at column 4 of the back row.
        if (side == 1) return;
        if (board.cells[toX][toY] != null && board.cells[toX][toY].kind == 5) {
            if (!gameCanvas.hostTurn) {
                // The give-up carries the top player's seat; the message prints when sendGiveUp
                // returns true.
                if (gameCanvas.match.sendGiveUp(gameCanvas.players[1].seat)) {
                    System.out.println("sendGiveUp error.....");
                }
            } else {
                surrendered = true;
            }
        }
    }

    // 重复走子检测
    private boolean isDeadlock() {
        // Needs at least 16 records. Each of the last 12 is compared with the record four earlier,
        // so this detects a four-record cycle repeated three times.
        int lastIdx = board.moves.size() - 1;
        // The deepest record compared is lastIdx - 15, so sixteen records are needed; with lastIdx
        // 15, the last comparison is record 4 against record 0.
        if (lastIdx < 15) {
            return false;
        }
        // i takes the values 0, 4 and 8, one pass per four-record block.
        for (int i = 0; i < 11; i += 4) {
            for (int j = 0; j < 4; j++) {
                if (!sameMove((MoveRecord) board.moves.elementAt(lastIdx - i - j), (MoveRecord) board.moves.elementAt(lastIdx - i - 4 - j))) {
                    return false;
                }
            }
        }
        return checkChain(lastIdx);
    }

    // 连将检测
    private boolean checkChain(int lastIdx) {
        // Records at offsets 1, 3, 5, 7 and 9 back from the newest must all have a piece of kind 5.
        // That kind is the piece laid out at column 4 of the back row.
        for (int i = 1; i < 11; i += 2) {
            if (((MoveRecord) board.moves.elementAt(lastIdx - i)).piece.kind != 5) {
                return false;
            }
        }
        return true;
    }

    // 两步是否相同
    private static boolean sameMove(MoveRecord b1, MoveRecord b2) {
        // A record that isVoid reports as void never matches, even against itself; pieces are
        // compared by identity.
        return !b1.isVoid() && !b2.isVoid() && b1.piece == b2.piece
                && b1.fromX == b2.fromX && b1.fromY == b2.fromY
                && b1.toX == b2.toX && b1.toY == b2.toY;
    }

    /** 确认认输 */
    public void acknowledgeResult(int charter) {
        if (side == 1) return;
        if (!gameCanvas.match.sendAckGiveUp(seat)) {
            System.out.println("user sendAckGiveUp OK");
        }
        // Stored for sendResult, which decrements it.
        pendingAck = charter;
    }

    /** 发送对局结果 */
    public void sendResult() {
        if (side == 1) return;
        // Arguments are evaluated left to right, so both comparisons see the decremented value:
        // with pendingAck 3 and seat 2, it becomes 2 and the flags are 0 then 1. Each later call
        // decrements it again. The last two arguments are the time each player has used.
        if (!gameCanvas.match.sendResult(name.getBytes(),
                gameCanvas.players[1].name.getBytes(),
                (--pendingAck == seat ? 0 : 1),
                (pendingAck == seat ? 1 : 0),
                totalTime - timeLeft, totalTime - gameCanvas.players[1].timeLeft)) {
            System.out.println("user sendResult OK");
        }
    }

    /** 发送走法 */
    public void sendMove(int fx, int fy, int tx, int ty) {
        if (side == 1) return;
        // When match is null nothing is sent; the seat is sent one-based, along with each player's
        // used time and the moves made since its resetClock snapshot.
        if (gameCanvas.match != null &&
                !gameCanvas.match.sendMove(fx, fy, tx, ty, seat + 1, totalTime - timeLeft, moveCount - savedCount, totalTime - gameCanvas.players[1].timeLeft, moveCount - gameCanvas.players[1].savedCount)) {
            System.out.println("send sendMove error...............");
        }
    }

    /** 清除走子标记 */
    public void clearHighlights(boolean noRemove) {
        fromShown = false;
        toShown = false;
        // The repaint needs the old coordinates, so it happens before they are set to -1.
        if (noRemove) {
            board.repaintCells(fromX, fromY, toX, toY);
        }
        fromX = -1;
        fromY = -1;
        toX = -1;
        toY = -1;
    }

    /** 走子标记：起点、终点 */
    public void paintHighlights(Graphics g) {
        // Blue (0x0000FF) for this side's markers; the destination uses waitImage while marked is
        // true.
        g.setColor(255);
        paintMarker(g, fromX, fromY, fromShown);
        paintSquare(g, toX, toY, toShown, marked);
    }

    // 在格子上画选中图片或双线方框
    private void paintSquare(Graphics g, int col, int row, boolean draw, boolean heavy) {
        int cx = board.colToPixel(col);
        int cy = board.rowToPixel(row);
        // Cells whose pixel position is negative are not drawn.
        if (cx < 0 || cy < 0) {
            return;
        }
        if (!draw) {
            return;
        }
        if (heavy) {
            g.drawImage(waitImage, cx, cy, Graphics.LEFT | Graphics.TOP);
        } else {
            // Two nested rectangles give a double frame over the cell.
            g.drawRect(cx, cy, 20, 20);
            g.drawRect(cx + 1, cy + 1, 18, 18);
        }
    }

    private void paintMarker(Graphics g, int col, int row, boolean draw) {
        paintSquare(g, col, row, draw, false);
    }

    /** 重画光标所在格 */
    public void repaintCursor() {
        board.repaintCells(cursorX, cursorY, cursorX, cursorY);
    }

    // 绘制光标，与走子标记重合时用红色
    public void paintCursor(Graphics g) {
        // The cursor is green, and switches to red when it sits on any from or to square of either
        // side.
        g.setColor(65280);
        if (cursorX == fromX && cursorY == fromY
                || cursorX == toX && cursorY == toY
                || cursorX == opponent().fromX && cursorY == opponent().fromY
                || cursorX == opponent().toX && cursorY == opponent().toY) {
            g.setColor(16711680);
        }
        // Drawn only while this side is active.
        paintMarker(g, cursorX, cursorY, active);
    }

    /** 移动光标；确认键转交 pointerPressed 处理选子/走子 */
    public void handleKey(int keyCode) {
        if (gameCanvas.busyDialog) {
            return;
        }
        int prevX = cursorX;
        int prevY = cursorY;
        boolean repaint = true;
        // Arrows wrap around rows 0-9 and columns 0-8; for example, LEFT at column 0 goes to
        // column 8.
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                cursorY--;
                if (cursorY < 0) cursorY = 9;
                break;
            case Canvas.DOWN:
                cursorY++;
                if (cursorY > 9) cursorY = 0;
                break;
            case Canvas.LEFT:
                cursorX--;
                if (cursorX < 0) cursorX = 8;
                break;
            case Canvas.RIGHT:
                cursorX++;
                if (cursorX > 8) cursorX = 0;
                break;
            case Canvas.FIRE:
                // 复用 pointerPressed 统一处理选子/走子逻辑
                if (active) {
                    // The point lies 3 pixels inside the cursor cell, so pointerPressed treats the
                    // key like a tap on that cell.
                    gameCanvas.pointerPressed(board.colToPixel(prevX) + 3,
                            board.rowToPixel(prevY) + 3);
                }
                repaint = false;
                break;
        }
        // Both the old and new cursor cells are repainted; FIRE leaves the cursor unchanged, so it
        // repaints nothing here.
        if (prevX != cursorX || prevY != cursorY) {
            if (repaint) {
                board.repaintCells(prevX, prevY, cursorX, cursorY);
            }
        }
    }

    // 布置棋子
    private void layoutPieces() {
        int startCol = 0;
        // Five pawns
        for (int i = 0; i < 5; i++) {
            sprites[i].setImage(spriteSheets[seatIndex][6]);
            // Pawns go on columns 0, 2, 4, 6 and 8, on row 3 for the top view and row 6 for the
            // bottom view.
            sprites[i].setPosition(i * 2, side == 1 ? 3 : 6);
            sprites[i].kind = 7;
        }
        startCol += 5;
        // Two cannons
        layoutLine(2, 1, side == 1 ? 2 : 7, startCol, 6);
        startCol += 2;
        // Back-row pieces
        layoutRow(side == 1 ? 0 : 9, startCol);
    }

    private void layoutRow(int row, int startCol) {
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 maps to images 0, 1, 5, 4 and kinds 1 to 4, filling sprites 7-14 as
            // mirrored pairs at columns 0/8, 1/7, 2/6 and 3/5.
            layoutLine(i == 2 ? 5 : (i == 3 ? 4 : i), i, row, startCol + i * 2, i + 1);
        }
        // startCol is 7 here, so sprite 15 is the single kind-5 piece on column 4.
        sprites[startCol + 8].setImage(spriteSheets[seatIndex][3]);
        sprites[startCol + 8].setPosition(4, row);
        sprites[startCol + 8].kind = 5;
    }

    private void layoutLine(int spriteRoleIdx, int leftX, int row, int startCol, int pieceKind) {
        for (int i = 0; i < 2; i++) {
            sprites[startCol + i].setImage(spriteSheets[seatIndex][spriteRoleIdx]);
            // The second piece of each pair is mirrored: a leftX of 1 gives columns 1 and 7.
            sprites[startCol + i].setPosition(i == 0 ? leftX : 8 - leftX, row);
            sprites[startCol + i].kind = pieceKind;
        }
    }

    /** 弹出玩家信息窗口 */
    public boolean handleClick(int x, int y) {
        // The click position is ignored, and observers always pass false.
        GameUtil.showUser(connection, gameCanvas.isObserver() ? false : isFirstPlayer());
        return true;
    }

    public boolean isFirstPlayer() { return side == 0; }

    // ===== 绘制 =====

    public void paint(Graphics g) {
        paintClock(g);

        // Avatar image 0 is drawn when faceUp, otherwise image 1; the paused and warned markers
        // share one spot, so warned draws over paused.
        g.drawImage(avatarImages[faceUp ? 0 : 1], left - 1, rowY, Graphics.TOP | Graphics.LEFT);

        if (paused) {
            g.drawImage(breakImage, left + 5, rowY + 9, Graphics.TOP | Graphics.LEFT);
        }

        if (warned) {
            g.drawImage(readyImage, left + 5, rowY + 9, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(sideIcons[seatIndex], left + 5 - 5, barY, Graphics.TOP | Graphics.LEFT);

        paintCounter(g);
    }

    private void paintCounter(Graphics g) {
        // Scores below 10 draw one centred digit, 10-99 draw two digits, and anything above 99
        // shows 99.
        if (score < 10) {
            counterDigits[1] = score;
            g.drawImage(numberImages[counterDigits[1]], left + 7, scoreY, Graphics.TOP | Graphics.LEFT);
        } else if (score >= 10) {
            if (score > 99) {
                counterDigits[0] = 9;
                counterDigits[1] = 9;
            } else {
                counterDigits[0] = score / 10;
                counterDigits[1] = score % 10;
            }
            g.drawImage(numberImages[counterDigits[0]], left + 4, scoreY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(numberImages[counterDigits[1]], left + 11 + 1, scoreY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setTotalTime(int totalSeconds) {
        // Sets both the limit and the remaining time, so used time starts at 0.
        totalTime = totalSeconds;
        timeLeft = totalTime;
    }

    /** 计时倒计时 */
    public void tick(long dt) {
        if (paused) return;

        if (isFirstPlayer() && active) {
            // countdown runs only on the bottom side's turn, and restarts at 30 once it goes below
            // zero.
            countdown -= dt;
            if (countdown < 0) {
                countdown = 30;
            }
        }

        timeLeft -= (int) dt;
        // Example: timeLeft 1 and dt 2 give -1; timeoutSent lets the give-up go out once, and the
        // clock is clamped at 0.
        if (timeLeft <= 0) {
            // 超时判负，只由下方己方发送
            if (!timeoutSent && !gameCanvas.isObserver() && isFirstPlayer()) {
                timeoutSent = true;
                gameCanvas.match.sendGiveUp(seat);
            }
            timeLeft = 0;
        }
        repaintClock();
    }

    private void repaintClock() {
        if (gameCanvas.loading) {
            return;
        }
        // Repaints only the 36x28 clock area, and is skipped while the canvas is loading.
        canvas.repaint(left, baseY + offset, 36, 28);
    }

    public void flag() {
        warned = true;
        repaintMarker();
    }

    public void repaintMarker() {
        // The 16x16 area where the paused or warned marker is drawn.
        canvas.repaint(left + 5, rowY + 9, 16, 16);
    }

    private void paintClock(Graphics g) {
        // Hours are dropped: 3725 seconds leaves 125, shown as minutes 02 and seconds 05.
        int min = timeLeft % 3600 / 60;
        clockDigits[0] = min / 10;
        clockDigits[1] = min % 10;
        int sec = timeLeft % 3600 % 60;
        clockDigits[2] = sec / 10;
        clockDigits[3] = sec % 10;

        // 时间分隔符
        g.drawImage(digitImages[10], left + 18 + 1, baseY + offset + 1, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 2; i++) {
            // 时钟上半区: 分
            g.drawImage(digitImages[clockDigits[i]], left + i * 9 + 1, baseY + offset + 1, Graphics.TOP | Graphics.LEFT);
            // 时钟下半区: 秒
            g.drawImage(digitImages[clockDigits[i + 2]], left + i * 9 + 1, baseY + offset + 11, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ===== 构造 =====

    public PlayerView(int side, Canvas canvas, Board board,
                      int x, int y,
                      Image[] avatarImages, Image[] sideIcons,
                      Image[][] pieceSprites, Image breakImage,
                      Image waitImage, Image[] digitImages,
                      Image[] numberImages, Image readyImage) {
        this.side = side;
        // Bottom view: rowY = y+42, scoreY = rowY-13, barY = scoreY-23. Top view: rowY = y+22,
        // scoreY = rowY+25, barY = scoreY+14.
        this.offset = isFirstPlayer() ? 68 : 0;
        this.rowY = isFirstPlayer() ? (y + 21 + 11 + 10) : (y + 20 - 5 + 14 - 7);
        this.scoreY = isFirstPlayer() ? (this.rowY - 12 - 1) : (this.rowY + 24 + 1 + 2 - 2);
        this.barY = isFirstPlayer() ? (this.scoreY - 21 - 2) : (this.scoreY + 15 + 1 - 3 + 2 - 1);
        this.canvas = canvas;
        this.board = board;
        this.left = x;
        this.baseY = y;
        this.avatarImages = avatarImages;
        this.sideIcons = sideIcons;
        this.spriteSheets = pieceSprites;
        this.breakImage = breakImage;
        this.digitImages = digitImages;
        this.numberImages = numberImages;
        this.waitImage = waitImage;
        this.readyImage = readyImage;
        // The canvas passed in must be a GameCanvas, or this cast throws ClassCastException.
        this.gameCanvas = (GameCanvas) canvas;

        // The pieces exist from here on, but they get positions only when setSeat calls
        // placePieces.
        for (int ci = 0; ci < 16; ci++) {
            sprites[ci] = new Piece(this.canvas, board.gridX, board.gridY);
        }
        reset();
    }
}
