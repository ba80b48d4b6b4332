/*
 * A full-screen main menu drawn over a splash image, with five image buttons stacked from the
 * screen's middle down inside a CanvasView. Key presses and releases go to the CanvasView, which
 * reports button activations through onIntChanged. beginLoad runs the settings load on a
 * NotifyThread that calls back onEvent, which creates the shared session and sets the sound
 * button's images. One GameApp helper is made on first need and shared by the buttons and the
 * order options List.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import jaldaRo.GameApp;

import gui.CanvasView;
import gui.GameUtil;
import gui.ImageButton;
import gui.NotifyThread;
import gui.RecordSettings;
import gui.Rect;
import gui.UiUtil;
import gui.ValueListener;
import gui.ValueListener2;

public class MainMenuCanvas extends Canvas implements ValueListener2, ValueListener,CommandListener {
    public GLWorld midlet = null;

	private Image splashImage;
	private CanvasView menu;
    private ImageButton menuItems[];
    /**
     * Button i uses entries [i][0] and [i][1]; entry 5 replaces the sound button's images when
     * sound is off.
     */
    private Image buttonImages[][];
    private boolean firstRun=false;
    private String disclaimer="\n声明：\n1. 星海手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星海无线游戏服务费用之内。\n2. 本应用程序及相关技术支持和售后服务均由星海公司负责，请致电星海公司咨询详情。\n游戏版本:";
	public MainMenuCanvas(GLWorld midlet) {
		this.midlet = midlet;
        int buttonWidth=60;
        int buttonHeight=18;
        UiUtil.setFullScreen( this, true );
         try{
            splashImage=Image.createImage("/splash.png");
            Image bkImage=Image.createImage("/splashbtn.png");
            // The sheet is cut into six columns and two rows, so a 360x36 sheet gives 60x18
            // pieces, the same as the defaults above.
            buttonWidth=bkImage.getWidth()/6;// 6 images
            buttonHeight=bkImage.getHeight()/2;
            buttonImages=GameUtil.splitImage(bkImage, buttonWidth , buttonHeight, 6, 2);
            bkImage=null;
         }catch(Exception err){
         }
              
         menu=new CanvasView(this);
         Rect rect=new Rect( 0, 0 );
         // The buttons are centred horizontally, and each sits one button height below the last.
         // On a 240x320 screen with 60x18 buttons, x is 90 and the tops are 160, 178, 196, 214 and
         // 232.
         rect.x=(UiUtil.screenWidth-buttonWidth)/2;
         rect.y=UiUtil.screenHeight/2;
         rect.width=buttonWidth;
         rect.height=buttonHeight;
         
         menuItems=new ImageButton[5];
         for( int i=0; i<menuItems.length;++i ){
             rect.y=UiUtil.screenHeight/2+i*rect.height;
             menuItems[i]=new ImageButton(rect);
             menuItems[i].setImages(buttonImages[i][0], buttonImages[i][1] , null, null );
             menu.addChild(menuItems[i]);
         }
         // The key mapped to the FIRE game action activates the focused button.
         menu.setEnterKey( getKeyCode(Canvas.FIRE) );
         menu.replaceTag(0x20000);
         menu.setOwner(this);
         menu.focusFirst();
    }
    
	/**
	 * A first run, detected by the absence of saved data, only adds a waiting message. The load
	 * itself always starts with event type 1.
	 */
	void beginLoad() {
        if( !RecordSettings.hasSavedData() ){
            firstRun=true;
            GameUtil.showMessage(null, "第一次进入游戏，正在做初始化工作，请耐心等待...", 2);
        }
        new NotifyThread(this, 1, null).start();
    }
    /**
     * Creates and opens the session store, then picks image set 1 when sound is on and 5 when off.
     * The screen switches to this canvas only for event types other than 1, so the load from
     * beginLoad leaves the current screen as it is.
     */
    public void onEvent(int eventType, Object eventObject) {
        GameUtil.session=new RecordSettings();
        GameUtil.session.openStore();
        int x=(RecordSettings.soundOn? 1:5);
        menuItems[1].setImages(buttonImages[x][0], buttonImages[x][1] , null, null );
        if(eventType!=1){
            midlet.display.setCurrent(this);
        }
    }
	public void paint(Graphics graphics) {		
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0,UiUtil.screenWidth , UiUtil.screenHeight);
        graphics.drawImage(splashImage,0, 0,Graphics.TOP|Graphics.LEFT);

        menu.paintView(graphics);
   }

    protected void keyPressed(int keyCode) {
        menu.handleKey( keyCode );
   }
    protected void keyReleased(int keyCode) {
        menu.handleKeyRelease( keyCode );
   }
   protected void pointerPressed(int x, int y) {
   }

    public void onBoolChanged(Object eventSource, boolean newValue) {

    }

    /**
     * The value 1002 returns before the alert sound plays. Buttons are matched by identity against
     * menuItems: 4 exits, 1 toggles sound, 2 shows the introduction with the disclaimer and the
     * MIDlet-Version property appended, 0 orders, and 3 opens the options List.
     */
    public void onIntChanged(Object eventSource, int newValue) {
        if( 1002==newValue ) return;
        GameUtil.playAlert();
        if( eventSource instanceof ImageButton ){
            ImageButton itemMenu=(ImageButton)eventSource;
            if( itemMenu==menuItems[4] ){///exit
                midlet.exitGame();
            }else if( itemMenu==menuItems[1]  ){///sound
                // Only the static flag and the button images change here; the new images reach the
                // screen after requestRedraw.
                RecordSettings.soundOn=! RecordSettings.soundOn;
                int x=(RecordSettings.soundOn? 1:5);
                menuItems[1].setImages(buttonImages[x][0], buttonImages[x][1] , null, null );
                menuItems[1].requestRedraw();
            }else if( itemMenu==menuItems[2]  ){///game intro
                GameUtil.showTitled(
                        "经过近百年的实践，象棋于北宋末定型成近代模式：32枚棋子，有河界的棋盘，将在九宫之中等等。南宋时期，象棋\"家喻户晓\"，成为流行极为广泛的棋艺活动。\n新中国建立之后，象棋进入了一个崭新的发展阶段。1956年，象棋被评为国家体育项目。" +
                        "以后，几乎每年都举行全国性的比赛。1962年成立了中华全国体育总会的下属组织----中国象棋协会，各地相应建立了下属协会机构。"
                        +disclaimer+midlet.getAppProperty("MIDlet-Version"),"游戏介绍");
            }else if( itemMenu==menuItems[0] ) {///order
                 // Created lazily and kept, so later menu and List actions reuse the same helper.
                 if( null==purchaseHelper ){
                    purchaseHelper=new GameApp( midlet );
                 }
                 purchaseHelper.purchase( GameApp.OPTION_ORDER );
            }else if( itemMenu==menuItems[3] ){
                 showOptionList();
            }
        }
    }
    private List optionList=null;
    private GameApp purchaseHelper;
    /**
     * The List is built once, with this canvas as its command listener, and shown again on later
     * calls.
     */
    private void showOptionList(){
         if( null==optionList ){
             String string[]=new String[]{ "注册梦网用户", "更改梦网密码", "取回梦网密码", "订购星海游戏", "退订星海游戏", "清除梦网记录" ,"关于", "返回主菜单"};
            optionList=new List("订购选项",List.IMPLICIT,string,null);
            optionList.setCommandListener(this);
         }
         Display.getDisplay(midlet).setCurrent(this.optionList);
     }
     /**
      * The command itself is ignored; the List's selected index decides the action. Entries 0 to 5
      * each pass one GameApp option to the shared helper, creating it first if needed. Entry 6
      * shows the MIDlet-Name property, entry 7 returns to this canvas, and any other index does
      * nothing.
      */
     public void commandAction(Command command, Displayable displayable) {
         switch(this.optionList.getSelectedIndex())
         {
         default:
             break;
         case 0:
             if (this.purchaseHelper == null)
                 this.purchaseHelper = new GameApp(this.midlet);
             this.purchaseHelper.purchase(GameApp.OPTION_REGISTER);
             break;

         case 1:
             if (this.purchaseHelper == null)
                 this.purchaseHelper = new GameApp(this.midlet);
             this.purchaseHelper.purchase(GameApp.OPTION_PASSWORD);
             break;

         case 2:
             if (this.purchaseHelper == null)
                 this.purchaseHelper = new GameApp(this.midlet);
             this.purchaseHelper.purchase(GameApp.OPTION_RECOVER);
             break;

         case 3:
             if (this.purchaseHelper == null)
                 this.purchaseHelper = new GameApp(this.midlet);
             this.purchaseHelper.purchase(GameApp.OPTION_SUBSCRIBE);
             break;

         case 4:
             if (this.purchaseHelper == null)
                 this.purchaseHelper = new GameApp(this.midlet);
             this.purchaseHelper.purchase(GameApp.OPTION_UNSUBSCRIBE);
             break;

         case 5:
             if (this.purchaseHelper == null)
                 this.purchaseHelper = new GameApp(this.midlet);
             this.purchaseHelper.purchase(GameApp.OPTION_CLEAR);
             break;
             
         case 6:
             GameUtil.showTitled(new StringBuffer().append("名称：").append(midlet.getAppProperty("MIDlet-Name") ).append("\n(").append("GL_chnchess_J2me_SES700" ).append(")").toString(), "关于");
             break;
         case 7:
             Display.getDisplay(midlet).setCurrent(this);
             break;
         }
    }
}
