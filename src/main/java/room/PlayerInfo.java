/*
 * Holds one player's account data, win, draw and loss counts, and table seating, mostly exposed as
 * fields rather than accessors. Name and nickname are kept as 20-byte zero-filled arrays and
 * decoded to text only when first asked for.
 */
package room;

import gui.GameUtil;

public class PlayerInfo {

    public byte[] nameBytes = null;
    public byte[] nicknameBytes = null;
    /**
     * Filled on the first getNameText call and never cleared in this class, so later writes to
     * nameBytes do not change the returned text; nicknameCache works the same way.
     */
    private String nameCache = null;
    private String nicknameCache = null;
    public int frame = 0;
    public int points = 0;
    public int rank = 0;
    public int typeIndex = 0;
    public short level = 0;
    public int disconnectRate = 0;
    byte moveState = 0;
    byte phase = 0;
    byte boardIndex = 0;
    public int roomId = 0;
    public int winCount = 0;
    public int drawCount = 0;
    public int loseCount = 0;
    public int streak = 0;
    short mark = 0;
    String tag = "";
    public byte clientType = 0;
    public byte avatar = 0;
    int codePage = 936;
    byte status = 0;
    /**
     * -1 marks a player who is at no table or seat; reset restores these values.
     */
    public short tableIndex = -1;
    public byte seatIndex = -1;
    boolean ready = false;
    boolean seated = false;
    byte flags = 0;
    public boolean self = false;

    /**
     * 初始化玩家资料并生成用户名/昵称字节缓存。
     */
    public PlayerInfo() {
        nameBytes = GameUtil.newZeroBytes(20);
        nicknameBytes = GameUtil.newZeroBytes(20);
    }

    /** 获取缓存后的用户名文本。 */
    public String getNameText() {
        if (nameCache == null) {
            nameCache = GameUtil.readString(nameBytes);
        }
        return nameCache;
    }

    /**
     * 获取缓存后的昵称文本。
     */
    public String getNicknameText() {
        if (nicknameCache == null) {
            nicknameCache = GameUtil.readString(nicknameBytes);
        }
        return nicknameCache;
    }

    /**
     * 返回累计对局总场次。
     */
    public int getTotalGames() {
        return winCount + drawCount + loseCount;
    }

    /**
     * 返回胜率（百分比），无对局时为100。
     */
    public int getWinRate() {
        int total = getTotalGames();
        if (total == 0) {
            return 100;
        }
        // Integer division truncates: 2 wins, 1 draw and 0 losses give 200 / 3 = 66.
        return winCount * 100 / total;
    }

    /**
     * 重置局内状态。
     */
    public void reset() {
        // Clears only the seating state. Statistics, self and flags are kept.
        tableIndex = -1;
        seatIndex = -1;
        status = 0;
        seated = false;
    }
}
