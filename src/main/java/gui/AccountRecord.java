package gui;

public class AccountRecord {
    public int seat;
    public byte[] nameBlock;
    public byte[] nicknameBlock;
    public byte[] roomNameBlock;
    public short tableIndex;
    public byte[] sessionBlock;
    public RoomInfo serverAddress;
    public byte[] chatHostBlock;
    public short chatPort;
    public byte[] typeNameBlock;
    public int rank;
    public int resumed;
    public int points;
    public byte[] passwordBlock;
    public boolean extendedProtocol;
    public boolean compactMode;

    public AccountRecord() {
        // Each block is pre-allocated at a fixed length: name 20 bytes; nickname, room name, session
        // and chat host 40; type name and password 16.
        nameBlock = GameUtil.newZeroBytes(20);
        nicknameBlock = GameUtil.newZeroBytes(40);
        roomNameBlock = GameUtil.newZeroBytes(40);
        sessionBlock = GameUtil.newZeroBytes(40);
        chatHostBlock = GameUtil.newZeroBytes(40);
        typeNameBlock = GameUtil.newZeroBytes(16);
        passwordBlock = GameUtil.newZeroBytes(16);
    }
}
