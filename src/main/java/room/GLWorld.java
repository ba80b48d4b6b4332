/*
 * MIDlet entry point. Its constructor fills the shared GameUtil fields, builds the main menu
 * canvas, starts that canvas's data load and shows the splash screen. exitGame shows a saving
 * message and hands this object to a NotifyThread. onEvent, whatever its arguments, calls
 * destroyApp, which saves the session when one exists and ends the MIDlet.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import gui.GameUtil;
import gui.MessageDialog;
import gui.NotifyThread;
import gui.PromptDialog;
import gui.UiUtil;
import gui.ValueListener;

public class GLWorld extends MIDlet implements ValueListener {
    public Display display=Display.getDisplay(this);
    protected  ServerLobby mainScreen;
    protected MainMenuCanvas canvas;
    private SplashCanvas splash;

	public GLWorld() {
        UiUtil.initFont();
        GameUtil.world=this;
        GameUtil.dialogs=new MessageDialog();
        GameUtil.prompt=new PromptDialog();
        canvas = new MainMenuCanvas(this);
        canvas.beginLoad();
        splash = new SplashCanvas(display, canvas);
        display.setCurrent(splash);
        splash.start();
	}
	
	protected void startApp() {
    }
	 protected void pauseApp() {
    }
	 protected void destroyApp(boolean unconditional) {
        if( GameUtil.session!=null ) GameUtil.session.save();
        notifyDestroyed();
    }

   public void exitGame(){
       GameUtil.showMessage("退出游戏", "正在保存数据...", 2);
       new NotifyThread(this, 0, null).start();
    }
    public void onEvent(int eventType, Object eventObject) {
        destroyApp(true);
    }

    public void initMainScreen(){
        mainScreen=new ServerLobby(this);
        mainScreen.connectToServer();
    }

    /**
     * initMainScreen must have run first, because this calls into mainScreen.
     */
    public void unload(boolean guest) {
        canvas=null;
        mainScreen.enterGame(guest);
    }
}
