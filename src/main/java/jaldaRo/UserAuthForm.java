/*
 * Checks the saved phone number and password with an authentication request and rebuilds the form
 * from the result_id. When the session's lastLevel is above 29, the check starts at once on a
 * thread; otherwise the form offers trial play and shows the free tries left. run saves the field
 * values, shows progress, calls verify and clears the form. It then opens the main screen on
 * success, offers registration or subscription, or shows the fields again with OK and register
 * commands. The response's session and key ids are stored in static fields of UiUtil.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;
import gui.UiUtil;

// 用户认证表单。用于检查用户Id是否注册或订购本游戏。
public class UserAuthForm extends Form implements CommandListener, Runnable {
	private GameApp app;
	private ResponseParser response;
	private String sessionId, keyId;
	private int resultCode;
	private StringItem statusItem;
	private Command okCommand, backCommand, registerCommand, orderCommand, trialCommand, exitCommand;
	private TextField phoneField, passwordField;
	protected Displayable previous;
	
	public UserAuthForm(GameApp app) {
		super("用户验证");
		// resultCode starts at -1, which isLoginFailure does not count as a failure.
		this.resultCode = -1;
		this.statusItem = new StringItem("", "");
		this.okCommand = new Command("确定", Command.OK, 1);
		this.backCommand = new Command("返回", Command.BACK, 2);
		// Register, order and trial share the OK type and are told apart by identity in
		// commandAction.
		this.registerCommand = new Command("注册", Command.OK, 1);
		this.orderCommand = new Command("订购", Command.OK, 1);
		this.trialCommand = new Command("试用", Command.OK, 1);
		this.exitCommand = new Command("退出", Command.OK, 2);
		this.app = app;
		buildUi();
	}
	
	public void buildUi() {
		previous = GameUtil.world.display.getCurrent();
		
		phoneField = new TextField("手机号码：", app.getSavedPhone(), 11, TextField.PHONENUMBER);
		passwordField = new TextField("梦网密码：", app.getSavedPassword(), 8, TextField.NUMERIC | TextField.PASSWORD);
		
		// Above level 29, authentication starts from the constructor before the form is ever
		// shown.
		if (GameUtil.session.lastLevel > 29) {
			(new Thread(this)).start();
		} else {
			// For example, lastLevel 25 gives 29-25+1 = 5 tries left, and 29 gives 1.
			int remainTrialCount = 29 - GameUtil.session.lastLevel + 1;
			statusItem.setText("您还可以免费试用" + remainTrialCount + "次！");
			append(statusItem);
			
			addCommand(backCommand);
			addCommand(trialCommand);
		}
		
		setCommandListener(this);
	}
	
	public boolean verify() {
		// Reads the stored values, not the fields; run saves the field text just before calling
		// this.
		String phone = app.getSavedPhone();
		String password = app.getSavedPassword();
		
		// With no saved phone, no request is made and resultCode keeps its earlier value.
		if (phone == null) {
			return false;
		}
		
		byte[] request = app.requestBuilder.buildAuthenticateRequest(phone, password);
		response = new ResponseParser(request);
		GameUtil.playAlert();
		
		try {
			resultCode = response.getInt("result_id");
			sessionId = response.getString("sessionid");
			keyId = response.getString("keyid");
			
			UiUtil.appUrl = sessionId;
			UiUtil.appName = keyId;
			// Returns true whenever parsing succeeds, even for a non-zero result_id; run decides
			// from resultCode.
			return true;
		} catch (ParseException e) {
			GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previous);
			System.out.println("NodeNotFound");
		}
		
		return false;
	}
	
	public void commandAction(Command cmd, Displayable next) {
		previous = GameUtil.world.display.getCurrent();
		
		if (cmd == okCommand) {
			if (phoneField.getString().length() == 0) {
				GameUtil.showAlert("警告", "请输入您的手机号码！", 1, previous);
			} else {
				new ProgressCanvas("正在发送信息…").show();
				new Thread(this).start();
			}
		} else if (cmd == registerCommand) {
			app.openPage(GameApp.PAGE_REGISTER);
		} else if (cmd == orderCommand) {
			app.openPage(GameApp.PAGE_ORDER);
		} else if (cmd == backCommand) {
			app.navigator.display.setCurrent(app.mainForm);
		} else if (cmd == trialCommand) {
			// Trial sets UiUtil.mode to 0 before opening the main screen.
			UiUtil.mode = 0;
			app.navigator.initMainScreen();
		} else if (cmd == exitCommand) {
			app.navigator.exitGame();
		}
	}
	
	public void run() {
		// The fields are saved first so that verify sends what was typed; on the run started by
		// the constructor, they still hold the saved values.
		app.savePhone(phoneField.getString());
		app.savePassword(passwordField.getString());
		
		new ProgressCanvas("正在进行用户验证…").show();
		addCommand(exitCommand);
		boolean doneVerify = verify();

		// 清除所有项目。
		for (int i = this.size() - 1; i >= 0; i--) {
			this.delete(i);
		}
		
		this.removeCommand(okCommand);
		this.removeCommand(registerCommand);
		this.removeCommand(orderCommand);
		this.removeCommand(exitCommand);
		
		// A login-failure code, or a parse failure in verify, falls to the branch that shows the
		// fields again.
		if (isLoginFailure() == false && doneVerify == true) {
			if (resultCode == -202 ||
				resultCode == -213) {
				append("您尚未注册，请先注册梦网用户。");
				addCommand(registerCommand);
			} else if (resultCode == -203) {
				append("您尚未订购，请先订购本游戏。");
				addCommand(orderCommand);
			} else if (resultCode == 0) {
				// 登陆成功。
				System.out.println("success");
				// On success the method returns before backCommand is added, and this form is not
				// made current again.
				app.navigator.initMainScreen();
				return;
			} else {
				append("用户验证出现未知错误(代号：" + resultCode + ")，请稍后重试！");
			}
		} else {
			// The wording depends on whether a phone number is stored.
			if (app.getSavedPhone() == null) {
				statusItem.setText("请输入您的手机号码和梦网密码，以确认您是否已经订购本游戏\n如果您尚未注册，请先注册梦网用户。");
			} else {
				statusItem.setText("用户身份验证失败。\n错误信息：" + GameApp.describeError(resultCode) + "\n请确认下面的手机号码和梦网密码是否正确：");
			}
			
			this.append(statusItem);
			
			this.append(phoneField);
			this.append(passwordField);
			
			this.addCommand(okCommand);
			this.addCommand(registerCommand);
		}

		this.addCommand(backCommand);
		app.navigator.display.setCurrent(this);
	}
	
	/**
	 * Prints the code and returns true only for -110, -6, -115 and -212.
	 */
	public boolean isLoginFailure() {
		System.out.println(resultCode);
		return resultCode == -110 ||
					resultCode == -6 ||
					resultCode == -115 ||
					resultCode == -212;
	}
}
