/*
 * Holds one room's address, port, server id and occupancy, and decodes its zero-terminated name
 * bytes once through GameUtil.readString, caching the text.
 */
package gui;

public class RoomInfo {
	public String address=null;
	public int port=0;
	public String host=null;
	public byte[] nameBytes=null;
	private String nameCache=null;
	public boolean full=false;	
	public int playerCount=0;
	public int serverId=0;

	public String getName() {
		if (nameCache==null) {
			nameCache=GameUtil.readString(nameBytes);			
		}		
		return nameCache;
	}
	public String getDisplayName() {
		// A full room named A holding 3 players gives (满)A(3人).
		return new StringBuffer()
		           .append(full ? "(满)":"")
		           .append(getName())
		           .append("(")
		           .append(playerCount).append("人")
		           .append(")").toString();
	}
}
