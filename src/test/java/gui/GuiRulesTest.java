package gui;

import static org.junit.Assert.*;

import org.junit.Test;

import emu.Emulator;

/** Rules of the gui package: text encoding, user name and password checks, settings kept in RMS. */
public class GuiRulesTest {

	@Test
	public void textEncodingRoundTrip() {
		String s = "ab_1中国象棋，（）";
		byte[] b = GameUtil.toBytes(s);
		assertEquals(GameUtil.gbkLength(s) + 1, b.length);
		assertEquals(0, b[b.length - 1]);
		assertEquals(s, GameUtil.readString(b));
		byte[] two = new byte[b.length + 3];
		System.arraycopy(b, 0, two, 0, b.length);
		System.arraycopy(GameUtil.toBytes("xy"), 0, two, b.length, 3);
		assertEquals("xy", GameUtil.readStringAt(two, b.length));
		assertNull(GameUtil.readStringAt(b, b.length));
		// A character outside the encoded ranges comes back as a white square.
		assertEquals("a\u25A1", GameUtil.readString(GameUtil.toBytes("a\u0500")));
	}

	@Test
	public void userNameRules() {
		assertEquals("用户名必须填写", GameUtil.checkUsername("", false));
		assertNull(GameUtil.checkUsername("Abc-9", false));
		assertNull(GameUtil.checkUsername("abc_9", true));
		assertNotNull(GameUtil.checkUsername("Abc", true));
		assertNotNull(GameUtil.checkUsername("ab中", false));
		assertNull(GameUtil.checkUsername("a234567890123456789", false));
		assertNotNull(GameUtil.checkUsername("a2345678901234567890", false));
	}

	@Test
	public void passwordRules() {
		assertEquals("密码必须填写", GameUtil.checkPassword("", false));
		assertNull(GameUtil.checkPassword("a;'", false));
		assertNotNull(GameUtil.checkPassword("ab", false));
		assertNotNull(GameUtil.checkPassword("abcd", true));
		assertNull(GameUtil.checkPassword("abcde", true));
		assertNotNull(GameUtil.checkPassword("abcd;", true));
		assertNotNull(GameUtil.checkPassword("1234567890123456", false));
		assertNotNull(GameUtil.checkPassword("abc\t", false));
		assertNotNull(GameUtil.checkPassword("abc中", false));
	}

	/** Credentials are kept across a restart while "save" (keepLogin) is on, and cleared once it is off. */
	@Test
	public void credentialsSurviveRestartOnlyWhileSaveIsOn() {
		RecordSettings s = GameUtil.session;
		Emulator emu = Emulator.start();
		try {
			s = loaded(emu, s);
			s.setUsername(GameUtil.toBytes("lee"));
			s.setPassword(GameUtil.toBytes("secret"));
			s.keepLogin = true;
			s.chatOn = false;
			emu.restart();
			s = loaded(emu, s);
			assertEquals("lee", s.getUsername());
			assertEquals("secret", s.getPassword());
			assertFalse(s.chatOn);
			assertTrue("the reminder's first-run default", s.reminderOn);
			s.keepLogin = false;
			emu.restart();
			s = loaded(emu, s);
			assertFalse(s.keepLogin);
			assertEquals("", s.getUsername());
			assertEquals("", s.getPassword());
		} finally {
			emu.stop();
		}
	}

	/** The last entry of the server's string table is reached by its own code and any larger one. */
	@Test
	public void stringTableReachesItsLastEntry() {
		GameUtil.stringTable = GameUtil.toBytes("a,b");
		assertEquals("b", GameUtil.getString(1));
		assertEquals("b", GameUtil.getString(7));
		GameUtil.stringTable = null;
		GameUtil.strings = null;
	}

	/** A nested group is entered and left even with no child to focus; focus never hangs when no child can take it. */
	@Test(timeout = 5000)
	public void groupFocusEntersLeavesAndWraps() {
		ComponentGroup outer = new ComponentGroup();
		ComponentGroup empty = new ComponentGroup();
		outer.addChild(empty);
		outer.setFocusIndex(0);
		assertTrue(empty.handleKey(-5));
		assertTrue("left again", empty.handleKey(-8));
		assertTrue(outer.entered);

		ImageButton a = new ImageButton(), b = new ImageButton();
		ComponentGroup g = new ComponentGroup();
		g.addChild(a);
		g.addChild(b);
		g.setFocusIndex(1);
		g.focusNext();
		assertSame("wraps to the first", a, g.getFocusedChild());
		a.selectable = b.selectable = false;
		g.focusPrevious();
		g.setFocusIndex(1);
		g.focusNext();
		assertSame(b, g.getFocusedChild());
	}

	@Test
	public void scrollBarTakesAValueOfAnEmptyRange() {
		assertTrue(new ScrollBar().setValue(0));
	}

	private static RecordSettings loaded(Emulator emu, RecordSettings old) {
		// The session is assigned before openStore runs; loading ends with the NotifyThread.
		emu.waitUntil(() -> GameUtil.session != old
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NotifyThread), 5000, "settings loaded");
		return GameUtil.session;
	}
}
