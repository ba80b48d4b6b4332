package gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * One reusable prompt form. Each show call replaces the message, commands, listener and return
 * screen.
 */
public class PromptDialog implements CommandListener{	
	private Form form;
	private StringItem message;
	private String title="提示";
	private Command okCommand;
	private Command backCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command exitCommand;
	private int requestId;
	private int mode;
	private RangeListener callback;
	private Displayable returnScreen;
	
	/**
	 * creates the prompt form
	 */	
	public PromptDialog() {		
		form=new Form(title);
		message=new StringItem(null,"请回答");
		form.append(message);
		okCommand=new Command("确定", Command.SCREEN, 1);
		backCommand=new Command("返回", Command.SCREEN, 2);
		yesCommand=new Command("是",Command.SCREEN,1);
		noCommand=new Command("否",Command.SCREEN,2);
		exitCommand=new Command("退出",Command.SCREEN,2);
		form.setCommandListener(this);
	}
		
        //show the prompt form with the message and the commands for the mode.
	void show(String msg,RangeListener listener,int requestId,int mode,String messageTitle,Displayable retScreen) {
		GameUtil.playAlert();				
		this.mode=mode;
		if (messageTitle!=null)
			form.setTitle(messageTitle);
		else
			form.setTitle(title);
		// Removes and re-appends the message so the form holds exactly this one item.
		form.delete(0);
                form.append(message);	
                
        message.setText(msg);
                
        //set up the commands for the mode
		form.removeCommand(okCommand);
		form.removeCommand(backCommand);
		form.removeCommand(yesCommand);
		form.removeCommand(noCommand);
		form.removeCommand(exitCommand);
		switch(mode) {
			case 1:				
				form.addCommand(okCommand);
				break;
			case 2:
				form.addCommand(noCommand);
				form.addCommand(yesCommand);
				break;
			case 3:
				form.addCommand(exitCommand);
				form.addCommand(okCommand);
				break;
		}
				
		callback=listener;
		returnScreen=retScreen;
		// requestId is handed back unchanged to the listener with each command code.
		this.requestId=requestId;
                
        //show the form
		GameUtil.world.display.setCurrent(form);		
	}
	
        //the listener to care about the gamer's command on the prompt form.
	public void commandAction(Command cmd, Displayable displayable) {
		// Codes passed to the listener: 1 OK, 2 back, 3 yes, 4 no, 5 exit. The listener runs
		// before the return screen is shown.
		if (cmd==okCommand) {
			callback.onRangeChanged(1,requestId);
		} else if (cmd==backCommand) {
			callback.onRangeChanged(2, requestId);
		} else if (cmd==yesCommand) {
			callback.onRangeChanged(3,requestId);
		} else if (cmd==noCommand) {
			callback.onRangeChanged(4,requestId);	
		} else if (cmd==exitCommand) {
			callback.onRangeChanged(5,requestId);
		}
		// Without a return screen, the display is left as it is.
		if (returnScreen!=null) GameUtil.world.display.setCurrent(returnScreen);
	}	
}
