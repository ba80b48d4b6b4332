/*
 * Drives the login, registration and room screens of the GLWorld against servers started by
 * Main.startAll, and holds static helpers that GameJobsTest and LobbyRulesTest import. The helpers
 * start or restart into the login form, log in, tap seat menus, wait for text and close
 * connections before stopping. They reach into the MIDlet through ServerLobby and RoomCanvas
 * fields and read private fields with Emulator.get. Each test ends in quit, which closes the
 * lobby's connections and then stops the emulator.
 */
package room;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emulator;
import gui.GameUtil;
import gui.NotifyThread;
import gui.Widget;
import standin.Main;

/** The lobby jobs through room.GLWorld under MicroEmulator, against the stand-in. */
public class LobbyJobsTest {
	/**
	 * Package-visible so the other test classes share the same 10-second limit by static import.
	 */
	static final long WAIT = 10000;
	private Emulator emu;

	@BeforeClass
	public static void startStandIn() {
		Main.startAll();
	}

	@AfterClass
	public static void stopStandIn() {
		Main.stopAll();
	}

	@After
	public void stop() {
		quit(emu);
	}

	@Test
	public void startLoginWithAndWithoutSavingThenExit() {
		emu = toLoginForm(null);
		assertEquals(2, lobby(emu).serverEntries.length);
		login(emu, "test1", "12345", false);
		// The status line shows server and room: the first server and the first room.
		assertEquals("A, 一号房", status(emu));
		assertEquals(8, room(emu).tableView.getTableCount());
		// Entering the room raises lastLevel, the same counter the trial gate reads.
		emu.waitUntil(() -> GameUtil.session.lastLevel == 1, WAIT, "the entry counted for the trial");
		emu = toLoginForm(emu);
		assertEquals("the trial count survives a restart", 1, GameUtil.session.lastLevel);
		// Without saving, the user field is empty after a restart; with saving, name and checkbox
		// come back.
		assertEquals("", field(emu, 0));
		login(emu, "test1", "12345", true);
		emu = toLoginForm(emu);
		assertEquals("test1", field(emu, 0));
		assertTrue(((ChoiceGroup) ((Form) emu.current()).get(2)).isSelected(0));
		exits(emu, () -> emu.command("退出游戏"));
	}

	@Test
	public void guestAskedToRegisterThenManualRegistrationEntersAgain() {
		emu = toLoginForm(null);
		emu.command("来宾进入");
		emu.waitFor(RoomCanvas.class, WAIT);
		assertTrue(GameUtil.guest);
		// A guest gets a generated #guest name with eight hex digits.
		assertTrue(lobby(emu).selfPlayer.getNameText().matches("#guest[0-9a-f]{8}"));
		menu(emu, 0, 0, "坐下");
		waitText(emu, "您是用来宾身份进入的");
		emu.command("是");
		waitText(emu, "注册新用户");
		// Fields in order: user name, nickname, password, confirmation.
		fill(emu, "newuser1", "新人", "pass1", "pass1");
		emu.command("确定");
		waitText(emu, "用户名：newuser1");
		emu.command("确定");
		emu.waitUntil(() -> "newuser1".equals(lobby(emu).selfPlayer.getNameText()), WAIT, "in the room as newuser1");
		assertFalse(GameUtil.guest);
		menu(emu, 0, 0, "坐下");
		emu.waitUntil(() -> lobby(emu).selfPlayer.status == 1, WAIT, "seated");
	}

	@Test
	public void registrationFormRefusesWrongEntriesThenAutoRegisters() {
		emu = toLoginForm(null);
		emu.command("注册新用户");
		waitText(emu, "注册新用户");
		emu.command("确定");
		refused("用户名必须填写");
		emu.setField(0, "someone");
		// A two-character password breaks the 5 to 15 length rule.
		emu.setField(2, "ab");
		emu.command("确定");
		refused("密码的长度必须在5-15之间");
		emu.command("自动注册");
		waitText(emu, "注册用户成功");
		// Takes the generated user name out of the success text.
		String name = emu.text().replaceAll("(?s).*用户名：(\\w+).*", "$1");
		assertTrue(name, name.startsWith("auto"));
		emu.command("确定");
		emu.waitUntil(() -> lobby(emu).selfPlayer != null && name.equals(lobby(emu).selfPlayer.getNameText()), WAIT, "in the room as " + name);
	}

	private void refused(String text) {
		waitText(emu, text);
		assertEquals("注册用户错误", emu.current().getTitle());
		emu.command("返回");
		waitText(emu, "密码确认");
	}

	@Test
	public void memberCardRegistersAndEnters() {
		// The card number and its password must exist on the server before the member form uses
		// them.
		Main.addMemberCard("8800001", "cardpw");
		emu = toLoginForm(null);
		emu.command("注册会员");
		fill(emu, "member1", "12345", "8800001", "cardpw");
		emu.command("注册");
		waitText(emu, "注册会员成功");
		emu.command("确定");
		emu.waitUntil(() -> lobby(emu).selfPlayer != null && "member1".equals(lobby(emu).selfPlayer.getNameText()), WAIT, "in the room as member1");
	}

	@Test
	public void changeRoomThenGameServer() {
		emu = toLoginForm(null);
		login(emu, "test1", "12345", true);
		menu(emu, 0, 0, "换房间");
		waitText(emu, "更换游戏房间");
		// Choice 1 is the second room.
		emu.choose(0, 1);
		emu.command("进入");
		emu.waitUntil(() -> "A, 二号房".equals(status(emu)), WAIT, "in 二号房");
		menu(emu, 0, 0, "换房间");
		waitText(emu, "换服务器");
		// Choice 2 leads on to the list of game servers.
		emu.choose(0, 2);
		emu.command("进入");
		waitText(emu, "换游戏服务器");
		emu.choose(0, 1);
		emu.command("进入");
		emu.waitUntil(() -> "B, 三号房".equals(status(emu)), WAIT, "on server B");
		// The lobby's currentServer is the second entry, and the same RoomCanvas object stays in
		// use.
		assertSame(lobby(emu).serverEntries[1], lobby(emu).currentServer);
		assertSame(room(emu), emu.waitFor(RoomCanvas.class, WAIT));
	}

	@Test
	public void sitStandMoveWatchInfoAndExitFromRoom() throws Exception {
		SecondPlayer.register("watch3", "12345");
		emu = toLoginForm(null);
		login(emu, "test1", "12345", false);
		ServerLobby l = lobby(emu);
		TableView tv = room(emu).tableView;
		menu(emu, 0, 0, "坐下");
		emu.waitUntil(() -> l.selfPlayer.status == 1 && tv.getSeat(0, 0) == l.selfPlayer, WAIT, "seated at 1/0");
		menu(emu, 0, 0, "换房间");
		emu.choose(0, 1);
		emu.command("进入");
		// Changing room while seated is refused.
		waitText(emu, "您坐在凳子上或旁观时不可以换房间!");
		emu.command("返回");
		// Sitting elsewhere moves the player directly: the old seat empties and the new one is
		// filled.
		menu(emu, 1, 1, "坐下");
		emu.waitUntil(() -> l.selfPlayer.tableIndex == 1 && l.selfPlayer.seatIndex == 1 && tv.getSeat(0, 0) == null
				&& tv.getSeat(1, 1) == l.selfPlayer, WAIT, "moved to 2/1");
		menu(emu, 1, 1, "站起");
		emu.waitUntil(() -> l.selfPlayer.tableIndex == -1 && tv.getSeat(1, 1) == null, WAIT, "standing");

		try (SecondPlayer red = new SecondPlayer("test2", "12345", "一号房");
				SecondPlayer black = new SecondPlayer("watch3", "12345", "一号房")) {
			red.sit(2, 0);
			black.sit(2, 1);
			red.ready();
			black.ready();
			red.join();
			black.join();
			// Table index 2 reaches state 2 once both are ready and joined; watching starts after
			// red's first move so that move must be replayed.
			emu.waitUntil(() -> tv.tables[2].state == 2, WAIT, "table 3 playing");
			red.move(1, 7, 4, 7);
			menu(emu, 2, 0, "旁观");
			game.GameCanvas gc = emu.waitFor(game.GameCanvas.class, WAIT);
			assertTrue(gc.isObserver());
			emu.waitUntil(() -> gc.board.cells[4][7] != null && gc.board.cells[4][7].kind == 6, WAIT, "the move before watching");
			black.move(1, 7, 4, 7);
			// Black's (1,7) to (4,7) shows mirrored at (4,2).
			emu.waitUntil(() -> gc.board.cells[4][2] != null && gc.board.cells[4][2].kind == 6, WAIT, "the watched move");
			emu.command("返回");
			waitText(emu, "你真的要离开吗?");
			emu.command("确定");
			menu(emu, 2, 1, "玩家信息");
			waitText(emu, "用户:watch3");
			assertTrue(emu.text(), emu.text().contains("局数:0"));
			emu.command("返回");
			exits(emu, () -> menu(emu, 0, 0, "退出"));
		}
	}

	private static String status(Emulator e) {
		// The status bar is a MarqueeLabel whose private scrollText holds the shown text.
		return (String) Emulator.get(gui.MarqueeLabel.class, room(e).statusBar, "scrollText");
	}

	// ---- shared by the lobby and game tests ----------------------------------------------

	/** Starts the emulator (or restarts it, RMS kept), then main menu button 0 → 试用 → the login form. */
	static Emulator toLoginForm(Emulator running) {
		// The session before the start; a new object means settings were loaded again.
		Object old = GameUtil.session;
		Emulator e = running;
		if (e == null) {
			e = Emulator.start();
		} else {
			// Closes the running lobby's connections before restarting, as quit does before
			// stopping.
			closeLinks(e);
			e.restart();
		}
		e.waitFor(MainMenuCanvas.class, WAIT);
		e.waitUntil(() -> GameUtil.session != old
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NotifyThread), WAIT, "settings loaded");
		// Main menu button 0 offers the trial; 试用 then leads to the login form.
		e.fire();
		waitText(e, "您还可以免费试用");
		e.command("试用");
		waitText(e, "用户登录");
		return e;
	}

	/** Logs in from the login form and waits for the room screen. */
	static RoomCanvas login(Emulator e, String user, String password, boolean save) {
		e.setField(0, user);
		e.setField(1, password);
		// Toggles choice 0 of item 2, the save box, only when it differs from save.
		if (((ChoiceGroup) ((Form) e.current()).get(2)).isSelected(0) != save) {
			e.choose(2, 0);
		}
		e.command("进入");
		return e.waitFor(RoomCanvas.class, WAIT);
	}

	static ServerLobby lobby(Emulator e) {
		return ((GLWorld) e.midlet()).mainScreen;
	}

	static RoomCanvas room(Emulator e) {
		return lobby(e).roomScreen;
	}

	/** Taps seat s of table t, which opens its menu, then taps the menu entry. */
	static void menu(Emulator e, int t, int s, String entry) {
		RoomCanvas r = e.waitFor(RoomCanvas.class, WAIT);
		// Waits until the room's private paused flag is false before tapping.
		e.waitUntil(() -> !(Boolean) Emulator.get(RoomCanvas.class, r, "paused"), WAIT, "room not paused");
		Widget seat = r.tableView.tables[t].getSlot(s);
		tap(e, seat);
		Widget[] items = (Widget[]) Emulator.get(gui.ComponentGroup.class, r.menu, "children");
		// Compares each of the menu's first childCount children by its private text; if none
		// matches, the call fails.
		for (int i = 0; i < (Integer) Emulator.get(gui.ComponentGroup.class, r.menu, "childCount"); i++) {
			if (entry.equals(Emulator.get(Widget.class, items[i], "text"))) {
				tap(e, items[i]);
				return;
			}
		}
		fail("no menu entry " + entry + " at table " + t + " seat " + s);
	}

	private static void tap(Emulator e, Widget w) {
		// Taps the widget's centre, e.g. x 10 and width 40 give 30.
		e.tap(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
	}

	/** Runs an exit action; the MIDlet may end while the harness still syncs with it. */
	static void exits(Emulator e, Runnable action) {
		try {
			action.run();
		} catch (RuntimeException | AssertionError x) {
			// An exception from the harness counts only if the MIDlet is still alive.
			if (!e.destroyed()) {
				throw x;
			}
		}
		e.waitUntil(e::destroyed, WAIT, "MIDlet destroyed");
	}

	static void waitText(Emulator e, String text) {
		// Accepts any displayable whose text contains the given text.
		e.waitFor(d -> e.text().contains(text), WAIT);
	}

	/** Types the values into the first text fields of the form. */
	static void fill(Emulator e, String... values) {
		for (int i = 0; i < values.length; i++) {
			e.setField(i, values[i]);
		}
	}

	static String field(Emulator e, int item) {
		return ((TextField) ((Form) e.current()).get(item)).getString();
	}

	/** Closes the lobby's connections (as a dropped phone would) and stops the MIDlet. */
	static void quit(Emulator e) {
		// Null when a test stopped before the emulator was started.
		if (e != null) {
			closeLinks(e);
			e.stop();
		}
	}

	private static void closeLinks(Emulator e) {
		ServerLobby l = lobby(e);
		// mainScreen is null until the trial has been chosen, so there is nothing to close then.
		if (l != null) {
			l.closeConnections();
		}
	}
}
