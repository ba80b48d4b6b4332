/*
 * Persists settings and login details in one MIDP record store, one record per value, with
 * booleans as one byte and integers as four little-endian bytes. openStore must run first. On an
 * empty store it creates all fifteen records with defaults; otherwise it loads each record into a
 * public field and keeps a private baseline copy. save writes back only records whose field
 * differs from its baseline, then closes the store and sets it to null, so the next openStore
 * reloads everything. saveRecord and setLastLevel write single records while the store is open.
 */
package gui;

import javax.microedition.rms.RecordStore;

/**
 * RMS 存储管理器，管理设置与账号信息的持久化。
 *
 * 使用 MIDP 的 RecordStore 读写记录：
 * - 每条记录为一个 byte[] 块
 * - 布尔值存为 1 字节（0=false, 1=true）
 * - 整数值存为 4 字节（小端）
 * - 字符串存为 byte[]（由调用方编解码）
 *
 * 记录索引布局（共 15 条）：
 *   1: soundOn
 *   2: keepLogin（同时决定是否保存记录 3、4）
 *   3: usernameData
 *   4: passwordData
 *   5: lastLoginServer
 *   6: lastServer
 *   7: lastRoomName
 *   8: notifyOn
 *   9: autoSit
 *   10: chatOn
 *   11: entryTotal
 *   12: stamp
 *   13: serverBlock
 *   14: reminderOn
 *   15: lastLevel
 */
public class RecordSettings {
    /**
     * Null until openStore succeeds, and null again after a completed save. save and saveRecord
     * return early while it is null.
     */
    private RecordStore store;
    private static final String storeName;
    /**
     * Static, so this setting is shared by every instance. The static initializer starts it as
     * true.
     */
    public static boolean soundOn;
    public boolean keepLogin = true;
    private byte[] usernameData;
    private byte[] passwordData;
    public byte[] lastLoginServer;
    public byte[] lastServer;
    public byte[] lastRoomName;
    public boolean notifyOn = true;
    public boolean autoSit = false;
    public boolean chatOn = true;
    public int entryTotal;
    public int stamp;
    public byte[] serverBlock;
    public boolean reminderOn = true;
    public int lastLevel;
    /**
     * The *Saved and *Copy fields below hold the values last read from the store. They are the
     * baseline that save and saveRecord compare against.
     */
    private boolean soundSaved = true;
    private boolean keepLoginSaved = true;
    private byte[] usernameCopy;
    private byte[] passwordCopy;
    private byte[] lastLoginServerCopy;
    private byte[] lastServerCopy;
    private byte[] lastRoomNameCopy;
    private boolean notifySaved = false;
    private boolean autoSitSaved = false;
    private boolean chatOnSaved = true;
    private int entryTotalSaved;
    private int stampSaved;
    private byte[] serverBlockCopy;
    private boolean reminderSaved = true;
    /**
     * startTime, endTime and saveDuration time the most recent completed save, in milliseconds.
     */
    public long startTime;
    public long endTime;
    public long saveDuration;
    private String usernameText;
    private String passwordText;

    /**
     * 判断是否已存在存档数据（通过尝试以只读方式打开记录存储）。
     */
    public static boolean hasSavedData() {
        try {
            // Opening with create set to false throws when the store does not exist; the catch
            // turns that into false.
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            if (null != rs) {
                rs.closeRecordStore();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开记录存档（若无记录则初始化默认值并创建，否则读取已有数据）。
     */
    public boolean openStore() {
        boolean isFirstRun;
        // An already open store is not read again, and the method returns true.
        if (store == null) {
            isFirstRun = true;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                // isFirstRun starts as true, so a failure while opening the store shows the
                // first-run message.
                isFirstRun = store.getNumRecords() == 0;
                byte[] temp;
                if (isFirstRun) {
                    temp = new byte[4];
                    temp[3] = 0;
                    temp[2] = 0;
                    temp[1] = 0;
                    temp[0] = 0;

                    // MIDP record IDs start at 1 and follow the order of addRecord. These calls
                    // therefore create records 1 and 2 as true, 3 through 9 as false, and 10 as
                    // true.
                    temp[0] = 1;
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);

                    temp[0] = 0;
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);
                    store.addRecord(temp, 0, 1);

                    temp[0] = 1;
                    store.addRecord(temp, 0, 1);

                    // Records 11 and 12 are four zero bytes (int 0), 13 and 14 are one byte each
                    // (14 defaults to true), and 15 is four bytes.
                    temp[0] = 0;
                    store.addRecord(temp, 0, 4);
                    store.addRecord(temp, 0, 4);
                    store.addRecord(temp, 0, 1);
                    temp[0] = 1;
                    store.addRecord(temp, 0, 1);
                    temp[0] = 0;

                    store.addRecord(temp, 0, 4);

                    // Every byte-array field and its baseline share this one single-byte array, so
                    // a change is detected only when a field is replaced by a different array with
                    // different bytes. Scalar fields keep their declared values. Where a value
                    // differs from its baseline, as notifyOn (true) does from notifySaved (false),
                    // the first save writes it.
                    temp = new byte[1];
                    temp[0] = 0;

                    usernameCopy = temp;
                    usernameData = temp;
                    passwordCopy = temp;

                    this.passwordData = temp;
                    lastLoginServerCopy = temp;

                    this.lastLoginServer = temp;
                    lastServerCopy = temp;

                    this.lastServer = temp;
                    lastRoomNameCopy = temp;

                    this.lastRoomName = temp;
                    serverBlockCopy = temp;

                    this.serverBlock = temp;
                } else {
                    temp = new byte[4];
                    // The four-byte buffer is reused for every boolean and integer read. getRecord
                    // copies each record's bytes into it starting at index 0.
                    boolean flag = readBoolean(1, temp);

                    this.soundOn = flag;
                    soundSaved = flag;
                    flag = readBoolean(2, temp);
                    keepLogin = flag;
                    keepLoginSaved = flag;

                    usernameData = store.getRecord(3);
                    // Baselines are separate copies, so later edits to a field's array do not also
                    // change its baseline.
                    usernameCopy = copyBytes(usernameData);
                    passwordData = store.getRecord(4);
                    passwordCopy = copyBytes(passwordData);
                    lastLoginServer = store.getRecord(5);
                    lastLoginServerCopy = copyBytes(this.lastLoginServer);
                    lastServer = store.getRecord(6);
                    lastServerCopy = copyBytes(this.lastServer);
                    lastRoomName = store.getRecord(7);
                    lastRoomNameCopy = copyBytes(this.lastRoomName);
                    flag = readBoolean(8, temp);
                    notifyOn = flag;
                    notifySaved = flag;
                    flag = readBoolean(9, temp);
                    autoSit = flag;
                    autoSitSaved = flag;
                    flag = readBoolean(10, temp);
                    chatOn = flag;
                    chatOnSaved = flag;
                    int value = readInt(11, temp);
                    entryTotal = value;
                    entryTotalSaved = value;
                    value = readInt(12, temp);
                    stamp = value;
                    stampSaved = value;
                    serverBlock = store.getRecord(13);
                    serverBlockCopy = copyBytes(serverBlock);
                    flag = readBoolean(14, temp);
                    reminderOn = flag;
                    reminderSaved = flag;
                    // lastLevel gets no baseline. It is written only through setLastLevel.
                    value = readInt(15, temp);

                    this.lastLevel = value;
                }
            } catch (Exception exception) {
                // Either failure shows a dialog and returns false. Fields keep whatever values
                // they held when the exception occurred.
                if (isFirstRun) {
                    GameUtil.showDialog(null,
                            "\u6253\u5f00\u8bb0\u5f55\u6587\u4ef6\u5931\u8d25,\u6ca1\u6709\u8bb0\u5f55\u6587\u4ef6\u6211\u4eec\u7684\u7a0b\u5e8f\u4e5f\u80fd\u6b63\u5e38\u8fd0\u884c,\u53ea\u662f\u4e0d\u80fd\u4fdd\u5b58\u4fe1\u606f,\u4e3a\u4e86\u66f4\u597d\u7684\u4f7f\u7528\u8bf7\u4fdd\u8bc1\u4f60\u7684\u624b\u673a\u6709\u81f3\u5c112k\u7684\u5269\u4f59\u5b58\u50a8\u7a7a\u95f4.");
                } else {
                    GameUtil.showDialog(null,
                            "\u8bfb\u53d6\u8bb0\u5f55\u6587\u4ef6\u5931\u8d25,\u7a0b\u5e8f\u80fd\u6b63\u5e38\u8fd0\u884c,\u53ea\u662f\u60a8\u4fdd\u5b58\u7684\u4fe1\u606f(\u5982:\u7528\u6237\u540d\u5bc6\u7801)\u4e0d\u80fd\u7528\u4e86.");
                }
                return false;
            }
        }
        return true;
    }

    /** 从记录存储中读取单个布尔记录。 */
    private boolean readBoolean(int index, byte[] buffer) {
        // A failed read gives false; otherwise any nonzero first byte means true.
        boolean result = false;
        try {
            store.getRecord(index, buffer, 0);
        } catch (Exception e) {
            return result;
        }
        result = buffer[0] != 0;
        return result;
    }

    /** 从记录存储中读取单个整数记录（小端字节序）。 */
    private int readInt(int index, byte[] buffer) {
        int result = 0;
        try {
            store.getRecord(index, buffer, 0);
        } catch (Exception e) {
            return result;
        }
        // Reassembles the little-endian bytes that writeInt stores. A failed read gives 0.
        result = (buffer[3] & 0xFF) << 24 | (buffer[2] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8 | (buffer[0] & 0xFF);
        return result;
    }

    /** 深拷贝字节数组（用于保存快照用于变更检测）。 */
    private byte[] copyBytes(byte[] source) {
        byte[] result = new byte[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    /** 写入单个布尔记录。 */
    private void writeBoolean(int index, boolean value) {
        // Write errors are swallowed, so a failed write leaves the record unchanged without
        // notice.
        try {
            byte[] temp = new byte[1];
            temp[0] = value ? (byte) 1 : (byte) 0;
            store.setRecord(index, temp, 0, 1);
        } catch (Exception e) {
        }
    }

    /** 写入单个整数记录（小端字节序）。 */
    private void writeInt(int index, int value) {
        byte[] buffer = new byte[4];
        buffer[3] = (byte) (0xFF & (value >> 24));
        buffer[2] = (byte) (0xFF & (value >> 16));
        buffer[1] = (byte) (0xFF & (value >> 8));
        buffer[0] = (byte) (0xFF & value);
        try {
            store.setRecord(index, buffer, 0, 4);
        } catch (Exception e) {
        }
    }

    /**
     * 保存所有设置到 RMS（仅保存有变更的字段）。
     * 保存完毕后关闭记录存储并记录耗时。
     */
    public void save() {
        if (store == null) {
            return;
        }
        try {
            startTime = System.currentTimeMillis();
            // Each field is compared with its baseline, and only changed records are written.
            // Record 15 is not touched here.
            if (soundOn != soundSaved) {
                writeBoolean(1, soundOn);
            }
            saveCredentials();
            if (!GameUtil.bytesEqual(lastLoginServer, lastLoginServerCopy)) {
                store.setRecord(5, lastLoginServer, 0, lastLoginServer.length);
            }
            if (!GameUtil.bytesEqual(lastServer, lastServerCopy)) {
                store.setRecord(6, lastServer, 0, lastServer.length);
            }
            if (!GameUtil.bytesEqual(lastRoomName, lastRoomNameCopy)) {
                store.setRecord(7, lastRoomName, 0, lastRoomName.length);
            }
            if (notifyOn != notifySaved) {
                writeBoolean(8, notifyOn);
            }
            if (autoSit != autoSitSaved) {
                writeBoolean(9, autoSit);
            }
            if (chatOn != chatOnSaved) {
                writeBoolean(10, chatOn);
            }
            if (entryTotal != entryTotalSaved) {
                writeInt(11, entryTotal);
            }
            if (stamp != stampSaved) {
                writeInt(12, stamp);
            }
            if (!GameUtil.bytesEqual(serverBlock, serverBlockCopy)) {
                store.setRecord(13, serverBlock, 0, serverBlock.length);
            }
            if (reminderOn != reminderSaved) {
                writeBoolean(14, reminderOn);
            }
            // Baselines are not refreshed here, because openStore rebuilds them the next time it
            // opens the store.
            store.closeRecordStore();
            store = null;
            endTime = System.currentTimeMillis();
            saveDuration = endTime - startTime;
        } catch (Exception exception) {
            // Any failure above, including one before the store is closed, shows a dialog. In that
            // case store stays non-null.
            GameUtil.showDialog(null,
                    "\u5199\u8bb0\u5f55\u6587\u4ef6\u5931\u8d25,\u7a0b\u5e8f\u80fd\u6b63\u5e38\u8fd0\u884c,\u53ea\u662f\u4e0d\u80fd\u4fdd\u5b58\u60a8\u7684\u5e38\u7528\u4fe1\u606f.");
        }
    }

    /** 获取用户名（首次调用时从字节数组解码，后续缓存）。 */
    public String getUsername() {
        // The decoded text is cached until setUsername stores different bytes.
        if (usernameText == null) {
            if (usernameData != null) {
                usernameText = GameUtil.readString(usernameData);
            } else {
                usernameText = "";
            }
        }
        return usernameText;
    }

    /** 获取密码文本（首次调用时从字节数组解码，后续缓存）。 */
    public String getPassword() {
        if (passwordText == null) {
            if (passwordData != null) {
                passwordText = GameUtil.readString(passwordData);
            } else {
                passwordText = "";
            }
        }
        return passwordText;
    }

    /** 更新内存中的用户名数据（自动复制并重置文本缓存）。 */
    public void setUsername(byte[] newUsername) {
        // Equal bytes leave both the data and the cache alone. Otherwise a private copy is kept,
        // so the caller may reuse its own array.
        if (usernameData != null && GameUtil.bytesEqual(usernameData, newUsername)) {
            return;
        }
        usernameData = new byte[newUsername.length];
        System.arraycopy(newUsername, 0, usernameData, 0, newUsername.length);
        usernameText = null;
    }

    /** 更新内存中的密码数据（自动复制并重置文本缓存）。 */
    public void setPassword(byte[] newPassword) {
        // Follows the same rule as setUsername.
        if (passwordData != null && GameUtil.bytesEqual(passwordData, newPassword)) {
            return;
        }
        passwordData = new byte[newPassword.length];
        System.arraycopy(newPassword, 0, passwordData, 0, newPassword.length);
        passwordText = null;
    }

    /** 获取用户名原始字节数据。 */
    public byte[] getUsernameData() {
        return usernameData;
    }

    /** 获取密码原始字节数据。 */
    public byte[] getPasswordData() {
        return passwordData;
    }

    /** 将 level 写入第 15 条记录。 */
    public void setLastLevel(int level) {
        // Writes straight to record 15 without updating lastLevel. When the store is closed, the
        // write fails silently inside writeInt.
        writeInt(15, level);
    }

    /**
     * 将指定字段立即写入 RMS（用于即时保存，无需等到 save()）。
     * type: 1=lastLoginServer, 2=lastServer, 3=lastRoomName
     */
    public void saveRecord(int type) {
        // Type values other than 1 to 3 write nothing, and write errors are ignored.
        if (null == store) {
            return;
        }
        try {
            switch (type) {
                case 1:
                    if (!GameUtil.bytesEqual(lastLoginServer, lastLoginServerCopy)) {
                        store.setRecord(5, lastLoginServer, 0, lastLoginServer.length);
                    }
                    break;
                case 2:
                    if (!GameUtil.bytesEqual(lastServer, lastServerCopy)) {
                        store.setRecord(6, lastServer, 0, lastServer.length);
                    }
                    break;
                case 3:
                    if (!GameUtil.bytesEqual(lastRoomName, lastRoomNameCopy)) {
                        store.setRecord(7, lastRoomName, 0, lastRoomName.length);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /** 保存记录 2 的开关及账号信息（用户名/密码）；开关关闭时清空账号记录 */
    public void saveCredentials() {
        try {
            // When GameUtil.guest is set, records 2 to 4 are left as they are.
            if (GameUtil.guest) {
                return;
            }
            // Record 2 is written only when the flag has changed since it was loaded.
            if (keepLogin != keepLoginSaved) {
                writeBoolean(2, keepLogin);
            }
            if (keepLogin) {
                if (!GameUtil.bytesEqual(usernameData, usernameCopy)) {
                    store.setRecord(3, usernameData, 0, usernameData.length);
                }
                if (!GameUtil.bytesEqual(passwordData, passwordCopy)) {
                    store.setRecord(4, passwordData, 0, passwordData.length);
                }
            } else {
                // Turning keepLogin off replaces records 3 and 4 with a single zero byte, only on
                // the save where the flag changes. The in-memory username and password stay as
                // they are.
                if (keepLogin != keepLoginSaved) {
                    byte[] temp = new byte[1];
                    temp[0] = 0;
                    store.setRecord(3, temp, 0, 1);
                    store.setRecord(4, temp, 0, 1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    static {
        // Every instance opens the record store under this one name.
        storeName = "glsave";
        soundOn = true;
    }
}
