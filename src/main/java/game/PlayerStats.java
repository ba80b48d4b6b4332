/*
 * Holds one player's profile and standing: connection, name buffers, score, rank, level, contact,
 * status and seat. The constructor starts rank at 1, allocates two 20-byte name buffers and sets
 * score and level to 0. scoreText and levelText are cached strings that change only when their
 * update methods run.
 */
package game;

import room.PlayerInfo;

/**
 * 玩家数据。
 */
public class PlayerStats {

    // ====== 连接 ======
    public PlayerInfo connection;

    // ====== 缓冲区 ======

    public byte[] nameBytes;

    public byte[] realNameBytes;

    // ====== 积分 ======
    public int score;

    // ====== 排名，初始为 1 ======
    public int rank;

    // ====== 级别 ======
    public int level;

    // ====== 昵称账号 ======
    public String nickname;

    // ====== 真实姓名 ======
    public String realName;

    // ====== 旁观的玩家 ======
    public String watchedName;

    // ====== E-Mail ======
    public String contact;

    // ====== 状态码 ======
    public byte status;

    // ====== 座位 ======
    public int slot;

    // ====== 积分字符串 ======
    public String scoreText;

    // ====== 级别字符串 ======
    public String levelText;

    // ====== 构造 ======
    public PlayerStats() {
        rank = 1;
        nameBytes = new byte[20];
        realNameBytes = new byte[20];
        score = 0;
        updateScoreText();
        level = 0;
        updateLevelText();
    }

    // ====== 更新积分字符串 ======
    public void updateScoreText() {
        // Call after every change to score, or scoreText keeps showing the old value.
        scoreText = Integer.toString(score);
    }

    // ====== 更新级别字符串 ======
    public void updateLevelText() {
        // Call after every change to level, or levelText stays stale.
        levelText = Integer.toString(level);
    }
}
