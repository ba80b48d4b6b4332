/*
 * Starts the MIDlet under MicroEmulator and walks it from the splash to the main menu before each
 * test, then checks the menu's first focus, the sound toggle, the intro form and exit. Setup waits
 * for a new settings object and for every NotifyThread to finish, so each test reads settled
 * RecordSettings. Buttons are reached by moving focus down until the menu view's focused child is
 * the wanted menuItems entry, then firing.
 */
package room;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Properties;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import emu.Emulator;
import gui.CanvasView;
import gui.GameUtil;
import gui.ImageButton;
import gui.NotifyThread;
import gui.RecordSettings;

/** Start of room.GLWorld under MicroEmulator: splash, main menu, its sound, intro and exit buttons. */
public class StartTest {

	private Emulator emu;
	private MainMenuCanvas menu;

	@Before
	public void startToMenu() {
		// Kept so the wait below can tell when the new start has replaced the settings object.
		RecordSettings old = GameUtil.session;
		emu = Emulator.start();
		emu.waitFor(SplashCanvas.class, 2000);
		menu = emu.waitFor(MainMenuCanvas.class, 5000);
		// The session is assigned before openStore runs; loading ends with the NotifyThread.
		emu.waitUntil(() -> GameUtil.session != old
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NotifyThread), 2000, "settings loaded");
	}

	@After
	public void stop() {
		emu.stop();
	}

	private ImageButton button(int i) {
		return ((ImageButton[]) Emulator.get(MainMenuCanvas.class, menu, "menuItems"))[i];
	}

	private void press(int i) {
		CanvasView view = (CanvasView) Emulator.get(MainMenuCanvas.class, menu, "menu");
		// Button i must be reachable by pressing down; the loop stops only when focus lands on it.
		while (view.getFocusedChild() != button(i)) {
			emu.down();
		}
		emu.fire();
	}

	@Test
	public void splashLeadsToMenuWithFirstButtonFocused() {
		CanvasView view = (CanvasView) Emulator.get(MainMenuCanvas.class, menu, "menu");
		assertSame(button(0), view.getFocusedChild());
		assertTrue(emu.uncaught().isEmpty());
	}

	@Test
	public void soundButtonTogglesSound() {
		boolean before = RecordSettings.soundOn;
		press(1);
		assertEquals(!before, RecordSettings.soundOn);
		assertSame(menu, emu.current());
		// Focus is still on the sound button, so a second fire toggles back and restores the
		// setting.
		emu.fire();
		assertEquals(before, RecordSettings.soundOn);
	}

	@Test
	public void introShowsVersionAndReturns() throws Exception {
		Properties jad = new Properties();
		// The emu.jad property can name another descriptor; the expected version is read from it.
		try (FileInputStream in = new FileInputStream(System.getProperty("emu.jad", "target/chess.jad"))) {
			jad.load(new java.io.InputStreamReader(in, "UTF-8"));
		}
		press(2);
		Form intro = emu.waitFor(Form.class, 2000);
		assertEquals("游戏介绍", intro.getTitle());
		assertTrue(emu.text(), emu.text().endsWith("游戏版本:" + jad.getProperty("MIDlet-Version") + "\n"));
		emu.command("返回");
		assertSame(menu, emu.waitFor(MainMenuCanvas.class, 2000));
	}

	@Test
	public void exitSavesAndEndsTheMidlet() {
		boolean before = RecordSettings.soundOn;
		press(1);
		press(4);
		emu.waitUntil(emu::destroyed, 5000, "MIDlet destroyed");
		// Resetting the static field before the restart means only a value read back from storage
		// can flip it again.
		RecordSettings.soundOn = before;
		emu.restart();
		emu.waitUntil(() -> RecordSettings.soundOn != before, 5000, "sound setting read back");
	}
}
