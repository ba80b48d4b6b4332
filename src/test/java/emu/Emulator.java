package emu;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs room.GLWorld in-process under MicroEmulator 2.0.4's Headless set-up (memory
 * RMS, system class loader, properties of target/chess.jad or -Demu.jad=FILE, 240x320 device;
 * -Demu.verbose=true shows the emulator's log). Actions run on the MIDlet's event thread and
 * return once it has handled them. The app's statics live as long as the JVM (one per test class).
 */
public final class Emulator {

	public static final String MIDLET = "room.GLWorld";
	static final long STEP_MS = 20000;

	private static Common common;
	private static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
	private static volatile Throwable eventThreadError;
	private static volatile String lastError;

	private MIDlet midlet;

	private Emulator() {
	}

	/** Starts room.GLWorld with an empty RMS; returns once the MIDlet is constructed and started. */
	public static Emulator start() {
		return start(MIDLET);
	}

	/** The first start in a JVM fixes the MIDlet class; later starts run that class again. */
	public static synchronized Emulator start(String midletClass) {
		if (common == null) {
			init(midletClass);
		} else {
			common.setRecordStoreManager(new MemoryRecordStoreManager());
		}
		Emulator e = new Emulator();
		e.launch();
		return e;
	}

	private static void init(String midletClass) {
		System.setProperty("java.awt.headless", "true");
		String jad = System.getProperty("emu.jad", "target/chess.jad");
		if (!new File(jad).isFile()) {
			throw new IllegalStateException("no JAD at " + new File(jad).getAbsolutePath() + " (run mvn process-resources or set -Demu.jad)");
		}
		Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
			// A repaint that reaches the emulator while a MIDlet is being created, before it has a
			// display, fails inside the emulator alone; the next repaint draws the screen.
			StackTraceElement[] at = ex.getStackTrace();
			if (ex instanceof NullPointerException && at.length > 0 && "paintDisplayable".equals(at[0].getMethodName())) {
				return;
			}
			uncaught.add(ex);
			if ("event-thread".equals(t.getName())) {
				eventThreadError = ex;
			}
			System.err.println("Uncaught in " + t.getName() + ": " + ex);
			ex.printStackTrace();
		});
		Message.addListener((level, title, text, ex) -> {
			if (level == Message.ERROR) {
				lastError = title + ": " + text + (ex != null ? " (" + ex + ")" : "");
			}
		});
		try {
			Headless headless = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			common = (Common) f.get(headless);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		List<String> params = new ArrayList<String>();
		String[] args = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--propertiesjad", jad, midletClass };
		Collections.addAll(params, args);
		if (!Boolean.getBoolean("emu.verbose")) {
			params.add(0, "--quiet");
		}
		DeviceEntry def = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
		common.initParams(params, def, J2SEDevice.class);
		// --resizableDevice only sets the outer size; screens with a title and soft keys keep the
		// skin's 176x176 area. Give them the 240x320 device's width and move the soft-key bar down.
		J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		dd.setDisplayPaintable(new Rectangle(0, 22, 240, 276));
		for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
			Rectangle p = ((SoftButton) o).getPaintable();
			if (p != null) {
				p.y += 100;
				p.x += p.x > 100 ? 64 : p.x > 50 ? 32 : 0;
			}
		}
	}

	private void launch() {
		lastError = null;
		eventThreadError = null;
		common.initMIDlet(true);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || m.getClass().getName().startsWith("org.microemu.")) {
			throw new IllegalStateException("MIDlet did not start: " + lastError);
		}
		midlet = m;
	}

	/** Destroys the MIDlet if it still runs (destroyApp(true), as exit leads to) and starts a new one; RMS is kept. */
	public void restart() {
		destroy();
		launch();
	}

	public void stop() {
		destroy();
	}

	private void destroy() {
		if (!destroyed()) {
			try {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	public MIDlet midlet() {
		return midlet;
	}

	/** True once the MIDlet called notifyDestroyed or was destroyed. */
	public boolean destroyed() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Uncaught throwables of any thread so far (the MIDlet's own threads included). */
	public List<Throwable> uncaught() {
		return uncaught;
	}

	private Display display() {
		return Display.getDisplay(midlet);
	}

	private DisplayAccess access() {
		if (destroyed()) {
			throw new AssertionError("the MIDlet is destroyed");
		}
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	// ---- threads -------------------------------------------------------------------------

	/** Runs r on the MIDlet's event thread and waits for it (not once the MIDlet is destroyed); r's throwable is rethrown here. */
	public void onUi(final Runnable r) {
		check();
		final Throwable[] err = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		display().callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				err[0] = t;
			} finally {
				done.countDown();
			}
		});
		long end = System.currentTimeMillis() + STEP_MS;
		try {
			while (!done.await(50, TimeUnit.MILLISECONDS)) {
				check();
				if (destroyed()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("event thread busy for " + STEP_MS + " ms (blocked or dead); screen: " + describe());
				}
			}
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
		if (err[0] instanceof RuntimeException) {
			throw (RuntimeException) err[0];
		}
		if (err[0] instanceof Error) {
			throw (Error) err[0];
		}
		if (err[0] != null) {
			throw new IllegalStateException(err[0]);
		}
	}

	/** Waits until the event queue has run what is queued now and what that queued (screen changes, repaints). */
	public void sync() {
		if (destroyed()) {
			return;
		}
		onUi(() -> { });
		if (destroyed()) {
			return;
		}
		onUi(() -> { });
		check();
	}

	private void check() {
		Throwable t = eventThreadError;
		if (t != null) {
			eventThreadError = null;
			throw new AssertionError("the MIDlet threw on the event thread", t);
		}
	}

	// ---- screens -------------------------------------------------------------------------

	public Displayable current() {
		return destroyed() ? null : display().getCurrent();
	}

	@SuppressWarnings("unchecked")
	public <T extends Displayable> T waitFor(final Class<T> c, long ms) {
		return (T) waitFor(d -> c.isInstance(d), ms, c.getName());
	}

	public Displayable waitFor(Predicate<Displayable> p, long ms) {
		return waitFor(p, ms, "condition");
	}

	private Displayable waitFor(Predicate<Displayable> p, long ms, String what) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			check();
			Displayable d = current();
			if (d != null && p.test(d)) {
				sync();
				return d;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + ms + " ms for " + what + "; screen: " + describe());
			}
			pause(20);
		}
	}

	/** Waits until cond holds (for example {@code emu::destroyed}). */
	public void waitUntil(BooleanSupplier cond, long ms, String what) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + ms + " ms for " + what + "; screen: " + describe());
			}
			pause(20);
		}
	}

	/** Title, Form item labels and texts, List/ChoiceGroup strings, Alert/TextBox text, one per line. */
	public String text() {
		Displayable d = current();
		StringBuilder sb = new StringBuilder();
		if (d == null) {
			return "";
		}
		add(sb, d.getTitle());
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item it = f.get(i);
				add(sb, it.getLabel());
				if (it instanceof StringItem) {
					add(sb, ((StringItem) it).getText());
				} else if (it instanceof TextField) {
					add(sb, ((TextField) it).getString());
				} else if (it instanceof ChoiceGroup) {
					ChoiceGroup cg = (ChoiceGroup) it;
					for (int j = 0; j < cg.size(); j++) {
						add(sb, cg.getString(j));
					}
				} else if (it instanceof ImageItem) {
					add(sb, ((ImageItem) it).getAltText());
				}
			}
		} else if (d instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
			for (int j = 0; j < l.size(); j++) {
				add(sb, l.getString(j));
			}
		} else if (d instanceof Alert) {
			add(sb, ((Alert) d).getString());
		} else if (d instanceof TextBox) {
			add(sb, ((TextBox) d).getString());
		}
		return sb.toString();
	}

	private static void add(StringBuilder sb, String s) {
		if (s != null && s.length() > 0) {
			sb.append(s).append('\n');
		}
	}

	private String describe() {
		try {
			Displayable d = current();
			return d == null ? (destroyed() ? "(MIDlet destroyed)" : "(none)")
					: d.getClass().getName() + " [" + text().replace('\n', '|') + "] commands " + labels(d);
		} catch (RuntimeException ex) {
			return ex.toString();
		}
	}

	// ---- input ---------------------------------------------------------------------------

	/** Key press and release through DisplayAccess, then sync. */
	public void key(int keyCode) {
		check();
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
		sync();
	}

	public void up() {
		key(gameKey(Canvas.UP));
	}

	public void down() {
		key(gameKey(Canvas.DOWN));
	}

	public void left() {
		key(gameKey(Canvas.LEFT));
	}

	public void right() {
		key(gameKey(Canvas.RIGHT));
	}

	public void fire() {
		key(gameKey(Canvas.FIRE));
	}

	private int gameKey(int action) {
		Displayable d = current();
		if (d instanceof Canvas) {
			return ((Canvas) d).getKeyCode(action);
		}
		return DeviceFactory.getDevice().getInputMethod().getKeyCode(action);
	}

	/** Pointer press and release at (x,y), then sync. */
	public void tap(int x, int y) {
		check();
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
		sync();
	}

	/** Fires the Command labelled label (spaces ignored) of the current screen or one of its items. */
	public void command(String label) {
		final Displayable d = current();
		if (d == null) {
			throw new AssertionError("no screen for command " + label);
		}
		for (Object o : commands(d)) {
			final Command c = (Command) o;
			if (same(c.getLabel(), label)) {
				onUi(() -> access().commandAction(c, d));
				sync();
				return;
			}
		}
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				final Item it = f.get(i);
				for (Object o : (Vector<?>) get(Item.class, it, "commands")) {
					final Command c = (Command) o;
					if (same(c.getLabel(), label)) {
						final ItemCommandListener l = (ItemCommandListener) call(Item.class, it, "getItemCommandListener");
						onUi(() -> l.commandAction(c, it));
						sync();
						return;
					}
				}
			}
		}
		throw new AssertionError("no command '" + label + "' on " + describe());
	}

	private static boolean same(String a, String b) {
		return a != null && (a.equals(b) || a.replaceAll("\\s", "").equals(b.replaceAll("\\s", "")));
	}

	private static Vector<?> commands(Displayable d) {
		return (Vector<?>) call(d instanceof Form ? Form.class : Displayable.class, d, "getCommands");
	}

	private static List<String> labels(Displayable d) {
		List<String> r = new ArrayList<String>();
		for (Object o : commands(d)) {
			r.add(((Command) o).getLabel());
		}
		return r;
	}

	/** Selects entry index of the current List and fires its select command, as FIRE on an IMPLICIT List does. */
	public void select(final int index) {
		final javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
		onUi(() -> {
			l.setSelectedIndex(index, true);
			CommandListener cl = (CommandListener) call(Displayable.class, l, "getCommandListener");
			if (cl != null) {
				cl.commandAction((Command) get(javax.microedition.lcdui.List.class, l, "selCommand"), l);
			}
		});
		sync();
	}

	/** Types text into the TextField at item index itemIndex of the current Form (or into a TextBox). */
	public void setField(final int itemIndex, final String text) {
		final Displayable d = current();
		if (d instanceof TextBox) {
			onUi(() -> ((TextBox) d).setString(text));
		} else {
			final Form f = (Form) d;
			onUi(() -> {
				TextField tf = (TextField) f.get(itemIndex);
				tf.setString(text);
				fireItemState(f, tf);
			});
		}
		sync();
	}

	/** Types text into the TextField labelled label of the current Form. */
	public void setField(String label, String text) {
		setField(itemIndex(label), text);
	}

	/** Selects entry choice of the ChoiceGroup at item index itemIndex (toggles it when MULTIPLE). */
	public void choose(final int itemIndex, final int choice) {
		final Form f = (Form) current();
		onUi(() -> {
			ChoiceGroup cg = (ChoiceGroup) f.get(itemIndex);
			cg.setSelectedIndex(choice, isMultiple(cg) ? !cg.isSelected(choice) : true);
			fireItemState(f, cg);
		});
		sync();
	}

	private static boolean isMultiple(ChoiceGroup cg) {
		return ((Integer) get(ChoiceGroup.class, cg, "choiceType")).intValue() == ChoiceGroup.MULTIPLE;
	}

	public int itemIndex(String label) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			if (same(f.get(i).getLabel(), label)) {
				return i;
			}
		}
		throw new AssertionError("no item '" + label + "' on " + describe());
	}

	private static void fireItemState(Form f, Item it) {
		try {
			Method m = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
			m.setAccessible(true);
			m.invoke(f, it);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// ---- pictures ------------------------------------------------------------------------

	/** The whole 240x320 display as the device shows it (soft-key bar included when not full screen). */
	public BufferedImage screenshot() {
		final J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		final BufferedImage img = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
		sync();
		onUi(() -> {
			Graphics2D g = img.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			if (!access().isFullScreenMode()) {
				dd.paintControls(g);
			}
			dd.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
			g.dispose();
		});
		return img;
	}

	public void screenshot(String pngFile) {
		try {
			File f = new File(pngFile);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			ImageIO.write(screenshot(), "png", f);
		} catch (java.io.IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// ---- helpers -------------------------------------------------------------------------

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Reads field name (declared in c) of o, private or not. */
	public static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Object call(Class<?> c, Object o, String name) {
		try {
			Method m = c.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(o);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
