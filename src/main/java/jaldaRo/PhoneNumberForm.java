package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;

// 允许用户输入手机号码的表单。
public class PhoneNumberForm extends Form implements CommandListener, Runnable {
	private GameApp app;
	private ResponseParser response;
	private String sessionId;
	private TextField phoneField;
	private Command okCommand, backCommand;
	private Displayable previous;
	private int resultCode;
	
	public PhoneNumberForm(GameApp app, String sessionId) {
		super("输入手机号码");
		this.app = app;
		// The session id comes from the terms step and is passed on to the next form.
		this.sessionId = sessionId;
		buildUi();
	}
	
	public void buildUi() {
		previous = GameUtil.world.display.getCurrent();
		
		phoneField = new TextField("请输入手机号码：", app.getSavedPhone(), 11, TextField.PHONENUMBER);
		okCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		
		append(phoneField);
		
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable d) {
		// This is refreshed so that alerts return to the screen shown when the command fired.
		previous = GameUtil.world.display.getCurrent();
		
		if (cmd == okCommand) {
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

	public boolean requestCode() {
		// The session id is sent with the number as typed, not with the saved one.
		byte[] request = app.requestBuilder.buildRegister2Request(sessionId, phoneField.getString());
		response = new ResponseParser(request);
		GameUtil.playAlert();
		
		try {
			resultCode = response.getInt("result_id");
			
			if (resultCode == 0) {
				// 发送注册请求成功。
				return true;
			} else {
				// Code -241 ends the flow by returning to the main form, while other errors return
				// to this form for another try.
				if (resultCode == -241) {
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
	
	public void run() {
		if (requestCode() == true) {
			// The phone is saved only when it changed, and before moving on.
			if (phoneField.getString().equals(app.getSavedPhone()) == false) {
				app.savePhone(phoneField.getString());
			}
			
			// A new password form is built on each success, and it gets the session id rather than
			// the phone number.
			app.dreamPasswordForm = new DreamPasswordForm(app, sessionId);
			app.navigator.display.setCurrent(app.dreamPasswordForm);
		}
	}
}
