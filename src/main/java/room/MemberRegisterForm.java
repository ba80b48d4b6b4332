/*
 * Collects a username, password, member card number and card password, validates them, and sends
 * one fixed-layout request to the server chosen in the lobby. The register command validates,
 * shows a waiting alert and starts a NotifyThread with this form as its ValueListener. onEvent
 * then builds the 112-byte packet, opens a GameClient, sends it and passes the reply to
 * handleRegisterReply. On success the credentials go into GameUtil.session and the login form, and
 * a result form appears whose confirm command returns to the previous screen, or to the login form
 * when none was given.
 */
package room;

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

public class MemberRegisterForm extends Form implements CommandListener, GameListener, ValueListener {

    private TextField usernameField;
    private TextField passwordField;
    private TextField memberCardField;
    private TextField cardPasswordField;
    private Command registerCommand;
    private Command backCommand;
    private GLWorld gameWorld;
    private LoginForm loginForm;
    /**
     * Screen restored by back and by confirm after success; when it is null, confirm falls back to
     * loginForm.show().
     */
    private Displayable previousDisplayable;
    /**
     * Supplies selectedServer for the connection and receives onServerChosen(true) after a
     * successful registration is confirmed.
     */
    private ServerLobby lobby;
    /**
     * Holds the connection for a single request; after a successful openHost it is closed and set
     * back to null on both return paths.
     */
    private GameClient client;
    private Form resultForm;
    private Command confirmCommand;

    /**
     * 构造会员注册表单。
     */
    public MemberRegisterForm(GLWorld gameWorld, LoginForm loginForm,
            ServerLobby lobby, Displayable previousDisplayable) {
        super("注册乐游会员");
        this.gameWorld = gameWorld;
        this.loginForm = loginForm;
        this.previousDisplayable = previousDisplayable;
        this.lobby = lobby;
        initComponents();
    }

    /**
     * 创建表单字段和命令按钮。
     */
    private void initComponents() {
        // Length limits are 19, 15, 20 and 20 characters; the packet reserves 20, 16, 40 and 20
        // bytes for these fields.
        usernameField = new TextField("用户:", null, 19, TextField.ANY);
        this.append(usernameField);
        passwordField = new TextField("密码:", null, 15, TextField.ANY);
        this.append(passwordField);
        memberCardField = new TextField("会员卡:", null, 20, TextField.ANY);
        this.append(memberCardField);
        cardPasswordField = new TextField("卡密码:", null, 20, TextField.ANY);
        this.append(cardPasswordField);

        backCommand = new Command("返回", Command.OK, 2);
        this.addCommand(backCommand);
        registerCommand = new Command("注册", Command.OK, 1);
        this.addCommand(registerCommand);
        this.setCommandListener(this);
    }

    /**
     * 预填用户名和密码。
     */
    public void fillFields(String username, String password) {
        usernameField.setString(username);
        passwordField.setString(password);
    }

    /**
     * 构造会员注册数据包。
     * 布局：0-15帧头，16-35用户名，36-51密码，52-91会员卡号，92-111卡密码
     */
    private boolean buildRegisterPacket(ByteBlock packet) {
        // The 16-byte header is fixed: three ints at 0, 4 and 8 and two shorts at 12 and 14, none
        // of them depending on the inputs.
        packet.putInt(0, 69);
        packet.putInt(4, 104);
        packet.putInt(8, 0x80000000);
        packet.putShort(12, (short) 936);
        packet.putShort(14, (short) 44);

        // Each field starts at a fixed slot, not after the previous string's actual length: offset
        // goes 16, 36, 52, 92 however short the text is, and unused bytes keep whatever the
        // ByteBlock holds there.
        int offset = 16;
        byte[] usernameBytes = GameUtil.toBytes(usernameField.getString());
        packet.writeBytes(offset, usernameBytes, usernameBytes.length);
        offset += 20;

        byte[] passwordBytes = GameUtil.toBytes(passwordField.getString());
        packet.writeBytes(offset, passwordBytes, passwordBytes.length);
        offset += 16;

        byte[] cardBytes = GameUtil.toBytes(memberCardField.getString());
        packet.writeBytes(offset, cardBytes, cardBytes.length);
        offset += 40;

        byte[] cardPasswordBytes = GameUtil.toBytes(cardPasswordField.getString());
        packet.writeBytes(offset, cardPasswordBytes, cardPasswordBytes.length);
        return true;
    }

    /**
     * 连接服务器并发送会员注册请求。
     */
    private boolean connectAndRegister(ByteBlock packet) {
        client = new GameClient();
        client.setListener(this);
        // A failed connection shows an error and returns before any request is sent.
        if (!client.openHost(lobby.selectedServer, false)) {
            showError("连接注册服务器失败，请重试！");
            return false;
        }
        // The client is closed and cleared once connected, whether or not a reply came.
        if (!client.sendRequest(packet, 0x80000045)) {
            showError("等待注册消息时超时");
            client.closeConnection();
            client = null;
            return false;
        }

        // Success and failure are fully handled by the screens handleRegisterReply shows; its
        // boolean result is not used here.
        handleRegisterReply(client.replyPacket);
        client.closeConnection();
        client = null;
        return true;
    }

    /**
     * 处理注册回包。
     */
    private boolean handleRegisterReply(ByteBlock reply) {
        boolean result = false;
        // A zero int at offset 8 of the reply means the registration was refused; any other value
        // counts as success.
        if (0 == reply.getInt(8)) {
            String message = reply.decodeString(20);
            // Server text under three characters, such as an empty string, is replaced by the
            // generic card error.
            if (message.length() < 3) {
                message = "注册会员卡时出错，请确认您的用户名，密码，会员卡号和卡密码是否都正确。";
            }
            showError(message);
        } else {
            String username = usernameField.getString();
            String password = passwordField.getString();
            GameUtil.session.setUsername(GameUtil.toBytes(username));
            GameUtil.session.setPassword(GameUtil.toBytes(password));
            // keepLogin is forced on so the new account is remembered, matching the checkbox that
            // fillInput ticks.
            GameUtil.session.keepLogin = true;
            if (loginForm != null) {
                loginForm.fillInput(username, password);
            }

            resultForm = new Form("注册会员成功");
            resultForm.append("恭喜您注册乐游会员成功，您可以尽情享受乐游天地游戏的乐趣！");
            confirmCommand = new Command("确定", Command.OK, 1);
            resultForm.addCommand(confirmCommand);
            // The result form reports to this listener, so its confirm command arrives in
            // commandAction below.
            resultForm.setCommandListener(this);
            gameWorld.display.setCurrent(resultForm);
            result = true;
        }
        return result;
    }

    /**
     * 校验输入并发起注册请求。
     */
    private boolean validateAndSubmit() {
        // The true flag differs from the login form's false call; name and password are lowercased
        // only for checking, while the packet sends them as typed.
        String error = GameUtil.checkUsername(usernameField.getString().toLowerCase(), true);
        if (error != null) {
            showError(error);
            return false;
        }
        String passwordError = GameUtil.checkPassword(passwordField.getString().toLowerCase(), true);
        if (passwordError != null) {
            showError(passwordError);
            return false;
        }
        // The card fields only need to be non-empty; their contents are not checked further.
        if (memberCardField.getString().length() < 1) {
            showError("会员卡号不能为空");
            return false;
        }
        if (cardPasswordField.getString().length() < 1) {
            showError("会员卡密码不能为空");
            return false;
        }

        GameUtil.showAlert(null, "正在注册会员卡，请稍候...", 3, null);
        // The thread receives this form with code 0 and a null argument; onEvent ignores both.
        new NotifyThread(this, 0, null).start();
        return true;
    }

    /**
     * 显示错误提示。
     */
    private void showError(String message) {
        GameUtil.showAlert("注册错误", message, 1, this);
    }

    @Override
    public void onEvent(int code, Object arg) {
        // The size 112 equals the end of the card password slot, 92 + 20.
        ByteBlock packet = new ByteBlock(112);
        if (!buildRegisterPacket(packet)) {
            return;
        }
        connectAndRegister(packet);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == registerCommand) {
            validateAndSubmit();
        } else if (command == backCommand) {
            // Back returns without touching the session or the login form.
            gameWorld.display.setCurrent(previousDisplayable);
        } else if (command == confirmCommand) {
            if (previousDisplayable != null) {
                gameWorld.display.setCurrent(previousDisplayable);
                if (lobby != null) {
                    // LoginForm sets guest for #guest names. It is cleared before onServerChosen
                    // because the session now holds the registered name.
                    GameUtil.guest = false;
                    lobby.onServerChosen(true);
                }
            } else {
                // With no previous screen the lobby is not notified; only the login form is shown
                // again.
                loginForm.show();
            }
        }
    }

    @Override
    public boolean onPacket(int command, ByteBlock packet) {
        // Packets are accepted and ignored here; the reply is read from client.replyPacket after
        // sendRequest returns.
        return true;
    }

    @Override
    public void onNotice(int command, String message) {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onTick(long elapsed) {
    }
}
