/*
 * Fetches the service terms and a session id with the first registration request while the form is
 * being built, and shows the decoded text. Accepting opens a new phone number form that carries
 * that session id, and declining returns to the main form.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import gui.GameUtil;

// 允许用户阅读的服务条款表单，如用户同意条款，
// 则跳出此表单，跳往输入手机号码表单。
public class TermsForm extends Form implements CommandListener {
	private GameApp app;
	private ResponseParser response;
	private Command acceptCommand, declineCommand;
	private String termsText, sessionId;
	protected Displayable previous;
	
	public TermsForm(GameApp app) {
		super("阅读服务条款");
		this.app = app;
		buildUi();
	}
	
	public void buildUi() {
		previous = GameUtil.world.display.getCurrent();
		
		// 加载服务条款成功返回true,否则返回false。
		loadTerms();
		
		acceptCommand = new Command("同意", Command.OK, 1);
		declineCommand = new Command("拒绝", Command.EXIT, 2);
		
		this.addCommand(acceptCommand);
		this.addCommand(declineCommand);
		this.setCommandListener(this);
	}

	public boolean loadTerms() {
		byte[] request = app.requestBuilder.buildRegister1Request();
		response = new ResponseParser(request);
		
		try {
			byte[] terms = response.getBytes("agreement_info");
			// Sizes the buffer at three bytes per four input bytes, rounded; for example, 10 input
			// bytes give (10+2)/4*3 = 9.
			byte[] temp = new byte[(terms.length + 2) / 4 * 3];
			ResponseParser.decodeInto(terms, temp);
			
			// 将开头的字节序标记替换为回车符。
			if (temp[0] == -1 && temp[1] == -2) {
				temp[0] = 13; temp[1] = 0;
			}
			
			// The length is rounded down to an even count; for example, 9 decoded bytes give 8.
			termsText = GameUtil.readChars(temp, 0, temp.length / 2 * 2);
			
			sessionId = response.getString("sessionid");
			append(termsText);
			GameUtil.playAlert();
			return true;
		} catch (ParseException e) {
			GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previous);
			return false;
		}
	}
	
	public void commandAction(Command cmd, Displayable next) {
		// Decline is matched by its EXIT type, and accept by identity.
		if (cmd.getCommandType() == Command.EXIT) {
			app.navigator.display.setCurrent(app.mainForm);
		} else if (cmd == acceptCommand) {
			// If loadTerms failed, sessionId is still null and is passed on as it is.
			app.phoneForm = new PhoneNumberForm(app, sessionId);
			app.navigator.display.setCurrent(app.phoneForm);
		}
	}
}
