/*
 * Client side of a two-stage lobby: a login server supplies the game-server list, then a game
 * server supplies rooms, seats and game starts. Long steps run off the UI thread through
 * NotifyThread event kinds that onEvent dispatches: kind 1 logs in and lists servers, kind 2 picks
 * a server and room (connectToServers, loginTo, enterRoom, enterRoomOn, parseRoomInfo), kinds 4
 * and 5 change room or server, kind 3 launches the game canvas. Once in a room, GameClient calls
 * back into onPacket, whose handlers update the shared playersByKey table and seatTable. Outgoing
 * seat requests pause the room canvas until a matching update arrives. A server change logs in on
 * altConnection, enters a room there, then makes it the main connection.
 */
package room;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import gui.AccountRecord;
import gui.ByteBlock;
import gui.GameClient;
import gui.GameListener;
import gui.GameUtil;
import gui.NotifyThread;
import gui.RangeListener;
import gui.RoomInfo;
import gui.UiUtil;
import gui.ValueListener;

/**
 * 登录服务器、游戏服务器与游戏房间的大厅客户端
 */
public class ServerLobby implements GameListener, ValueListener, CommandListener, RangeListener {

    /**
     * 游戏服务器列表，从登录服务器回复解析
     */
    public RoomInfo[] serverEntries = null;

    /**
     * 进入游戏服务器成功时回复中的标志
     */
    public int roomFlags = 0;

    /**
     * 登录成功的登录服务器
     */
    protected RoomInfo selectedServer = null;

    /**
     * 游戏服务器上的游戏房间列表
     */
    protected GameRoom[] gameRooms = null;

    /**
     * 当前进入的游戏服务器
     */
    protected RoomInfo currentServer = null;

    /**
     * Owning application object; supplies the display, app properties and exitGame.
     */
    protected GLWorld world;

    /**
     * Count of fixed records read from offset 16 of the login reply; when that reply fails, the
     * same field is the error code passed to showLoginError.
     */
    protected short serverCount;

    /**
     * 登录服务器条目总数
     */
    protected short entryCount;

    /**
     * 游戏房间画布
     */
    protected RoomCanvas roomScreen;

    /**
     * 本地玩家信息
     */
    protected PlayerInfo selfPlayer = null;

    /**
     * 正在请求入座的临时玩家
     */
    protected PlayerInfo pendingPlayer = null;

    /**
     * 当前游戏房间
     */
    protected GameRoom currentRoom = null;

    /**
     * Mirrors the room canvas lock that setPaused applies while a seat, ready or query request
     * waits for the server.
     */
    protected boolean paused = false;

    /**
     * 服务器主连接
     */
    private GameClient connection;

    /**
     * 换服务器时用的第二个连接
     */
    private GameClient altConnection;

    /**
     * 候选登录服务器
     */
    private RoomInfo[] serverList = null;

    /**
     * Index into serverList of the login server that onEvent uses; loadServerList sets it to the
     * saved last login server or 0.
     */
    private int selectedIndex = 0;

    /**
     * Stamp that goes with the saved login-server block; 0 when the built-in default entry is
     * used.
     */
    private int sessionId = 0;

    /**
     * 换服务器时的临时房间列表
     */
    private GameRoom[] altRooms = null;

    /**
     * 进入房间回复中的房间名
     */
    private byte[] roomNameBuffer = null;

    /**
     * 用户状态变量数
     */
    private byte stateCount = 0;

    /**
     * 用户状态变量定义
     */
    private byte[] stateBytes = null;

    /**
     * 房间内的玩家表
     */
    private Hashtable playersByKey = null;

    /**
     * 桌位视图
     */
    private TableView seatTable = null;

    /**
     * 上次心跳发送时间
     */
    private long lastPingTime;

    /**
     * 解析包中的用户名
     */
    private byte[] keyBuffer = null;

    /**
     * 传递给游戏画布的参数
     */
    private AccountRecord launchParams = null;

    /**
     * 游戏对局画布
     */
    private game.GameCanvas gameCanvas = null;

    /**
     * 进入游戏服务器的错误信息
     */
    private String errorMessage;

    /**
     * Seat view touched by the latest seat update, or null when that seat is not the focused one;
     * onPacket highlights it after the handler returns.
     */
    private PlayerView currentSeat;

    /**
     * 游戏是否已启动
     */
    private boolean gameStarted;

    /**
     * Login form shown after a successful login-server exchange; dropped once a room is entered.
     */
    private LoginForm loginForm;

    /**
     * 登录回应中的下载地址
     */
    private String downloadUrl = null;

    /**
     * Byte that follows the notice text in a failed auth reply; handleEnterError checks it for 8
     * on error 5.
     */
    private int serverType;

    /**
     * 登录回应中的信息
     */
    private String noticeText;

    /**
     * Built once; sendHeartbeat rewrites only the timestamp at offset 12 before each send.
     */
    private ByteBlock heartbeatPacket;

    /**
     * Built once by sendMoveRequest, which rewrites only the three shorts at offsets 8, 10 and 12
     * on each call.
     */
    private ByteBlock moveRequestPacket;

    /**
     * Built on first use by sendReady; its contents never change after that.
     */
    private ByteBlock readyPacket = null;

    /**
     * Built once by sendSeatQuery; only the table index at offset 8 is rewritten on later calls.
     */
    private ByteBlock seatQueryPacket = null;

    /**
     * 选择游戏房间界面
     */
    private Form roomForm = null;

    /**
     * 房间选择列表
     */
    private ChoiceGroup roomChoice = null;

    /**
     * 显示房间选择列表时当前房间的索引
     */
    private int selectedRoomIndex;

    /**
     * Shown on a picker form only while inRoom is true; exitCommand takes its place otherwise.
     */
    private Command backCommand;

    private Command enterCommand;

    /**
     * Offered instead of backCommand when no room has been entered yet, so there is no room screen
     * to return to.
     */
    private Command exitCommand;

    /**
     * 是否已进入游戏房间
     */
    private boolean inRoom = false;

    /**
     * 选择游戏服务器界面
     */
    private Form serverForm = null;

    /**
     * 服务器选择列表
     */
    private ChoiceGroup serverChoice = null;

    /**
     * 即将进入的服务器条目
     */
    private RoomInfo pendingServer;

    /*
     * 常量类成员
     */
    private final int codeZero = 0;
    /**
     * Request codes sent to the login server; the reply awaited is flagSignBit ORed with the same
     * code.
     */
    private final int codeLoginAck = 20;
    private final int codeRoomAck = 21;

    /**
     * Results of loginServer, connectToServers and enterRoom; callers compare against these rather
     * than literals.
     */
    private final int resultOk = 0;
    private final int resultFail = -1;
    private final int resultConnectFailed = -2;
    private final int resultNoReply = -3;

    /**
     * Failure codes from loginTo that handleEnterError maps to a message and a retry decision,
     * alongside the server's own auth error codes.
     */
    private final int errSend = -10;
    private final int errSendRetry = -11;
    private final int errServerFull = -12;

    /**
     * Returned by enterRoomOn and parseRoomInfo when the room reply is refused or its layout does
     * not check out.
     */
    private final int errEnterRoom = -20;
    private final int errRoomData = -21;

    private final int flagOne = 1;
    private final int flagTwo = 2;
    private final int flagThree = 3;
    private final int flagFour = 4;
    private final int flagFive = 5;

    /**
     * ORed into a request code to name the reply that sendRequest waits for; replyPacket is read
     * only after sends made this way, while the -1 sends read no reply. The same bit marks a full
     * server in player counts.
     */
    private final int flagSignBit = 0x80000000;
    private final int flagNone = 0;

    /**
     * Game-server message codes. Every request block starts with the code as an int at 0 and the
     * body length at 4, which is always the block size minus 8.
     */
    private final int msgBase256 = 0x100;
    private final int msgRoomList = 0x10E;
    private final int msgSeatBase = 0x100;
    private final int msgEnterRoom = 0x102;
    private final int msgRoomInfo = 0x104;
    private final int msgRoomInfoAck = 0x105;
    private final int msgSeatSit = 0x106;
    private final int msgSeatStand = 0x107;
    private final int msgSeatQuery = 0x108;
    private final int msgPing = 0x10f;
    private final int msgSeatState = 0x109;
    private final int msgNotice = 0x110;
    private final int msgPlayers = 0x111;
    private final int msgStartGame = 0x112;
    private final int msgKick = 0x113;
    private final int msgMessage = 0x120;
    private final int msgSeatReady = 0x10b;
    private final int msgBoard = 0x10c;

    /**
     * keyBuffer holds user names copied from packets; roomNameBuffer matches the 40-byte room-name
     * field. Status 66 marks pendingPlayer as the placeholder that sitAt puts in a seat before the
     * server confirms it.
     */
    public ServerLobby(GLWorld world) {
        this.world = world;
        this.keyBuffer = new byte[20];
        this.pendingPlayer = new PlayerInfo();
        this.pendingPlayer.status = 66;
        this.roomNameBuffer = new byte[40];
        this.lastPingTime = System.currentTimeMillis();
        this.enterCommand = new Command("进入", Command.OK, 1);
        this.backCommand = new Command("返回", Command.OK, 2);
        this.exitCommand = new Command("退出", Command.OK, 2);
    }

    /**
     * The wait message stays up while event kind 1 runs off the UI thread; onEvent handles that
     * kind by loading the server list and logging in.
     */
    public void connectToServer() {
        GameUtil.showMessage(null, "正在连接服务器...", 3);
        new NotifyThread(this, 1, null).start();
    }

    /**
     * 读取保存的登录服务器列表，没有时使用默认服务器
     */
    private void loadServerList() {
        // parseServers sizes its result from entryCount, so the saved count must be copied into
        // the field before the saved block is parsed. The saved block starts at the first entry
        // record, which is why it is parsed from offset 0.
        this.selectedIndex = 0;
        if (GameUtil.session.entryTotal > 0) {
            this.entryCount = (short) GameUtil.session.entryTotal;
            this.sessionId = GameUtil.session.stamp;

            ByteBlock block = new ByteBlock(0);
            block.setData(GameUtil.session.serverBlock);
            this.serverList = this.parseServers(block, 0, false);
            for (int i = 0; i < this.serverList.length; i++) {
                if (GameUtil.bytesEqual(GameUtil.session.lastLoginServer, (this.serverList[i]).nameBytes)) {
                    this.selectedIndex = i;
                    return;
                }
            }
            return;
        }
        // With nothing saved, a single default entry is built: port 2000, and an address taken
        // from the Login-Server app property when that property is set.
        this.sessionId = 0;
        this.serverList = new RoomInfo[1];
        this.serverList[0] = new RoomInfo();
        (this.serverList[0]).port = 2000;
        (this.serverList[0]).host = "lobby.example";
        String address = this.world.getAppProperty("Login-Server");
        (this.serverList[0]).address = address != null ? address : "203.0.113.10";
        (this.serverList[0]).nameBytes = GameUtil.toBytes("星河大厅");
    }

    /**
     * 登录登录服务器并取得游戏服务器列表
     *
     * @param server 登录服务器
     * @return 0 成功, -1 回复失败, -2 连接失败, -3 接收超时
     */
    public int loginServer(RoomInfo server) {
        // Each login opens a new client; it is closed and cleared on every exit path except a
        // false return from parseLoginReply or parseServerList, which close it themselves in most
        // of their failure branches.
        this.connection = new GameClient();
        this.connection.setListener(this);
        if (!this.connection.openHost(server, false)) {
            try {
                // A short pause before the failure message appears.
                Thread.sleep(800L);
            } catch (Exception e) {
            }
            showMessage("连接登录服务器失败.");
            return resultConnectFailed;
        }

        // 请求登录服务器
        this.connection.enableReceive();
        // The header is the code at 0 and the body length at 4: a 24-byte block carries 16 body
        // bytes.
        ByteBlock request = new ByteBlock(24);
        request.putInt(0, codeLoginAck);
        request.putInt(4, 16);
        request.putShort(8, (short) 44);
        request.putShort(10, (short) 0);
        request.putInt(12, -2130706178);
        request.putInt(16, 0);
        request.putInt(20, 0);
        if (!this.connection.sendRequest(request, flagSignBit | codeLoginAck)) {
            showMessage("接收消息超时.");
            this.connection.closeConnection();
            this.connection = null;
            return resultNoReply;
        }

        // 解析登录服务器响应
        if (!parseLoginReply(this.connection.replyPacket)) {
            return resultFail;
        }
        // Called after each awaited reply has been parsed and before the next awaited request is
        // sent on the same client.
        this.connection.enableReceive();

        // The login server that answered is remembered so loadServerList selects it first next
        // time.
        GameUtil.session.lastLoginServer = server.nameBytes;
        GameUtil.session.saveRecord(1);

        // 请求游戏服务器列表
        ByteBlock listRequest = new ByteBlock(16);
        // The same header rule gives 8 body bytes in this 16-byte block.
        listRequest.putInt(0, codeRoomAck);
        listRequest.putInt(4, 8);
        listRequest.putInt(8, -2147473646);
        listRequest.putShort(12, (short) 44);
        listRequest.putShort(14, (short) 0);
        if (!this.connection.sendRequest(listRequest, flagSignBit | codeRoomAck)) {
            showMessage("接收消息超时.");
            this.connection.closeConnection();
            this.connection = null;
            return resultNoReply;
        }

        if (!parseServerList(this.connection.replyPacket)) {
            return resultFail;
        }
        // The login-server link is only needed for these two exchanges; the game server is reached
        // later on a new client.
        this.connection.closeConnection();
        this.connection = null;
        return resultOk;
    }

    /**
     * 解析登录服务器响应
     *
     * @param packet
     */
    private boolean parseLoginReply(ByteBlock packet) {
        int offset, i, sessionStamp;
        int lenTitle;
        int result;

        // A result of 0 at offset 8 means failure; in that case the short at 16 is the error code
        // rather than a record count.
        result = packet.getInt(8);
        serverCount = packet.getShort(16);
        entryCount = packet.getShort(18);

        if (result == 0) {
            showLoginError(serverCount);
            this.connection.closeConnection();
            this.connection = null;
            return false;
        }

        // Records start at 20. When any fixed records are present, 4 more bytes precede them. Each
        // record is 20 fixed bytes plus four strings, and every one is skipped because none of its
        // fields is used.
        offset = 20;
        if (serverCount > 0) {
            offset += 4;

            // 跳过每条记录的定长部分和四个字符串
            for (i = 0; i < serverCount; ++i) {
                offset += 20;

                lenTitle = packet.stringLength(offset);
                offset += lenTitle;

                lenTitle = packet.stringLength(offset);
                offset += lenTitle;

                lenTitle = packet.stringLength(offset);
                offset += lenTitle;

                lenTitle = packet.stringLength(offset);
                offset += lenTitle;
            }
        }

        if (entryCount > 0) {
            // The saved block starts just after this stamp. The whole rest of the message is
            // copied so loadServerList can rebuild the same list offline.
            sessionStamp = packet.getInt(offset);
            offset += 4;
            this.serverList = this.parseServers(packet, offset, true);

            GameUtil.session.stamp = sessionStamp;
            GameUtil.session.entryTotal = entryCount;
            GameUtil.session.serverBlock = new byte[packet.messageSize() - offset];
            System.arraycopy(packet.getData(), offset, GameUtil.session.serverBlock, 0, packet.messageSize() - offset);
        }
        return true;
    }

    /**
     * 解析游戏服务器信息列表
     *
     * @param packet
     */
    private boolean parseServerList(ByteBlock packet) {
        int result, errorCode, port, offset, len, i;

        // Success needs a nonzero result at 8; the int at 12 is the error code shown otherwise,
        // and the same variable is reused below for the server count.
        result = packet.getInt(8);
        errorCode = packet.getInt(12);

        if (result == 0) {
            showLoginError(errorCode);
            return false;
        }

        // One port at 16 applies to every entry; the int at 20 is read and discarded. The entry
        // count is at 24, and records start at 28.
        port = packet.getInt(16);
        packet.getInt(20);
        errorCode = packet.getInt(24);     // 服务器数

        if (errorCode > 0) {
            offset = 28;
            this.serverEntries = new RoomInfo[errorCode];

            for (i = 0; i < errorCode; ++i) {
                this.serverEntries[i] = new RoomInfo();
                this.serverEntries[i].port = port;
                // Each record holds a player count, a server id, a 4-byte address, a raw name
                // string and a decoded host string, read in that order.
                this.serverEntries[i].playerCount = packet.getInt(offset);
                offset += 4;
                this.serverEntries[i].serverId = packet.getInt(offset);
                offset += 4;
                this.serverEntries[i].address = packet.formatIpAddress(offset);
                offset += 4;
                len = packet.stringLength(offset);
                this.serverEntries[i].nameBytes = new byte[len];
                packet.readBytes(offset, this.serverEntries[i].nameBytes, len);
                offset += len;
                len = packet.stringLength(offset);
                this.serverEntries[i].host = packet.decodeString(offset);
                offset += len;
                // The top bit of the count marks a full server and is stripped afterwards:
                // 0x80000023 becomes full with 35 players.
                this.serverEntries[i].full = flagSignBit == (this.serverEntries[i].playerCount & flagSignBit);
                this.serverEntries[i].playerCount &= 0x7fffffff;
            }

            return true;
        }
        // A successful reply with zero servers still counts as failure, so the caller stops before
        // moving on to a game server.
        showMessage("当前没有游戏服务器可用,请选择其他的登录服务器.");

        this.connection.closeConnection();
        this.connection = null;
        return false;
    }

    /**
     * Codes 1 and 2 have their own messages; any other code, including a failed list reply, shows
     * the generic read-failure text.
     */
    private void showLoginError(int errorCode) {
        switch (errorCode) {
            case 1:
                this.showMessage("服务器不支持您的手机类型.");
                break;
            case 2:
                this.showMessage("没有找到该手机的相关信息,请换个服务器再试.");
                break;
            default:
                this.showMessage("读取服务器信息失败.");
                break;
        }
    }

    /**
     * Parses entryCount records from offset: a 4-byte address, a raw name string and a decoded
     * host string each; the port is always 2000.
     */
    private RoomInfo[] parseServers(ByteBlock packet, int offset, boolean isParseUrl) {
        RoomInfo[] list = new RoomInfo[this.entryCount];
        int i, len;

        for (i = 0; i < entryCount; ++i) {
            list[i] = new RoomInfo();
            list[i].port = 2000;
            list[i].address = packet.formatIpAddress(offset);

            offset += 4;
            len = packet.stringLength(offset);
            list[i].nameBytes = new byte[len];
            packet.readBytes(offset, list[i].nameBytes, len);

            offset += len;
            len = packet.stringLength(offset);
            list[i].host = packet.decodeString(offset);
            offset += len;
        }
        return list;
    }

    /**
     * 显示消息界面
     */
    private void showMessage(String message) {
        // All dialogs opened here use display kind 1.
        GameUtil.showMessage(null, message, 1);
    }

    /**
     * @param asGuest 是否以来宾身份进入
     */
    public void enterGame(boolean asGuest) {
        // The guest flag is read later by parseAuthReply to make up a guest user name when none is
        // stored.
        GameUtil.guest = asGuest;
        if (asGuest) {
            GameUtil.showAlert(null, "正在以来宾身份进入游戏房间...", 3, null);
        } else {
            GameUtil.showAlert(null, "正在进入游戏房间...", 3, null);
        }
        new NotifyThread(this, 2, null).start();
    }

    /**
     * @param server       主机
     * @param room         房间
     * @param isChangeRoom 是否切换房间
     */
    private boolean connectAndEnter(RoomInfo server, GameRoom room, boolean isChangeRoom) {
        // When isChangeRoom is true, server login is skipped and the room is entered on the
        // connection already open.
        String msg;
        int result;

        if (!isChangeRoom) {
            this.errorMessage = null;
            result = this.connectToServers(server);
            // -1 means the user was already told why (every server full, or a dialog from
            // handleEnterError), so nothing more is shown here.
            if (resultFail == result) {
                return false;
            }

            if (resultConnectFailed == result) {
                // Any reason left by handleEnterError is put in front of the generic text, so the
                // user sees why before being sent back to pick a server.
                msg = "进入游戏服务器失败,请重新选择游戏服务器";
                if (this.errorMessage != null) {
                    msg = this.errorMessage + "\n" + msg;
                }
                this.showPrompt(msg);
                return false;
            }
        }

        // 进入游戏房间
        result = enterRoom(room);
        if (resultFail == result) {
            return false;
        }
        if (resultConnectFailed == result) {
            this.showErrorDialog("进入游戏房间失败,请重新选择游戏房间");
            return false;
        }

        if (this.roomScreen == null) {
            this.roomScreen = new RoomCanvas(this.world);
            this.world.display.setCurrent(this.roomScreen);
            GameUtil.session.save();
        }

        // Frees the login and parse garbage before the room screen runs.
        System.gc();
        return true;
    }

    /**
     * @param tryServer 要尝试连接的主机，若为空则自动选择主机
     * @return 0 成功, -1 放弃, -2 连接失败
     */
    private int connectToServers(RoomInfo tryServer) {
        // With tryServer null, up to two servers are tried, and the second pick excludes the
        // first. An explicit server gets one try only. For example, if the auto pick answers full
        // (-12), handleEnterError returns 1, so another server is picked; a second failure returns
        // -2.
        RoomInfo serverToTry = null;
        int tryCount = 0;

        while (true) {
            if (null == tryServer) {
                serverToTry = this.pickServer(serverToTry);
                if (null == serverToTry) {
                    GameUtil.showMessage(null, "所有游戏服务器都已人满,请稍后再进入.", 3);
                    return resultFail;
                }
            } else {
                serverToTry = tryServer;
            }

            ++tryCount;

            // 尝试登录主机
            int loginResult = this.loginTo(serverToTry, false);
            if (resultOk == loginResult) {
                break;
            }

            // 处理登录错误
            int errorAction = this.handleEnterError(loginResult);
            // Action 0 gives up after a dialog (-1); action 2 is a link or send failure (-2).
            // loginTo always stores a new client in connection, so it is non-null here.
            if (1 != errorAction) {
                this.connection.closeConnection();
                this.connection = null;
                return 0 == errorAction ? resultFail : resultConnectFailed;
            }
            if (2 == tryCount || null != tryServer) {
                this.connection.closeConnection();
                this.connection = null;
                return resultConnectFailed;
            }
        }

        // 连接主机成功
        this.currentServer = serverToTry;
        // Saved so pickServer prefers this server next time.
        GameUtil.session.lastServer = serverToTry.nameBytes;
        GameUtil.session.saveRecord(2);
        return resultOk;
    }

    /**
     * 在服务器列表中选择一个适合的主机
     *
     * @param notThisServer 不要选这个
     * @return 适合的主机
     */
    private RoomInfo pickServer(RoomInfo notThisServer) {
        RoomInfo serverToTry, tmp;
        int i;

        // Without a usable saved name (null, or a length of 1 or less) the first entry is returned
        // as it is, without checking the full flag or the exclusion.
        if (null == GameUtil.session.lastServer || 1 >= GameUtil.session.lastServer.length) {
            return this.serverEntries[0];
        }

        // 取上次进入的服务器
        serverToTry = this.serverEntries[0];
        for (i = 0; i < this.serverEntries.length; ++i) {
            if (GameUtil.bytesEqual((this.serverEntries[i]).nameBytes, GameUtil.session.lastServer)) {
                serverToTry = this.serverEntries[i];
                break;
            }
        }

        // Fallback pick: the non-full, non-excluded entry with the most players. For example, with
        // A full, B at 10 and C at 25, C is chosen. If none qualifies, the saved or first entry is
        // kept.
        if (serverToTry.full || serverToTry == notThisServer) {
            // 改选人数最多的未满服务器
            tmp = null;
            for (i = 0; i < this.serverEntries.length; ++i) {
                if (this.serverEntries[i].full || this.serverEntries[i] == notThisServer) {
                    continue;
                }
                if (null != tmp) {
                    if ((this.serverEntries[i]).playerCount > tmp.playerCount) {
                        tmp = this.serverEntries[i];
                    }
                } else {
                    tmp = (this.serverEntries[i]);
                }
            }
            if (null != tmp) {
                serverToTry = tmp;
            }
        }
        return serverToTry;
    }

    /**
     * @param targetServer   目标主机
     * @param useAlt true 使用 altConnection；false 使用 connection，成功时设置 currentServer
     * @return 登录状态，0 时可以进入房间
     */
    private int loginTo(RoomInfo targetServer, boolean useAlt) {
        GameClient tryConnection;
        int result;
        // The alternate link is used while a server change is being tried, so the room on the main
        // link stays usable until the new one succeeds.
        tryConnection = useAlt ? this.altConnection : this.connection;

        // A link's thread starts only once, so every try opens a new link.
        if (null != tryConnection) {
            tryConnection.closeConnection();
        }
        tryConnection = new GameClient();
        tryConnection.setListener(this);
        if (useAlt) {
            this.altConnection = tryConnection;
        } else {
            this.connection = tryConnection;
        }

        if (!tryConnection.openHost(targetServer, false)) {
            return resultConnectFailed;
        }

        // 发送通用消息
        ByteBlock request = new ByteBlock(32);
        // Opening message with a 24-byte body; no reply is awaited for it.
        request.putInt(0, msgRoomList);
        request.putInt(4, 24);
        request.putInt(8, 0x010000FE);
        request.putShort(12, (short) 936);
        request.putShort(14, (short) 44);
        request.putInt(16, 0);
        request.putInt(20, 0x01000000);
        request.putInt(24, 0);
        request.putShort(28, (short) 0);
        request.putShort(30, (short) 0);
        tryConnection.sendRequest(request, -1);

        // 发送登录消息
        request = new ByteBlock(100);
        // Login body: a fixed int at 8, a 20-byte user name at 12, a 16-byte password at 32,
        // lastLevel in the top byte of the int at 48, and the numeric IMEI split into low and high
        // ints at 52 and 56.
        request.putInt(0, msgBase256);
        request.putInt(4, 52);
        request.putInt(8, 10002);
        request.writeBytes(12, GameUtil.session.getUsernameData(), GameUtil.session.getUsernameData().length);
        request.writeBytes(32, GameUtil.session.getPasswordData(), GameUtil.session.getPasswordData().length);
        request.putInt(48, (GameUtil.session.lastLevel << 24) | 0xdb);
        String imei = System.getProperty("phone.imei");
        // A missing phone.imei property sends 0 in both halves and leaves the trailing string out.
        long imeiNum = (null == imei) ? 0L : Long.parseLong(imei);// 取IMEI
        request.putInt(52, (int) imeiNum);
        request.putInt(56, (int) (imeiNum >> 32));

        if (null != imei) {
            // The IMEI text is appended between two zero bytes and the body length is recomputed.
            // For a 15-digit IMEI, pos ends at 77, so 69 is written at offset 4.
            int pos = 60;
            request.putByte(pos++, (byte) 0);
            byte[] imeiBytes = GameUtil.toBytes(imei);
            request.writeBytes(pos, imeiBytes, imeiBytes.length);

            pos += imeiBytes.length;
            request.putByte(pos++, (byte) 0);
            request.putInt(4, pos - 8);
        }

        if (!tryConnection.sendRequest(request, flagSignBit | msgBase256)) {
            return errSend;
        }

        // 登录成功时返回 1
        result = parseAuthReply(tryConnection.replyPacket);
        tryConnection.enableReceive();
        if (result != 1) {
            return result;
        }

        // 请求房间列表
        request = new ByteBlock(12);
        // Room-list request; it repeats the fixed int sent in the login body.
        request.putInt(0, msgEnterRoom);
        request.putInt(4, 4);
        request.putInt(8, 10002);
        if (!tryConnection.sendRequest(request, flagSignBit | msgEnterRoom)) {
            return errSendRetry;
        }

        // 返回人数，最高位表示服务器人满
        targetServer.playerCount = this.parseRoomList(tryConnection.replyPacket, useAlt);
        tryConnection.enableReceive();

        if (flagSignBit == (targetServer.playerCount & flagSignBit)) {
            targetServer.full = true;
            targetServer.playerCount &= 0x7fffffff;
            return errServerFull;
        }
        targetServer.full = false;
        // For the alternate link currentServer is left alone; reconnectToAlt sets it only after a
        // room is entered.
        if (!useAlt) {
            this.currentServer = targetServer;
        }
        return resultOk;
    }

    /**
     * @param packet
     * @param useAlt true 时存入 altRooms
     * @return 房间总人数，最高位表示服务器人满
     */
    private int parseRoomList(ByteBlock packet, boolean useAlt) {
        GameRoom[] locRooms;
        int totalPlayers = 0;
        int offset, i, descLen;
        short roomCount;
        int flags;

        // Flags at 8 and the room count at 12. Fixed 48-byte records start at 16: a 40-byte name,
        // then shorts for open, seats, players and limit.
        flags = packet.getInt(8);
        roomCount = packet.getShort(12);
        locRooms = new GameRoom[roomCount];
        offset = 16;
        for (i = 0; i < roomCount; ++i) {
            locRooms[i] = new GameRoom();
            packet.readBytes(offset, locRooms[i].nameBytes, 40);
            locRooms[i].label = GameUtil.readString(locRooms[i].nameBytes);
            offset += 40;
            locRooms[i].open = 0 != packet.getShort(offset);
            offset += 2;
            locRooms[i].seats = packet.getShort(offset);
            offset += 2;
            locRooms[i].playerCount = packet.getShort(offset);
            // Bit 0x8000 of the player short marks a full room: 0x8005 is full with 5 players.
            // Only the stripped count is added to the total.
            locRooms[i].full = (locRooms[i].playerCount & 0x8000) == 32768;
            locRooms[i].playerCount &= 0x7fff;
            totalPlayers += locRooms[i].playerCount;
            offset += 2;
            locRooms[i].limit = packet.getShort(offset);
            offset += 2;
        }

        // Descriptions follow all the fixed records in the same order, each as an int length and
        // then the string; the offset advances by that length.
        for (i = 0; i < roomCount; ++i) {
            descLen = packet.getInt(offset);
            offset += 4;
            locRooms[i].description = packet.decodeString(offset);
            offset += descLen;
        }

        // Flag bit 2 marks the server itself as full. For rooms holding 5 and 12 with flags 3, the
        // result is 0x80000011.
        if (2 == (flags & 2)) {
            totalPlayers |= flagSignBit;
        }

        // The alternate list is kept apart so a failed server change leaves gameRooms as it was.
        if (useAlt) {
            altRooms = locRooms;
        } else {
            gameRooms = locRooms;
        }
        return totalPlayers;
    }

    /**
     * 解析登录回应
     *
     * @param packet
     * @return 1 表示登录成功，否则为错误码
     */
    private int parseAuthReply(ByteBlock packet) {
        int errCode = packet.getInt(8);
        int offset;

        // On failure, a notice string starts at 36, followed by the serverType byte and a download
        // URL string; handleEnterError and onRangeChanged read these later.
        if (1 != errCode) {
            this.noticeText = packet.decodeString(36);
            offset = 36 + packet.stringLength(36);
            this.serverType = packet.getByte(offset);
            offset++;
            this.downloadUrl = packet.decodeString(offset);
            return errCode;
        }
        // A guest with no stored name, or one of 7 bytes or fewer, gets "#guest" followed by the
        // lowercase hex of the int at 16 as the session user name.
        if (GameUtil.guest) {
            byte[] loc = GameUtil.session.getUsernameData();
            if (null == loc || 7 >= loc.length) {
                String loc2 = GameUtil.toHex(packet.getInt(16)).toLowerCase();
                String loc3 = "#guest" + loc2;
                loc3 = loc3.toLowerCase();
                GameUtil.session.setUsername(GameUtil.toBytes(loc3));
            }
        }

        this.roomFlags = packet.getInt(12);
        return errCode;
    }

    /**
     * @param errorCode 错误类型
     * @return 1 可以换服务器重试, 2 连接失败, 0 放弃
     */
    private int handleEnterError(int errorCode) {
        String errorMsg = null;
        String dialogMsg = null;
        int result = 0;
        // Cleared on every call, so connectAndEnter shows only the reason from the latest attempt.
        this.errorMessage = null;

        // Returns 1 for code 0.
        if (0 == errorCode) {
            return 1;
        }

        // Cases that set errorMessage return 1 (another server may work) or 2 (link or send
        // trouble) and leave the text for connectAndEnter. Cases that set errorMsg or dialogMsg
        // return 0 after showing it here.
        switch (errorCode) {
            case -12:
                this.errorMessage = "服务器满,请选择其他的服务器.";
                result = 1;
                break;
            case -11:
            case -10:
                this.errorMessage = "向连接游戏服务器发送消息失败请稍后再试...";
                result = 2;
                break;
            case -2:
                this.errorMessage = "连接游戏服务器失败请稍后再试...";
                result = 2;
                break;
            case 2:
                this.errorMessage = "服务器现在太忙,请稍后再进入.";
                result = 1;
                break;
            case 3:
                dialogMsg = "您的游戏版本太旧了,请下载新的版本.";
                break;
            case 4:
                dialogMsg = "您的软件已经超过免费使用期,请交费后再进入.";
                break;
            case 5:
                dialogMsg = "试用版已到期,您需要重新下载缴费版.";
                // With serverType 8 the server's own notice is shown as a prompt whose answer can
                // open downloadUrl, instead of the fixed text.
                if (8 == this.serverType) {
                    GameUtil.showPrompt(this.noticeText, this, 6, 3);
                    return 0;
                }
                break;
            case 8:
                errorMsg = "您输入的用户名没有在星河大厅注册过,请注册后再进入.";
                break;
            case 9:
                dialogMsg = "您使用的是未经星河授权的oem版软件,不能进入,请与你的设备提供商联系.";
                break;
            case 16:
                dialogMsg = "已有一个相同名字的在服务器中存在,您不能进入.";
                break;
            case 32:
                errorMsg = "用户名或密码输入错误,请输入正确的用户名和密码.";
                break;
            case 64:
                this.errorMessage = "服务器人满,请稍候再进入.";
                result = 1;
                break;
            case 128:
                dialogMsg = "服务器不支持您的游戏大厅版本,请下载新的版本.";
                break;
            case 256:
            case 512:
                dialogMsg = "服务器不支持您手机上的游戏.";
                break;
            case 0x1001:
                dialogMsg = "您的大厅版本太高了服务器不支持.";
                break;
            case 0x1002:
                dialogMsg = "您的游戏版本太高了服务器不支持.";
                break;
            default:
                this.errorMessage = "服务器忙,请稍后再进入.";
                result = 1;
                break;
        }

        // A name or password problem goes through showNotice; every other blocking reason goes
        // through showMessage.
        if (null == errorMsg) {
            if (null != dialogMsg) {
                GameUtil.showMessage(null, dialogMsg, 3);
            }
        } else {
            GameUtil.showNotice(errorMsg);
        }

        return result;
    }

    /**
     * 进入主机之后尝试进入房间
     *
     * @param locRoom 房间, 传入则尝试这个房间否则选择一个适合的房间
     * @return 0 成功, -1 放弃, -2 失败
     */
    private int enterRoom(GameRoom locRoom) {
        // Mirrors connectToServers: with no room given, up to two rooms are tried and the second
        // pick excludes the first; a given room gets a single try.
        GameRoom roomToTry = null;
        int tryCount = 0;

        do {
            if (null == locRoom) {
                roomToTry = this.pickRoom(roomToTry, false);
                if (null == roomToTry) {
                    this.connection.closeConnection();
                    this.connection = null;
                    GameUtil.showInfo("", "进入游戏房间失败,请稍后再试.");
                    return resultFail;
                }
            } else {
                roomToTry = locRoom;
            }

            ++tryCount;

            // 尝试进入房间
            if (resultOk == this.enterRoomOn(roomToTry, false)) {
                return resultOk;
            }
        } while (2 != tryCount && null == locRoom);

        // If every try fails, the game-server link is dropped, so the next entry starts again from
        // login.
        this.connection.closeConnection();
        this.connection = null;
        return resultConnectFailed;
    }

    /**
     * @param locRoom      进入的房间
     * @param useAlt 是否使用换服务器的连接
     */
    private int enterRoomOn(GameRoom locRoom, boolean useAlt) {
        GameClient tryConnection;
        int result;
        short oldPlayerCount;
        tryConnection = useAlt ? this.altConnection : this.connection;

        // 发进入房间请求
        ByteBlock request = new ByteBlock(100);
        // Body of 92 bytes: user name at 8, password at 28, room name at 44.
        request.putInt(0, msgRoomInfo);
        request.putInt(4, 92);
        request.writeBytes(8, GameUtil.session.getUsernameData(), GameUtil.session.getUsernameData().length);
        request.writeBytes(28, GameUtil.session.getPasswordData(), GameUtil.session.getPasswordData().length);
        request.writeBytes(44, locRoom.nameBytes, locRoom.nameBytes.length);

        // Holding the client's monitor keeps the send and the parse of replyPacket together, so no
        // other block synchronized on the same client can run in between.
        synchronized (tryConnection) {
            if (!tryConnection.sendRequest(request, flagSignBit | msgRoomInfo)) {
                return errEnterRoom;
            }
            // If the list said 10 and the reply says 12, the server count grows by 2.
            oldPlayerCount = locRoom.playerCount;  // 保存进入前人数供更新在线计数用
            result = this.parseRoomInfo(tryConnection.replyPacket, locRoom, useAlt);
        }
        tryConnection.enableReceive();

        // A refused alternate entry closes that link; the main link is untouched, so the current
        // room stays usable.
        if (result != resultOk) {
            if (useAlt) {
                tryConnection.closeConnection();
                this.altConnection = null;
            }
            return errEnterRoom;
        }

        if (!useAlt) {
            this.currentServer.playerCount += locRoom.playerCount - oldPlayerCount;
        }
        // 发心跳
        this.sendHeartbeat();
        this.sendHeartbeat();

        // 更新状态
        GameUtil.session.lastRoomName = this.currentRoom.nameBytes;
        GameUtil.session.saveRecord(3);

        // 显示房间画布
        if (this.roomScreen != null) {
            if (null != this.roomScreen.statusBar) {
                this.roomScreen.statusBar.setText(this.currentServer.getName() + ", " + this.currentRoom.label);
            }
            this.world.display.setCurrent(this.roomScreen);
        }
        return resultOk;
    }

    /**
     * 在房间列表中选择一个适合的房间
     *
     * @param notThisRoom  不取这个房间
     * @param useAlt true 则从 altRooms 中选择
     * @return 选中的房间对象
     */
    private GameRoom pickRoom(GameRoom notThisRoom, boolean useAlt) {
        GameRoom locRooms[], gameRoom;
        int index;

        // Prefers the last room by saved name, except on a first pick from the alternate list,
        // which starts at the first room. Any pick that excludes a room also searches by the saved
        // name.
        locRooms = useAlt ? this.altRooms : this.gameRooms;
        if ((GameUtil.session.lastRoomName != null
                && GameUtil.session.lastRoomName.length > 1 && !useAlt) || notThisRoom != null) {
            // 取上次进入的房间
            gameRoom = locRooms[0];
            for (index = 0; index < locRooms.length; ++index) {
                if (0 == GameUtil.compareBytes(locRooms[index].nameBytes,
                        GameUtil.session.lastRoomName)) {
                    gameRoom = locRooms[index];
                    break;
                }
            }
        } else {
            gameRoom = locRooms[0];
        }

        // Fallback pick: the non-full, non-excluded room with the most players. If none qualifies,
        // the room with the fewest players overall is taken, even if it is full or excluded.
        if (gameRoom.full || gameRoom == notThisRoom) {
            // 取人数最多的可用房间
            GameRoom candidate = null;
            for (index = 0; index < locRooms.length; ++index) {
                if (locRooms[index].full || locRooms[index] == notThisRoom) {
                    continue;
                }
                if (null != candidate) {
                    if ((locRooms[index]).playerCount > candidate.playerCount) {
                        candidate = locRooms[index];
                    }
                } else {
                    candidate = (locRooms[index]);
                }
            }

            if (null != candidate) {
                gameRoom = candidate;
            } else {
                // 没有可用房间时取人数最少的
                for (index = 0; index < locRooms.length; ++index) {
                    if (locRooms[index].playerCount < gameRoom.playerCount) {
                        gameRoom = locRooms[index];
                    }
                }
            }
        }
        return gameRoom;
    }

    /**
     * 解析进入房间的回应
     *
     * @param packet
     * @param locRoom
     * @param useAlt
     * @return 0 成功, 否则为错误码
     */
    private int parseRoomInfo(ByteBlock packet, GameRoom locRoom, boolean useAlt) {
        int i, offset, dataLen;
        int errCode;

        // 1 means entered; any other code is returned unchanged and enterRoomOn turns it into -20.
        errCode = packet.getInt(8);
        if (errCode != 1) {
            return errCode;
        }

        // On a server change the alternate link becomes the main link here, before the room data
        // is read, and the old main link is closed.
        if (useAlt) {
            this.connection.closeConnection();
            this.connection = this.altConnection;
            this.altConnection = null;
        }

        // 服务器可能让用户进入了别的房间
        offset = 12;
        // If the reply names another room, that room's entry in gameRooms receives the values
        // below.
        packet.readBytes(offset, this.roomNameBuffer, this.roomNameBuffer.length);
        if (0 != GameUtil.compareBytes(locRoom.nameBytes, this.roomNameBuffer)) {
            for (i = 0; i < this.gameRooms.length; ++i) {
                if (0 == GameUtil.compareBytes(this.gameRooms[i].nameBytes, this.roomNameBuffer)) {
                    locRoom = this.gameRooms[i];
                    System.arraycopy((locRoom).nameBytes, 0, this.roomNameBuffer,
                            0, locRoom.nameBytes.length);
                    break;
                }
            }
        }

        // After the 40-byte name come shorts for open, seats, players, limit, table count and user
        // capacity, then a 40-byte chat host and a chat port short. The next 42 bytes are skipped.
        offset += 40;
        locRoom.open = 0 != packet.getShort(offset);
        offset += 2;
        locRoom.seats = packet.getShort(offset);
        offset += 2;
        locRoom.playerCount = packet.getShort(offset);
        offset += 2;
        locRoom.limit = packet.getShort(offset);
        offset += 2;
        locRoom.tableCount = packet.getShort(offset);
        offset += 2;
        locRoom.maxUsers = packet.getShort(offset);
        offset += 2;
        locRoom.chatHostBytes = new byte[40];
        packet.readBytes(offset, locRoom.chatHostBytes, 40);
        offset += 40;
        locRoom.chatPort = packet.getShort(offset);
        offset += 2;
        offset += 40;
        offset += 2;
        // The string table is kept globally from the first room entered whose table is longer than
        // 1 byte; later rooms only skip over theirs.
        dataLen = packet.stringLength(offset);
        if (GameUtil.stringTable == null && dataLen > 1) {
            GameUtil.stringTable = new byte[dataLen];
            packet.readBytes(offset, GameUtil.stringTable, dataLen);
        }
        offset += dataLen;

        // 读用户状态变量定义
        this.stateCount = packet.getByte(offset);
        ++offset;
        if (this.stateCount < 0) {
            return errRoomData;
        }

        this.stateBytes = new byte[this.stateCount];
        packet.readBytes(offset, this.stateBytes, this.stateCount);
        offset += this.stateCount;
        // Every definition byte without bit 0x40 is followed by a string, which is skipped.
        for (i = 0; i < this.stateCount; ++i) {
            if ((this.stateBytes[i] & 0x40) != 64) {
                offset += packet.stringLength(offset);
            }
        }

        if (null == this.roomScreen) {
            // 初始化房间视图
            this.roomScreen = new RoomCanvas(this.world);
            this.roomScreen.lobby = this;
            this.seatTable = this.roomScreen.tableView;
        }

        this.seatTable.setTableCount(locRoom.tableCount);
        this.seatTable.refreshTables();
        this.seatTable.setPageStart(0);

        // 初始化在线列表
        if (this.playersByKey != null && locRoom.maxUsers <= this.playersByKey.size() - 15) {
            this.playersByKey.clear();
        } else {
            this.playersByKey = new Hashtable(locRoom.maxUsers + 15);
        }

        // selfPlayer is cleared so parseSeat can match the local user again in this room's
        // records.
        this.selfPlayer = null;
        this.pendingPlayer.seatIndex = -1;
        this.pendingPlayer.tableIndex = -1;

        // One seat record per player in the room; an unknown attribute kind or an out-of-range
        // table rejects the whole reply.
        for (i = 0; i < locRoom.playerCount; ++i) {
            offset = this.parseSeat(packet, offset, false);
            if (offset == -1) {
                return errRoomData;
            }
        }

        // 两个座位都在游戏中的桌设为游戏状态
        int playerCount = 0;
        int tableCount = this.seatTable.getTableCount();
        PlayerInfo seat;
        // Only seats 0 and 1 are checked: a table is in play only when both hold status 2.
        for (i = 0; i < tableCount; i++) {
            for (int seatIdx = 0; seatIdx < 2; seatIdx++) {
                seat = this.seatTable.getSeat(i, seatIdx);
                if (null != seat && seat.status == 2) {
                    playerCount++;
                }
            }
            if (playerCount == 2) {
                this.seatTable.tables[i].state = 2;
            }
            playerCount = 0;
        }

        // The bytes read must equal the declared length at 4 plus 12, so any layout mismatch
        // rejects the room.
        if (offset != packet.getInt(4) + 12) {
            return errRoomData;
        }

        this.currentRoom = locRoom;
        this.inRoom = true;
        System.gc();
        return resultOk;
    }

    /**
     * @param packet
     * @param offset
     * @param isLoadSeat 是否重绘所在的桌
     */
    private int parseSeat(ByteBlock packet, int offset, boolean isLoadSeat) {
        int locOffset = offset, varCount;
        PlayerInfo locPlayerInfo = new PlayerInfo();

        // 读取用户状态
        for (varCount = 0; varCount < this.stateCount; ++varCount) {
            locOffset = this.parseAttribute(packet, locPlayerInfo, locOffset, this.stateBytes[varCount]);
            if (locOffset == -1) {
                return locOffset;
            }
        }

        if (locPlayerInfo.tableIndex >= this.seatTable.tables.length) {
            return -1;
        }

        // Keyed by the hash of the name bytes; findPlayer rechecks the name itself when the hash
        // matches another player.
        this.playersByKey.put(GameUtil.hashBytes(locPlayerInfo.nameBytes), locPlayerInfo);
        // The first record whose name equals the session user becomes selfPlayer. If that player
        // is seated, their table is marked as theirs, focused, and scrolled into view.
        if (null == this.selfPlayer && 0 == GameUtil.compareBytes(GameUtil.session.getUsernameData(), locPlayerInfo.nameBytes)) {
            locPlayerInfo.self = true;
            this.selfPlayer = locPlayerInfo;

            if (this.selfPlayer.tableIndex >= 0) {
                this.seatTable.tables[locPlayerInfo.tableIndex].ownTable = true;
                this.seatTable.selectTable(this.seatTable.tables[locPlayerInfo.tableIndex]);
                this.seatTable.tables[locPlayerInfo.tableIndex].focusChild(
                        this.seatTable.tables[locPlayerInfo.tableIndex].seats[this.selfPlayer.seatIndex]);
                this.seatTable.scrollToTable(locPlayerInfo.tableIndex, true);
            }
        }

        // Only statuses 1 and 2 occupy a seat on the board; other players are listed without a
        // seat.
        if (2 == locPlayerInfo.status || 1 == locPlayerInfo.status) {
            this.seatTable.setSeat(locPlayerInfo.tableIndex, locPlayerInfo.seatIndex, locPlayerInfo);
            if (isLoadSeat) {
                this.seatTable.tables[locPlayerInfo.tableIndex].requestRedraw();
            }
        }
        return locOffset;
    }

    /**
     * 按属性定义读取一个用户属性；最高位置位的属性只跳过
     */
    private int parseAttribute(ByteBlock packet, PlayerInfo locPlayerInfo, int offset, byte attributeFlag) {
        int locOffset = offset, locLen;

        // The low 6 bits choose the field. With bit 0x80 set, the value is only skipped using a
        // width per kind: 0x83 skips 2 bytes, while 0x0D reads the table index short. Bit 0x40 is
        // masked off here.
        if ((attributeFlag & 0x80) != 128) {
            switch ((byte) (attributeFlag & 0x3f)) {
                case 0:
                    locLen = packet.stringLength(locOffset);
                    // The name is copied as a C string into the fixed name buffer; the offset
                    // still advances by the full string length.
                    packet.copyCString(locOffset, locPlayerInfo.nameBytes);
                    locOffset += locLen;
                    break;
                case 1:
                    locLen = packet.stringLength(locOffset);
                    // The nickname is cut to the buffer size, but the offset advances by the full
                    // length.
                    System.arraycopy(packet.getData(), locOffset, locPlayerInfo.nicknameBytes, 0,
                            Math.min(locLen, locPlayerInfo.nicknameBytes.length));
                    locOffset += locLen;
                    break;
                case 2:
                    locPlayerInfo.typeIndex = packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 3:
                    locPlayerInfo.rank = packet.getInt(locOffset);
                    locOffset += 4;
                    break;
                case 4:
                    locPlayerInfo.winCount = packet.getInt(locOffset);
                    locOffset += 4;
                    break;
                case 5:
                    locPlayerInfo.drawCount = packet.getInt(locOffset);
                    locOffset += 4;
                    break;
                case 6:
                    locPlayerInfo.loseCount = packet.getInt(locOffset);
                    locOffset += 4;
                    break;
                case 7:
                    locPlayerInfo.disconnectRate = packet.getShort(locOffset);
                    locOffset += 2;
                    break;
                case 8:
                    locPlayerInfo.frame = packet.getShort(locOffset);
                    locOffset += 2;
                    break;
                case 9:
                    locPlayerInfo.moveState = packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 10:
                    locPlayerInfo.phase = packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 11:
                    locPlayerInfo.points = packet.getInt(locOffset);
                    locOffset += 4;
                    break;
                case 12:
                    locPlayerInfo.status = packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 13:
                    locPlayerInfo.tableIndex = packet.getShort(locOffset);
                    locOffset += 2;
                    break;
                case 14:
                    locPlayerInfo.seatIndex = packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 15:
                    locPlayerInfo.seated = 0 != packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 16:
                    // Only the low 7 bits count toward ready.
                    locPlayerInfo.ready = 0 != (packet.getByte(locOffset) & 0x7f);
                    locOffset++;
                    break;
                case 17:
                    locPlayerInfo.boardIndex = packet.getByte(locOffset);
                    locOffset++;
                    break;
                case 18:
                    locPlayerInfo.mark = packet.getShort(locOffset);
                    locOffset += 2;
                    break;
                case 19:
                    locLen = packet.stringLength(locOffset);
                    locPlayerInfo.tag = packet.decodeString(locOffset);
                    locOffset += locLen;
                    break;
                case 20:
                    locPlayerInfo.level = packet.getShort(locOffset);
                    locOffset += 2;
                    break;
                // Any unknown kind aborts with -1, because the width of the following values can't
                // be known.
                default:
                    return -1;
            }
        } else {
            switch ((byte) (attributeFlag & 0x3f)) {
                case 1:
                    ++locOffset;
                    break;
                case 2:
                    ++locOffset;
                    break;
                case 3:
                    locOffset += 2;
                    break;
                case 4:
                    locOffset += 2;
                    break;
                case 5:
                    locOffset += 4;
                    break;
                case 6:
                    locOffset += 4;
                    break;
                case 7:
                    locOffset += 4;
                    break;
                case 8:
                    locOffset += packet.stringLength(locOffset);
                    break;
                case 9:
                    locOffset += 2;
                    break;
                default:
                    return -1;
            }
        }
        return locOffset;
    }

    /**
     * 有用户进入房间
     *
     * @param packet
     */
    private boolean onPlayerJoined(ByteBlock packet) {
        // The record starts at offset 12. Counts grow only when it parses, and the table is
        // redrawn because this is a live change.
        if (-1 == this.parseSeat(packet, 12, true)) {
            return true;
        }
        this.currentRoom.playerCount++;
        this.currentServer.playerCount++;
        return true;
    }

    /**
     * 有用户离开房间
     *
     * @param packet
     */
    private boolean onPlayerLeft(ByteBlock packet) {
        packet.copyCString(12, this.keyBuffer);

        // Counts fall only when a player was actually removed from the table.
        if (null == this.playersByKey.remove(GameUtil.hashBytes(this.keyBuffer))) {
            return true;
        }
        this.currentRoom.playerCount--;
        this.currentServer.playerCount--;
        return true;
    }

    /**
     * @param tableIndex 桌号
     * @param seatIndex  座号
     * @return 该座位正处于焦点时返回对应的 PlayerView 对象，否则为 null
     */
    private PlayerView findSeat(int tableIndex, int seatIndex) {
        ChessBoard table;
        PlayerView seat;

        // A view is returned only when both its table and the seat within it hold focus, so only
        // what the user is looking at gets highlighted.
        if ((null == (table = this.seatTable.getTable(tableIndex))) || (seatTable.getFocusedTable() != table)) {
            return null;
        }
        if ((null == (seat = table.getSlot(seatIndex))) || (table.getFocusedChild() != seat)) {
            return null;
        }
        return seat;
    }

    /**
     * 修改玩家状态
     *
     * @param packet
     */
    private boolean onSeatUpdate(ByteBlock packet) {
        PlayerInfo oldPlayer;
        short oldTableIndex;
        byte oldSeatIndex;
        byte oldStatus;

        // Name at 12, new state short at 32, table at 34, seat at 36, seated flag at 40. An
        // unknown name or a table past the end is ignored.
        packet.copyCString(12, this.keyBuffer);
        if (null == (oldPlayer = this.findPlayer(this.keyBuffer))) {
            return true;
        }
        // The seat is looked up at the old position first, then at the new one, so a focused seat
        // gets its highlight refreshed whichever way the move went.
        this.currentSeat = this.findSeat(oldPlayer.tableIndex, oldPlayer.seatIndex);

        oldTableIndex = oldPlayer.tableIndex;
        oldSeatIndex = oldPlayer.seatIndex;
        oldStatus = oldPlayer.status;

        short newState = packet.getShort(32);
        short newTable = packet.getShort(34);
        if (newTable >= this.seatTable.tables.length) {
            return true;
        }
        oldPlayer.status = (byte) newState;
        oldPlayer.tableIndex = newTable;
        oldPlayer.seatIndex = (byte) packet.getShort(36);
        oldPlayer.seated = 0 != packet.getShort(40);

        if (null == this.currentSeat) {
            this.currentSeat = this.findSeat(oldPlayer.tableIndex, oldPlayer.seatIndex);
        }

        // 请求的座位已被确认
        if (this.pendingPlayer.tableIndex >= 0 && oldPlayer.tableIndex == this.pendingPlayer.tableIndex
                && oldPlayer.seatIndex == this.pendingPlayer.seatIndex) {
            this.setPaused(false);
            if (66 == this.pendingPlayer.status) {
                this.seatTable.setSeat(this.pendingPlayer.tableIndex,
                        this.pendingPlayer.seatIndex, null);
            }
            this.seatTable.updateSeat(this.pendingPlayer.tableIndex,
                    this.pendingPlayer.seatIndex);
            this.pendingPlayer.tableIndex = -1;
        }

        // Any update for the local user who was already seated releases the lock.
        if (oldPlayer == this.selfPlayer && -1 < oldTableIndex && -1 < oldSeatIndex) {
            this.setPaused(false);
        }
        // Nothing more is needed when the table, seat and status are all unchanged.
        if (oldTableIndex == oldPlayer.tableIndex &&
                oldSeatIndex == oldPlayer.seatIndex && oldStatus == oldPlayer.status) {
            return true;
        }

        // 涉及自己位置变化
        if (oldPlayer == this.selfPlayer) {
            this.setPaused(false);

            // Bit 0x8000 of the new state resets the local player instead of moving them.
            if ((newState & 0x8000) == 32768) {
                this.selfPlayer.reset();
                return true;
            }

            // 离开了座位
            if (oldTableIndex >= 0 && oldPlayer.tableIndex < 0) {
                this.selfPlayer.ready = false;
                this.seatTable.tables[oldTableIndex].ownTable = false;
                if (1 == oldStatus) {
                    this.seatTable.setSeat(oldTableIndex, oldSeatIndex, null);
                }
                this.seatTable.tables[oldTableIndex].requestRedraw();
                return true;
            }

            // 到了新桌
            if (oldPlayer.tableIndex >= 0 && oldTableIndex != oldPlayer.tableIndex) {
                // Moving to a new table seats the local player if the slot is free, and sends
                // ready at once when auto-sit is set.
                if (1 == this.selfPlayer.status && this.seatTable.getSeat(
                        this.selfPlayer.tableIndex, this.selfPlayer.seatIndex) == null) {
                    this.seatTable.setSeat(this.selfPlayer.tableIndex, this.selfPlayer.seatIndex, this.selfPlayer);
                    if (GameUtil.session.autoSit) {
                        this.sendReady();
                    }
                }

                if (!this.seatTable.tables[this.selfPlayer.tableIndex].ownTable) {
                    this.seatTable.tables[this.selfPlayer.tableIndex].ownTable = true;
                    this.seatTable.tables[this.selfPlayer.tableIndex].requestRedraw();
                }
                this.seatTable.updateSeat(this.selfPlayer.tableIndex, this.selfPlayer.seatIndex);
                return true;
            }
            return true;
        }

        // 其他玩家
        PlayerInfo boardPlayer = this.seatTable.getSeat(oldPlayer.tableIndex,
                oldPlayer.seatIndex);
        // For other players the int at 8 is kept as their mark. A status-1 player is placed only
        // in an empty slot, and a status-3 player is never placed.
        oldPlayer.mark = (short) packet.getInt(8);
        if (oldPlayer.tableIndex >= 0) {
            if (boardPlayer != null && oldPlayer.status == 3) {
                return true;
            }
            if (null == boardPlayer && oldPlayer.status == 1) {
                this.seatTable.setSeat(oldPlayer.tableIndex, oldPlayer.seatIndex, oldPlayer);
                this.seatTable.updateSeat(oldPlayer.tableIndex, oldPlayer.seatIndex);
                return true;
            }
            return true;
        }

        // A player leaving a table is removed from the board only if the old slot still holds that
        // same object.
        if (oldTableIndex >= 0 && this.seatTable.getSeat(oldTableIndex, oldSeatIndex) == oldPlayer) {
            oldPlayer.ready = false;
            this.seatTable.setSeat(oldTableIndex, oldSeatIndex, null);
            this.seatTable.updateSeat(oldTableIndex, oldSeatIndex);
            return true;
        }
        if (oldTableIndex >= 0 && oldStatus == 3) {
            return true;
        }
        return true;
    }

    /**
     * 按用户名查找房间内的玩家
     *
     * @param keyBlock
     */
    public PlayerInfo findPlayer(byte[] keyBlock) {
        // The hash finds a first candidate, and the full name check catches a collision. On a
        // mismatch every entry is scanned, and null is returned when the enumeration runs out.
        PlayerInfo playerInfo = (PlayerInfo) this.playersByKey.get(GameUtil.hashBytes(keyBlock));
        if (null == playerInfo) {
            return null;
        }

        if (0 == GameUtil.compareBytes(keyBlock, playerInfo.nameBytes)) {
            return playerInfo;
        }

        // 散列键冲突时顺序查找
        Enumeration allPlayers = this.playersByKey.elements();
        PlayerInfo tmpPlayer;
        while (true) {
            try {
                tmpPlayer = (PlayerInfo) allPlayers.nextElement();
                if (0 == GameUtil.compareBytes(keyBlock, tmpPlayer.nameBytes)) {
                    break;
                }
            } catch (NoSuchElementException e) {
                return null;
            }
        }
        return tmpPlayer;
    }

    /**
     * @param requestCode 消息代码
     * @param packet
     * @return 总是 true
     */
    public boolean onPacket(int requestCode, ByteBlock packet) {
        // Codes with the top bit set are room updates; the plain codes are notices, heartbeat
        // echoes and other messages. Every branch returns true.
        switch (requestCode) {
            case 0x80000105:
                this.onPlayerJoined(packet);
                break;
            case 0x80000106:
                this.onPlayerLeft(packet);
                break;
            case 0x80000107:
                this.onSeatUpdate(packet);
                // The seat the handler touched is highlighted afterwards, and an open menu is
                // rebuilt so it reflects the new seat state.
                if (null != this.currentSeat) {
                    this.roomScreen.highlightSeat(this.currentSeat, true);
                    if (this.roomScreen.menu.open) {
                        this.roomScreen.showMenu(0, null, false);
                    }
                }
                break;
            case 0x80000108:
                this.onStartGame(packet, 0);
                break;
            case 0x80000109:
                this.onSeatState(packet);
                if (null != this.currentSeat) {
                    this.roomScreen.highlightSeat(this.currentSeat, true);
                }
                break;
            case 0x8000010C:
                this.onSeatReady(packet);
                break;
            case 0x8000010F:
                // 0x8000010F starts the same game flow with a positive resume argument, after a
                // 500 ms pause.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException exception) {
                }
                this.onStartGame(packet, 1);
                break;
            case 0x80000111:
                this.onSeatKicked(packet);
                break;
            case 0x80000112:
                this.onSitRejected(packet);
                break;
            case 267:
                this.ignoreMessage(packet);
                break;
            case 272:
                this.onPing(packet);
                break;
            case 275:
                this.onMatchNotice(packet);
                break;
            case 288:
                this.onPlayersList(packet);
                break;
            case 549:
                this.onServerMessage(packet);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * @param noticeKind 通知类型
     * @param noticeText 通知内容
     */
    public void onNotice(int noticeKind, String noticeText) {
        // Kind 11 is dropped until a room screen exists.
        if (11 == noticeKind && null == this.roomScreen) {
            return;
        }
        GameUtil.showMessage(null, noticeText, 3);
    }

    /**
     * 和服务器失去连接
     */
    public void onClosed() {
        // Losing the link before a game only leaves an alert, since the room can't recover. During
        // a game, only the local seat is cleared.
        if (!this.gameStarted) {
            GameUtil.showAlert(null, "您与服务器失去连接,可能是网络问题,您需要退出游戏重新进入.", 3, null);
        } else {
            this.leaveSeat();
        }
    }

    /**
     * @param currentTime 最新时间戳
     */
    public void onTick(long currentTime) {
        // 每分钟发送一次心跳
        if (currentTime - this.lastPingTime > 60000L) {
            // With the last heartbeat at 0, a tick at 60000 sends nothing and a tick at 60001
            // sends one.
            this.lastPingTime = currentTime;
            this.sendHeartbeat();
        }
    }

    /**
     * 清理自己的座位信息
     */
    private void leaveSeat() {
        // Any exception while clearing the board is swallowed, so the player reset below still
        // runs.
        try {
            if (-1 != this.selfPlayer.tableIndex && -1 != this.selfPlayer.seatIndex) {
                if (this.selfPlayer.status == 2) {
                    this.seatTable.setSeat(this.selfPlayer.tableIndex, this.selfPlayer.seatIndex, null);
                }
                this.seatTable.tables[this.selfPlayer.tableIndex].ownTable = false;
            }
        } catch (Exception e) {
        }
        this.selfPlayer.reset();
    }

    /**
     * <p>1	开始登录服务器</p>
     * <p>2	开始进入游戏房间</p>
     * <p>3	开始游戏</p>
     * <p>4	进入选中的游戏房间</p>
     * <p>5	进入选中的服务器</p>
     *
     * @param eventKind 事件类型
     * @param source    触发事件的对象
     */
    public void onEvent(int eventKind, Object source) {
        switch (eventKind) {
            case 1:
                // Kind 1: the selected login server is tried, and the login form opens only after
                // a full successful exchange.
                this.loadServerList();
                RoomInfo server = this.serverList[this.selectedIndex];
                if (this.loginServer(server) == resultOk) {
                    this.selectedServer = server;
                    this.loginForm = new LoginForm(this.world);
                    this.loginForm.show();
                }
                break;
            case 2:
                // Kind 2: automatic server and room choice. On success, lastLevel is raised and
                // saved; it goes in the top byte of the next login message.
                if (this.connectAndEnter(null, null, false)) {
                    this.loginForm = null;
                    GameUtil.session.lastLevel++;
                    GameUtil.session.setLastLevel(GameUtil.session.lastLevel);
                }
                break;
            case 3:
                // Kind 3: the game canvas is created once and reused. A failed start sets the
                // local status back to 0 so the room stays usable.
                if (null == this.gameCanvas) {
                    this.gameCanvas = new game.GameCanvas(this.world, this);
                }
                // 启动游戏
                if (this.gameCanvas.enter(this.launchParams)) {
                    this.gameStarted = true;
                    this.roomScreen.statusBar.stopScrolling();
                    this.world.display.setCurrent(this.gameCanvas);
                } else {
                    GameUtil.showAlert(null, "启动游戏失败", 1, this.roomScreen);
                    this.selfPlayer.status = 0;
                }
                this.setPaused(false);
                break;
            case 4:
                // Kind 4: inside a room the switch uses the current link, and a failure puts back
                // the previous selection. Outside one, a full entry runs, skipping server login
                // when a link already exists.
                if (this.inRoom) {
                    if (this.enterRoomOn(this.gameRooms[this.roomChoice.getSelectedIndex()], false) == resultOk) {
                        this.world.display.setCurrent(this.roomScreen);
                        break;
                    }
                    this.roomChoice.setSelectedIndex(this.selectedRoomIndex, true);
                    break;
                }
                this.connectAndEnter(null, this.gameRooms[this.roomChoice.getSelectedIndex()], null != this.connection);
                break;
            case 5:
                // Kind 5: inside a room the server change goes through the alternate link;
                // otherwise the chosen server is entered from scratch.
                if (this.inRoom) {
                    this.reconnectToAlt();
                    break;
                }
                this.connectAndEnter(this.pendingServer, null, false);
                break;
            default:
                break;
        }
    }

    /**
     * 发送心跳消息
     */
    private void sendHeartbeat() {
        if (this.heartbeatPacket == null) {
            this.heartbeatPacket = new ByteBlock(16);
            this.heartbeatPacket.putInt(0, msgNotice);
            this.heartbeatPacket.putInt(4, 8);
        }

        // Only the low 32 bits of the clock are sent; onPing subtracts the value the server sends
        // back at offset 12.
        this.heartbeatPacket.putInt(12, (int) System.currentTimeMillis());
        this.connection.sendRequest(this.heartbeatPacket, -1);
    }

    /**
     * 请求入座或离座，发送期间锁定房间画布
     */
    public void sendMoveRequest(short currentTable, short intendTable, short intendSeat) {
        // The canvas is locked until a matching seat update arrives, or right away if the send
        // fails.
        this.setPaused(true);

        if (this.moveRequestPacket == null) {
            this.moveRequestPacket = new ByteBlock(32);
            this.moveRequestPacket.putInt(0, msgSeatStand);
            this.moveRequestPacket.putInt(4, 24);
            this.moveRequestPacket.putByte(16, (byte) 0);
        }
        // Offset 8 carries the first argument (0 to stand, 1 to sit, as sitAt uses it), then the
        // target table and seat; -1 for both means no seat.
        this.moveRequestPacket.putShort(8, currentTable);
        this.moveRequestPacket.putShort(10, intendTable);
        this.moveRequestPacket.putShort(12, intendSeat);

        if (!this.connection.sendRequest(this.moveRequestPacket, -1)) {
            this.setPaused(false);
        }
    }

    /**
     * Sent once both seats of the local player's table are ready; the canvas stays locked until a
     * reply releases it.
     */
    private void sendSeatQuery() {
        this.setPaused(true);

        if (this.seatQueryPacket == null) {
            this.seatQueryPacket = new ByteBlock(20);
            this.seatQueryPacket.putInt(0, msgSeatQuery);
            this.seatQueryPacket.putInt(4, 12);
            this.seatQueryPacket.putInt(12, 2);
            this.seatQueryPacket.putInt(16, 0);
        }
        this.seatQueryPacket.putShort(8, this.selfPlayer.tableIndex);
        if (!this.connection.sendRequest(this.seatQueryPacket, -1)) {
            this.setPaused(false);
        }
    }

    /**
     * @param tableIndex 桌号
     * @param seatIndex  座号
     */
    public void sitAt(int tableIndex, int seatIndex) {
        // The placeholder is shown in the target seat at once, so the board shows the pending
        // request until onSeatUpdate or onSitRejected resolves it.
        this.pendingPlayer.status = 66;
        this.pendingPlayer.tableIndex = (short) tableIndex;
        this.pendingPlayer.seatIndex = (byte) seatIndex;

        this.seatTable.setSeat(tableIndex, seatIndex, this.pendingPlayer);

        // A player already seated (status 1) is first sent a stand request, then the sit request.
        if ((this.selfPlayer.tableIndex >= 0) && (this.selfPlayer.status == 1)) {
            // 换桌时先离座
            this.sendMoveRequest((short) 0, (short) -1, (short) -1);
        }
        this.sendMoveRequest((short) 1, (short) tableIndex, (short) seatIndex);
    }

    /**
     * Locks the canvas until onSeatReady sees the local player's ready state, or right away if the
     * send fails.
     */
    public void sendReady() {
        this.setPaused(true);

        if (this.readyPacket == null) {
            this.readyPacket = new ByteBlock(12);
            this.readyPacket.putInt(0, msgBoard);
            this.readyPacket.putInt(4, 4);
            this.readyPacket.putInt(8, 1);
        }

        if (!this.connection.sendRequest(this.readyPacket, -1)) {
            this.setPaused(false);
        }
    }

    /**
     * 就绪消息
     *
     * @param packet
     */
    private boolean onSeatReady(ByteBlock packet) {
        PlayerInfo locPlayerInfo = null;
        boolean isSelfInTable = false;
        // Name at 12 and ready flag at 32; only seated players (status 1) are affected.
        packet.copyCString(12, this.keyBuffer);

        if (null == (locPlayerInfo = this.findPlayer(this.keyBuffer))) {
            return true;
        }
        if (1 != locPlayerInfo.status) {
            return true;
        }

        locPlayerInfo.ready = 0 != packet.getInt(32);
        if (locPlayerInfo == this.selfPlayer) {
            this.setPaused(false);
        } else {
            this.seatTable.updateSeat(locPlayerInfo.tableIndex, locPlayerInfo.seatIndex);
        }

        // 检查该桌是否都已就绪
        int locTableIndex = locPlayerInfo.tableIndex, i;
        // Only when both seats are filled and ready, and one of them is the local player, is the
        // seat query sent: two ready strangers send nothing.
        for (i = 0; i < 2; ++i) {
            locPlayerInfo = this.seatTable.getSeat(locTableIndex, i);
            if (null == locPlayerInfo) {
                return true;
            }
            if (!locPlayerInfo.ready) {
                return true;
            }
            if (locPlayerInfo == this.selfPlayer) {
                isSelfInTable = true;
            }
        }
        if (isSelfInTable) {
            this.sendSeatQuery();
        }
        return true;
    }

    /**
     * 被请出游戏座位
     *
     * @param packet
     */
    private synchronized boolean onSeatKicked(ByteBlock packet) {
        String msg, kicker;
        short tableIndex;
        byte seatIndex;

        // The lock is released even when the local player is not seated.
        this.setPaused(false);
        kicker = packet.decodeString(12);
        if (this.selfPlayer.status != 1) {
            return true;
        }

        // The reason code at 32 picks the text; the name at 12 is included in the codes that blame
        // another player.
        switch (packet.getInt(32)) {
            case 16:
                msg = "管理员让您从座位上站起.";
                break;
            case 32:
                msg = "您的程序版本于系统要求不符,不能坐下参加游戏.";
                break;
            case 1:
                msg = "您的断线率太高[" + kicker + "]不愿意同您一起游戏,请您站起.";
                break;
            default:
                msg = "[" + kicker + "]不愿意同您一起游戏,请您站起.";
                break;
        }
        GameUtil.showNotice(msg);

        this.selfPlayer.status = 0;
        tableIndex = this.selfPlayer.tableIndex;
        seatIndex = this.selfPlayer.seatIndex;
        this.selfPlayer.reset();

        // Any pending seat request is dropped with the seat.
        this.pendingPlayer.tableIndex = -1;
        this.pendingPlayer.seatIndex = -1;

        this.seatTable.setSeat(tableIndex, seatIndex, null);
        this.seatTable.tables[tableIndex].ownTable = false;
        this.seatTable.updateSeat(tableIndex, seatIndex);
        this.seatTable.tables[tableIndex].requestRedraw();

        this.currentSeat = this.findSeat(tableIndex, seatIndex);
        if (null != this.currentSeat) {
            this.roomScreen.highlightSeat(this.currentSeat, true);
            if (this.roomScreen.menu.open) {
                this.roomScreen.showMenu(0, null, false);
            }
        }
        return true;
    }

    /**
     * 入座被拒绝
     *
     * @param packet
     */
    private boolean onSitRejected(ByteBlock packet) {
        short tableIndex;
        byte seatIndex;

        GameUtil.showNotice("已经坐下的用户不愿意与您一起游戏,请您站起.");

        this.selfPlayer.status = 0;

        // 清空请求的座位并解锁
        tableIndex = this.pendingPlayer.tableIndex;
        seatIndex = this.pendingPlayer.seatIndex;
        this.setPaused(false);
        this.pendingPlayer.tableIndex = -1;
        this.pendingPlayer.seatIndex = -1;

        this.seatTable.setSeat(tableIndex, seatIndex, null);
        this.seatTable.updateSeat(tableIndex, seatIndex);
        return true;
    }

    /**
     * 更新玩家的属性；不在表中的玩家读入临时对象
     *
     * @param packet
     */
    private boolean onPlayersList(ByteBlock packet) {
        int recordCount, offset;
        int i, j, recordLen;
        byte fieldCount;
        PlayerInfo playerInfo;
        PlayerInfo scratch = null;

        // Record count at 8. Each record is a field-count byte, a name string, then pairs of a
        // definition index byte and a value in that definition's format.
        recordCount = packet.getInt(8);
        offset = 12;

        for (i = 0; i < recordCount; ++i) {
            fieldCount = packet.getByte(offset);
            offset++;

            recordLen = packet.stringLength(offset);
            packet.copyCString(offset, this.keyBuffer);
            offset += recordLen;

            playerInfo = this.findPlayer(this.keyBuffer);
            if (null == playerInfo) {
                // Unknown names are read into one shared scratch object so the offset still moves
                // past their fields.
                if (null == scratch) {
                    scratch = new PlayerInfo();
                }
                playerInfo = scratch;
            }

            for (j = 0; j < fieldCount; ++j) {
                int attributeIndex = packet.getByte(offset);
                // An index outside the room's definitions stops parsing, since the width of the
                // value can't be known.
                if (attributeIndex < 0 || attributeIndex >= this.stateCount) {
                    return false;
                }
                byte attributeFlag = this.stateBytes[attributeIndex];
                ++offset;
                offset = this.parseAttribute(packet, playerInfo, offset, attributeFlag);
                if (offset == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 心跳回应，计算自己的延迟
     *
     * @param packet
     */
    private boolean onPing(ByteBlock packet) {
        // Round trip in units of 10 ms: sent at 1000 and echoed back at 1250 gives 25.
        this.selfPlayer.mark = (short) (((int) System.currentTimeMillis() - packet.getInt(12)) / 10);   // 单位 10ms
        return true;
    }

    /**
     * Code 267 is consumed without any action.
     */
    private boolean ignoreMessage(ByteBlock packet) {
        return true;
    }

    /**
     * 处理服务器发来的比赛提示
     *
     * @param packet
     */
    private boolean onMatchNotice(ByteBlock packet) {
        String noticeText = null;

        // Code 0 carries free text at 12; the other known codes use fixed texts, and unknown codes
        // show nothing.
        switch (packet.getInt(8)) {
            case 0:
                noticeText = packet.decodeString(12);
                break;
            case 14:
                noticeText = "已经过了保留时间,现在不能再开始比赛了！";
                break;
            case 2:
                noticeText = "服务器数据已经改变,请先退出,再重新进入！";
                break;
            case 6:
                noticeText = "这一轮比赛您轮空,您可以在这里看看其他选手的比赛情况！";
                break;
            case 5:
                noticeText = "您不是本轮比赛的选手,但您可以在这里旁观.";
                break;
            case 1:
                noticeText = "您在这个游戏室只能旁观,不能游戏！";
                break;
            case 8:
                noticeText = "本轮比赛采用自由对手选择制,在进入游戏室后请随便找没有完成本轮比赛的选手进行比赛.";
                break;
            case 7:
                noticeText = "本轮比赛您已经结束了,现在您可以旁观其他选手的比赛情况.";
                break;
            case 10:
                noticeText = "您的座位不在这间比赛游戏室内！";
                break;
            case 13:
                noticeText = "比赛现在开始,请各位选手就坐！";
                break;
            case 12:
                noticeText = "对不起,您不能坐到这张椅子上！";
                break;
            case 3:
                noticeText = "比赛时间未到！";
                break;
            case 4:
                noticeText = "比赛已经结束！";
                break;
            case 11:
                noticeText = "请选择标有您自己名字的位置就坐！";
                break;
            default:
                noticeText = null;
                break;
        }

        if (null != noticeText) {
            GameUtil.showNotice(noticeText);
        }
        return true;
    }

    /**
     * 处理服务器发来的信息
     *
     * @param packet
     */
    private boolean onServerMessage(ByteBlock packet) {
        // A zero int at 8 carries text at 36, shown as an alert when the int at 28 is nonzero and
        // as a notice otherwise. The alert path returns before the disconnect flag at 24 is
        // checked.
        if (0 == packet.getInt(8)) {
            if (0 != packet.getInt(28)) {
                GameUtil.showAlert(null, packet.decodeString(36), 3, null);
                return true;
            }
            GameUtil.showNotice(packet.decodeString(36));
        }

        if (0 != packet.getInt(24)) {   // 断开连接
            this.connection.closeConnection();
        }
        return true;
    }

    /**
     * 某桌开始游戏；自己在该桌时准备游戏参数并启动游戏
     *
     * @param packet
     * @param locParam 大于 0 表示断线后继续游戏
     */
    private boolean onStartGame(ByteBlock packet, int locParam) {
        PlayerInfo locPlayerInfo;
        int i;
        short tableIndex;

        // Every occupant of the table is marked playing and not ready, whether or not the local
        // player sits there.
        tableIndex = packet.getShort(12);
        if (tableIndex < 0 || tableIndex >= this.seatTable.tables.length) {
            return true;
        }

        for (i = 0; i < 2; ++i) {
            locPlayerInfo = this.seatTable.getSeat(tableIndex, i);
            if (locPlayerInfo != null) {
                locPlayerInfo.status = 2;
                locPlayerInfo.ready = false;
            }
        }

        this.seatTable.tables[tableIndex].state = 2;
        this.seatTable.tables[tableIndex].requestRedraw();

        if (this.selfPlayer.tableIndex != tableIndex) {
            return true;
        }

        if (null == this.launchParams) {
            this.launchParams = new AccountRecord();
        }

        this.launchParams.seat = this.selfPlayer.seatIndex;
        // A local player with status 3 gets 2 added to the seat index passed to the game.
        if (3 == this.selfPlayer.status) {
            this.launchParams.seat += 2;
        }
        this.launchParams.tableIndex = tableIndex;
        System.arraycopy(this.selfPlayer.nameBytes,
                0, this.launchParams.nameBlock, 0, this.selfPlayer.nameBytes.length);
        System.arraycopy(this.selfPlayer.nicknameBytes, 0,
                this.launchParams.nicknameBlock, 0, this.selfPlayer.nicknameBytes.length);
        System.arraycopy(GameUtil.session.getPasswordData(), 0,
                this.launchParams.passwordBlock, 0, GameUtil.session.getPasswordData().length);
        System.arraycopy(this.currentRoom.nameBytes, 0,
                this.launchParams.roomNameBlock, 0, this.currentRoom.nameBytes.length);
        // The 40 bytes from offset 16 are passed to the game unchanged.
        System.arraycopy(packet.getData(), 16, this.launchParams.sessionBlock, 0, 40);

        // The player type index chooses a string from the shared string table, whose bytes are
        // copied in when the entry exists.
        String userName = GameUtil.getString(this.selfPlayer.typeIndex);
        if (null != userName) {
            byte[] type = GameUtil.toBytes(userName);
            System.arraycopy(type, 0, this.launchParams.typeNameBlock, 0, type.length);
        }

        this.launchParams.serverAddress = this.currentServer;
        System.arraycopy(this.currentRoom.chatHostBytes, 0,
                this.launchParams.chatHostBlock, 0, this.currentRoom.chatHostBytes.length);
        this.launchParams.chatPort = this.currentRoom.chatPort;
        this.launchParams.rank = this.selfPlayer.rank;
        this.launchParams.points = this.selfPlayer.points;
        this.launchParams.resumed = locParam;

        this.setPaused(false);
        if (locParam > 0) {
            GameUtil.showMessage(null, "您刚断线后回来,系统正自动继续您刚才的游戏,请稍候...", 3);
        } else {
            GameUtil.showMessage(null, "正在启动游戏请稍候...", 3);
        }
        // Launching runs as event kind 3 off the UI thread.
        new NotifyThread(this, 3, null).start();

        return true;
    }

    /**
     * 处理局状态响应，更新该桌玩家的成绩
     *
     * @param packet
     */
    private boolean onSeatState(ByteBlock packet) {
        short tableIndex, offset[];
        int playerCount, i;
        byte seats[];
        Enumeration tableList;

        // The focused seat is looked up before the bounds check, so currentSeat may point at this
        // table even when the packet is then ignored.
        tableIndex = packet.getShort(12);

        for (i = 0; i < 2; ++i) {
            if (null != (this.currentSeat = this.findSeat(tableIndex, i))) {
                break;
            }
        }

        // Count at 16, with 32-byte records from 20. The count must fit the message: a size of 84
        // allows at most (84 - 20) / 32 = 2 records.
        playerCount = packet.getInt(16);
        if (tableIndex < 0 || tableIndex >= this.seatTable.tables.length
                || playerCount < 0 || playerCount > (packet.messageSize() - 20) / 32) {
            return true;
        }

        // 清除局状态
        this.seatTable.tables[tableIndex].clear();
        this.seatTable.tables[tableIndex].requestRedraw();

        // 读局数据
        offset = new short[playerCount];
        seats = new byte[playerCount];
        int offsetRecord = 20;
        // Record offsets and seat numbers are indexed first, so every player can be matched by
        // seat without rescanning the packet.
        for (i = 0; i < playerCount; ++i) {
            offset[i] = (short) offsetRecord;
            seats[i] = (byte) packet.getInt(offsetRecord);
            offsetRecord += 32;
        }

        if (tableIndex == this.selfPlayer.tableIndex) {
            this.setPaused(false);
        }

        tableList = this.playersByKey.elements();
        while (true) {
            PlayerInfo locPlayerInfo;
            try {
                locPlayerInfo = (PlayerInfo) tableList.nextElement();
            } catch (NoSuchElementException e) {
                if (tableIndex == this.selfPlayer.tableIndex) {
                    this.setPaused(false);
                }
                return true;
            }

            if (locPlayerInfo.tableIndex != tableIndex) {
                continue;
            }
            for (i = 0; i < playerCount; ++i) {
                // A playing player whose seat matches a record takes rank, wins, draws, losses,
                // type and disconnect rate from it. Every player at the table is then reset,
                // updated or not.
                if (locPlayerInfo.seatIndex == seats[i] && locPlayerInfo.status == 2) {
                    short recordOffset = offset[i];
                    locPlayerInfo.rank = packet.getInt(recordOffset + 4);
                    locPlayerInfo.winCount = packet.getInt(recordOffset + 8);
                    locPlayerInfo.drawCount = packet.getInt(recordOffset + 12);
                    locPlayerInfo.loseCount = packet.getInt(recordOffset + 16);
                    locPlayerInfo.typeIndex = packet.getInt(recordOffset + 20);
                    locPlayerInfo.disconnectRate = packet.getInt(recordOffset + 28);
                }
            }

            locPlayerInfo.reset();
        }
    }

    /**
     * 用第二个连接进入选中的服务器，成功后替换主连接
     */
    private void reconnectToAlt() {
        // The old server and room stay live until the alternate link has logged in and entered a
        // room.
        if (resultOk != loginTo(this.pendingServer, true)) {
            GameUtil.showAlert(null, "进入服务器失败,请选择其他的服务器", 1, this.serverForm);
            this.altConnection.closeConnection();
            this.altConnection = null;
            return;
        }

        // The room is picked from the alternate list; a successful entry has already made the
        // alternate link the main one inside parseRoomInfo.
        if (resultOk != enterRoomOn(this.pickRoom(null, true), true)) {
            GameUtil.showAlert(null, "进入服务器失败,请选择其他的服务器", 1, this.serverForm);
            if (this.altConnection != null) {
                this.altConnection.closeConnection();
            }
            this.altConnection = null;
            return;
        }

        // The new server's rooms and identity become current only after the switch has fully
        // succeeded.
        this.gameRooms = this.altRooms;
        this.currentServer = this.pendingServer;
        GameUtil.session.lastServer = this.currentServer.nameBytes;
        GameUtil.session.saveRecord(2);

        this.connection.enableReceive();
        if (null != this.roomScreen.statusBar) {
            this.roomScreen.statusBar.setText(this.currentServer.getName() + ", " + this.currentRoom.label);
        }
        this.world.display.setCurrent(this.roomScreen);
    }

    /**
     * 提示来宾注册新用户名
     */
    public void promptRegister() {
        GameUtil.showPrompt("您是用来宾身份进入的,只能旁观别人游戏,如果您要参加游戏必须注册一个用户名,您现在就要注册新用户名吗?", this, 1, 2);
    }

    private void showPrompt(String message) {
        GameUtil.showPrompt(message, this, 2, 3);
    }

    private void showErrorDialog(String message) {
        GameUtil.showPrompt(message, this, 3, 3);
    }

    /**
     * @param dialogKind 对话框类型
     * @param result     对话框选择的结果
     */
    public void onRangeChanged(int dialogKind, int result) {
        // Dialog kind 5 always exits. Otherwise the result chooses the action: 1 goes back or
        // opens registration, 2 and 3 open the pickers, 5 opens member registration with the
        // stored name, and 6 opens downloadUrl and exits.
        GameUtil.playAlert();

        if (5 == dialogKind) {
            this.world.exitGame();
            return;
        }

        switch (result) {
            case 1:
                if (3 == dialogKind) {
                    new RegisterScreen(this.world, null, this, this.roomScreen).show();
                    break;
                }
                this.world.display.setCurrent(this.roomScreen);
                break;
            case 2:
                this.showServerPicker();
                break;
            case 3:
                this.showRoomPicker();
                break;
            case 5:
                if (3 == dialogKind) {
                    MemberRegisterForm registerScreen = new MemberRegisterForm(
                            this.world, null, this, this.roomScreen);
                    registerScreen.fillFields(GameUtil.session.getUsername(),
                            GameUtil.session.getPassword());
                    this.world.display.setCurrent(registerScreen);
                    break;
                }
                this.world.display.setCurrent(this.roomScreen);
                break;
            case 6:
                UiUtil.openUrl(this.world, this.downloadUrl);
                this.world.exitGame();
                break;
            default:
                break;
        }
    }

    /**
     * 游戏结束后回到房间画布
     */
    public void resumeGame(int code) {
        // Called when a game ends: room scrolling and input come back before the room screen is
        // shown again.
        this.gameStarted = false;
        this.roomScreen.statusBar.startScrolling();
        this.setPaused(false);
        this.world.display.setCurrent(this.roomScreen);
    }

    /**
     * Closes both links, for example on exit; a field already null is skipped.
     */
    public void closeConnections() {
        if (this.connection != null) {
            this.connection.closeConnection();
            this.connection = null;
        }
        if (this.altConnection != null) {
            this.altConnection.closeConnection();
            this.altConnection = null;
        }
    }

    /**
     * The flag is kept even before the room screen exists, so later code can read it.
     */
    private void setPaused(boolean paused) {
        this.paused = paused;
        if (this.roomScreen != null) {
            this.roomScreen.setPaused(this.paused);
        }
    }

    /**
     * 显示房间选择界面
     */
    protected void showRoomPicker() {
        if (this.roomForm == null) {
            this.roomForm = new Form("更换游戏房间");
            this.roomForm.addCommand(this.enterCommand);
            this.roomForm.addCommand(this.backCommand);
            this.roomForm.setCommandListener(this);
        }
        // Both commands are removed, then the one matching inRoom is added back, so the form never
        // shows both.
        this.roomForm.removeCommand(this.backCommand);
        this.roomForm.removeCommand(this.exitCommand);
        this.roomForm.addCommand(this.inRoom ? this.backCommand
                : this.exitCommand);

        // Rebuilt each time so the selection follows the current room. selectedRoomIndex records
        // it for comparison in onEnterSelected.
        this.roomForm.deleteAll();
        this.roomChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);

        int i;
        for (i = 0; i < this.gameRooms.length; ++i) {
            this.roomChoice.insert(i, this.gameRooms[i].getTitle(), null);
            if (this.gameRooms[i] == this.currentRoom) {
                this.roomChoice.setSelectedIndex(i, true);
                this.selectedRoomIndex = i;
            }
        }
        // With more than one server, an extra last item opens the server picker instead of naming
        // a room.
        if (this.serverEntries.length > 1) {
            this.roomChoice.insert(i, "换服务器", null);
        }

        this.roomForm.append(this.roomChoice);
        this.world.display.setCurrent(this.roomForm);
    }

    private void onEnterSelected() {
        // Switching rooms is refused while the local player sits at a table or has a seat request
        // pending.
        if (this.inRoom && (0 <= this.selfPlayer.tableIndex || 0 <= this.pendingPlayer.tableIndex)) {
            GameUtil.showAlert(null, "您坐在凳子上或旁观时不可以换房间!", 1, this.roomScreen);
        } else if (this.roomChoice.getSelectedIndex() == this.roomChoice.size() - 1 && this.serverEntries.length > 1) {
            this.showServerPicker();
        } else {
            // Choosing the room already occupied just returns to it without any traffic.
            if (this.inRoom && this.selectedRoomIndex == this.roomChoice.getSelectedIndex()) {
                this.world.display.setCurrent(this.roomScreen);
                return;
            }
            GameUtil.showMessage(null, "正在进入房间...", 2);
            new NotifyThread(this, 4, null).start();
        }
    }

    /**
     * 显示服务器选择界面
     */
    private void showServerPicker() {
        // The server list is built only on first use, so later calls only reset commands and the
        // selection.
        if (null == this.serverForm) {
            this.serverForm = new Form("换游戏服务器");

            this.serverForm.addCommand(this.enterCommand);
            this.serverForm.addCommand(this.backCommand);
            this.serverForm.setCommandListener(this);

            this.serverChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
            for (int i = 0; i < this.serverEntries.length; ++i) {
                this.serverChoice.insert(i, this.serverEntries[i].getDisplayName(), null);
            }
            this.serverForm.append(this.serverChoice);
        }

        this.serverForm.removeCommand(this.backCommand);
        this.serverForm.removeCommand(this.exitCommand);
        this.serverForm.addCommand(this.inRoom ? this.backCommand : this.exitCommand);

        for (int i = 0; i < this.serverEntries.length; ++i) {
            if ((this.serverEntries[i]) == this.currentServer) {
                this.serverChoice.setSelectedIndex(i, true);
            }
        }

        this.world.display.setCurrent(this.serverForm);
    }

    /**
     * @param b true 时用刚注册的用户名重新进入当前服务器，否则进入选中的服务器
     */
    protected void onServerChosen(boolean b) {
        // True re-enters the current server after registration. Choosing the current server in the
        // list just returns to the room.
        if (b) {
            this.pendingServer = this.currentServer;
            GameUtil.showMessage(null, "正在用您刚注册的用户名重新进入服务器,\n请稍候...", 2);
        } else {
            this.pendingServer = this.serverEntries[this.serverChoice.getSelectedIndex()];
            if (this.pendingServer == this.currentServer) {
                if (this.roomScreen != null) {
                    this.world.display.setCurrent(this.roomScreen);
                }
                return;
            }
            GameUtil.showMessage(null, "正在进入服务器,请稍候...", 2);
        }

        new NotifyThread(this, 5, null).start();
    }

    public void commandAction(Command command, Displayable displayable) {
        GameUtil.playAlert();
        // Enter is routed by which form is showing. Back from the server list goes to the room
        // list when no room has been entered yet, since there is no room screen to show.
        if (command == this.enterCommand) {
            if (displayable == this.roomForm) {
                this.onEnterSelected();
            } else if (displayable == this.serverForm) {
                this.onServerChosen(false);
            }
        } else if (command == this.backCommand) {
            if (!this.inRoom && displayable == this.serverForm) {
                this.world.display.setCurrent(this.roomForm);
            } else {
                this.world.display.setCurrent(this.roomScreen);
            }
        } else if (command == this.exitCommand) {
            this.world.exitGame();
        }
    }
}
