package game;

import gui.AccountRecord;
import gui.ByteBlock;
import gui.GameClient;
import gui.GameListener;
import gui.GameUtil;

/**
 * One game at a table, over its own link to the game server (join 0x200, heartbeat 0x201).
 * Every message below has an 8-byte header (@0 id, @4 len) and is relayed by the server to the
 * other links of the table (the other player and the watchers); replies are the request id with
 * bit 31 set and a 12-byte header (@8 code: 1 accepts, 2 refuses). Integers are little-endian
 * i32, seats are server seats 0/1, coordinates are the sender's own bottom-side ones
 * (column 0-8, row 0-9).
 */
public class Match implements GameListener {

    /**
     * Ready (Start). len 40: @8 seat+1, @12 time left, @16 saved move count, @20 score of red,
     * @24 score of the other, @28 str[20] login name. A player who gets the other's first Ready
     * after its own sends its own again, for the case where it went out before the other joined.
     */
    private static final int MSG_READY = 0x203;
    /**
     * Move. len 36: @8 from column, @12 from row, @16 to column, @20 to row, @24 mover seat+1,
     * @28 mover's used time (s), @32 mover's move count, @36 opponent's used time, @40 opponent's
     * move count.
     */
    private static final int MSG_MOVE = 0x204;
    /**
     * Regret (undo) request. len 8: @8 requester colour+1 (seatIndex), @12 requester seat+1.
     * Reply id|0x80000000, len 4: @8 code, @12 requester colour+1.
     */
    private static final int MSG_REGRET = 0x205;
    /**
     * Draw offer. len 8: @8 requester seat+1, @12 0. Reply len 4: @8 code, @12 requester seat. The
     * accepting player then sends MSG_RESULT.
     */
    private static final int MSG_DRAW = 0x206;
    /**
     * Restart the board during a game. len 8: @8 requester seat+1, @12 0. Reply len 4: @8 code,
     * @12 replier seat.
     */
    private static final int MSG_RESTART = 0x207;
    /**
     * Swap colours before the first move. len 8: @8 requester seat+1, @12 0. Reply len 44: @8 code,
     * @12 replier colour+1, @16 time left, @20 saved move count, @24 score of red, @28 score of
     * the other, @32 str[20] login name.
     */
    private static final int MSG_SWAP = 0x208;
    /**
     * Game over, also read by the server. len 8: @8 loser seat, or -1 for a draw, @12 reason
     * (REASON_*). Each client sends it at most once per game; the sender is the capturer, the
     * player out of time, the player who checked perpetually, the one who resigns, the one who
     * accepts a draw, or the one who leaves.
     */
    public static final int MSG_RESULT = 0x20A;
    private static final int REPLY = 0x80000000;

    private static final int REASON_CAPTURED = 0;
    private static final int REASON_TIMEOUT = 1;
    private static final int REASON_RESIGN = 2;
    private static final int REASON_DRAW = 3;
    private static final int REASON_FLED = 4;
    /** Left without penalty, before any move; sent as a draw. */
    private static final int REASON_LEFT = 5;
    private static final int REASON_PERPETUAL = 6;
    private static final String[] reasons = {"吃掉将帅", "超时", "认输", "同意和棋", "逃跑", "离开", "长将"};

    /** Seconds on each clock. */
    private static final int TOTAL_TIME = 1200;
    private static final String[] yesNoLabels = new String[]{"取消", "确定"};
    private static final String[] okLabels = new String[]{"确定"};

    public boolean running;
    public boolean moved;
    public boolean pendingSend;
    /** [0] the bottom view is ready, [1] the top view is ready. */
    public boolean[] readyFlags = new boolean[2];

    private GameCanvas canvas;
    private GameClient client;
    private boolean ended;
    /** Seat whose clock runs. */
    private int turn;
    private long tickTime;
    private long pingTime;
    private ByteBlock readyMessage;
    /** Own move sent but not yet applied; applied on the next tick or packet, like an echo. */
    private int[] localMove;

    public Match(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets up both views, joins the table's game link as GameClient.joinRoom does, then shows
     * the game. A watcher who joins a running game receives its moves so far as relayed messages.
     */
    public boolean join(AccountRecord state) {
        int seat = canvas.isObserver() ? state.seat - 2 : state.seat;
        for (int i = 0; i < 2; i++) {
            PlayerView v = canvas.players[i];
            v.setSeat(i == 0 ? seat : 1 - seat);
            v.name = "";
            v.connection = null;
            v.setTotalTime(TOTAL_TIME);
            v.moveCount = 0;
            v.savedCount = 0;
            v.timeoutSent = false;
            readyFlags[i] = false;
        }
        if (!canvas.isObserver()) {
            canvas.players[0].name = GameUtil.readString(state.nameBlock);
            canvas.players[0].connection = canvas.findPlayer(state.nameBlock);
        }
        canvas.board.moves.removeAllElements();
        canvas.hostTurn = canvas.isObserver();
        running = false;
        moved = false;
        ended = false;
        pendingSend = true;
        localMove = null;
        tickTime = pingTime = System.currentTimeMillis();
        client = new GameClient();
        client.setListener(this);
        if (null == client.joinRoom(state)) {
            client.closeConnection();
            return false;
        }
        canvas.onShow();
        canvas.loading = false;
        return true;
    }

    public void close() {
        client.closeConnection();
    }

    private ByteBlock message(int id, int len) {
        ByteBlock m = new ByteBlock(len + ((id & REPLY) != 0 ? 12 : 8));
        m.putInt(0, id);
        m.putInt(4, len);
        return m;
    }

    private boolean post(ByteBlock m) {
        return client.sendRequest(m, -1);
    }

    private boolean post(int id, int a, int b) {
        ByteBlock m = message(id, (id & REPLY) != 0 ? 4 : 8);
        m.putInt(8, a);
        m.putInt(12, b);
        return post(m);
    }

    public boolean sendReady(int cmd, byte[] name, int timeLeft, int savedCount, int scoreSeat0, int scoreSeat1) {
        readyMessage = message(MSG_READY, 40);
        readyMessage.putInt(8, cmd);
        readyMessage.putInt(12, timeLeft);
        readyMessage.putInt(16, savedCount);
        readyMessage.putInt(20, scoreSeat0);
        readyMessage.putInt(24, scoreSeat1);
        readyMessage.writeBytes(28, name, name.length);
        readyFlags[0] = true;
        canvas.players[0].flag();
        startIfReady();
        return post(readyMessage);
    }

    private void startIfReady() {
        if (!readyFlags[0] || !readyFlags[1] || running || ended) {
            return;
        }
        running = true;
        turn = canvas.playerBySide(0).seat;
        canvas.players[0].isLocalTurn = canvas.players[0].seatIndex == 0;
        canvas.players[0].active = canvas.players[0].isLocalTurn && !canvas.isObserver();
        canvas.repaint();
    }

    public boolean sendMove(int fx, int fy, int tx, int ty, int seat1, int usedTime, int moves, int oppUsed, int oppMoves) {
        ByteBlock m = message(MSG_MOVE, 36);
        m.putInt(8, fx);
        m.putInt(12, fy);
        m.putInt(16, tx);
        m.putInt(20, ty);
        m.putInt(24, seat1);
        m.putInt(28, usedTime);
        m.putInt(32, moves);
        m.putInt(36, oppUsed);
        m.putInt(40, oppMoves);
        turn = canvas.players[1].seat;
        localMove = new int[]{fx, fy, tx, ty};
        return post(m);
    }

    /**
     * Board.handleTouch marks the target after sendMove returns, so the own move is applied
     * afterwards, as the echo would be.
     */
    private synchronized void flushMove() {
        if (null == localMove) {
            return;
        }
        int[] mv = localMove;
        localMove = null;
        moved = true;
        canvas.players[0].moveCount++;
        canvas.players[0].makeMove(mv[0], mv[1], mv[2], mv[3]);
    }

    public void dismiss() {
        // Nothing is held while a reply is awaited; the canvas clears busyDialog itself.
    }

    public void respond(int seat1, int code) {
        post(MSG_REGRET | REPLY, code, seat1);
    }

    /**
     * After an undo the requester moves next.
     */
    public void begin(PlayerView player) {
        turn = player.seat;
        canvas.players[0].isLocalTurn = player == canvas.players[0];
        canvas.players[0].active = canvas.players[0].isLocalTurn;
    }

    public void answer(int seat, int code) {
        post(MSG_DRAW | REPLY, code, seat);
    }

    public void setLocked(boolean locked) {
        canvas.locked = locked;
    }

    public void endRound() {
        end(-1, REASON_DRAW);
    }

    public void surrender(int seat) {
        end(seat, REASON_RESIGN);
    }

    public void confirm(int seat, int code) {
        post(MSG_RESTART | REPLY, code, seat);
        if (code == 1) {
            restartRound();
        }
    }

    public void restart(int seat1) {
        post(MSG_RESTART, seat1, 0);
    }

    /**
     * A player leaving ends the game: with penalty as a loss, otherwise (no move yet) as a draw.
     * The canvas exits at once, so no game-over dialog follows.
     */
    public void leave(boolean penalty) {
        if (!canvas.isObserver() && !ended) {
            ended = true;
            post(MSG_RESULT, penalty ? canvas.players[0].seat : -1, penalty ? REASON_FLED : REASON_LEFT);
        }
    }

    public void requestRegret(int seatIdx1, int seat1) {
        post(MSG_REGRET, seatIdx1, seat1);
    }

    public void swapColors(int seat1) {
        post(MSG_SWAP, seat1, 0);
    }

    public void requestDraw(int seat1) {
        post(MSG_DRAW, seat1, 0);
    }

    public boolean sendAction(int code, int seat1, byte[] name, int timeLeft, int savedCount, int s0, int s1) {
        ByteBlock m = message(MSG_SWAP | REPLY, 44);
        m.putInt(8, code);
        m.putInt(12, seat1);
        m.putInt(16, timeLeft);
        m.putInt(20, savedCount);
        m.putInt(24, s0);
        m.putInt(28, s1);
        m.writeBytes(32, name, name.length);
        if (code == 1) {
            swapSides();
        }
        return post(m);
    }

    /**
     * The own seat loses on time (timeLeft is 0 here) or for perpetual check; the other seat
     * loses when its general is taken.
     */
    public boolean sendGiveUp(int seat) {
        PlayerView me = canvas.players[0];
        return end(seat, seat != me.seat ? REASON_CAPTURED : (me.timeLeft <= 0 ? REASON_TIMEOUT : REASON_PERPETUAL));
    }

    public boolean sendAckGiveUp(int seat) {
        return sendGiveUp(seat);
    }

    /**
     * flagMe 0 means the local seat lost.
     */
    public boolean sendResult(byte[] me, byte[] opp, int flagMe, int flagOpp, int usedMe, int usedOpp) {
        return sendGiveUp(flagMe == 0 ? canvas.players[0].seat : canvas.players[1].seat);
    }

    private boolean end(int loser, int reason) {
        if (ended) {
            return false;
        }
        boolean sent = post(MSG_RESULT, loser, reason);
        finish(loser, reason);
        return sent;
    }

    private void finish(int loser, int reason) {
        String who;
        if (loser < 0) {
            who = "双方和棋";
        } else if (canvas.isObserver()) {
            who = canvas.playerFor(loser).seatIndex == 0 ? "蓝方胜" : "红方胜";
        } else {
            who = loser == canvas.players[0].seat ? "您输了" : "您赢了";
        }
        gameOver("本局结束," + who + "(" + reasons[reason] + ").");
    }

    /**
     * The dialog is queued behind the running event, since the canvas dialog handlers show the
     * canvas again after calling Match.
     */
    private void gameOver(final String text) {
        if (ended) {
            return;
        }
        ended = true;
        running = false;
        canvas.busyDialog = false;
        canvas.display.callSerially(new Runnable() {
            public void run() {
                canvas.newDialog(100, text, okLabels, -1, -1);
            }
        });
    }

    private void restartRound() {
        canvas.board.clearBoard();
        canvas.board.moves.removeAllElements();
        for (int i = 0; i < 2; i++) {
            canvas.players[i].placePieces();
            canvas.players[i].resetClock();
        }
        startTurn();
    }

    private void swapSides() {
        for (int i = 0; i < 2; i++) {
            canvas.players[i].seatIndex = 1 - canvas.players[i].seatIndex;
            canvas.players[i].placePieces();
        }
        startTurn();
    }

    /** Red (seatIndex 0) moves first on a fresh board. */
    private void startTurn() {
        moved = false;
        canvas.pending = false;
        turn = canvas.playerBySide(0).seat;
        canvas.players[0].isLocalTurn = canvas.players[0].seatIndex == 0;
        canvas.players[0].active = canvas.players[0].isLocalTurn && !canvas.isObserver();
        canvas.repaint();
    }

    public boolean onPacket(int command, ByteBlock message) {
        flushMove();
        boolean observer = canvas.isObserver();
        boolean accepted = message.getInt(8) == 1;
        PlayerView v;
        switch (command) {
            case MSG_READY:
                v = canvas.playerFor(message.getInt(8) - 1);
                int i = v == canvas.players[0] ? 0 : 1;
                v.name = message.readString(28, 20);
                v.connection = canvas.findPlayer(GameUtil.toBytes(v.name));
                v.flag();
                if (i == 1 && readyFlags[0] && !readyFlags[1] && !observer) {
                    post(readyMessage);
                }
                readyFlags[i] = true;
                startIfReady();
                break;
            case MSG_MOVE:
                v = canvas.playerFor(message.getInt(24) - 1);
                v.timeLeft = v.totalTime - message.getInt(28);
                v.moveCount++;
                moved = true;
                running = !ended;
                turn = 1 - v.seat;
                canvas.players[0].isLocalTurn = v != canvas.players[0];
                v.makeMove(message.getInt(8), message.getInt(12), message.getInt(16), message.getInt(20));
                break;
            case MSG_REGRET:
                if (!observer) {
                    canvas.newDialog(101, "对方请求悔棋,您同意吗?", yesNoLabels, message.getInt(12) - 1, -1);
                }
                break;
            case MSG_REGRET | REPLY:
                v = canvas.playerBySide(message.getInt(12) - 1);
                if (accepted) {
                    v.undoMove();
                    canvas.players[0].clearHighlights(false);
                    canvas.players[1].clearHighlights(false);
                    canvas.refreshMoves();
                    begin(v);
                    canvas.repaint();
                }
                if (v == canvas.players[0]) {
                    canvas.alert(accepted ? "对方同意悔棋." : "对方不同意悔棋!", 1);
                }
                break;
            case MSG_DRAW:
                if (!observer) {
                    canvas.newDialog(103, "对方请求和棋,您同意吗?", yesNoLabels, message.getInt(8) - 1, -1);
                }
                break;
            case MSG_DRAW | REPLY:
                // On acceptance the result follows from the accepting player.
                if (!accepted && !observer) {
                    canvas.alert("对方不同意和棋!", 1);
                }
                break;
            case MSG_RESTART:
                if (!observer) {
                    canvas.newDialog(107, "对方请求重新开始,您同意吗?", yesNoLabels, message.getInt(8) - 1, -1);
                }
                break;
            case MSG_RESTART | REPLY:
                if (accepted) {
                    restartRound();
                }
                canvas.alert(accepted ? "对方同意重新开始." : "对方不同意重新开始!", 1);
                break;
            case MSG_SWAP:
                if (!observer) {
                    canvas.newDialog(109, "对方请求交换颜色,您同意吗?", yesNoLabels, message.getInt(8) - 1, -1);
                }
                break;
            case MSG_SWAP | REPLY:
                if (accepted) {
                    swapSides();
                }
                canvas.alert(accepted ? "对方同意交换颜色." : "对方不同意交换颜色!", 1);
                break;
            case MSG_RESULT:
                finish(message.getInt(8), message.getInt(12));
                break;
            default:
                return false;
        }
        return true;
    }

    public void onNotice(int noticeID, String message) {
        gameOver(message);
    }

    public void onClosed() {
        gameOver("与游戏服务器失去连接,游戏结束.");
    }

    /**
     * Runs the clock of the seat to move, one second at a time, and sends a heartbeat each minute.
     */
    public void onTick(long now) {
        flushMove();
        if (now - pingTime > 60000L) {
            pingTime = now;
            client.sendHeartbeat();
        }
        while (now - tickTime >= 1000L) {
            tickTime += 1000L;
            if (running) {
                canvas.playerFor(turn).tick(1);
            }
        }
    }
}
