/*
 * A confirmation form whose OK command overwrites the stored phone number and password in app with
 * empty strings and then shows a success alert that leads to the main screen. Back returns to the
 * main screen with nothing changed.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import gui.GameUtil;

public class ClearRecordForm extends Form implements CommandListener {
    private GameApp app;
    
    private Command confirmCommand;
    private Command backCommand;

    protected Displayable previousScreen;
    
    public ClearRecordForm(GameApp app) {
        super("清除梦网记录");
        this.app=app;
        this.init();
    }
    
    public void init() {
        previousScreen = GameUtil.world.display.getCurrent();
            
        //Command
        backCommand = new Command("返回", Command.BACK, 2);
        confirmCommand = new Command("确定", Command.OK, 1);
        append("您确定要清除您的梦网记录吗？\n清除后，您需要重新输入手机号码和梦网密码！");

        addCommand(confirmCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    //CommandListener
    public void commandAction(Command c,Displayable d) {
        // No network call is made here. The forms that take app.getPhone and app.getPassword as
        // initial field text will show the empty values afterwards.
        if (c==confirmCommand) {
            app.setPhone("");
            app.setPassword("");
            GameUtil.showAlert("信息","梦网记录清除成功！",1,app.mainScreen);
        } else if (c==backCommand) {
            app.midlet.display.setCurrent(app.mainScreen);
        }
    }
}
