/*
 * Runs the unsubscribe exchange. While the form is being built it sends an unsubscribe request,
 * keeps the session id, decodes the captcha image and shows it with a code field, and adds phone
 * and password fields only when the reply's result is -7. Confirming starts run on a worker
 * thread, and run calls submitConfirm, which reuses that session id and all three fields. On
 * success, the stored phone and password in app are replaced if the user changed them. Failures
 * show the text app.errorMessage gives for the result code.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import gui.GameUtil;

public class SubscribeConfirmForm extends Form
        implements CommandListener,Runnable {
    private GameApp app;
    private ResponseParser parser;
    
    private TextField phoneField;
    private TextField passwordField;
    private TextField picCodeField;
    private Image captchaImage;
    private Command confirmCommand;
    private Command backCommand;

    /**
     * Result of the request made by loadCaptcha. commandAction also uses it to decide whether the
     * phone field must be filled in.
     */
    private int resultId;
    /**
     * Session id from the first reply, which submitConfirm puts into the request path. The confirm
     * command is added only after it has been read.
     */
    private String sessionId;

    private Displayable previousScreen;
    
    public SubscribeConfirmForm(GameApp app) {
        super("退订星河游戏");
        this.app=app;
        this.init();
    }

    public void init() {
        previousScreen=GameUtil.world.display.getCurrent();

        //Alert
        new ProgressCanvas("正在发送请求…").show();
        //Command
        confirmCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 0);
        //phone & password
        phoneField = new TextField("请输入您的手机号码：", app.getPhone(), 11, TextField.PHONENUMBER);
        // Both fields are pre-filled from app. submitConfirm sends them even when they are not on
        // the form, so with result 0 the stored values are the ones sent.
        passwordField = new TextField("请输入您的密码：", app.getPassword(), 8, TextField.PASSWORD | TextField.NUMERIC);
        //captcha
        picCodeField=new TextField("请输入图片验证码：",null,8,TextField.NUMERIC);
        //Load captcha
        this.loadCaptcha();

        addCommand(backCommand);
        setCommandListener(this);
    }
    
    public boolean loadCaptcha() {
        //Build request
        parser=new ResponseParser(app.requestBuilder.buildUnSubscribeRequest());
        try {
            resultId=parser.getInt("result_id");
            sessionId=parser.getString("sessionid");
            //Picture password
            byte[] tmp=parser.getBytes("picpass_bin");
            // 4 Base64 characters give 3 bytes, so 12 characters allocate (12+2)/4*3 = 9 bytes.
            byte[] picBuffer=new byte[(tmp.length+2)/4*3];
            ResponseParser.decodeBase64(tmp,picBuffer);
            captchaImage=Image.createImage(picBuffer,0,picBuffer.length);
            //Add confirm command
            if (resultId==0 || resultId==-7) {
                if (resultId==-7) {
                    //Phone & Password
                    append(phoneField);
                    append(passwordField);
                }
                append(captchaImage);
                append(picCodeField);
                addCommand(confirmCommand);
            } else {
                GameUtil.showAlert("信息", app.errorMessage(resultId), 1, previousScreen);
                return false;
            }
        } catch (ParseException ex) {
            GameUtil.showAlert("信息","信息解析失败，请重试！",1,previousScreen);
            return false;
        }

        return true;
    }

    public boolean submitConfirm() {
        //Build request
        parser = new ResponseParser(app.requestBuilder.buildUnSubscribeConfirmRequest(
                sessionId,
                phoneField.getString(),
                passwordField.getString(),
                picCodeField.getString()));

        GameUtil.playAlert();
        
        try {
            // Kept in a local variable so that resultId keeps the value from loadCaptcha, which
            // commandAction relies on.
            int tmpResultId = parser.getInt("result_id");
            
            if (tmpResultId == 0) {
                //success return true
                
                return true;
            }
            //Result!=0
            if (tmpResultId == -232) {
                // For -232 the alert leads to the main screen instead of back to this form.
                GameUtil.showAlert("信息", app.errorMessage(tmpResultId), 1, app.mainScreen);
            } else {
                GameUtil.showAlert("信息", app.errorMessage(tmpResultId), 1, previousScreen);
            }
            return false;
        } catch (ParseException ex) {
            GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previousScreen);
            return false;
        }
    }

    //CommandListener
    public void commandAction(Command c, Displayable d) {
        previousScreen=GameUtil.world.display.getCurrent();
        //Command handling
        if (c == confirmCommand && resultId==-7) {
            if (phoneField.getString().length()==0)
                GameUtil.showAlert("信息","请输入您的手机号码！",1,previousScreen);
            else {
                new ProgressCanvas("正在发送信息…").show();
                //Send request using another thread
                new Thread(this).start();
            }
        } else if (c==confirmCommand) {
            //Show alert to user
            new ProgressCanvas("正在发送信息…").show();
            //Send request using another thread
            new Thread(this).start();
        } else if (c==backCommand) {
            app.midlet.display.setCurrent(this.app.mainScreen);
        }
    }
    //Runnable
    public void run() {
        // Runs off the UI thread. Each stored value is replaced only when the submitted one
        // differs from it.
        if (this.submitConfirm()) {
            //Show alert to user
            GameUtil.showAlert("信息", "业务退订成功！", 1, this.app.mainScreen);
            
            if (!phoneField.getString().equals(this.app.getPhone()))
                this.app.setPhone(phoneField.getString());
            if (!passwordField.getString().equals(this.app.getPassword()))
                this.app.setPassword(passwordField.getString());
                
        }
    }
}
