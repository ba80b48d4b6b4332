/*
 * Handles the network side of chat. connect opens a GameClient socket, sends a fixed handshake and
 * then a login packet whose layout depends on the extendedProtocol and compactMode flags, and
 * reads the user list from the reply. onPacket dispatches text, join and leave packets by code,
 * and onTick sends a heartbeat once more than 59 seconds have passed. The users vector and self
 * are shared with ChatRoom, which reads them to look up users; each change here is mirrored into
 * the view through addUser, removeUser and appendLog, and a closed connection makes the view
 * reconnect.
 */
package chat;

import game.PlayerStats;

import java.util.Vector;

import gui.AccountRecord;
import gui.ByteBlock;
import gui.GameClient;
import gui.GameListener;
import gui.GameUtil;

/**
 * 聊天控制器 负责聊天通信的连接网络等事务，如连接，接收处理等
 *
 */
public class ChatSession implements GameListener {
    /**
     * Session users in arrival order; after a login reply, self is the first element.
     */
    public Vector users;
    /**
     * The local user, refilled from the login data on every connect.
     */
    public PlayerStats self;
    private ChatRoom chatView;
    private GameClient socket;
    /**
     * Time in milliseconds of the last connect or heartbeat, which onTick compares against.
     */
    private long lastPing;
    /**
     * Copied from the login record on each connect; it changes the login layout and which fields
     * readUser expects, as does compactMode.
     */
    private boolean extendedProtocol;
    private boolean compactMode;
    public static final String[] phrases = {
        ":-)",  ":-(",  "你好!",  "大家好!",  "快点,快点!",
        "你玩得真好!",  "你水平太臭了!",  "果然是高手,佩服!",  "别理我,烦着呢!",
        "好的,我知道了!",  "我先走了,再见!"
    };

    /**
     * 构造函数
     * @param view 聊天显示界面
     */
    public ChatSession(ChatRoom view) {
        chatView = view;
        users = new Vector(3);
        // Created once and reused across reconnects, since fillSelf overwrites its fields each
        // time.
        self = new PlayerStats();
        socket = null;
    }


    /**
     * 根据用户提供的登录信息连接服务器
     *
     * @param loginInfo
     *            用户登录信息
     * @param serialNumber
     *            登录流水号
     * @param sendBuffer
     *            连接后要发送的数据
     * @return 连接结果
     */
    public boolean connect(AccountRecord loginInfo, int serialNumber, byte[] sendBuffer) {
        // The flags are copied first because sendLogin and readUser depend on them.
        extendedProtocol = loginInfo.extendedProtocol;
        compactMode = loginInfo.compactMode;
        fillSelf(loginInfo, sendBuffer, self);
        lastPing = System.currentTimeMillis();

        // Any previous socket is closed before the new one is created, so a reconnect does not
        // leave the old connection open.
        if(socket != null)
            socket.closeConnection();
        socket = new GameClient();
        socket.setListener(this);

        // The steps run in order, and the first failure returns false; the socket field stays set,
        // so disconnect still closes it.
        if (!openSocket(loginInfo))
            return false;

        if (!sendHandshake())
            return false;

        if (!sendLogin(loginInfo, serialNumber, sendBuffer))
            return false;

        return true;
    }

    /**
     * 根据用户信息连接服务器
     *
     * @param loginInfo
     *            登录信息
     * @return 是否成功
     */
    private boolean openSocket(AccountRecord loginInfo) {
        final String header = "socket://";
        String port = Integer.toString(loginInfo.chatPort);
        String server = GameUtil.readString(loginInfo.chatHostBlock);

        String url = new StringBuffer().append(header).append(
                server).append(":").append(port).toString();
        return socket.openUrl(url);
    }

    /**
     * 发送握手协议包
     *
     * @return 成功与否
     */
    private boolean sendHandshake() {
        // Fixed 20-byte packet: four ints at offsets 0, 4, 8 and 12 and two shorts at 16 and 18,
        // sent as is.
        ByteBlock packet = new ByteBlock(20);
        packet.putInt(0, 777);
        packet.putInt(4, 12);
        packet.putInt(8, -2147352571);
        packet.putInt(12, 0);
        packet.putShort(16, (short)0x3a8);
        packet.putShort(18, (short)11);

        return socket.send(packet.getData(), 0, 20);
    }

    /**
     * 发送登录用户信息包
     *
     * @param loginInfo
     *            登录信息
     * @param serialNumber
     *            发送的登录流水号
     * @param sendBuffer
     *            登录成功后要发送的数据内容
     * @return 成功与否
     */
    private boolean sendLogin(AccountRecord loginInfo, int serialNumber,
            byte[] sendBuffer) {
        int opcode = 0;
        boolean ok = false;

        // The packet is 748 bytes, plus 20 with the extended protocol and minus 24 in compact
        // mode; with both flags set it is 744.
        int size = 748;
        if (extendedProtocol)
            size += 20;
        if (loginInfo.compactMode)
            size -= 24;

        ByteBlock packet = new ByteBlock(size);
        packet.putInt(0, 0x305);
        // The length field excludes the 8-byte header of opcode and length.
        packet.putInt(4, size - 8);
        packet.putInt(8, serialNumber);
        packet.writeBytes(12, loginInfo.sessionBlock, 40);
        packet.writeBytes(116, loginInfo.passwordBlock, 16);
        // An extra block starts at 648, and its first int gives its size: 100 with the same +20
        // and -24 adjustments, so the block ends exactly at the packet end (648+100=748).
        int offset = 648;
        int extraDataSize = 100;
        if (extendedProtocol)
            extraDataSize += 20;
        if (loginInfo.compactMode)
            extraDataSize -= 24;
        packet.putInt(offset, extraDataSize);
        offset += 4;

        // Writes 5 for extended only, 3 for compact only, and 4 when both or neither flag is set.
        if (!loginInfo.compactMode && loginInfo.extendedProtocol)
            opcode = 5;
        else if (loginInfo.compactMode && !loginInfo.extendedProtocol)
                opcode = 3;
            else
                opcode = 4;

        packet.putInt(offset, opcode);
        offset += 4;
        // Writes the ints 20 and 20, then 16 with the extended protocol, then 16, then 20 unless
        // in compact mode, before the name and nickname blocks.
        packet.putInt(offset, 20);
        offset += 4;
        packet.putInt(offset, 20);
        if (extendedProtocol) {
            offset += 4;
            packet.putInt(offset, 16);
        }
        offset += 4;
        packet.putInt(offset, 16);
        offset += 4;
        if (!loginInfo.compactMode) {
            packet.putInt(offset, 20);
            offset += 4;
        }
        packet.writeBytes(offset, loginInfo.nameBlock, 20);
        offset += 20;
        packet.writeBytes(offset, loginInfo.nicknameBlock, 20);
        offset += 20;
        if (extendedProtocol) {
            packet.writeBytes(offset, loginInfo.typeNameBlock, 16);
            offset += 16;
        }

        // The rank goes in as decimal text; the caller's extra data follows 16 bytes later, and
        // only when not in compact mode.
        byte[] strSize = GameUtil.toBytes(Integer.toString(loginInfo.rank));
        packet.writeBytes(offset, strSize, strSize.length);
        if (!loginInfo.compactMode && sendBuffer != null) {
            packet.writeBytes(offset + 16, sendBuffer, sendBuffer.length);
        }
        if (!socket.sendRequest(packet, 0x8000033a))
            return false;

        ByteBlock response = socket.replyPacket;

        // With no reply, the default 0x20 has low byte 0x20, so the switch falls to default and
        // login reports failure; only a low byte of 1 parses the user list.
        opcode = 0x20;
        if (response != null)
            opcode = response.getInt(8);

        switch (opcode & 0xff) {
        case 1:
            ok = handleUserList(response);
            break;
        default:
            break;
        }

        // Receiving is enabled whether or not the login succeeded.
        socket.enableReceive();
        return ok;
    }

    /** 断开socket连接 */
    public void disconnect() {
        // Nulling the socket makes onTick skip the heartbeat and lets the next connect start
        // without closing anything.
        if (socket != null) {
            socket.closeConnection();
            socket = null;
        }
    }

    /**
     * 处理收到的数据包内容
     *
     * @param code
     *            指令
     * @param packet
     *            数据包
     * @return 处理成功与否
     */
    public boolean onPacket(int code, ByteBlock packet) {
        boolean ok = false;

        // Unknown codes return false and are otherwise ignored.
        switch (code) {
        case 0x80000308://收到了发送的短信
            ok = handleTextMessage(packet);
            break;

        case 0x80000334://处理有用户离开的消息
            ok = handleUserLeave(packet);
            break;

        case 0x8000033b://处理有用户加入的消息
            ok = handleUserJoin(packet);
            break;

        default:
            break;
        }

        return ok;
    }
    /**
     * 处理系统消息
     *
     */
    public void onNotice(int code, String msg) {
    }
    /** 处理断开消息 */
    public void onClosed() {
        // A closed connection triggers a full reconnect through the view, which clears the room
        // and starts a new connect thread.
        chatView.setActive(true);
    }
    /** 发送一个心跳消息
     *
     */
    public void onTick(long tick) {
        // Example: lastPing 0 and tick 60000 give a delta of 60000, over 59000, so a heartbeat
        // goes out and lastPing becomes 60000; lastPing advances even when there is no socket.
        final long min = 59 * 1000;
        long delta = tick - lastPing;
        if (delta > min) {
            if(socket != null)
                socket.sendHeartbeat();

            lastPing = tick;
        }
    }

    /**
     * 处理发送的短信
     *
     * @param packet
     *            短信的数据包
     * @return 处理结果,为真表示成功
     */
    private boolean handleTextMessage(ByteBlock packet) {
        boolean ok = false;
        int value = 0;
        // The body starts at 52 with four ints, and only the third, the text length, is kept.
        int offset = 52;
        value = packet.getInt(offset);
        offset += 4;
        value = packet.getInt(offset);
        offset += 4;
        int len = packet.getInt(offset);
        offset += 4;
        value = packet.getInt(offset);
        offset += 4;
        // The length must fit in the bytes after the header, so a negative or oversized value
        // drops the message.
        if (len < 0 || len > packet.getData().length - offset)
            return ok;
        // The sender name is read at offset 12 and gets a colon only when non-empty, giving lines
        // of the form "name:text".
        String sendName = packet.decodeString(12);
        if (null != sendName && sendName.length() != 0)
            sendName += ":";
        byte[] data = new byte[len];
        packet.readBytes(offset, data, len);
        String msg = GameUtil.readString(data);
        String text = sendName + msg;
        //end of message
        text += "\n";

        chatView.appendLog(text);
        // Event code 1 tells the game canvas that a new chat line arrived.
        chatView.game.onChatEvent(1);

        return ok;
    }

    /**
     * 发送短信
     *
     * @param txt
     *            短信内容
     * @return 发送成功与否
     */
    public boolean sendText(String txt) {
        int opcode = 0x80000308;
        int size = 0;
        int index = 0;
        int subType = 0;

        byte[] strBytes = GameUtil.toBytes(txt);

        // Layout: opcode at 0, length at 4 (size minus 12), name bytes at 12, real-name bytes at
        // 32, then the ints 0, 1 and the text length at 52, 56 and 60, a zero at 64, and the text
        // at 68. A 5-byte text gives size 73 and a length field of 61.
        size = 52 + 4 + 4 + 4 + 4 + strBytes.length;
        ByteBlock packet = new ByteBlock(size);
        packet.putInt(index, opcode);
        index += 4;
        packet.putInt(index, size - 12);
        index += 8;
        packet.writeBytes(index, self.nameBytes, self.nameBytes.length);
        index = 32;
        packet.writeBytes(index, self.realNameBytes, self.realNameBytes.length);
        index = 52;
        packet.putInt(index, subType);
        index += 4;
        subType = 1;
        packet.putInt(index, subType);
        index += 4;
        packet.putInt(index, strBytes.length);
        index += 4;
        packet.putInt(index, 0);
        index += 4;
        packet.writeBytes(index, strBytes, strBytes.length);

        // The own line goes into the log only after a successful send, using the nickname and the
        // text with any target prefix.
        boolean ok = socket.send(packet.getData(), 0, size);
        if (ok) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(self.nickname).append(":").append(txt).append("\n");

            chatView.appendLog(buffer.toString());
        }

        return ok;
    }

    /**
     * 处理有用户加入聊天室的事件
     *
     * @param packet
     *            用户加入数据包
     * @return 处理结果
     */
    private boolean handleUserJoin(ByteBlock packet) {
        int offset = 0;
        int fieldCount = 0;
        PlayerStats user = null;

        // A join packet holds the field count at 12 and one user record starting at 16.
        offset = 12;
        fieldCount = packet.getInt(offset);
        //read user
        offset = 16;
        user = new PlayerStats();
        offset = readUser(packet, offset, fieldCount, user);
        users.addElement(user);
        chatView.addUser(user);

        return true;
    }
    /**
     * 处理接收到的用户列表
     * @param packet
     * @return 处理结果
     */
    private boolean handleUserList(ByteBlock packet) {
        int offset = 0;
        int userCount = 0;
        int fieldCount = 0;
        PlayerStats user = null;

        // A list packet holds the user count at 12 and the field count at 16, with records
        // starting at 20.
        offset = 12;
        //user num
        userCount = packet.getInt(offset);
        offset += 4;
        fieldCount = packet.getInt(offset);
        offset += 4;

        // The vector and the view both get self first, so the local user heads both lists after
        // each login.
        users.removeAllElements();
        users.addElement(self);
        chatView.addUser(self);

        for (int index = 0; index < userCount; index++) {
            user = new PlayerStats();
            offset = readUser(packet, offset, fieldCount, user);
            users.addElement(user);
            chatView.addUser(user);
        }

        return true;
    }
    /**
     * 该用户离开
     * @param packet
     * @return 处理结果
     */
    private boolean handleUserLeave(ByteBlock packet) {
        int offset = 0;
        PlayerStats user = null;
        String name = "";

        offset = 12;
        // The leaving user is matched by nickname, and the view entries are removed by that same
        // nickname.
        name = packet.decodeString(offset);

        for (int index = 0; index < users.size(); index++) {
            user = (PlayerStats) users.elementAt(index);
            if (name.compareTo(user.nickname) == 0) {
                chatView.removeUser(user);
                users.removeElementAt(index);
            }
        }
        return true;
    }

    /**
     * Reads one user record and returns the offset just past it. Field numbers advance as fields
     * are considered. With fieldCount 3 and neither flag set, name, real name and score are read
     * and the watched name is not. With the extended protocol, the contact string is always read
     * and uses up number 3, so score is then skipped.
     */
    private int readUser(ByteBlock packet, int offset, int fieldCount,
            PlayerStats controller) {
        int field = 1;
        int size = 0;

        // skip the two leading strings
        size = packet.stringLength(offset);
        offset += size;
        size = packet.stringLength(offset);
        offset += size;
        if (fieldCount >= field++) {
            // The name is copied as a fixed 20-byte block, but the offset advances by the string's
            // encoded length.
            packet.readBytes(offset, controller.nameBytes, 20);
            controller.nickname = GameUtil.readString(controller.nameBytes);
            offset += packet.stringLength(offset);
        }
        if (fieldCount >= field++) {
            controller.realName = packet.decodeString(offset);
            offset += packet.stringLength(offset);
        }
        if (extendedProtocol) {
            controller.contact = packet.decodeString(offset);
            offset += packet.stringLength(offset);
            field++;
        }

        if (fieldCount >= field++) {
            String score = packet.decodeString(offset);
            controller.score = Integer.parseInt(score);
            offset += packet.stringLength(offset);
        }
        if (!compactMode) {
            if (fieldCount >= field++) {
                controller.watchedName = packet.decodeString(offset);
                offset += packet.stringLength(offset);
            }
        }

        // After the optional fields come 2 skipped bytes, a status byte and an int slot, then two
        // strings that are skipped.
        offset += 2;
        controller.status = packet.getByte(offset++);
        controller.slot = packet.getInt(offset);
        offset += 4;

        offset += packet.stringLength(offset);
        offset += packet.stringLength(offset);

        return offset;
    }

    /**
     * 根据登录信息和附加发送的数据,生成当前用户对象
     *
     * @param loginInfo
     *            登录信息
     * @param sendBuffer
     *            用户附加信息或者用户要跟服务器交换的数据
     * @param controller
     *            输出参数,存放生成的用户对象
     */
    private void fillSelf(AccountRecord loginInfo, byte[] sendBuffer,
            PlayerStats controller) {
        // watchedName starts empty so that, without extra data, the local user shows the playing
        // icon.
        controller.watchedName = "";

        // Copies only as many bytes as the target arrays hold.
        System.arraycopy(loginInfo.nameBlock, 0, controller.nameBytes, 0,
                controller.nameBytes.length);

        System.arraycopy(loginInfo.nicknameBlock, 0, controller.realNameBytes, 0,
                controller.realNameBytes.length);
        // nickname comes from the name block and realName from the nickname block; user matching
        // in ChatRoom and handleUserLeave uses nickname.
        controller.nickname = GameUtil.readString(loginInfo.nameBlock);
        controller.realName = GameUtil.readString(loginInfo.nicknameBlock);
        controller.score = loginInfo.rank;
        controller.slot = loginInfo.points;

        // Extra data, when given, is read as the watched name, and when that text is non-empty the
        // local user is listed with the watch icon.
        if (sendBuffer != null)
            controller.watchedName = GameUtil.readString(sendBuffer);
    }
}
