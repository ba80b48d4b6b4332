/*
 * Runs the chat screens of a game table: a read-only log form, a speech form for composing
 * messages, and a user list. setSession stores the login data. setActive(true) then tears down any
 * old session and starts a NotifyThread with this object as its listener. onEvent performs the
 * connect through ChatSession and records the result in state. ChatSession calls back into
 * appendLog, addUser and removeUser as packets arrive, and sendMessage checks state before handing
 * text to it.
 */
package chat;

import game.GameCanvas;
import game.PlayerStats;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import gui.AccountRecord;
import gui.GameUtil;
import gui.NotifyThread;
import gui.UiResources;
import gui.ValueListener;

/** 聊天室- 显示聊天记录和说话过程 */
public class ChatRoom extends Form implements CommandListener, ItemStateListener, ValueListener {
	/** 父画布类 */
	public GameCanvas game;
	/** 聊天控制器 */
	private ChatSession chatController;
	/** 显示器 */
	private Display display;
	/** 用于聊天的登录信息 */
	private AccountRecord loginInfo;
	/** 连接流水号 */
	private int serial;
	/** 发送的用户附加信息 */
	private byte[] payload;
	/** 连接线程 */
	private NotifyThread connectThread;
	/** 用户图标 */
	private Image watchIcon, playingIcon;
	/** 聊天状态: 1 正在连接, 2 连接失败, 3 已连接, 4 已断开 */
	private int state;
	/** 用户列表 */
	private List userList;
	/** 查看命令 */
	private Command viewCommand;
	/** 所有人选项,即向全体说话 */
	private String everyoneOption = "所有人";
	/** 聊天记录显示框 */
	private TextField logField;
	/** 说话输入框 */
	private TextField speechField;
	/** 说话命令和返回命令 */
	private Command speakCommand, backCommand;
	/** 说话表单 */
	private Form speechForm;
	/** 常用语句、聊天对象和说过的话 */
	private ChoiceGroup phrasesGroup, targetGroup, historyGroup;
	private Command sendCommand, usersCommand, helpCommand;

	/**
	 * 构造函数,初始化各组件
	 * 
	 * @param display
	 * @param game
	 */
	public ChatRoom(Display display, GameCanvas game) {
		super("聊天室- 聊天记录");
		this.display = display;
		this.game = game;
		buildUi();

		// The session keeps a reference to this form and reports incoming text and user changes
		// back through appendLog, addUser and removeUser.
		chatController = new ChatSession(this);
	}

	/**
	 * 设置界面
	 * 
	 */
	private void buildUi() {
		//聊天过程显示
		loadImages();

		//显示的聊天记录
		logField = new TextField(null, null, 150, TextField.ANY | TextField.UNEDITABLE);
		// Sizes the log box to the full screen width and the form height; the box holds at most
		// 150 characters, a limit appendLog works within.
		logField.setPreferredSize(UiResources.screenWidth, getHeight());
		append(logField);
		backCommand = new Command("返回", Command.OK, 2);
		addCommand(backCommand);
		speakCommand = new Command("说话", Command.OK, 1);
		addCommand(speakCommand);
		setCommandListener(this);

		//说话界面
		speechForm = new Form("聊天室- 说话");

		//聊天对象
		targetGroup = new ChoiceGroup("聊天对象:", Choice.POPUP);
		speechForm.append(targetGroup);

		//常用语
		phrasesGroup = new ChoiceGroup("常用语句:", Choice.POPUP, ChatSession.phrases, null);
		speechForm.append(phrasesGroup);

		//说过的话
		historyGroup = new ChoiceGroup("说过的话:", Choice.POPUP);
		speechForm.append(historyGroup);
		//输入聊天语
		speechField = new TextField("输入聊天语:", null, 150, TextField.ANY);
		speechForm.append(speechField);
		sendCommand = new Command("发送", Command.OK, 0);
		speechForm.addCommand(sendCommand);
		// The back command is shared by all three screens; commandAction tells them apart by the
		// displayable passed in.
		speechForm.addCommand(backCommand);
		usersCommand = new Command("用户列表", Command.OK, 3);
		speechForm.addCommand(usersCommand);
		helpCommand = new Command("帮助", Command.OK, 4);
		speechForm.addCommand(helpCommand);

		speechForm.setCommandListener(this);
		// The item listener lets phrase and history picks fill the input field.
		speechForm.setItemStateListener(this);

		//用户列表
		viewCommand = new Command("查看", Command.OK, 1);
		// Implicit list, so selecting an entry fires List.SELECT_COMMAND, which commandAction
		// handles together with the view command.
		userList = new List("聊天室- 用户列表", List.IMPLICIT);
		userList.addCommand(viewCommand);
		userList.addCommand(backCommand);
		userList.setCommandListener(this);
	}

	/**
	 * 加载用户图标
	 * 
	 * @return 是否加载成功
	 */
	private boolean loadImages() {
		// If an image fails to load, the exception is only printed and the icons not yet loaded
		// stay null, so addUser then appends entries without an image.
		boolean success = false;
		try {
			watchIcon = Image.createImage("/watch.png");
			playingIcon = Image.createImage("/playing.png");
			success = true;
		} catch (Exception ex) {
			System.out.println("ChatView LoadImage exception");
		}
		return success;
	}

	/**
	 * 设置参数
	 * 
	 * @param loginInfo
	 *            登录信息
	 * @param serial
	 *            流水号
	 * @param payload
	 *            附加到登录包后面的信息
	 */
	public void setSession(AccountRecord loginInfo, int serial, byte[] payload) {
		this.loginInfo = loginInfo;
		this.serial = serial;
		// Stores its own copy, so later changes to the caller's array do not alter what connect
		// sends; a null payload stays null.
		if (payload != null) {
			this.payload = new byte[payload.length];
			System.arraycopy(payload, 0, this.payload, 0, payload.length);
		} else {
			this.payload = null;
		}
	}

	/**
	 * 启动连接线程
	 * 
	 */
	public void startReceiver() {
		// The thread gets this object as its value listener; the actual connect is done in
		// onEvent.
		connectThread = new NotifyThread(this, 0, null);
		connectThread.start();
	}

	/**
	 * 激活聊天室
	 * 
	 * @param active
	 *            激活状态
	 */
	public void setActive(boolean active) {
		if (active) {
			// Deactivating first clears the lists, closes any open socket and sets state 4, so a
			// reconnect always starts from an empty room.
			setActive(false);
			startReceiver();
		} else {
			clearLists();
			chatController.disconnect();
			// State 4 marks the room as disconnected; sendMessage then refuses to send and shows
			// the default error text.
			state = 4;
		}
	}

	/**
	 * 连接socket
	 * 
	 * @param code
	 *            代码
	 * @param value
	 *            对象
	 */
	public void onEvent(int code, Object value) {
		// State 1 means a connect is already in progress, so a second event is dropped instead of
		// opening another socket.
		if (1 == state) {
			return;
		}

		state = 1;

		// Clears the log and lists before connecting because the login reply refills the user list
		// through handleUserList.
		clearLists();
		if (chatController.connect(loginInfo, serial, payload)) {
			state = 3;
		} else {
			state = 2;
		}
	}

	/**
	 * 监听来自用户的命令,用于处理聊天过程中的键盘事件
	 * 
	 * @param c
	 *            命令
	 * @param d
	 *            显示
	 */
	public void commandAction(Command c, Displayable d) {
		game.playAlert();

		if (c == speakCommand) {
			display.setCurrent(speechForm);
		} else if (c == backCommand) {
			if (d == this) {
				if (game != null) {
					display.setCurrent(game);
					// Tells the game canvas the chat room was left with event code 2; incoming
					// text uses code 1.
					game.onChatEvent(2);
				}
			} else if (d == speechForm) {
				display.setCurrent(this);
			} else if (d == userList) {
				display.setCurrent(speechForm);
			}
		} else if (c == sendCommand) {
			// The input field is cleared whether or not the send worked; the log screen comes back
			// only on success.
			if (sendMessage()) {
				display.setCurrent(this);
			}
			speechField.setString("");
		} else if (c == usersCommand) {
			display.setCurrent(userList);
		} else if (c == helpCommand) {
			String info = "在聊天室可与同一游戏桌上的玩家互相交流.\n \n按钮菜单功能一览:\n" + "发送:发送输入的聊天语\n" +
				"常用语句:选择常用语\n" + "聊天对象:选择此次说话的对象\n" + "说过的话:选择说过的话\n" + "用户列表:查看同一聊天室的用户和详细信息\n" +
				"帮助:显示此帮助信息\n" + "返回:返回上级界面";
			GameUtil.showTitled(info, "聊天室- 帮助");
		} else if (c == viewCommand) {
			// The view command reuses the select branch with the same displayable, so both open
			// the selected user's details.
			commandAction(List.SELECT_COMMAND, d);
		} else if (c == List.SELECT_COMMAND) {
			System.out.println("List.SELECT_COMMAND");
			if (d == userList) {
				int index = userList.getSelectedIndex();
				if (-1 == index) {
					return;
				}
				String nickname = userList.getString(index);
				// List entries are matched back to session users by nickname, so two users sharing
				// a nickname resolve to the first one in the session's vector.
				PlayerStats user = findUser(nickname);
				if (null == user) {
					return;
				}
				if (null == user.connection) {
					// The connection is looked up from the game by name bytes on first view and
					// cached on the user object; if the lookup finds nothing, no details are
					// shown.
					user.connection = game.findPlayer(user.nameBytes);
				}
				if (user.connection != null) {
					String note = null;
					// A watching user gets a note naming whom they watch; the second argument
					// tells whether the entry is the local user.
					if (user.watchedName != null && user.watchedName.length() > 0) {
						note = new StringBuffer().append("旁观:").append(user.watchedName).toString();
					}
					GameUtil.showUserWithNote(user.connection, (user == chatController.self), note);
				}
			}
		}
	}

	/**
	 * 如果选择了常用语和说过的话等条目,则自动填写到相应文字框中
	 * 
	 * @param item
	 *            选择的项目
	 */
	public void itemStateChanged(Item item) {
		if (item == phrasesGroup || item == historyGroup) {
			ChoiceGroup group = (ChoiceGroup)item;
			int index = group.getSelectedIndex();
			if (-1 == index) {
				return;
			}
			// Copies the picked phrase or past message into the input box, replacing what was
			// typed.
			speechField.setString(group.getString(index));
		}
	}

	/**
	 * 增加聊天记录到显示框
	 * 
	 * @param str
	 *            聊天记录
	 */
	public void appendLog(String str) {
		// Keeps the log within the 150-character box by dropping whole old lines from the front.
		// Example: a 140-character log plus a 20-character line gives 160, which is not under 150,
		// so the loop scans newlines. If the first newline is at index 9, the tail after it is
		// 140-9-1=130 characters, and 130+20=150 fits, so the log becomes that tail plus the new
		// line. If no newline gives a fit, the log is replaced by the new line alone.
		int num = 0;
		int number = 0;
		String orig = logField.getString();
		try {
			int addLength = str.length();
			int oldLength = orig.length();
			//如果要添加的字串长度过长,超过输入框最大的长度,则直接清除老的字串后,赋与新字串的前150个字符
			if (addLength > 150) {
				logField.setString(str.substring(0, 150));
				return;
			}
			//如果要添加的字符串长度太短,则无需检测到字串中换行符,直接插入
			if ((addLength + oldLength) < 150) {
				logField.insert(str, oldLength);
				return;
			}
			//从历史中获取比较合适的位置
			do {
				// The search starts at num+1, so a newline at index 0 is never used as a cut
				// point.
				num = orig.indexOf('\n', num + 1);
				if (-1 == num) {
					break;
				}
				if ((oldLength - num - 1 + addLength) <= 150) {
					orig = orig.substring((num + 1), oldLength);
					break;
				}
			} while (num != -1);
			String temp = null;
			if (-1 == num) {
				temp = str;
			} else {
				temp = new StringBuffer().append(orig).append(str).toString();
			}

			logField.setString(temp);
		} catch (Exception ex) {}
	}

	/**
	 * 发送消息
	 * 
	 * @return 是否成功
	 */
	private boolean sendMessage() {
		int type = 0;
		String title = "聊天室- 提示信息";
		String error = "聊天室没有连接";
		// Guest logins may read but not speak; nothing is sent.
		if (GameUtil.guest) {
			GameUtil.showDialog(title, "您是用来宾身份登录的,只能看别人说话,如果您要说话必须注册一个用户名");
			return false;
		}

		if (state != 3) {
			switch (state) {
				case 1:
					error = "正在连接聊天服务器,请稍后再试...";
					break;
				case 2:
					error = "与聊天服务器失去连接,正在重新连接,请稍后再试...";
					// State 2 (failed connect) triggers a reconnect here before the notice is
					// shown; state 4 keeps the default error text.
					setActive(true);
					break;
				default:
					break;
			}
			GameUtil.showDialog(title, error);
			return false;
		}
		String message = speechField.getString();
		// Empty input sends nothing and leaves the speech form showing.
		if (message.length() == 0) {
			return false;
		}
		int index = targetGroup.getSelectedIndex();
		String prefix = "";
		if (-1 != index) {
			prefix = targetGroup.getString(index);
		}

		String txt = null;
		// A chosen target other than the everyone option is put in front of the text; for example,
		// target "Tom" and text "hi" give "Tom,hi". The everyone option sends the text as typed.
		if (prefix.compareTo(everyoneOption) != 0) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(prefix).append(",").append(message);
			txt = buffer.toString();
		} else {
			txt = message;
		}

		boolean successful = chatController.sendText(txt);
		if (!successful) {
			GameUtil.showDialog(title, "与聊天服务器失去连接,正在重新连接,请稍后再试...");
		} else {
			// History stores the text without the target prefix, so reusing an entry does not
			// repeat the addressee.
			addHistory(message);
		}

		return successful;
	}

	/**
	 * 增加一个用户
	 * 
	 * @param controller
	 *            用户
	 * 
	 */
	public void addUser(PlayerStats controller) {
		// A non-empty watched name marks a spectator and picks the watch icon, otherwise the
		// playing icon is used; the same nickname also goes into the target popup.
		boolean watching = (controller.watchedName != null &&
			controller.watchedName.compareTo("") != 0);
		userList.append(controller.nickname, (watching) ? watchIcon : playingIcon);
		targetGroup.append(controller.nickname, null);
	}

	/**
	 * 移除一个用户
	 * 
	 * @param controller
	 *            用户
	 */
	public void removeUser(PlayerStats controller) {
		// Entries are found by nickname text, and only the first match in each list is removed.
		removeItem(userList, controller.nickname);
		removeItem(targetGroup, controller.nickname);
	}

	/**
	 * 从选择列表移除选择项
	 * 
	 * @param choice
	 *            选择组件
	 * @param str
	 *            字串
	 * @return 是否处理成功
	 */
	private boolean removeItem(Choice choice, String str) {
		int size = choice.size();
		int index = 0;
		for (; index < size; index++) {
			if (choice.getString(index).compareTo(str) == 0) {
				break;
			}
		}
		// index equals size when no entry matched; in that case nothing is deleted and false is
		// returned.
		if (index < size) {
			choice.delete(index);
			return true;
		}
		return false;
	}

	/**
	 * 在用户列表中匹配用户
	 * 
	 * @param nickname
	 *            昵称
	 * @return 匹配的用户,没有则为null
	 */
	private PlayerStats findUser(String nickname) {
		if (null == nickname) {
			return null;
		}

		int size = chatController.users.size();
		for (int index = 0; index < size; index++) {
			PlayerStats user = (PlayerStats)chatController.users.elementAt(index);
			// Null slots in the session vector are skipped.
			if (null != user) {
				if (user.nickname.compareTo(nickname) == 0) {
					return user;
				}
			}
		}

		return null;
	}

	/**
	 * 增加说话历史 如果说话历史过大,超过设置的count值,则删除最早的一条
	 * 
	 * @param phrase
	 */
	private void addHistory(String phrase) {
		if (null == phrase) {
			return;
		}
		// An exact duplicate of an earlier message is not added again and keeps its old position.
		for (int index = historyGroup.size() - 1; index >= 0; index--) {
			if (phrase.compareTo(historyGroup.getString(index)) == 0) {
				return;
			}
		}
		final int count = 8;
		// Deleting only when the size exceeds 8, before appending, keeps at most nine entries and
		// drops the oldest first.
		if (historyGroup.size() > count) {
			historyGroup.delete(0);
		}

		historyGroup.append(phrase, null);
	}

	/**
	 * 清除显示列表等各个表单等数据
	 */
	private void clearLists() {
		// Deletes from the last index down so the remaining indices stay valid.
		for (int index = userList.size(); --index >= 0; ) {
			userList.delete(index);
		}
		targetGroup.deleteAll();
		// The everyone option is always re-added as the first target, so a fresh room has a
		// default addressee.
		targetGroup.append(everyoneOption, null);
		logField.setString("");
	}
}
