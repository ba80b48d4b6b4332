package gui;

public class AccountRecord {
    public int serial;
    public byte[] tokenBlock;
    public byte[] nameBlock;
    public byte[] addressBlock;
    public short portValue;
    public byte[] hostBlock;
    public RoomInfo serverAddress;
    public byte[] pathBlock;
    public short flagValue;
    public byte[] keyBlock;
    public int sizeValue;
    public int offset;
    public int count;
    public byte[] digestBlock;
    public boolean enabled;
    public boolean active;

    public AccountRecord() {
        // Each block is pre-allocated at a fixed length: token 20 bytes; name, address, host and
        // path 40; key and digest 16.
        tokenBlock = GameUtil.newZeroBytes(20);
        nameBlock = GameUtil.newZeroBytes(40);
        addressBlock = GameUtil.newZeroBytes(40);
        hostBlock = GameUtil.newZeroBytes(40);
        pathBlock = GameUtil.newZeroBytes(40);
        keyBlock = GameUtil.newZeroBytes(16);
        digestBlock = GameUtil.newZeroBytes(16);
    }
}
