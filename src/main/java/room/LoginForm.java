/*
 * Builds and shows the login form, whose name, password and keep-settings checkbox start from
 * GameUtil.session, then handles its commands. Enter and guest both run validateInput, which
 * writes the lowercased name, the password and the checkbox back to the session. Only on success
 * do they call gameWorld.unload, with false for enter and true for guest. The two register
 * commands create their screens on first use and pass this form in, so a finished registration can
 * refill it through fillInput. As a GameListener it shows notices as alerts over the form and
 * reports a dropped connection during login.
 */
package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import gui.ByteBlock;
import gui.GameListener;
import gui.GameUtil;
import gui.UiUtil;

public class LoginForm implements CommandListener, GameListener {

    private GLWorld gameWorld;
    private Form loginForm;
    private Command exitCommand;
    private Command enterCommand;
    private Command guestCommand;
    private Command registerUserCommand;
    private Command registerMemberCommand;
    private TextField nameField;
    private TextField passwordField;
    /**
     * Created on first use of the register-user command and reused after that, so what was typed
     * there is still present on later visits.
     */
    private RegisterScreen userRegisterForm;
    private ChoiceGroup saveSettingsGroup;
    /**
     * Like userRegisterForm, it is built lazily and kept; it is shown with setCurrent directly
     * because it is itself a Form.
     */
    private MemberRegisterForm memberRegisterForm;

    /**
     * 构造登录表单，绑定主游戏对象。
     */
    public LoginForm(GLWorld gameWorld) {
        this.gameWorld = gameWorld;
        buildForm();
    }

    /**
     * 创建登录表单控件和命令按钮。
     */
    private void buildForm() {
        // Repeated calls return here, so the commands, fields and checkbox are created only once
        // per instance.
        if (loginForm != null) {
            return;
        }
        int fontGap = UiUtil.fontHeight + 1;
        loginForm = new Form("用户登录");
        // In MIDP a lower priority number ranks higher, so enter (1) comes first and exit (4)
        // last; both register commands share priority 3.
        enterCommand = new Command("进入", Command.OK, 1);
        guestCommand = new Command("来宾进入", Command.OK, 2);
        registerUserCommand = new Command("注册新用户", Command.OK, 3);
        registerMemberCommand = new Command("注册会员", Command.OK, 3);
        exitCommand = new Command("退出游戏", Command.OK, 4);
        loginForm.addCommand(enterCommand);
        loginForm.addCommand(guestCommand);
        loginForm.addCommand(registerUserCommand);
        loginForm.addCommand(registerMemberCommand);
        loginForm.addCommand(exitCommand);
        loginForm.setCommandListener(this);

        nameField = new TextField("用户名:", GameUtil.session.getUsername(), 20, TextField.ANY);
        loginForm.append(nameField);
        // The constraint evaluates to ANY | PASSWORD, so input is masked; the password is capped
        // at 15 characters, against 20 for the name.
        passwordField = new TextField("密   码:", GameUtil.session.getPassword(), 15, TextField.ANY | (0 != 0 ? TextField.ANY : TextField.PASSWORD));
        loginForm.append(passwordField);
        // A multiple-choice group gives a single independent checkbox.
        saveSettingsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        saveSettingsGroup.append("保存以上设置", null);
        // The checkbox starts from session.keepLogin and is written back to the session only by
        // validateInput.
        saveSettingsGroup.setSelectedIndex(0, GameUtil.session.keepLogin);
        loginForm.append(saveSettingsGroup);
    }

    /**
     * 显示登录表单，如表单未初始化则先初始化。
     */
    public void show() {
        if (loginForm == null) {
            buildForm();
        }
        gameWorld.display.setCurrent(loginForm);
    }

    @Override
    public boolean onPacket(int command, ByteBlock packet) {
        return false;
    }

    @Override
    public void onNotice(int command, String message) {
        GameUtil.showAlert(null, message, 1, loginForm);
    }

    @Override
    public void onClosed() {
        GameUtil.showNotice("登录时网络断了");
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Nothing is sent from here: once validation succeeds the session holds the credentials
        // and unload(false) hands control to gameWorld.
        if (command == enterCommand) {
            if (!validateInput()) {
                return;
            }
            gameWorld.unload(false);
        } else if (command == registerUserCommand) {
            if (userRegisterForm == null) {
                userRegisterForm = new RegisterScreen(gameWorld, this, gameWorld.mainScreen, loginForm);
            }
            userRegisterForm.show();
        } else if (command == guestCommand) {
            // Guest login overwrites the inputs and still goes through validateInput, which sets
            // guest for this name.
            nameField.setString("#guest");
            passwordField.setString("");
            if (!validateInput()) {
                return;
            }
            // The true argument is what separates guest entry from a normal login at this point;
            // the session already holds the guest name and an empty password.
            gameWorld.unload(true);
        } else if (command == registerMemberCommand) {
            if (null == memberRegisterForm) {
                memberRegisterForm = new MemberRegisterForm(gameWorld, this, gameWorld.mainScreen, loginForm);
            }
            gameWorld.display.setCurrent(memberRegisterForm);
        } else if (command == exitCommand) {
            gameWorld.exitGame();
        }
    }

    @Override
    public void onTick(long elapsed) {
    }

    /**
     * 校验用户名与密码，并把结果写入 session。
     */
    private boolean validateInput() {
        // Name and password are both lowercased before they are checked and stored, so typing
        // "Bob" stores "bob".
        String name = nameField.getString().toLowerCase();
        String error = GameUtil.checkUsername(name, false);
        if (error != null) {
            GameUtil.showInfo("用户名输入错误", error);
            return false;
        }
        // The name is stored before the password is checked, so a password error still leaves the
        // new name in the session while the old password stays.
        GameUtil.session.setUsername(GameUtil.toBytes(name));
        // guest is true only when the name begins with "#guest"; such names skip the password
        // check.
        GameUtil.guest = name.length() >= 6 && name.substring(0, 6).compareTo("#guest") == 0;
        String password;
        if (!GameUtil.guest) {
            password = passwordField.getString().toLowerCase();
            String passwordError = GameUtil.checkPassword(password, false);
            if (passwordError != null) {
                GameUtil.showInfo("密码输入错误", passwordError);
                return false;
            }
        } else {
            // Guests store an empty password whatever the field held.
            password = "";
        }
        GameUtil.session.setPassword(GameUtil.toBytes(password));
        GameUtil.session.keepLogin = saveSettingsGroup.isSelected(0);
        return true;
    }

    /**
     * 由注册流程回填登录表单。
     */
    public void fillInput(String username, String password) {
        // Ticking the box means the next successful validateInput sets session.keepLogin to true.
        nameField.setString(username);
        passwordField.setString(password);
        saveSettingsGroup.setSelectedIndex(0, true);
    }
}
