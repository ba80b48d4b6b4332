/*
 * Collects an image captcha answer, plus a phone number and password when the mode code is -7, and
 * sends them as a subscription confirmation. The OK command shows a progress screen and starts a
 * thread that runs submitOrder. On a zero result_id, the thread reports success and stores any
 * changed phone number or password through the app. A non-zero result shows the app's error
 * description, and a parse failure shows a retry notice.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;

// 验证码表单类
public class CaptchaForm extends Form implements CommandListener, Runnable {
	private GameApp app;
	private ResponseParser response;
	/**
	 * mode is the code passed to the constructor, and only -7 adds the phone and password fields
	 * to the form; resultCode holds the last parsed result_id.
	 */
	private int mode, resultCode;
	private String sessionId;
	private TextField phoneField, passwordField, captchaField;
	private Image captchaImage;
	private Command okCommand, backCommand;
	/**
	 * Set on each command to the screen current at that moment, and alerts from submitOrder return
	 * to it; before the first command it is null.
	 */
	private Displayable previous;
	
	public CaptchaForm(GameApp app, String sessionId, int code, Image image) {
		super("输入验证码");
		this.app = app;
		this.sessionId = sessionId;
		mode = code;
		captchaImage = image;
		buildUi();
	}

	// 显示验证码表单，包括图片和验证码输入框。
	public void buildUi() {
		phoneField = new TextField("请输入您的手机号码：", app.getSavedPhone(), 11, TextField.PHONENUMBER);
		passwordField = new TextField("请输入您的密码：", app.getSavedPassword(), 8, TextField.NUMERIC | TextField.PASSWORD);
		captchaField = new TextField("请输入图片验证码：", null, 8, TextField.NUMERIC);
		
		okCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		
		// In other modes the phone and password fields are still built with the saved values but
		// never appended.
		if (mode == -7) {
			append(phoneField);
			append(passwordField);
		}
		
		append(captchaImage);
		append(captchaField);
		
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public boolean submitOrder() {
		// All three fields are read even when the phone and password fields are hidden, so in that
		// mode their prefilled saved values are sent.
		String phone = phoneField.getString(), password = passwordField.getString(), captcha = captchaField.getString();
		byte[] request = app.requestBuilder.buildSubscribeConfirmRequest(sessionId, phone, password, captcha);
		response = new ResponseParser(request);
		GameUtil.playAlert();
		
		try {
			resultCode = response.getInt("result_id");
			
			if (resultCode == 0) {
				return true;
			} else {
				// Result -222 sends the alert back to the main form instead of the previous
				// screen; every other non-zero code returns to previous.
				if (resultCode == -222) {
					GameUtil.showAlert("信息", GameApp.describeError(resultCode), 1, app.mainForm);
				} else {
					GameUtil.showAlert("信息", GameApp.describeError(resultCode), 1, previous);
				}
				
				return false;
			}
		} catch (ParseException e) {
			GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previous);
			return false;
		}
	}
	
	public void commandAction(Command cmd, Displayable next) {
		previous = GameUtil.world.display.getCurrent();
		
		// With mode -7, an empty phone number stops the submission with a notice; other modes skip
		// this check.
		if (cmd == okCommand && mode == -7) {
			if (phoneField.getString().length() == 0) {
				GameUtil.showNotice("警告：请输入您的手机号码！");
			} else {
				new ProgressCanvas("正在发送信息…").show();
				new Thread(this).start();
			}
		} else if (cmd == okCommand) {
			new ProgressCanvas("正在发送信息…").show();
			new Thread(this).start();
		} else if (cmd == backCommand) {
			app.navigator.display.setCurrent(app.mainForm);
		}
	}

	/**
	 * Runs on the worker thread started by commandAction; nothing is saved when submitOrder
	 * returns false.
	 */
	public void run() {
		if (submitOrder() == true) {
			GameUtil.showAlert("信息", "您的业务订购成功！", 1, app.mainForm);
			
			if (phoneField.getString().equals(app.getSavedPhone()) == false) {
				app.savePhone(phoneField.getString());
			}
			
			if (passwordField.getString().equals(app.getSavedPassword()) == false) {
				app.savePassword(passwordField.getString());
			}
		}
	}
}
