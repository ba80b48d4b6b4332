/*
 * Takes the password delivered by SMS and sends it with the session id as the third registration
 * step. The OK command rejects an empty field; otherwise it shows a progress screen and starts a
 * thread running verifyCode. On a zero result_id, the thread reports success, returns to the main
 * form and saves the entered code as the app's password if it differs.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;

// 输入梦网密码表单。
public class DreamPasswordForm extends Form implements CommandListener, Runnable {
	private GameApp app;
	private ResponseParser response;
	private String sessionId;
	private TextField codeField;
	private Command okCommand, backCommand;
	private Displayable previous;
	private int resultCode;
	
	public DreamPasswordForm(GameApp app, String sessionId) {
		super("输入梦网密码");
		this.app = app;
		// The session id is sent as the first argument of the register step 3 request.
		this.sessionId = sessionId;
		buildUi();
	}
	
	// 显示用户界面。
	public void buildUi() {
		// Captures the screen that is current while this form is being built; alerts use it until
		// commandAction overwrites it.
		previous = GameUtil.world.display.getCurrent();
		
		append("梦网密码已经以短信方式发送到您的手机上。");
		// The field starts empty and takes up to 8 digits, as the start gate's password field does.
		codeField = new TextField("请输入您收到的梦网密码：", null, 8, TextField.NUMERIC);
		okCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		
		append(codeField);
		
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	// 提交证实码注册梦网用户。
	public boolean verifyCode() {
		byte[] request = app.requestBuilder.buildRegister3Request(sessionId, codeField.getString());
		response = new ResponseParser(request);
		GameUtil.playAlert();
		
		try {
			resultCode = response.getInt("result_id");
			
			if (resultCode == 0) {
				// 注册成功。
				return true;
			} else {
				// Any non-zero result_id, with no special case, shows the app's description and
				// returns to previous.
				GameUtil.showAlert("信息", GameApp.describeError(resultCode), 1, previous);
				return false;
			}
		} catch (ParseException e) {
			GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previous);
			return false;
		}
	}
	
	public void commandAction(Command cmd, Displayable next) {
		previous = GameUtil.world.display.getCurrent();
		
		if (cmd == okCommand) {
			if (codeField.getString().length() == 0) {
				GameUtil.showAlert("警告", "请输入您收到短信中的梦网密码！", 1, previous);
			} else {
				new ProgressCanvas("正在发送信息…").show();
				new Thread(this).start();
			}
		} else if (cmd == backCommand) {
			app.navigator.display.setCurrent(app.mainForm);
		}
	}

	/**
	 * Runs off the UI thread; the success alert targets the main form, so the user leaves this
	 * form here only on success.
	 */
	public void run() {
		if (verifyCode() == true) {
			GameUtil.showAlert("信息", "梦网用户注册成功！", 1, app.mainForm);
			
			// The SMS code becomes the stored password, which the password fields of the other
			// forms use as their initial text.
			if (codeField.getString().equals(app.getSavedPassword()) == false) {
				app.savePassword(codeField.getString());
			}
		}
	}
}
