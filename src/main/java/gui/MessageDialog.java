/*
 * Manages two LCDUI forms: a prompt dialog and an info screen. Each show records the screen that
 * was current, so the back command can return to it; any other command exits the game through
 * GameUtil.world.exitGame.
 */
package gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class MessageDialog implements CommandListener{

	// 对话框
	private Form formDlg;
	// 用于垂直居中正文的换行文本
	private StringItem strItemDlg;
		
	// 提示消息正文
	private StringItem messageItem;
	// 对话框返回时显示的界面
	private Displayable backDisp;
	// 信息界面返回时显示的界面
	private Displayable infoBackDisp;
	// 显示文本的Form
	public Form formInfo;
	// 信息界面
	private StringItem strInfo;
	// 返回菜单
	private Command backMenu;
	// 对话框标题
	private String dlgTitle;	
	// 显示消息正文的行间距
	private int lineSpacing = 0;
	public MessageDialog() {
		//返回命令
		backMenu = new Command("返    回", Command.SCREEN, 1);
		//退出命令
		exitCommand = new Command("退出", Command.SCREEN, 1);
		dlgTitle = "提示";
		// 对话框框架和对话框内容元素
		formDlg = new Form(dlgTitle);
		// Blank lines above the message; show resizes them to push the message toward the vertical
		// middle.
		strItemDlg = new StringItem(null,"\n\n\n");
		messageItem = new StringItem(null, "请稍候...");
		// The one-line placeholder's height serves as the line spacing; if it is 0, show skips the
		// centering.
		lineSpacing = UiResources.getItemHeight(messageItem);
		UiResources.setItemLayout(messageItem);
		formDlg.append(strItemDlg);
		formDlg.append(messageItem);
		formDlg.setCommandListener(this);
		// 信息界面框架和内容元素
		formInfo = new Form(dlgTitle);
		strInfo = new StringItem(null, "提示信息");
		formInfo.append(strInfo);
		formInfo.addCommand(backMenu);	
		formInfo.setCommandListener(this);	
	}

	// 显示对话框
	public void show(String title, String content,
			int commands, Displayable caller) {
		GameUtil.playAlert();
		if(title != null) {
			formDlg.setTitle(title);
		}
		else {
			formDlg.setTitle(dlgTitle);
		}
		// Removed and re-appended so the message always comes after the spacer.
		removeItem(formDlg, messageItem);
		messageItem.setText(content);
		formDlg.append(messageItem);
		if(lineSpacing != 0) {
			int h = UiResources.getItemHeight(messageItem);
			// Padding in lines is half the free height; a 200-pixel form, a 40-pixel message and
			// 20-pixel spacing give n = 4, so the spacer becomes one newline plus 3 more.
			int n = (UiResources.getFormHeight(formDlg) - h)/(lineSpacing*2);
			String newline = "\n";
			for(int i=0;i<n-1;i++) {
				newline += " \n";
			}
			strItemDlg.setText(newline);
		}
		if(caller != null) {
			backDisp = caller;
		}
		else {
			// The current screen is recorded only when it is not this dialog, so showing twice
			// still returns to the screen before the first show.
			if(GameUtil.world.display.getCurrent()!=formDlg)
			backDisp = GameUtil.world.display.getCurrent();
		}
		formDlg.removeCommand(backMenu);
		formDlg.removeCommand(exitCommand);
		// A value of 1 adds back, 3 adds exit, and any other value leaves the dialog without
		// commands.
		switch(commands) {
		case 1:
			formDlg.addCommand(backMenu);
			break;
		case 3:
			formDlg.addCommand(exitCommand);
			break;
		default:
			break;
		}
		GameUtil.world.display.setCurrent(formDlg);
	}
	
	// 显示信息界面
	public void showInfo(String title, String info) {
		if(title != null) {
			formInfo.setTitle(title);
		}
		else {
			formInfo.setTitle(dlgTitle);
		}		
		// 显示信息
		formInfo.deleteAll();
		strInfo.setText(info);
		formInfo.append(strInfo);

		// Same rule as the dialog: the info screen itself is never recorded as its own return
		// target.
		if(GameUtil.world.display.getCurrent()!=formInfo)
		infoBackDisp = GameUtil.world.display.getCurrent();
		
		GameUtil.world.display.setCurrent(formInfo);	
	}
	
	
	private boolean removeItem(Form f, Item item) {
		for(int i=0;i<f.size();i++) {
			if(f.get(i) == item) {
				f.delete(i);
				return true;
			}
		}
		return false;
	}

	// 退出菜单
	private Command exitCommand;
	public void commandAction(Command c, Displayable d) {
		GameUtil.playAlert();
		// Back returns to the screen recorded by the form that raised it; every other command ends
		// the game.
		if(c==backMenu){
			// 恢复原有界面
			if(d == formDlg) {
			    GameUtil.world.display.setCurrent(backDisp);
			}
			else {
				    GameUtil.world.display.setCurrent(infoBackDisp);
			}
		}
		else {

			 GameUtil.world.exitGame();
		}
	}
}
