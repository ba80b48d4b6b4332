package gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;
import room.PlayerInfo;

/**
 * Static helpers and shared state. world, dialogs, prompt and session must be assigned before the
 * methods that use them.
 */
public class GameUtil {

	public static GLWorld world=null;
	public static RecordSettings session=null;
	public static MessageDialog dialogs;
	public static PromptDialog prompt;
	public static boolean guest=false;
        public static Image image;

	private GameUtil() {}

        /**
         * Play an alert.
         */
	public static void playAlert() {
		// Silent when sound is turned off in the settings.
		if (RecordSettings.soundOn)
			UiResources.playAlertSound(0);
	}
	
        /**
         * Check match the user's key.
         * @param name the bytes to compare with the session's username data
         * @return true if the username can pass the test, otherwise false
         */
	public static	boolean matchesKey(byte[] name) {
		// True only when both arrays match up to the zero terminator of the session's username
		// data.
		if (0==compareBytes(session.getUsernameData(),name)) {
			return true;
		}
		return false;
	}
        
        /**
         * Hash a zero-terminated byte array to an Integer.
         */
	public static Integer hashBytes(byte[] key) {
		int sum=0;
		int len=0;
		int base=31;
		while (key[len++]!=0);
		len--;
		if (0==len) return new Integer(0);
		// Base-31 polynomial, first byte most significant: {1,2,0} gives 1*31+2 = 33. Bytes are
		// signed, and the sum wraps on int overflow.
		for (int i=0;i<len;sum+=key[i]*pow(base, len-1-i),i++);
		return new Integer(sum);
	}
        
        /**
         * Get the integer power of a number
         * @param base
         * @param pow
         * @return the result
         */
	public static int pow(int base,int pow) {
		// A zero base gives 0 even when pow is 0; a negative pow gives 1.
		if (0==base) return 0;
		if (0==pow) return 1;
		int a=1;
		for (int i=0;i<pow;i++) {
			// For example, pow(2,3) = 8; large results wrap silently.
			a*=base;
		}
		return a;
	}
        
        /**
         * Compare the list to the anotherList.
         * @param list
         * @param anotherList
         * @return the difference of the first differing bytes, or 0 if equal
         */
	public static int compareBytes(byte[] list,byte[] anotherList) {
		int i=0;
		try {
			// Stops at the first zero in list or at the first mismatch; the result is the signed
			// byte difference there.
			while (0!=list[i]) {
				if (list[i]!=anotherList[i]) {
					break;
				}
				i++;
			}
			return list[i]-anotherList[i];
		} catch (ArrayIndexOutOfBoundsException e) {		
			return list[i-1]-anotherList[i-1];
		}		
	}
        
        /**
         * Checks whether two arrays hold the same bytes.
         */
	public static boolean bytesEqual(byte[] data1,byte[] data2) {
		// Unlike compareBytes, this compares the whole arrays, zero bytes included.
		if (data1.length!=data2.length) return false;
		for(int i=0;i<data1.length;i++) {
			if (data1[i]!=data2[i]) return false;
		}		
		return true;
	}
	
        /**
         * Show an alert
         * @param title   the title
         * @param message the content
         * @param commands 1 adds a back command, 3 an exit command, any other value none
         * @param returnTo the return form
         */
	public static void showAlert(String title,String message,int commands,Displayable returnTo) {		
		dialogs.show(title, message,commands,returnTo);
	}
        
        /**
         * Show a message
         * @param title   the title
         * @param message the content
         * @param commands 1 adds a back command, 3 an exit command, any other value none
         */
	public static void showMessage(String title,String message, int commands) {
		dialogs.show(title, message,commands,null);
	}
        
        /**
         * show a info to the gamer
         * @param title   the title
         * @param message the content
         */
	public static void showInfo(String title,String message) {
		dialogs.show(title, message,1,null);
	}
	
        /**
         * show a notice.
         * @param message the notice
         */
	public static void showNotice(String message) {
		dialogs.show(null, message,1,null);
	}
        
        /**
         * show a prompt
         * @param msg    the message to show
         * @param listener the callback object to care about 
         * @param requestId handed back to the listener with each command
         * @param mode   the commands: 1 OK, 2 no and yes, 3 exit and OK
         */
	public static void showPrompt(String msg,RangeListener listener, int requestId,int mode) {
		prompt.show(msg, listener,requestId,mode,null,null);
	}

	public static void showDialog(String title, String body) {
		dialogs.showInfo(title, body);
	}

	public static void showTitled(String text,String title) {
		// A null title uses a fixed help title even when text is null; with a title, null text
		// shows nothing.
		if (title==null) {
			showDialog("帮助",text);
		} else if (text!=null){
			showDialog(title,text);
		}		
	}
        
        /**
         * show a user's info
         * @param player the gamer
         * @param isMe if an gamer is me
         * @param text text appended to the description
         */
	public static void showUserWithNote(PlayerInfo player,boolean isMe,String text){
		if (null==player) return;
		if (text!=null) {
			// The description already ends with a newline, so the note starts on its own line.
			showUserInfo((new StringBuffer(describeUser(player,isMe))).append(text).toString());
		} else {
			showUser(player,isMe);
		}
	}

        /**
         * show a user's info
         * @param player
         * @param isMe
         */
	public static void showUser(PlayerInfo player,boolean isMe) {
		if (null==player) return;	
		showUserInfo(describeUser(player,isMe));		
	}
        
        /**
         * show then user's info
         * @param msg the text to show
         */
	public static void showUserInfo(String msg) {
		showDialog("用户信息",msg);
		
	}

	public static String describeUser(PlayerInfo player,boolean isMe) {
		StringBuffer buf=new StringBuffer();
		String levelName;
		buf.append(isMe?"自己:":"用户:").append(player.getNameText()).append("\n");
		buf.append("昵称:").append(player.getNicknameText()).append("\n");
		buf.append("类型:");
		// clientType 11 selects the first label; every other value selects the second.
		buf.append(player.clientType==11 ? "手机用户\n":"PC机用户\n");
		// The level text comes from the string table; a fallback label is shown when getString
		// returns null.
		buf.append("级别:").append((levelName=GameUtil.getString(player.level))==null?"无":levelName).append("\n");
		buf.append("积分:").append(player.rank).append("\n");
		buf.append("局数:").append(player.getTotalGames()).append("\n");
		buf.append("胜率:").append(player.getWinRate()).append("%\n");
		// Integer division: a disconnectRate of 1234 shows as 12.
		buf.append("断线:").append(player.disconnectRate/100).append("%\n");
		return new String(buf);
	}
        
        /**
         * check the username to see if it is complied with the specific protocol.
         * @param name    the username
         * @param strict  the strict if the specific format is required?
         * @return the message about the problem if occured.
         */
	public static String checkUsername(String name,boolean strict) {
		boolean all=true;
		int len=name.length();
		if (len==0) {
			return "用户名必须填写";
		}
		// Accepts 1 to 19 ASCII characters. Strict mode further limits them to digits, lowercase
		// letters and underscore, so uppercase is rejected.
		if (len<=19) {
			for (int i=0;i<len;i++) {
				char c=name.charAt(i);
				if (c>0x7F) {
					all=false;
					break;
				}
				if (strict) {
					if ((c<'0'||c>'9')&&(c<'a'||c>'z')&&c!='_') {
						all=false;
						break;
					}
				}
			}
			if (all) return null;
			return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符";
		}
		return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符";
	}
        
        /**
         * check to see if a string is complied with the password business rule.
         * @param password the password
         * @param strict   whether the stricter rules apply
         * @return the message about the problem, or null if the password is valid
         */
	public static String checkPassword(String password,boolean strict) {
		boolean all=true;
		int len=password.length();
		if (len==0) {
			return "密码必须填写";
		}
		// Length must be 3 to 15, or 5 to 15 in strict mode.
		if ((!strict||(len>=5&&len<=15))&&len>=3&&len<=15) {			
			for (int i=0;i<len;i++) {
				char c=password.charAt(i);
				// Only characters 0x20 to 0x7F pass; strict mode also rejects the quote and the
				// semicolon.
				if (c>0x7F||c<0x20) {
					all=false;
					break;
				}
				if (strict) {
					if (c=='\''||c==';') {
						all=false;
						break;
					}
				}
			}
			if (all) return null;
		}
		if (strict) {
			return "密码的长度必须在5-15之间,密码中不能有中文或下面两个字符' ;";
		} else {
			return "密码的长度必须在3-15之间,密码中不能有中文或下面两个字符' ;";
		}			
	}

	/**
	 * Characters above 255 count as two bytes and the rest as one: "a" plus one CJK character
	 * gives 3. toBytes sizes its array from this, so both must agree on the 255 boundary.
	 */
	public static int gbkLength(String str) {
		int len=str.length();
		if (len==0) return len;

		int size=0;
		for (int i=0;i<len;i++) {			
			size+=(str.charAt(i)>255)?2:1;
		}
		return size;
	}

	/**
	 * A byte with the high bit set starts a two-byte character. Counting stops at a zero byte or
	 * at the array end.
	 */
	public static int countChars(byte[] bytes,int start) {
		int charCount=0;
		for (int i=start;i<bytes.length;charCount++) {
			if (bytes[i]==0) {
				break;
			}
			if ((bytes[i]&0x80)==0x80) {
				i+=2;
			} else {
				i++;
			}
		}		
		return charCount;
	}

	public static synchronized byte[] newZeroBytes(int size) { 
		byte[] result = new byte[size];
		for (int i=0;i<size;result[i++]=0);
		return result;
	}
	
	/**
	 * Always eight uppercase digits: 255 gives "000000FF" and -1 gives "FFFFFFFF".
	 */
	public static String toHex(int value) {
		char[] hex = new char[8];
		for (int i=0;i<8;i++) {
			hex[i]=(char)((value >> (7-i)*4) & 0x0F);
			if (hex[i]<10) {				
				hex[i]+='0';
			} else { 
				hex[i]+='A'-10;
			}			
		}		
		return new String(hex);
	}

	public static byte[] stringTable=null;
	public static String[] strings=null;	
	private static int stringCount=0;

	/**
	 * Returns null until stringTable is set; the table is parsed on first use.
	 */
	public static String getString(int code) {
		if (null==stringTable) return null;
		
		if (strings==null) {
			loadStringTable();
		}
		
		int idx=code;			
		// Codes at or beyond stringCount map to the last string.
		if (idx>=stringCount) {
			idx=stringCount-1;			
		}		
		return strings[idx];
	}	

	/**
	 * Entries are comma-separated and end at a zero byte. A plain entry becomes one string.
	 * "[a-b]text" becomes one string per number from a to b inclusive, counting down when b is
	 * below a.
	 */
	private static void loadStringTable() {
		if (strings!=null) return;

		int length;
		int pos;
		int start;
		int from;
		int to;
		// Room for 256 strings in total, expanded ranges included.
		strings= new String[256];

		// Plain entries are copied here, so each holds at most 31 bytes plus the terminator.
		byte[] strBytes=new byte[32];
		pos=0;
		length=0;
		int c=',';
		int strIndex=0;

		while(stringTable[pos]!=0&&pos<stringTable.length) {
			if ('['==stringTable[pos]) {
				pos++;
				start=pos;
				while(stringTable[pos]>='0' && stringTable[pos]<='9') {
					pos++;
				}
				// The single character after the first number is skipped as a separator, so
				// "[1-3]" reads as 1 to 3.
				from=Integer.parseInt(new String(stringTable,start,pos-start));
				pos++;
				start=pos;
				while(stringTable[pos]!=']') {
					pos++;
				}
				to=Integer.parseInt(new String(stringTable,start,pos-start));
				pos++;
				start=pos;
				while(stringTable[pos]!=0&&stringTable[pos]!=c) {
					pos++;
				}				
				if (to>from) {
					for(int j=from;j<=to;j++) {
						strings[strIndex++]=formatTemplate(stringTable,start,pos-start,j);
					}
				} else {
					for(int j=from;j>=to;j--) {
						strings[strIndex++]=formatTemplate(stringTable,start,pos-start,j);						
					}
				}
				if (c==stringTable[pos]) {
					pos++;
				}
			} else {
				length=0;
				while(stringTable[pos]!=0&&stringTable[pos]!=c && pos<stringTable.length){
					strBytes[length++]=stringTable[pos++];
				}
				strBytes[length]=0;
				
				if (c==stringTable[pos]) {
					pos++;
				}
				strings[strIndex++]=readString(strBytes);
			}						
		}		
		
		stringCount=strIndex;
	}

	/**
	 * Cuts the text at '%', skips it and the next byte, and inserts number there: "Lv%d" with 3
	 * gives "Lv3". Without '%', the bytes are converted with the platform default encoding instead
	 * of readString.
	 */
	private static String formatTemplate(byte[] bytes,int pos,int lengthLimit,int number) {
		String prefix=null;
		String suffix=null;
		int start=pos;
		int end=start+lengthLimit;
		int i=0;
		byte[] tempbyte=new byte[256];
		for (;pos<bytes.length&&pos<end;pos++) {
			if ('%'==bytes[pos]) {
				break;
			}
			tempbyte[i++]=bytes[pos];
		}
		if (pos<bytes.length&&pos<end) {
			tempbyte[i]=0;			
			prefix=readString(tempbyte);					
			pos+=2;		
			i=0;			
			for (;pos<bytes.length&&pos<end;pos++) {
				tempbyte[i++]=bytes[pos];
			}
			tempbyte[i]=0;
			suffix=readString(tempbyte);			
			return new StringBuffer().append(prefix).append(number).append(suffix).toString();			
		} 
		return new String(bytes,start,lengthLimit);
	}

	public static String readString(byte[] bytes) {
		return readStringAt(bytes,0);
	}
	/**
	 * Returns null when offset is at or past the end; otherwise reads up to a zero byte or the
	 * array end.
	 */
	public static String readStringAt(byte[] bytes,int offset) {		
		if (offset>=bytes.length) {
			return null;
		}				
                
		int charCount=countChars(bytes,offset);		
		int pos=offset;
		char[] chars=new char[charCount];		
		
		for (int i=0;pos<bytes.length&&bytes[pos]!=0;i++,pos++) {
			if ((bytes[pos]&0x80)==0x80) {
				// High byte first; the pair is then mapped through decodeChar.
				chars[i]=(char)((char)bytes[pos]<<8&0xFF00);
				chars[i]|=(char)bytes[++pos]&0x00FF;
				chars[i]=decodeChar(chars[i]);
			} else {
				chars[i]=(char)bytes[pos];
			}			
		}
                
		return new String(chars);
	}

	public static byte[] toBytes(String str) {
		// One extra byte for the zero terminator.
		byte[] bytes=new byte[gbkLength(str)+1];		
				
		int pos=0;
		int len=str.length();
		char encoded=0;		
		char c=0;
		for (int i=0;i<len;i++) {
			c=str.charAt(i);
			// Characters up to 0xFF take one byte. Others take two, high byte first, after
			// encodeChar.
			if (c>0x00FF) {
				encoded=encodeChar(c);
				bytes[pos]=(byte)((encoded>>8)&0x00FF);
				bytes[++pos]=(byte)(encoded&0xFF);				
			} else {
				bytes[pos]=(byte)c;
			}
			pos++;
		}
                
		bytes[pos]=0;
		return bytes;
	}

	/**
	 * Shifts each supported range into a two-byte code that decodeChar reverses: 0x4E00 becomes
	 * 0x8E40, and 0x8E40 minus 0x4040 gives 0x4E00 back. E000 to E8FF pass through unchanged, and
	 * unsupported characters become 0x8901.
	 */
	private static char encodeChar(char c) {		
		int unicode=c;
		c=0;
		if (unicode<=0x00FF) {
			c=(char)unicode;
		} else if (unicode>=0x00A0&&unicode<=0x045F) {
			c=(char)(unicode+0X7F70);
		} else if (unicode>=0x2010&&unicode<=0x23FF) {
			c=(char)(unicode+0X63C0);
		} else if (unicode>=0x2460&&unicode<=0x26FF) {
			c=(char)(unicode+0X6360);
		} else if (unicode>=0x3000&&unicode<=0x33DF) {
			c=(char)(unicode+0X5A60);
		} else if (unicode>=0x4E00&&unicode<=0x9FAF) {
			c=(char)(unicode+0X4040);
		} else if (unicode>=0xE000&&unicode<=0xE8FF) {
			c=(char)(unicode);
		} else if (unicode>=0xF8F0&&unicode<=0xFAFF) {	
			c=(char)(unicode-0X0FE0);
		} else if (unicode>=0xFE30&&unicode<=0xFFFF) {
			c=(char)(unicode-0X1300);
		} else {
			c=(char)0X8901;
		}
		return c;
	}
	
	/**
	 * Inverse of encodeChar. Codes outside every range become U+25A1.
	 */
	private static char decodeChar(char c) {
		if (c<=0x00FF) {
			return c;
		}
		int unicode=c;		
		if (unicode>=0x8010&&unicode<=0x83CF) {
			c=(char)(unicode-0X7F70);
		} else if (unicode>=0x83D0&&unicode<=0x87BF) {
			c=(char)(unicode-0X63C0);
		} else if (unicode>=0x87C0&&unicode<=0x8A5F) {
			c=(char)(unicode-0X6360);
		} else if (unicode>=0x8A60&&unicode<=0x8E3F) {
			c=(char)(unicode-0X5A60);
		} else if (unicode>=0x8E40&&unicode<=0xDFEF) {
			c=(char)(unicode-0X4040);
		} else if (unicode>=0xE000&&unicode<=0xE8FF) {
			c=(char)(unicode);
		} else if (unicode>=0xE910&&unicode<=0xEB1F) {
			c=(char)(unicode+0X0FE0);
		} else if (unicode>=0xEB30&&unicode<=0xECFF) {
			c=(char)(unicode+0X1300);
		} else {
			c=(char)0X25A1;
		}		
		return c;
	}
	
	/**
	 * The result is indexed [column][row]. Each tile is filled with the background colour, then
	 * the big image is drawn shifted so the tile's region lands at the origin: column 2 with
	 * 16-pixel blocks draws at x = -32.
	 */
	public static Image[][] splitImage(Image bigImage,int blockWidth,int blockHeight
			,int cols,int rows) {
		Image[][] images=new Image[cols][rows];
		Graphics g;
		for (int i=0;i<cols;i++) {
			for (int j=0;j<rows;j++) {
				images[i][j]=Image.createImage(blockWidth, blockHeight);
				g=images[i][j].getGraphics();				
				g.setColor(UiResources.backgroundColor);
				g.fillRect(0, 0, blockWidth, blockHeight);
				g.drawImage(bigImage,-i*blockWidth,-j*blockHeight,Graphics.TOP|Graphics.LEFT);				
			}
		}		
		return images;
	}

	/**
	 * Reads two-byte units low byte first, so {0x41,0x00} gives 'A'. Stops at a zero pair, after
	 * count bytes or at the buffer end, and returns at most count/2 characters.
	 */
	public static String readChars(byte[] buf,int start,int count) {
		char[] chars=new char[count/2];
		int pos=start;
		int maxpos;
		char c=0;
		int i=0;

		while (pos < (maxpos=start+count)&&pos<buf.length) {
			if (0==buf[pos]&&0==buf[pos+1]) break;
			c=(char)(((buf[pos+1]<<8)&0xff00)
					|(buf[pos]&0xff));
			chars[i++]=c;
			pos+=2;
		}
		return new String(chars,0,i);
	}	
}
