/*
 * Sends the entered phone number in a request to have the password sent by SMS. The confirm
 * command rejects an empty number; otherwise it shows a progress screen and starts a thread
 * running requestPassword. On a zero result_id, the thread tells the user the password was sent,
 * returns to the main form and saves the number if it differs from the stored one.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;

// 取回梦网密码表单。
public class RecoverPasswordForm extends Form implements CommandListener, Runnable {
	private ResponseParser response;
	private GameApp app;
	private TextField phoneField;
	private Command confirmCommand, backCommand;
	private Displayable previous;
	private int resultCode;
	
	public RecoverPasswordForm(GameApp app) {
		super("取回梦网密码");
		this.app = app;
		buildUi();
	}

	public void buildUi() {
		// previous starts as the screen current during construction and is replaced on each
		// command.
		previous = GameUtil.world.display.getCurrent();
		
		phoneField = new TextField("请输入您的手机号码：", app.getSavedPhone(), 11, TextField.PHONENUMBER);
		confirmCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		
		append(phoneField);
		
		addCommand(confirmCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable next) {
		previous = GameUtil.world.display.getCurrent();
		
		if (cmd == confirmCommand) {
			if (phoneField.getString().length() == 0) {
				GameUtil.showAlert("信息", "请输入您的手机号码！", 1, previous);
			} else {
				new ProgressCanvas("正在发送信息…").show();
				new Thread(this).start();
			}
		} else if (cmd == backCommand) {
			app.navigator.display.setCurrent(app.mainForm);
		}
	}

	public boolean requestPassword() {
		// Uses the number as typed, not the saved one, and the request gets only the phone number.
		byte[] request = app.requestBuilder.buildGetMPasswordRequest(phoneField.getString());
		response = new ResponseParser(request);
		GameUtil.playAlert();
		
		try {
			resultCode = response.getInt("result_id");
			
			if (resultCode == 0) {
				// 请求成功。
				return true;
			} else {
				// Every non-zero result returns the alert to previous, with the app's error text.
				GameUtil.showAlert("信息", GameApp.describeError(resultCode), 1, previous);
				return false;
			}
		} catch (ParseException e) {
			GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previous);
			return false;
		}
	}
	
	/**
	 * Runs on the worker thread; on failure, requestPassword has already shown its alert and
	 * nothing is saved.
	 */
	public void run() {
		if (requestPassword() == true) {
			GameUtil.showAlert("信息", "您的梦网密码已经通过短信发送到您的手机上", 1, app.mainForm);
			
			if (phoneField.getString().equals(app.getSavedPhone()) == false) {
				app.savePhone(phoneField.getString());
			}
		}
	}
}
