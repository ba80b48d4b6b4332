/*
 * Holds shared screen, font and colour settings, plus thin wrappers around MIDP calls for
 * full-screen mode, item sizing and layout, the alert sound and opening a URL.
 */
package gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class UiResources {  
	public static final int[][] layoutTable={
		{7,34,26,36},{7,34,26,36},{49,4,21,39},{43,35,26,38}
	};
	public static final byte[] playImageOffset={31,38};

	public static int screenWidth=240;
	public static int screenHeight=320;
        
	public static int fontHeight=14;
	public static int backgroundColor=0x639E00;	
	public static Font font=null;
	public static String appUrl="";
	public static String appName="";
	public static int mode=1;

	public static final void setFullScreen(Canvas c,boolean value) {
		if (null!=c) {
			c.setFullScreenMode(value);
		}		
	}
	public static final int getItemHeight(Item item) {
		return item.getPreferredHeight();
	}
	public static final int getFormHeight(Form form) {
		return form.getHeight();
	}
	public static final void setItemLayout(Item item) {
		item.setLayout(Item.LAYOUT_2|Item.LAYOUT_CENTER|Item.LAYOUT_VCENTER);
	}
	/**
	 * Plays the INFO alert sound on the display held by GameUtil.world, so world must be set
	 * before the first call.
	 */
	public static final void playAlertSound(int alertType) {
		AlertType.INFO.playSound(GameUtil.world.display);
	}	
	/**
	 * Needs to run before any TextItem is built, since TextItem copies font and reads its height
	 * in its constructor.
	 */
	public static final void initFont() {
		font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		fontHeight=font.getHeight();		
	}
	/**
	 * Hands the URL to the platform and, only if that request does not throw, ends the MIDlet; on
	 * failure the trace is printed and the MIDlet keeps running.
	 */
	public static final void openUrl(MIDlet midlet,String url) {
		boolean quited=false;
		try {
			midlet.platformRequest(url);
			quited=true;
			midlet.notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		System.out.print(quited);
	}
}
