package room;

/**
 * One room of a game server's room list. The list reply fills the name and counts; entering the
 * room fills the tables, the user limit and the chat address.
 */
public class GameRoom {
    public byte[] nameBytes = new byte[40];
    public String label = null;
    public boolean open = false;
    public short seats = 0;
    /** Players in the room. */
    public short playerCount = 0;
    public short limit = 0;
    /** Tables in the room. */
    public short tableCount = 0;
    /** Most users the room takes. */
    public short maxUsers = 0;
    /** Chat server port. */
    public short chatPort = 0;
    /** Bit 15 of the player count: the room takes no one now. */
    public boolean full = false;
    public String description = null;
    /** Chat server host, 40 bytes. */
    public byte[] chatHostBytes = null;

    /**
     * The room picker's line: a full marker when full, then the name and the player count.
     */
    public String getTitle() {
        return new StringBuffer()
                .append(full ? "(满)" : "")
                .append(label)
                .append("(")
                .append(playerCount).append("人")
                .append(")").toString();
    }
}
