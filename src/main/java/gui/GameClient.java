/*
 * Frames a socket byte stream into messages with an 8-byte header (int id, int body size), or a
 * 12-byte header when the id's top bit is set, and either dispatches each message or captures it
 * as a reply. processInput adds bytes to inBytes and calls parseMessages, which consumes one
 * complete message per call and shifts the remaining bytes down. sendRequest can block its caller,
 * polling every 100 ms for up to 120 s, until the receiving side copies the message with the
 * expected id into replyPacket. Receiving then stays disabled until the caller enables it again,
 * as joinRoom does.
 */
package gui;

public class GameClient extends SocketLink
{
	// 网络消息接收缓冲
	private ByteBlock inPacket;
	// 同步请求的响应缓冲
	public ByteBlock replyPacket;
	// 接收缓冲的数据数组
    private byte[]	inBytes;
    private int inLength;
	private boolean waitState = false;
	// 提示服务器状态信息
	private int status = 0;
	// 提示信息
	private String notice;
	// 当框架发送请求等待响应时为TRUE
	private boolean waitingReply = false;
	// 当框架收到期望响应时为TRUE
	private volatile boolean replyReceived = false;
	// 当前期望对方响应时候的ID
	private int expectedReplyId = 0;
	// 响应缓冲的数据数组
	private byte[] replyBytes;
	// 系统就绪标志，如果为TRUE表示系统处于游戏结束的等待状态
	private boolean ready = true;

	/**
	 * Buffers of 2048 bytes are allocated only on the first open.
	 */
	public boolean openUrl(String url)
	{
		if(null == inPacket)
			if(false == allocate(2048))
				return false;
		return super.openUrl(url);
	}

	public boolean allocate(int buffSize) 
	{
		inPacket = new ByteBlock(buffSize);
		replyPacket = new ByteBlock(buffSize);
	    if(null != inPacket && null != replyPacket)
	    {
	    	inBytes = inPacket.getData();
	    	replyBytes = replyPacket.getData();
	    	inLength = 0;
	    	waitingReply = false;
			waitState = false;
	    	return true;
	    }
	    return false;
	}

	/**
	 * A message already buffered is parsed before any read, and more bytes are read only when none
	 * is complete; returns whether bytes remain buffered, so the caller can call again.
	 */
	protected boolean processInput() 
	{
		if(inLength >= 8)
		{
			if(parseMessages())
				return inLength > 0;
		}
		if(null == input)
			return false;
		// Reads at most the free space left after the buffered bytes.
		int curLen = inBytes.length - inLength;
		int byteCount = receive(inBytes, inLength, curLen);
		if(-1 == byteCount)
		{
			// A result of -1 ends the stream; onClosed fires only if receiving was still on and
			// the link was not already stopped, and setting stopped prevents a repeat.
			if(receiving && (!this.stopped) && listener != null)
				listener.onClosed();
			receiving = false;
			stopped = true;
			return false;
		}
		inLength += byteCount;
		parseMessages();
		return inLength > 0;
	}

	/**
	 * Returns true only when one whole message was consumed; false means more bytes are needed,
	 * the buffer was grown, or a bad size cleared the buffer. Example: id 5 and size 20 give an
	 * 8-byte head and a 28-byte message; with 30 bytes buffered, 2 bytes shift to the front.
	 */
	private boolean parseMessages()
	{
		int msgID = 0;
		int msgSize = 0;
		int headSize = 0;
		int msgLength = 0;

		if(inLength < 8)
			return false;

		msgID = inPacket.getInt(0);
        if (0 != (msgID & 0x80000000)) {
            headSize = 12;
        } else {
            headSize = 8;
        }

        msgSize = inPacket.getInt(4);
        msgLength = msgSize + headSize;
        // A negative size, or one large enough that msgSize + headSize overflows below headSize,
        // discards everything buffered.
        if (msgSize < 0 || msgLength < headSize) {
            inLength = 0;
            return false;
        }
        if (inLength < msgLength) {
            // Grows the buffer to exactly the message length and keeps the partial bytes, so later
            // reads can complete the message.
            if (msgLength > inBytes.length) {
                ByteBlock buff = inPacket;
                inPacket = new ByteBlock(msgLength);
                if (null == inPacket) {
                    inPacket = buff;
                    return false;
                }
                inBytes = inPacket.getData();
                System.arraycopy(buff.getData(), 0, inBytes, 0, inLength);
                buff = null;
            }
            return false;
        }
        
        boolean dispatchMsg = true;
        // While a synchronous request waits, the matching message is copied whole, header
        // included, into replyBytes instead of being dispatched.
        if(waitingReply && 0 != expectedReplyId)
        {
        	if(msgID == expectedReplyId)
        	{
        		dispatchMsg = false;
        		if (msgLength > replyBytes.length) {
                    ByteBlock buff = replyPacket;
                    replyPacket = new ByteBlock(msgLength);
                    if (null == replyPacket) {
                        replyPacket = buff;
                        return false;
                    }
                    replyBytes = replyPacket.getData();
                    buff = null;
                }
                System.arraycopy(inBytes, 0, replyBytes, 0, msgLength);
                // Receiving stops before the waiting caller is released; the caller enables it again.
                disableReceive();
                // Set last, because the waiting thread reads replyPacket as soon as this flag
                // changes.
                replyReceived = true;
        	}
        }
        if(dispatchMsg)
        	dispatchMessage();
        
        // Moves any bytes of the next message to the front, so each header is read at offset 0.
        inLength -= msgLength;
        if (inLength > 0)
            System.arraycopy(inBytes, msgLength, inBytes, 0, inLength);
		// 本次收发成功
		return true;
	}

	/**
	 * A responseID of -1 sends without waiting; 0 waits for the request id with its top bit set,
	 * so 512 waits for 512 | 0x80000000; any other value waits for that exact id. Returns false on
	 * a failed send or a timeout.
	 */
	public boolean sendRequest(ByteBlock request, int responseID)
	{
		int headSize = 0;
		int msgID = 0;
		int msgSize = 0;
		int sendSize = 0;
		boolean waitReply = responseID != -1;
		int maxWaitMillis = 120000;
		
        msgID = request.getInt(0);
        if (0 != (msgID & 0x80000000)) {
            headSize = 12;
        } else {
            headSize = 8;
        }
        msgSize = request.getInt(4);
        sendSize = msgSize + headSize;
        // The wait is set up before sending, so a fast reply is already expected when it arrives.
        if(waitReply)
        {
        	if(0 == responseID)
        		responseID = msgID | 0x80000000;
        	waitingReply = true;
        	expectedReplyId = responseID;
        	replyReceived = false;
        }
		if(false == send(request.getData(), 0, sendSize)) {
			waitingReply = false;
			expectedReplyId = 0;
			return false;
		}
		if(!waitReply)
		    return true;

		// Counts 100 ms sleeps; the loop gives up after 1201 ticks, when i * 100 first exceeds
		// 120000.
		int i = 0;
        while(!replyReceived) {
            try {
                Thread.sleep(100L);
                i += 1;
            }
            catch (Exception ex) {
            }
            if (i * 100 > maxWaitMillis)
                break;
		}
        // The wait state is cleared after both a reply and a timeout.
        waitingReply = false;
        replyReceived = false;
        expectedReplyId = 0;
        if (i * 100 > maxWaitMillis) {
            //Waitting Timeout
            return false;
        }

		return true;
	}

	/**
	 * Seats above 7 are rejected before connecting. The request has id 512 and a 108-byte body
	 * holding the name, session and room name blocks, the table index, the seat and a trailing
	 * constant.
	 */
	public ByteBlock joinRoom(AccountRecord account)
	{
		if(account.seat > 7)
			return null;
		//	首先连接服务器
		if(false == openHost(account.serverAddress, false))
			return null;
		ByteBlock message = new ByteBlock(116);
		message.putInt(0, 512);
		message.putInt(4, 108);
		message.writeBytes(8, account.nameBlock, 20);
		message.writeBytes(28, account.sessionBlock, 40);
		message.writeBytes(68, account.roomNameBlock, 40);
		message.putInt(108, account.tableIndex);
		message.putShort(110, (short)account.seat);
		message.putInt(112, 7);
		//	发送登录请求,等待服务器响应
		if(false == sendRequest(message, 0))
			return null;
		// The reply status is the int just past the 8-byte header; only a low byte of 1 counts as
		// success, and the default of 2 makes a missing buffer read as failure.
		int reply = 2;
		if(replyPacket != null)
			reply = replyPacket.getInt(8);
		boolean success = false;
		switch(reply & 0xff)
		{
		case 1:
			success = true;
			break;
		default:
			break;
		}
		// Receiving was disabled when the reply arrived, so it is enabled again here whether or
		// not the join succeeded.
		enableReceive();
		return success ? replyPacket : null;
	}

	/**
	 * The handled ids shown here end dispatch; the kick id and unmatched ids go on to
	 * listener.onPacket, where an exception becomes false.
	 */
	public boolean dispatchMessage()
	{
		int msg = inPacket.getInt(0);
		switch(msg)
		{
		case -2147483134:
			handleKick();
			break;
		case -2147483111:
			return handleRoundEnd();
		case -1:
			handleRoomMessage();
			return true;
		case 352:
			return true;
		case 557:
			// A nonzero int after the header sets ready.
			ready = inPacket.getInt(8)!=0;
			return true;
		default:
			break;
		}

		/*	传出消息交给监听器处理	*/
		if(listener != null)
		{
			try{
				return listener.onPacket(msg, inPacket);
			}
			catch(Exception e) {
				return false;
			}
		}
		return false;
	}
	
	public boolean isReady() 
	{
		return ready;
	}

	/**
	 * Sends a header-only message with id 513 and size 0; it is skipped with no output stream, and
	 * a failed send is ignored.
	 */
	public void sendHeartbeat() 
	{
		if(null == output)
			return;
		ByteBlock message = new ByteBlock(8);
		message.putInt(0, 513);
		message.putInt(4, 0);
		if(false == send(message.getData(), 0, 8))
			return;
	}

	/**
	 * Reads an error code at offset 8 and a 20-byte player name at offset 12, maps the code to a
	 * status number and notice text, and reports both to the listener.
	 */
	private boolean handleRoomMessage()
	{
		int errorcode = inPacket.getInt(8);
		String playerName=inPacket.readString(12, 20);
		
		switch(errorcode)
		{
        case 1:
        	status = 1;
            notice = "[" + playerName + "]" + "已强行退出游戏,游戏结束.";
			break;
        case 2:
        	status = 2;
            notice = "有人用您的名字进了游戏室," +
            		"请保护好您的密码.\n" +
            		"您的连接已经被服务器断开.";
			break;
        case 4:
        	status = 3;
            byte playerKey[] = new byte[20];
            inPacket.readBytes(12, playerKey, 20);
            // When GameUtil.matchesKey accepts the name bytes, the notice is about this player;
            // otherwise it names the other player.
            if (GameUtil.matchesKey(playerKey)) {
            	notice = "您的游戏室已经与服务器失去联系,游戏无法继续进行.";
            } else {
            	notice = "[" + inPacket.decodeString(12) + "]的游戏室已经与服务器失去联系,游戏无法继续进行.";
            }
			break;
        case 8:
        	status = 4;
        	notice = "[" + playerName + "]" + "与游戏服务器失去联系," +
        		"可能已经断线,游戏结束.";
			break;
        case 16777215:
        	status = 11;
        	notice = "与服务器失去联系,可能连接被服务器中断.";
        	break;
        default:
        	status = 0;
        	notice = "出现未知错误,游戏结束.\n错误号=" 
        		+ errorcode;
        	break;
		}
		if(listener != null) {
			listener.onNotice(status, notice);
		}
        return true;
	}

	/**
	 * 处理玩家离开游戏的消息
	 */
	private boolean handleKick()
	{
		String playerName=inPacket.readString(12, 20);
        notice = "[" + playerName + "]" + "已经退出该游戏,游戏结束.";
        // The connection is closed before the listener is notified.
        closeConnection();
        //发出系统消息标记,通知UI层提示用户
        status = 5;
        if(listener != null) {
			listener.onNotice(status, notice);
		}
        return true;
	}

	/**
	 * 处理本局结束消息
	 */
	private boolean handleRoundEnd()
	{
    	// Sets ready, and uses the text at offset 16 when the body is longer than 4 bytes,
    	// otherwise a default line, sent as notice 10.
    	String str;
        ready = true;
        int bodyLength= inPacket.getInt(4);
        if(bodyLength > 4)
            str = GameUtil.readStringAt(inPacket.getData(), 16);
        else
        	str = "本局比赛结束,请退出游戏!";
		if(listener != null) {
			listener.onNotice(10, str);
		}
        return true;
	}
}
