/*
 * Plays whole games between the emulated GLWorld and a SecondPlayer driven from the test, against
 * servers that Main.startAll starts once per class. Before each test both new users log in, sit at
 * table 0 and are seen seated; the tests then trade requests (swap, undo, restart, draw), moves,
 * results and chat. Each step is checked twice: on the GLWorld's board and state, and in the
 * packets the SecondPlayer awaits on its link, lobby and chat connections. After each test the
 * emulator's connections are closed and the second player is closed.
 */
package room;

import static org.junit.Assert.*;
import static room.LobbyJobsTest.*;
import static room.SecondPlayer.*;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emulator;
import game.GameCanvas;
import game.Piece;
import gui.GameUtil;
import standin.Main;

/**
 * The game jobs: a new user in room.GLWorld (seat 0, red) against another new user as a
 * SecondPlayer (seat 1, black) at table 1 of 一号房, so each test starts from empty stats. Board cells are the GLWorld's own [column][row], red at the
 * bottom; the second player moves in its own, mirrored, coordinates.
 */
public class GameJobsTest {
	/**
	 * JUnit makes one instance per test method, so each test gets new names (red1 and black1, then
	 * red2 and black2) and starts from empty stats.
	 */
	private static int n;
	private final String me = "red" + ++n, other = "black" + n;
	private Emulator emu;
	private SecondPlayer black;
	private ServerLobby lobby;
	private GameCanvas gc;

	@BeforeClass
	public static void startStandIn() {
		Main.startAll();
	}

	@AfterClass
	public static void stopStandIn() {
		Main.stopAll();
	}

	@Before
	public void seatBoth() throws Exception {
		SecondPlayer.register(me, "12345");
		SecondPlayer.register(other, "12345");
		emu = toLoginForm(null);
		login(emu, me, "12345", false);
		lobby = lobby(emu);
		black = new SecondPlayer(other, "12345", "一号房");
		// The GLWorld sits first at table 0 seat 0, then the second player at seat 1; the wait
		// checks both from the GLWorld's side.
		menu(emu, 0, 0, "坐下");
		black.sit(0, 1);
		emu.waitUntil(() -> lobby.selfPlayer.status == 1 && room(emu).tableView.getSeat(0, 1) != null, WAIT, "both seated");
	}

	@After
	public void stop() {
		quit(emu);
		black.close();
	}

	@Test
	public void swapMovesUndoRestartAndCaptureTheGeneral() throws Exception {
		startGame();
		// 对方 shows the opponent's details, whose user line must name the other player.
		emu.command("对方");
		waitText(emu, "用户:" + other);
		emu.command("返回");
		emu.waitFor(GameCanvas.class, WAIT);

		emu.command("交换");
		answer("您要交换颜色吗?");
		// The GLWorld asks to swap and the second player answers; afterwards the local player must
		// hold seat 1.
		black.link.await(SWAP);
		black.send(SWAP | REPLY, 1, 2);
		acknowledge("对方同意交换颜色.");
		assertEquals(1, gc.players[0].seatIndex);
		// The second player asks to swap back; the GLWorld agrees with 1 at offset 8 and must be
		// red and to move again.
		black.send(SWAP, 2, 0);
		answer("对方请求交换颜色,您同意吗?");
		assertEquals(1, black.link.await(SWAP | REPLY).getInt(8));
		emu.waitUntil(() -> gc.players[0].seatIndex == 0 && gc.players[0].isLocalTurn, WAIT, "red again");

		move(1, 7, 4, 7);
		reply(4, 6, 4, 5);
		// A rook move blocked by a piece in its path: nothing is sent within 500 ms, the turn
		// stays local and the piece stays at (0,9).
		tapCell(0, 9);
		tapCell(0, 5);
		assertNull("a blocked rook move is not sent", black.link.poll(MOVE, m -> true, 500));
		assertTrue(gc.players[0].isLocalTurn);
		assertEquals(1, cell(0, 9).kind);
		move(4, 6, 4, 5);
		reply(8, 6, 8, 5);
		// The black pawn at (4,4) is taken by the next move; after the undo the same object must
		// be back and visible.
		Piece pawn = cell(4, 4);
		move(4, 5, 4, 4);
		assertFalse("captured", pawn.visible);

		emu.command("悔棋");
		answer("您要悔棋吗?");
		// The undo answer echoes the value read at offset 8 of the request.
		black.send(REGRET | REPLY, 1, black.link.await(REGRET).getInt(8));
		acknowledge("对方同意悔棋.");
		assertSame(pawn, cell(4, 4));
		assertTrue(pawn.visible);
		assertEquals(0, cell(4, 5).side);

		emu.command("开始");
		answer("您要重新开始一盘棋?");
		black.link.await(RESTART);
		black.send(RESTART | REPLY, 1, 1);
		acknowledge("对方同意重新开始.");
		// After the restart the board is the starting one again: a piece back at (1,7) and (4,7)
		// empty.
		assertEquals(6, cell(1, 7).kind);
		assertNull(cell(4, 7));

		move(1, 7, 4, 7);
		reply(4, 6, 4, 5);
		move(4, 6, 4, 5);
		reply(8, 6, 8, 5);
		move(4, 5, 4, 4);
		reply(8, 5, 8, 4);
		// The rook runs down column 4 and takes the general at (4,0), so the result names seat 1
		// as loser with reason 0.
		move(4, 7, 4, 0);
		ByteBuffer result = black.link.await(RESULT);
		assertEquals("loser seat", 1, result.getInt(8));
		assertEquals("captured", 0, result.getInt(12));
		// The lobby's game-over packet carries win, draw and lose of seat 0 at offsets 28 to 36
		// and of seat 1 at 60 to 68.
		ByteBuffer over = black.lobby.await(0x80000109);
		assertArrayEquals("win/draw/lose of seat 0, then 1", new int[] { 1, 0, 0, 0, 0, 1 },
				new int[] { over.getInt(28), over.getInt(32), over.getInt(36), over.getInt(60), over.getInt(64), over.getInt(68) });
		// Then the lobby reports the other player with status 1 again, seated after the game.
		black.lobby.await(0x80000107, m -> other.equals(text(m, 12)) && m.getShort(32) == 1);
		backToRoom("您赢了(吃掉将帅)");
		emu.waitUntil(() -> lobby.selfPlayer.winCount == 1 && lobby.selfPlayer.status == 1, WAIT, "stats and seat");
		info(0, "局数:1", "胜率:100%");
		info(1, "局数:1", "胜率:0%");
	}

	@Test
	public void drawResignTimeoutAndFleeThenExit() throws Exception {
		startGame();
		// The draw offered by the second player is accepted; the result has loser -1 and reason 3.
		black.send(DRAW, 2, 0);
		answer("对方请求和棋,您同意吗?");
		assertEquals(1, black.link.await(DRAW | REPLY).getInt(8));
		assertResult(-1, 3, "双方和棋(同意和棋)");
		emu.waitUntil(() -> lobby.selfPlayer.drawCount == 1, WAIT, "a draw counted");

		startGame();
		move(1, 7, 4, 7);
		emu.command("认输");
		answer("您真的认输了?");
		assertResult(0, 2, "您输了(认输)");

		startGame();
		// One unit left on the GLWorld's clock makes it run out, giving a loss with reason 1.
		emu.onUi(() -> gc.players[0].timeLeft = 1);
		assertResult(0, 1, "您输了(超时)");
		emu.waitUntil(() -> lobby.selfPlayer.loseCount == 2, WAIT, "two losses counted");

		startGame();
		move(1, 7, 4, 7);
		emu.command("返回");
		// Leaving mid-game asks whether to flee; the result sent has reason 4 and counts as the
		// third loss.
		answer("你愿意逃跑并被扣分吗?");
		assertEquals(4, black.link.await(RESULT).getInt(12));
		emu.waitFor(RoomCanvas.class, WAIT);
		emu.waitUntil(() -> lobby.selfPlayer.loseCount == 3, WAIT, "the flight counted");
		// Exiting from the room menu ends the MIDlet, which exits tolerates.
		exits(emu, () -> menu(emu, 0, 0, "退出"));
	}

	@Test
	public void chatToAllAndOneUserListAndChatOff() throws Exception {
		startGame();
		black.joinChat();
		Object cr = Emulator.get(GameCanvas.class, gc, "chatScreen");
		// Waits until the chat room's private state reaches 3 before '5' opens it.
		emu.waitUntil(() -> (Integer) Emulator.get(chat.ChatRoom.class, cr, "state") == 3, WAIT, "chat connected");
		emu.key('5');
		waitText(emu, "聊天室- 聊天记录");
		emu.command("说话");
		// Choice 2 of item 1 must put a stock phrase into text field 3.
		emu.choose(1, 2);
		emu.waitUntil(() -> "你好!".equals(field(emu, 3)), WAIT, "stock phrase picked");
		emu.command("发送");
		assertEquals("你好!", said());
		emu.command("说话");
		// With choice 2 of item 0 the message goes to one user and arrives as "name,text".
		emu.choose(0, 2);
		emu.setField(3, "hello");
		emu.command("发送");
		assertEquals(other + ",hello", said());
		black.say("hi there");
		waitText(emu, other + ":hi there");

		emu.command("说话");
		emu.command("用户列表");
		List users = emu.waitFor(List.class, WAIT);
		assertEquals(me, users.getString(0));
		assertEquals(other, users.getString(1));
		emu.select(1);
		waitText(emu, "用户:" + other);
		emu.command("返回");
		// Four 返回 walk back from the user details through the chat screens to the game.
		emu.command("返回");
		emu.command("返回");
		emu.command("返回");
		emu.waitFor(GameCanvas.class, WAIT);

		emu.command("设置");
		waitText(emu, "禁用聊天室");
		emu.choose(0, 1);
		// Disabling chat reaches the chat server as 0x80000334, drops the session flag, and '5'
		// then leaves the game screen current.
		emu.command("确定");
		black.chat.await(0x80000334);
		assertFalse(GameUtil.session.chatOn);
		emu.key('5');
		assertSame(gc, emu.current());

		// # turns chat on again: the receiver reconnects and messages arrive.
		emu.key('#');
		emu.waitUntil(() -> (Integer) Emulator.get(chat.ChatRoom.class, cr, "state") == 3, WAIT, "chat connected again");
		black.say("back");
		emu.key('5');
		waitText(emu, other + ":back");
	}

	// ---- helpers ---------------------------------------------------------------------------

	/** Ready on both seats (the GLWorld through its room menu), both links joined, both say Start. */
	private void startGame() throws Exception {
		// Waits for the room screen, also after a previous game, before choosing 准备.
		emu.waitUntil(() -> lobby.selfPlayer.status == 1 && emu.current() instanceof RoomCanvas, WAIT, "seated in the room");
		menu(emu, 0, 0, "准备");
		black.ready();
		// The GameCanvas appears once both are ready; the second player then joins the link and
		// both press start.
		gc = emu.waitFor(GameCanvas.class, WAIT);
		black.join();
		emu.command("开始");
		black.begin();
		emu.waitUntil(() -> gc.match.running, WAIT, "game running");
	}

	private Piece cell(int c, int r) {
		// Cells are [column][row] in the GLWorld's coordinates; null is an empty cell.
		return gc.board.cells[c][r];
	}

	private void tapCell(int c, int r) {
		// Taps 10 pixels inside the cell's pixel corner.
		emu.tap(gc.board.colToPixel(c) + 10, gc.board.rowToPixel(r) + 10);
	}

	/** A legal move of the GLWorld: sent to the other player and shown on its own board. */
	private void move(int fc, int fr, int tc, int tr) {
		tapCell(fc, fr);
		tapCell(tc, tr);
		ByteBuffer m = black.link.await(MOVE);
		// The move packet carries from and to cells in the GLWorld's coordinates at offsets 8 to
		// 20, and 1 at offset 24.
		assertArrayEquals(new int[] { fc, fr, tc, tr, 1 }, new int[] { m.getInt(8), m.getInt(12), m.getInt(16), m.getInt(20), m.getInt(24) });
		emu.waitUntil(() -> cell(tc, tr) != null && cell(tc, tr).side == 0 && cell(fc, fr) == null, WAIT, "own move shown");
	}

	/** A move of the other player, in its coordinates; shown mirrored on the GLWorld's board. */
	private void reply(int fc, int fr, int tc, int tr) {
		black.move(fc, fr, tc, tr);
		// The second player's (c, r) is (8 - c, 9 - r) here, so its (4,6) to (4,5) shows as (4,3)
		// to (4,4); the turn must also come back.
		emu.waitUntil(() -> cell(8 - tc, 9 - tr) != null && cell(8 - tc, 9 - tr).side == 1 && gc.players[0].isLocalTurn, WAIT, "reply shown");
	}

	private void answer(String question) {
		waitText(emu, question);
		emu.command("确定");
	}

	private void acknowledge(String text) {
		waitText(emu, text);
		emu.command("返回");
		emu.waitFor(GameCanvas.class, WAIT);
	}

	/** The result reached the stand-in (relayed as sent, then the lobby's game over) and both are back in the room. */
	private void assertResult(int loser, int reason, String text) {
		ByteBuffer r = black.link.await(RESULT);
		// Loser seat at offset 8, reason at 12; the lobby's game-over must follow before the
		// result dialog is answered.
		assertArrayEquals(new int[] { loser, reason }, new int[] { r.getInt(8), r.getInt(12) });
		black.lobby.await(0x80000109);
		backToRoom(text);
	}

	private void backToRoom(String text) {
		answer(text);
		emu.waitFor(RoomCanvas.class, WAIT);
	}

	private void info(int seat, String... lines) {
		// Opens the player details of the given seat at table 0 from the room menu.
		menu(emu, 0, seat, "玩家信息");
		waitText(emu, "用户信息");
		for (String l : lines) {
			assertTrue(emu.text(), emu.text().contains(l));
		}
		emu.command("返回");
	}

	private String said() {
		ByteBuffer m = black.chat.await(0x80000308);
		// The chat text starts at offset 68 of the 0x80000308 message.
		return text(m, 68);
	}
}
