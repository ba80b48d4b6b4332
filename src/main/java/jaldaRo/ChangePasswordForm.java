/*
 * A form that collects the phone number, the old password and the new password twice, checks them
 * on the UI thread, and then sends a change request on a worker thread. commandAction validates
 * the input and starts run. run calls changePassword, which sends the request through
 * app.requestBuilder and reads result_id from the reply. On success the stored phone and password
 * in app are updated. A nonzero result or a parse error shows an alert that returns to this form.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;

public class ChangePasswordForm extends Form implements CommandListener,Runnable {
    private GameApp app;
    private ResponseParser parser;
    /**
     * Last result_id read by changePassword; only 0 counts as a successful change.
     */
    private int resultId;
    
    private TextField phoneField;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    private Command confirmCommand;
    private Command backCommand;
    private Command recoverCommand;
    
    /**
     * The screen that alerts return to. init sets it to whatever was showing when the form was
     * built, and commandAction resets it to the screen that is current when a command fires.
     */
    protected Displayable previousScreen;
    
    public ChangePasswordForm(GameApp app) {
        super("更改梦网密码");
        this.app = app;
        init();
    }
    
    public void init() {
        previousScreen = GameUtil.world.display.getCurrent();
        
        //Input
        phoneField = new TextField("请输入您的手机号码：", app.getPhone(), 11, TextField.PHONENUMBER);
        oldPasswordField = new TextField("原密码：", app.getPassword(), 8, TextField.PASSWORD | TextField.NUMERIC);
        // The field itself caps input at 8 digits, but commandAction still enforces the 6 to 8
        // range, so a 5-digit entry is rejected before any request is sent.
        newPasswordField = new TextField("新密码：(6-8位数字)", null, 8, TextField.PASSWORD | TextField.NUMERIC);
        confirmPasswordField = new TextField("重　复：", null, 8, TextField.PASSWORD | TextField.NUMERIC);
        //Command
        confirmCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 0);        
        recoverCommand = new Command("取回密码", Command.SCREEN, 0);
        //Append controls
        append(phoneField);
        append(oldPasswordField);
        append(newPasswordField);
        append(confirmPasswordField);
            
        addCommand(confirmCommand);
        addCommand(backCommand);
        addCommand(recoverCommand);
        setCommandListener(this);
    }
    
    //CommandListener
    public void commandAction(Command c,Displayable d) {
        previousScreen=GameUtil.world.display.getCurrent();
        
        //Command handling
        if (c == confirmCommand) {
            // The checks run in this order and stop at the first failure, each showing one
            // warning. The confirmation must equal the new password exactly, so 123456 and 1234567
            // do not match.
            if (phoneField.getString().length() == 0)
                GameUtil.showAlert("警告", "请输入您的手机号码！", 1, previousScreen);
            else if (oldPasswordField.getString().length() == 0)
                GameUtil.showAlert("警告", "请输入您的原密码！", 1, previousScreen);
            else if (newPasswordField.getString().length() < 6 || newPasswordField.getString().length() > 8)
                GameUtil.showAlert("警告", "您的新密码输入有误！", 1, previousScreen);
            else if (!newPasswordField.getString().equals(confirmPasswordField.getString()))
                GameUtil.showAlert("警告", "您输入的新密码不一致！", 1, previousScreen);
            else {
                //Show alert to user
                new ProgressCanvas("正在发送信息…").show();
                //Send request using another thread
                new Thread(this).start();
            }
        } else if (c == backCommand) {
            app.midlet.display.setCurrent(app.mainScreen);
        } else if (c == recoverCommand) {
            app.navigator.display.setCurrent(new RecoverPasswordForm(app));
        }
    }
    
    //Change report password
    public boolean changePassword() {
        //Build request
        parser=new ResponseParser(this.app.requestBuilder.
                buildChangeMPasswordRequest(phoneField.getString(),oldPasswordField.getString(),newPasswordField.getString()));
        
        GameUtil.playAlert();
        try {
            // result_id 0 is success. Any other value is shown as the text app.errorMessage
            // returns for it, and a missing or unreadable field lands in the ParseException
            // branch.
            resultId=parser.getInt("result_id");
            if (resultId==0)
                return true;
            else {
                GameUtil.showAlert("信息", app.errorMessage(resultId), 1, previousScreen);
                return false;
            }
        } catch (ParseException ex) {
            GameUtil.showAlert("信息","信息解析失败，请重试！",1,previousScreen);
            return false;
        }
    }
    
    //Runnable
    public void run() {
        // Runs on the thread started by commandAction so the network call does not block the UI.
        // The stored phone is replaced only when the typed one differs, but the new password is
        // always saved.
        if (this.changePassword()) {
            //Show alert to user
            GameUtil.showAlert("信息", "您的梦网密码已经修改成功！", 1, app.mainScreen);

            if (!phoneField.getString().equals(app.getPhone())) {
                app.setPhone(phoneField.getString());
            }
            app.setPassword(newPasswordField.getString());
        }
    }    
}
