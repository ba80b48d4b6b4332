/*
 * Tests the ServerLobby's choices and packet handling on one logged-in GLWorld shared by the whole
 * class: the servers start and test1 logs in once in enterRoom, and quit and stopAll run once at
 * the end. Private methods such as pickServer, pickRoom and parseAttribute are called by
 * reflection. Fields changed on shared records are put back in finally so later tests see the
 * logged-in state. SecondPlayer sessions produce join, leave and seat packets, and one packet is
 * built by hand and fed to onPacket.
 */
package room;

import static org.junit.Assert.*;
import static room.LobbyJobsTest.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emulator;
import gui.ByteBlock;
import gui.GameUtil;
import gui.RecordSettings;
import gui.RoomInfo;
import standin.Main;

/**
 * The lobby's rules, on the ServerLobby of a room.GLWorld that test1 logged into on a fresh store
 * (its lists and records come from the stand-in); private choices are called as the lobby calls them.
 */
public class LobbyRulesTest {
	private static Emulator emu;
	private static ServerLobby lobby;

	@BeforeClass
	public static void enterRoom() {
		Main.startAll();
		emu = toLoginForm(null);
		login(emu, "test1", "12345", false);
		lobby = lobby(emu);
	}

	@AfterClass
	public static void stop() {
		quit(emu);
		Main.stopAll();
	}

	@Test
	public void serverChoiceTakesTheSavedServerUnlessFullOrFailed() throws Exception {
		RoomInfo a = lobby.serverEntries[0], b = lobby.serverEntries[1];
		assertSame("first run, nothing saved: the first server", a, lobby.currentServer);
		RecordSettings s = GameUtil.session;
		byte[] saved = s.lastServer;
		try {
			// A one-byte saved name matches no server, so the first entry is taken.
			s.lastServer = new byte[1];
			assertSame(a, call("pickServer", null));
			s.lastServer = b.nameBytes;
			assertSame(b, call("pickServer", null));
			// Passing b as the failed server excludes it although it is saved.
			assertSame("retry after the saved one failed", a, call("pickServer", b));
			b.full = true;
			// A full saved server falls back to the first one.
			assertSame("saved server full", a, call("pickServer", null));
		} finally {
			b.full = false;
			s.lastServer = saved;
		}
	}

	@Test
	public void roomChoiceTakesTheSavedRoomUnlessFull() throws Exception {
		GameRoom[] r = lobby.gameRooms;
		assertSame("first run, nothing saved: the first room", r[0], lobby.currentRoom);
		RecordSettings s = GameUtil.session;
		byte[] saved = s.lastRoomName;
		short w0 = r[0].playerCount, w1 = r[1].playerCount;
		try {
			s.lastRoomName = r[1].nameBytes;
			assertSame(r[1], call("pickRoom", null, false));
			assertSame("retry after the saved one failed", r[0], call("pickRoom", r[1], false));
			s.lastRoomName = r[0].nameBytes;
			r[0].playerCount = 5;
			r[1].playerCount = 3;
			r[0].full = true;
			assertSame("saved room full", r[1], call("pickRoom", null, false));
			r[1].full = true;
			// With both full, the one with fewer players, 3 against 5, is chosen.
			assertSame("all full: the emptiest", r[1], call("pickRoom", null, false));
		} finally {
			r[0].full = r[1].full = false;
			r[0].playerCount = w0;
			r[1].playerCount = w1;
			s.lastRoomName = saved;
		}
	}

	@Test
	public void playerRecordsOfTheRoomEntryAndOfJoinsAndLeaves() throws Exception {
		PlayerInfo self = lobby.selfPlayer;
		assertTrue(self.self);
		assertEquals("红方", self.getNicknameText());
		assertEquals(1000, self.rank);
		assertEquals("业余2级", GameUtil.getString(self.level));
		short players = lobby.currentRoom.playerCount;
		try (SecondPlayer p = new SecondPlayer("test2", "12345", "一号房")) {
			emu.waitUntil(() -> find("test2") != null, WAIT, "test2 joined");
			assertEquals("黑方", find("test2").getNicknameText());
			// A join raises the room's player count by one; closing the SecondPlayer must bring it
			// back.
			assertEquals(players + 1, lobby.currentRoom.playerCount);
		}
		emu.waitUntil(() -> find("test2") == null && lobby.currentRoom.playerCount == players, WAIT, "test2 left");

		// Descriptors with bit 7 skip a field by type; unknown types and attributes fail the record.
		ByteBlock b = new ByteBlock(8);
		// The record is 'a', 'b', 0 at offset 0 of an 8-byte block.
		b.writeBytes(0, new byte[] { 'a', 'b', 0 }, 3);
		// Pairs of descriptor and the value parseAttribute must return on that block; -1 marks a
		// failed record.
		int[][] skips = { { 0x81, 1 }, { 0x83, 2 }, { 0x89, 2 }, { 0x85, 4 }, { 0x88, 3 }, { 0x8A, -1 }, { 0x15, -1 } };
		for (int[] k : skips) {
			Method m = ServerLobby.class.getDeclaredMethod("parseAttribute", ByteBlock.class, PlayerInfo.class, int.class, byte.class);
			m.setAccessible(true);
			// A new PlayerInfo per descriptor keeps earlier results out of each check.
			assertEquals("descriptor 0x" + Integer.toHexString(k[0]), k[1], m.invoke(lobby, b, new PlayerInfo(), 0, (byte) k[0]));
		}
	}

	@Test
	public void seatUpdatesMovePlayersAndConfirmTheOwnSit() throws Exception {
		TableView tv = room(emu).tableView;
		try (SecondPlayer p = new SecondPlayer("test2", "12345", "一号房")) {
			emu.waitUntil(() -> find("test2") != null, WAIT, "test2 joined");
			PlayerInfo q = find("test2");
			p.sit(3, 1);
			emu.waitUntil(() -> tv.getSeat(3, 1) == q && q.status == 1, WAIT, "test2 at 4/1");
			p.sit(4, 0);
			emu.waitUntil(() -> tv.getSeat(3, 1) == null && tv.getSeat(4, 0) == q, WAIT, "test2 moved to 5/0");
			p.stand();
			emu.waitUntil(() -> tv.getSeat(4, 0) == null && q.tableIndex == -1, WAIT, "test2 standing");
		}
		PlayerInfo self = lobby.selfPlayer;
		// The own sit runs on the UI thread; its confirmation must fill the seat, set
		// pendingPlayer's table to -1 and unpause the lobby.
		emu.onUi(() -> lobby.sitAt(5, 0));
		emu.waitUntil(() -> tv.getSeat(5, 0) == self && lobby.pendingPlayer.tableIndex == -1 && !lobby.paused, WAIT, "own sit confirmed");

		// Bit 15 in the own status resets the own record.
		ByteBlock m = new ByteBlock(44);
		// Hand-built status packet: type at 0, 32 at 4, own name at 12 in 20 bytes, status 0x8001
		// at 32 and 6 at 34.
		m.putInt(0, 0x80000107);
		m.putInt(4, 32);
		m.writeBytes(12, self.nameBytes, 20);
		m.putShort(32, (short) 0x8001);
		m.putShort(34, (short) 6);
		emu.onUi(() -> lobby.onPacket(0x80000107, m));
		assertEquals(-1, self.tableIndex);
		assertEquals(0, self.status);
	}

	private static PlayerInfo find(String name) {
		byte[] key = new byte[20];
		// Names are keyed by a 20-byte zero-padded array; name.length() serves as the byte count,
		// which matches for ASCII names such as test2.
		System.arraycopy(GameUtil.toBytes(name), 0, key, 0, name.length());
		return lobby.findPlayer(key);
	}

	private static Object call(String name, Object notThis, boolean... change) throws Exception {
		// With no boolean given, the method takes a RoomInfo; with one, a GameRoom and a boolean.
		Method m = change.length == 0 ? ServerLobby.class.getDeclaredMethod(name, RoomInfo.class)
				: ServerLobby.class.getDeclaredMethod(name, GameRoom.class, boolean.class);
		m.setAccessible(true);
		try {
			return change.length == 0 ? m.invoke(lobby, notThis) : m.invoke(lobby, notThis, change[0]);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective call so the lobby's own exception is what fails the test.
			throw (Exception) e.getCause();
		}
	}
}
