/*
 * Fetches the subscription fee text and a captcha image with a request made while the form is
 * being constructed, shows the text, and offers either agree and refuse or only back. Agreeing
 * hands the session id, result id and captcha image to a CaptchaForm, which is stored in
 * app.nextForm and displayed. Refusing or going back shows the main screen.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import gui.GameUtil;

public class FeeAgreementForm extends Form implements CommandListener {
    private GameApp app;
    private ResponseParser parser;
    
    private Command agreeCommand;
    private Command refuseCommand;
    private Command backCommand;

    private int resultId;
    private String feeText;
    private String sessionId;
    private Image captchaImage;

    protected Displayable previousScreen;
    
    public FeeAgreementForm(GameApp app) {
        super("阅读收费条款");
        this.app=app;
        this.init();
    }

    public void init() {
        previousScreen=GameUtil.world.display.getCurrent();

        //Command
        agreeCommand = new Command("同意", Command.OK, 1);
        refuseCommand = new Command("拒绝", Command.EXIT, 2);
        backCommand = new Command("返回", Command.BACK, 2);
        
        setCommandListener(this);
        //Show fee comment
        loadFeeComment();
    }
    
    public boolean loadFeeComment() {
        //Build request
        parser=new ResponseParser(app.requestBuilder.buildSubscribeRequest());

        GameUtil.playAlert();
        try {
            resultId=parser.getInt("result_id");
            sessionId=parser.getString("sessionid");

            //Fee comment
            byte[] tmp=parser.getBytes("fee_comment");
            // Base64 turns every 4 characters into 3 bytes, and the +2 rounds up, so for example 8
            // characters allocate (8+2)/4*3 = 6 bytes.
            byte[] feeCommentBuffer=new byte[(tmp.length+2)/4*3];
            ResponseParser.decodeBase64(tmp,feeCommentBuffer);
            // A leading FF FE pair is the UTF-16 little-endian byte order mark. It is overwritten
            // with 0D 00, which read little-endian is a carriage return, so the mark itself is not
            // shown as text.
            if (feeCommentBuffer[0]==(byte)0xff && feeCommentBuffer[1]==(byte)0xfe) {
                feeCommentBuffer[0]=0x0d;
                feeCommentBuffer[1]=(byte)0x00;
            }
            // length/2*2 drops a trailing odd byte so that only whole two-byte characters are
            // read; 7 bytes become 6, for example.
            feeText=GameUtil.readChars(feeCommentBuffer,0,feeCommentBuffer.length/2*2);            
            //Picture
            tmp=parser.getBytes("picpass_bin");
            byte[] picBuffer=new byte[(tmp.length+2)/4*3];
            ResponseParser.decodeBase64(tmp,picBuffer);
            captchaImage=Image.createImage(picBuffer,0,picBuffer.length);            
                    
            //Add commands
            if (resultId==221)
                addCommand(backCommand);
            else {
                // Reached for every result_id other than 221, because no other value is checked
                // here.
                addCommand(agreeCommand);
                addCommand(refuseCommand);
            }
            append(feeText);
            return true;
        } catch (ParseException ex) {
            GameUtil.showAlert("信息", "信息解析失败，请重试！", 1, previousScreen);
            addCommand(backCommand);
            return false;
        }
    }

    //CommandListener
    public void commandAction(Command c, Displayable d) {
        //Command handling
        if (c.getCommandType()==Command.EXIT)
            app.midlet.display.setCurrent(app.mainScreen);
        else if (c==agreeCommand) {
            // Refuse has type EXIT and is handled by the first branch, so only agree gets here. It
            // passes on the values that loadFeeComment stored.
            app.nextForm=new CaptchaForm(app,sessionId,resultId,captchaImage);
            app.midlet.display.setCurrent(app.nextForm);
        } else if (c==backCommand) {
            app.midlet.display.setCurrent(app.mainScreen);
        }
    }
}
