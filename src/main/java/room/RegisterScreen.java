/*
 * A registration form that signs a user up by hand or automatically from the phone's IMEI. submit
 * checks the manual fields, shows a waiting alert and starts a NotifyThread with type 0 for manual
 * or 1 for automatic. onEvent then builds a 100-byte request, and sendRegistration opens a new
 * GameClient to the lobby's selected server, sends it and handles the reply. A successful reply
 * stores the credentials in the session, fills the login form and shows a success form whose OK
 * returns to the previous screen.
 */
package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import gui.ByteBlock;
import gui.GameClient;
import gui.GameListener;
import gui.GameUtil;
import gui.NotifyThread;
import gui.ValueListener;

public class RegisterScreen implements CommandListener, GameListener,ValueListener {
    private final int minLength=0;
    private final int nameLimit=22;
    /**
     * Size of the request ByteBlock; the manual username, nickname and password slots start at
     * offsets 20, 40 and 60.
     */
    private final int bufferSize=100;

    private Form form=null;
    private TextField usernameField;
    private TextField nicknameField;
    private TextField passwordField;
    private TextField confirmField;
    private ChoiceGroup genderGroup;
    private String genderOptions[]=new String[]{ "男", "女" };
    private Command okCommand;
    private Command backCommand;
    private Command autoRegisterCommand;
    private Command helpCommand;
    private GameClient connection;
    private GLWorld midlet;
    private LoginForm callback;
    private Displayable previousScreen;
    private String helpText=null;
    private ServerLobby lobby=null;
    private Form successForm;

    public RegisterScreen(GLWorld midlet, LoginForm callback, ServerLobby lobby,Displayable previous) {
        this.midlet = midlet;
        this.callback = callback;
        previousScreen = previous;
        this.lobby = lobby;
        buildForm();
    }

    public void show(){
        midlet.display.setCurrent(form);
    }

    /**
     * OK, back, auto-register and help all use Command.OK, with priorities 1 to 4. commandAction
     * tells them apart by identity, not by type.
     */
    private void buildForm() {
        form = new Form("注册新用户");

        usernameField = new TextField("用户名:",null,19,TextField.ANY);
        form.append(usernameField);

        nicknameField = new TextField( "昵称:", null, 19, TextField.ANY );
        form.append( nicknameField );

        passwordField = new TextField( "密码:", null, 15, TextField.ANY );
        form.append( passwordField );

        confirmField = new TextField("密码确认:",null, 15,TextField.ANY);
        form.append(confirmField);

        genderGroup = new ChoiceGroup( "性别:", ChoiceGroup.EXCLUSIVE, genderOptions, null );
        form.append(  genderGroup );

        okCommand = new Command("确定 ", Command.OK, 1);
        form.addCommand(okCommand);

        backCommand=new Command("返回",Command.OK,2);
        form.addCommand(backCommand);

        autoRegisterCommand=new Command("自动注册",Command.OK,3);
        form.addCommand(autoRegisterCommand);
        
        helpCommand=new Command("帮助",Command.OK,4);
        form.addCommand(helpCommand);

        form.setCommandListener(this);
    }

    /**
     * Each call opens its own connection and closes it after the send, whether or not the send
     * succeeds. The result is true once a reply was handled, whether the server accepted the
     * registration or not.
     */
    private boolean sendRegistration(ByteBlock packet){
        connection=new GameClient();
        connection.setListener(this);
        if( !connection.openHost(lobby.selectedServer, false)){
            showError("连接注册服务器失败,请重试!");
            return false;
        }
        if( !connection.sendRequest(packet, -2147483626) ){
            showError("等待注册消息时超时" );
            connection.closeConnection();
            connection=null;
            return false;
        }
        // The reply is read from replyPacket once sendRequest returns true.
        handleResponse(connection.replyPacket);
        connection.closeConnection();
        connection=null;
        return true;
    }

    /**
     * The int at offset 8 is the result. 0 means failure, with the message string at 12; otherwise
     * the username, nickname and password strings are read at 12, 32 and 52. okCommand is reused
     * on the success form, and commandAction recognises that case by the screen argument.
     */
    private boolean handleResponse(ByteBlock packet){
        boolean ok=false;
        if( 0==packet.getInt(8) ){
            showError( packet.decodeString(12) );
        }else{
            String username=packet.decodeString(12);
            String message="祝贺您注册成为星海用户，请记住您的用户名和密码。\n注册信息如下：\n用户名："+username;            
            message+="\n昵称："+packet.decodeString(32);
            String password=packet.decodeString(52);
            message+="\n密码："+password;

            GameUtil.session.setUsername(GameUtil.toBytes(username));
            GameUtil.session.setPassword(GameUtil.toBytes(password));
            GameUtil.session.keepLogin=true;

            if( null!=callback ){
                callback.fillInput(username, password);
            }

            successForm=new Form("注册用户成功");
            successForm.append(message);
            successForm.addCommand(okCommand);
            successForm.setCommandListener(this);

            midlet.display.setCurrent(successForm);
            ok=true;
        }
        return ok;
    }

    /**
     * The header fills offsets 0 to 19; the short at 16 is 2 for automatic and 0 for manual, and
     * the gender short at 18 is 1 for the first choice and 0 otherwise. The body from offset 20 is
     * either the IMEI bytes or three 20-byte slots.
     */
    private boolean fillRequest(ByteBlock packet, boolean auto){
        packet.putInt(0, 22);

        packet.putInt(4, 92);

        packet.putInt(8, Integer.MIN_VALUE );

        packet.putShort(12, (short) 936 );

        packet.putShort( 14, (short) 44  );
        packet.putShort( 16, (short) (auto? 2:0) );
        short gender=(short) ((0==genderGroup.getSelectedIndex())? 1:0);
        packet.putShort(18, gender );

        int i=20;
        if( auto ){
            String str=System.getProperty("phone.imei");
            // Without the phone.imei property, the automatic request goes out with no identifier
            // bytes.
            if(null!=str){
                byte bytes[]=GameUtil.toBytes(str);
                packet.writeBytes(i, bytes, bytes.length);
            }
        }else{
            byte bytes[]=GameUtil.toBytes(usernameField.getString());
            packet.writeBytes(i, bytes, bytes.length);
            i+=20;
            bytes=GameUtil.toBytes( nicknameField.getString() );
            // A nickname of 20 or more bytes is rejected, so 19 bytes is the longest accepted;
            // username and password lengths are not checked here.
            if( bytes.length>=20 ){
                showError("昵称长度不能超过20个英文字符或者9个中文字符。");
                return false;
            }
            packet.writeBytes(i, bytes, bytes.length);
            i+=20;
            bytes=GameUtil.toBytes( passwordField.getString() );
            packet.writeBytes(i, bytes, bytes.length);
        }
        return true;
    }

    /**
     * Automatic registration skips all field checks. For manual entry, each checker returns null
     * when the value is acceptable and an error message otherwise. The password must equal its
     * confirmation, with both compared in lowercase. A true result only means the background work
     * has started.
     */
    private boolean submit(boolean auto){
        if( !auto ){
            String str=usernameField.getString().toLowerCase();
            if( null!=(str=GameUtil.checkUsername(str, true) )){
                showError(str);
                return false;
            }

            String password=passwordField.getString().toLowerCase();
            if( null!=(str=GameUtil.checkPassword( password, true) )){
                showError(str);
                return false;
            }

            if( 0!=password.compareTo(confirmField.getString().toLowerCase() )){
                showError("密码与密码确认不符，请重新输入密码!");
                return false;
            }
        }

        GameUtil.showAlert(null, "正在注册星海用户，请稍候...", 3, null);
        new NotifyThread(this,(auto? 1:0), null).start();

        return true;
    }

    /**
     * Runs from the NotifyThread started in submit, where a positive type selects automatic
     * registration. When fillRequest rejects the input, nothing is sent.
     */
    public void onEvent(int type,Object object){
        Object data=null;
        boolean auto=(type>0);
        ByteBlock packet=new ByteBlock(bufferSize);
        if( !fillRequest(packet, auto) ) return;
        sendRegistration(packet);
    }

    private void showError(String message){
        GameUtil.showAlert("注册用户错误", message, 1,form);
    }

    public void commandAction(Command cmd, Displayable screen) {
        if( cmd==okCommand){
            // After success, returning also clears the guest flag and re-runs server selection
            // when a lobby was supplied.
            if( screen==successForm ){
                midlet.display.setCurrent(previousScreen);
                if( null!=lobby ){
                    GameUtil.guest=false;
                    lobby.onServerChosen(true);
                }
            }else{
                submit(false);
            }
        } else if( cmd==backCommand ){
            midlet.display.setCurrent(previousScreen);
        } else if( cmd==autoRegisterCommand ){
            submit(true);
        } else if( cmd==helpCommand ){
            // Built on first use and reused afterwards.
            if(null==helpText){
                helpText=new String(
                        "手工注册：\n" +
                        "填入您要注册的用户名，昵称，密码和验证密码(重复输入密码)" +
                        "，按[确定]按钮进行注册。\n自动注册:\n" +
                        "根据手机标识自动生成唯一的用户名。\n" +
                        " \n注册成功后会返回星海游戏用户名和密码，点击[确定]按钮自动切换到登录界面。");
            }
            GameUtil.showTitled(helpText, "注册帮助" );
        }
    }
    /**
     * GameListener callbacks for the connection set up in sendRegistration; only a closed
     * connection produces a message.
     */
    public boolean onPacket(int type,ByteBlock packet){ return true;}
    public void onNotice(int i,String s){}

    public void onClosed()
    {
        GameUtil.showNotice("与服务器失去联系，可能是网络连接断了。");
    }
    public void onTick(long millseconds){}
}
