/*
 * Drives the game's subscription portal flows end to end: each test starts or restarts the
 * emulated MIDlet, walks the main menu or its options list, and checks the forms and alerts shown
 * while a local PortalServer answers the MIDlet's HTTP requests. The server starts once per class
 * on the port taken from the JAD's Portal-URL, so the address the MIDlet reads reaches it. Tests
 * that need an account create it over HTTP with register before touching the UI. Helpers wait on
 * the emulator's current screen rather than sleeping, and the emulator is stopped after each test.
 * The server's paid flag is shared by all tests, so a test that sets it restores it in finally.
 */
package jaldaRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emulator;
import gui.GameUtil;
import gui.NotifyThread;
import gui.RecordSettings;
import room.GLWorld;
import room.MainMenuCanvas;
import standin.PortalServer;

/** The portal jobs of the main menu and its button 0, through room.GLWorld under MicroEmulator, against the portal stand-in. */
public class PortalJobsTest {
	/**
	 * Upper bound in milliseconds for the waits on the emulator; a screen that has not appeared by
	 * then does not pass.
	 */
	private static final long WAIT = 10000;
	/**
	 * Read from the JAD in startPortal and reused by post, so the direct HTTP calls go to the same
	 * base URL the MIDlet uses.
	 */
	private static String portalUrl;
	private static PortalServer portal;
	/**
	 * Set in each test by menu or options; a restart hands back the same instance that was passed
	 * in.
	 */
	private Emulator emu;

	@BeforeClass
	public static void startPortal() throws IOException {
		Properties jad = new Properties();
		// The emu.jad system property can point at another JAD; Properties.load also accepts the
		// JAD's "Name: value" lines, since ':' separates key and value.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(System.getProperty("emu.jad", "target/chess.jad")), "UTF-8")) {
			jad.load(in);
		}
		portalUrl = jad.getProperty("Portal-URL");
		// Only the port of Portal-URL is used; the server listens locally on it.
		portal = new PortalServer(new URL(portalUrl).getPort());
		portal.start();
	}

	@AfterClass
	public static void stopPortal() {
		portal.stop();
	}

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void startGateOffersTrialThenRefusesUnsubscribed() throws IOException {
		// The fresh account has no subscription, so the first gate offers the 30 free trials; once
		// they are used up it asks for login and subscription instead.
		register("13900000001", "246810");
		emu = menu(null);
		emu.fire();
		assertScreen("用户验证", "您还可以免费试用30次！");
		emu.command("试用");
		// Choosing the trial must have created GLWorld's mainScreen, the lobby.
		assertNotNull(Emulator.get(GLWorld.class, emu.midlet(), "mainScreen"));
		// The lobby's connection attempt ends before the restart.
		emu.waitFor(d -> !emu.text().contains("正在连接服务器"), WAIT);

		// 30 room entries as ServerLobby counts them, then a restart.
		emu.onUi(() -> {
			// Each increment saved through setLastLevel stands for one room entry; thirty of them
			// use up the 30 trials the first screen offered.
			RecordSettings s = GameUtil.session;
			for (int i = 0; i < 30; i++) {
				s.lastLevel++;
				s.setLastLevel(s.lastLevel);
			}
		});
		// A restart keeps the record store, so the gate now reads the exhausted count.
		emu = menu(emu);
		emu.fire();
		assertScreen("请输入您的手机号码和梦网密码");
		emu.setField("手机号码：", "13900000001");
		// A wrong password first, so the failure screen is seen before the right one reaches the
		// not-subscribed answer.
		emu.setField("梦网密码：", "111111");
		emu.command("确定");
		assertScreen("用户身份验证失败", "手机号码或梦网密码错误");
		emu.setField("梦网密码：", "246810");
		emu.command("确定");
		assertScreen("您尚未订购，请先订购本游戏。");
		emu.command("订购");
		assertScreen("阅读收费条款");
	}

	@Test
	public void registerTermsPhoneAndSmsPassword() {
		// Options entry 0 is registration, which starts with the service terms.
		emu = options(0);
		assertScreen("阅读服务条款", "梦网用户服务条款");
		emu.command("同意");
		assertScreen("输入手机号码");
		// An empty number, then a seven-digit one, then a full one: each refusal must lead back to
		// the phone form.
		emu.setField(0, "");
		emu.command("确定");
		assertAlertBackTo("请输入您的手机号码！", "输入手机号码");
		emu.setField(0, "1380000");
		emu.command("确定");
		assertAlertBackTo("手机号码或梦网密码错误！", "输入手机号码");
		emu.setField(0, "13800000002");
		emu.command("确定");
		assertScreen("输入梦网密码", "梦网密码已经以短信方式发送到您的手机上。");
		// The password sent by SMS; an accepted registration returns to the options list.
		emu.setField(1, "135790");
		emu.command("确定");
		assertAlertBackTo("梦网用户注册成功！", "订购选项");
	}

	@Test
	public void changePasswordChecksThenSends() throws IOException {
		register("13900000003", "123456");
		emu = options(1);
		assertScreen("更改梦网密码");
		emu.setField(0, "13900000003");
		emu.setField(1, "123456");
		// Fields are phone, old, new and confirmation. A five-digit new password is refused first,
		// then a mismatched confirmation, then a wrong old password, each leaving the form open.
		emu.setField(2, "12345");
		emu.command("确定");
		assertAlertBackTo("您的新密码输入有误！", "更改梦网密码");
		emu.setField(2, "654321");
		emu.setField(3, "654320");
		emu.command("确定");
		assertAlertBackTo("您输入的新密码不一致！", "更改梦网密码");
		emu.setField(1, "999999");
		emu.setField(3, "654321");
		emu.command("确定");
		assertAlertBackTo("手机号码或梦网密码错误！", "更改梦网密码");
		emu.setField(1, "123456");
		emu.command("确定");
		assertAlertBackTo("您的梦网密码已经修改成功！", "订购选项");
		// Reopening the form shows the saved password, which must now be the new one.
		emu.select(1);
		assertScreen("更改梦网密码");
		assertEquals("654321", field(1));
	}

	@Test
	public void recoverPasswordBySms() throws IOException {
		register("13900000004", "123456");
		emu = options(2);
		assertScreen("取回梦网密码");
		// An unregistered number is refused before the registered one gets its password by SMS.
		emu.setField(0, "13900000009");
		emu.command("确定");
		assertAlertBackTo("您尚未注册梦网用户！", "取回梦网密码");
		emu.setField(0, "13900000004");
		emu.command("确定");
		assertAlertBackTo("您的梦网密码已经通过短信发送到您的手机上", "订购选项");
	}

	@Test
	public void subscribeIsRefusedUnpaid() throws IOException {
		register("13900000005", "123456");
		emu = options(3);
		assertScreen("阅读收费条款", "信息费按月收取");
		emu.command("同意");
		assertScreen("输入验证码");
		// The portal refuses the order because paid is false unless a test sets it.
		confirmWithCaptcha("13900000005", "123456");
		assertAlertBackTo("业务订购失败！", "订购选项");
	}

	@Test
	public void paidSubscriberPassesTheGateAfterTheTrial() throws IOException {
		register("13900000007", "123456");
		// The flag lives on the server shared by all tests; finally puts it back so the other
		// orders stay unpaid.
		portal.paid = true;
		try {
			emu = options(3);
			assertScreen("阅读收费条款");
			emu.command("同意");
			assertScreen("输入验证码");
			confirmWithCaptcha("13900000007", "123456");
			assertAlertBackTo("您的业务订购成功！", "订购选项");
		} finally {
			portal.paid = false;
		}
		// With the count set to 30 the trial is spent, so the game starts after the restart only
		// because the subscription is on record.
		emu.onUi(() -> GameUtil.session.setLastLevel(30));
		emu = menu(emu);
		emu.fire();
		// The game has started once GLWorld's mainScreen exists.
		emu.waitUntil(() -> Emulator.get(GLWorld.class, emu.midlet(), "mainScreen") != null, WAIT, "the game started");
		// No login server answers here; then the subscription is ended, so the others find none.
		assertScreen("连接登录服务器失败");
		// Restarts straight into options entry 4, unsubscribing, which shows a captcha form.
		emu = options(emu, 4);
		assertScreen("退订星河游戏", "请输入图片验证码");
		confirmWithCaptcha("13900000007", "123456");
		assertAlertBackTo("业务退订成功！", "订购选项");
	}

	@Test
	public void unsubscribeIsRefusedNotSubscribed() {
		// With no subscription, unsubscribing is refused at once by an alert.
		emu = options(4);
		assertAlertBackTo("您尚未订购本游戏！", "订购选项");
	}

	@Test
	public void clearSavedPhoneAndPassword() throws IOException {
		register("13900000006", "123456");
		emu = options(2);
		assertScreen("取回梦网密码");
		emu.setField(0, "13900000006");
		emu.command("确定");
		assertAlertBackTo("您的梦网密码已经通过短信发送到您的手机上", "订购选项");
		// Entry 5 clears the saved record; reopening recovery afterwards must show an empty phone
		// field.
		emu.select(5);
		assertScreen("清除梦网记录");
		emu.command("确定");
		assertAlertBackTo("梦网记录清除成功！", "订购选项");
		emu.select(2);
		assertScreen("取回梦网密码");
		assertEquals("", field(0));
	}

	@Test
	public void aboutThenBackToMenu() {
		// Entry 6 shows the about text; 返回 goes back to the list, whose entry 7 returns to the
		// main menu.
		emu = options(6);
		assertScreen("关于", "GL_chnchess_J2me_SES700");
		emu.command("返回");
		emu.waitFor(List.class, WAIT);
		emu.select(7);
		emu.waitFor(MainMenuCanvas.class, WAIT);
	}

	/** Starts the emulator, or restarts the given one (RMS kept), and waits for the menu with its settings loaded. */
	private static Emulator menu(Emulator running) {
		// The session from before the start; a different object means the MIDlet has loaded its
		// settings again.
		Object old = GameUtil.session;
		Emulator e = running == null ? Emulator.start() : running;
		if (running != null) {
			e.restart();
		}
		e.waitFor(MainMenuCanvas.class, WAIT);
		// Also waits until no NotifyThread is alive, so settings loading is over before anything
		// is pressed.
		e.waitUntil(() -> GameUtil.session != old
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NotifyThread), WAIT, "settings loaded");
		return e;
	}

	private Emulator options(int entry) {
		return options(null, entry);
	}

	/** Starts or restarts the emulator (RMS kept), then opens the options list's entry. */
	private Emulator options(Emulator running, int entry) {
		Emulator e = menu(running);
		// Three steps down from the menu's starting focus reach the button that opens the options
		// list.
		e.down();
		e.down();
		e.down();
		e.fire();
		e.waitFor(List.class, WAIT);
		e.select(entry);
		return e;
	}

	/**
	 * Waits up to WAIT for a Form whose text contains every one of the given texts.
	 */
	private void assertScreen(String... texts) {
		emu.waitFor(d -> {
			String t = emu.text();
			return d instanceof Form && Arrays.stream(texts).allMatch(t::contains);
		}, WAIT);
	}

	private void assertAlertBackTo(String message, String title) {
		// After the message, 返回 must land on the screen with the given title, which checks where
		// each alert leads back to.
		assertScreen(message);
		emu.command("返回");
		assertEquals(title, emu.current().getTitle());
	}

	/** Fills the captcha form (phone, password, the code read off its picture) and sends it. */
	private void confirmWithCaptcha(String phone, String password) {
		// Form items: 0 phone, 1 password, 2 the captcha picture, 3 the code field.
		emu.setField(0, phone);
		emu.setField(1, password);
		emu.setField(3, readCaptcha(((ImageItem) ((Form) emu.current()).get(2)).getImage()));
		emu.command("确定");
	}

	private String field(int index) {
		return ((TextField) ((Form) emu.current()).get(index)).getString();
	}

	/** Reads the digits of the stand-in's captcha as a user would, from the seven-segment picture. */
	private static String readCaptcha(Image img) {
		// Sample points, as x and y inside one digit's cell, of the seven segments in bit order 0
		// to 6.
		int[][] at = { { 5, 1 }, { 9, 4 }, { 9, 13 }, { 5, 17 }, { 1, 13 }, { 1, 4 }, { 5, 9 } };
		// Segment patterns listed in digit order, so a pattern's index is the digit it shows; a
		// pattern not in the list appends -1.
		java.util.List<Integer> figures = Arrays.asList(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F);
		StringBuilder code = new StringBuilder();
		int[] px = new int[1];
		// Digit cells are 14 pixels apart after a margin, so a width of 62 gives (62 - 6) / 14 = 4
		// digits; cell i starts at x = 4 + i * 14, y = 3.
		for (int i = 0; i < (img.getWidth() - 6) / 14; i++) {
			int bits = 0;
			for (int s = 0; s < 7; s++) {
				img.getRGB(px, 0, 1, 4 + i * 14 + at[s][0], 3 + at[s][1], 1, 1);
				// A segment counts as lit when the low byte of the ARGB pixel, its blue channel,
				// is below 128; each lit segment sets bit s.
				bits |= ((px[0] & 0xFF) < 128 ? 1 : 0) << s;
			}
			code.append(figures.indexOf(bits));
		}
		return code.toString();
	}

	/** Registers a portal user straight at the stand-in, as the three registration steps do. */
	private static void register(String phone, String password) throws IOException {
		// Register1Req answers with a session id, cut out of the XML reply and sent as ;sid= on
		// the next two requests.
		String sid = post("", "Register1Req", "").replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
		post(";sid=" + sid, "Register2Req", "<msisdn>" + phone + "</msisdn>");
		// A result_id of 0 in the third reply means the registration took.
		assertTrue(post(";sid=" + sid, "Register3Req", "<m_password>" + password + "</m_password>").contains("<result_id>0<"));
	}

	private static String post(String path, String command, String data) throws IOException {
		// Each command goes to accountWeb/account under the portal URL, plus the optional ;sid=
		// path parameter.
		HttpURLConnection c = (HttpURLConnection) new URL(portalUrl + "accountWeb/account" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is the command_name element followed by the given data elements, in UTF-8.
			out.write(("<command_name>" + command + "</command_name>" + data).getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole response body as one token.
			return in.useDelimiter("\\A").next();
		}
	}
}
