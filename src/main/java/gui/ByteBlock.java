/*
 * Wraps a byte array for little-endian message fields: integers and shorts are stored low byte
 * first at caller-chosen offsets, and strings are read as zero-terminated byte runs. messageSize
 * reads the header integers at offsets 0 and 4 to get a whole message's length.
 */
package gui;

/**
 * 字节缓冲区，支持小端整数、字符串读写操作。
 */
public class ByteBlock {
    private byte[] data;
    /**
     * Kept equal to the array length by the constructor and setData.
     */
    private int size = 0;

    /**
     * 创建指定大小的字节缓冲区。
     */
    public ByteBlock(int size) {
        data = new byte[size];
        this.size = size;
        clear();
    }

    /** 清空缓冲区所有字节为0 */
    public void clear() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
    }

    /** 在 offset 处写入 4 字节整数（小端序） */
    public void putInt(int offset, int value) {
        // Low byte first: 0x12345678 is stored as 78 56 34 12. Offsets outside the array throw
        // ArrayIndexOutOfBoundsException.
        data[offset + 3] = (byte) (0xFF & (value >> 24));
        data[offset + 2] = (byte) (0xFF & (value >> 16));
        data[offset + 1] = (byte) (0xFF & (value >> 8));
        data[offset + 0] = (byte) (0xFF & value);
    }

    /** 在 offset 处写入 2 字节短整型（小端序） */
    public void putShort(int offset, short value) {
        data[offset + 1] = (byte) (0xFF & (value >> 8));
        data[offset + 0] = (byte) (0xFF & value);
    }

    /** 在 offset 处写入单个字节 */
    public void putByte(int offset, byte value) {
        data[offset] = value;
    }

    /** 读取 offset 处的 4 字节整数（小端序） */
    public int getInt(int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending, so 78 56 34 12 reads back as
        // 0x12345678.
        return ((data[offset + 3] & 0xFF) << 24)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 1] & 0xFF) << 8)
                | (data[offset] & 0xFF);
    }

    /** 读取 offset 处的 2 字节短整型 */
    public short getShort(int offset) {
        return (short) (((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF));
    }

    /** 读取 offset 处的单个字节 */
    public byte getByte(int offset) {
        return data[offset];
    }

    /**
     * 从 offset 处读取最多 maxLength 字节的字符（遇 '\0' 停止）。
     */
    public String readString(int offset, int maxLength) {
        int length = 0;

        // Stops at a zero byte, after maxLength bytes or at the array end, whichever comes first.
        // For example, 'a','b',0 with maxLength 10 gives "ab", decoded with the platform default
        // charset.
        for (int i = offset; i < data.length; i++) {
            if (i >= offset + maxLength)
                break;
            if (data[i] == 0x0)
                break;
            length++;
        }
        return new String(data, offset, length);
    }

    /** 将 src 写入缓冲区 offset 处，只复制 len 字节 */
    public void writeBytes(int offset, byte[] src, int len) {
        System.arraycopy(src, 0, data, offset, len);
    }

    /** 从缓冲区 offset 处读取 len 字节到 dst */
    public void readBytes(int offset, byte[] dst, int len) {
        System.arraycopy(data, offset, dst, 0, len);
    }

    /** 复制以 '\0' 结尾的 C 字符串到 dst（最后加 '\0'） */
    public void copyCString(int offset, byte[] dst) {
        int i = 0;
        // If no zero byte appears before either array ends, the catch writes the terminator over
        // the last byte copied.
        try {
            while (data[offset + i] != 0) {
                dst[i] = data[offset + i];
                i++;
            }
            dst[i] = 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            dst[i - 1] = 0;
        }
    }

    /** 获取底层字节数组 */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] newData) {
        // The given array is used as is, not copied.
        data = newData;
        size = data.length;
    }

    /** 偏移 4 处的长度字段加上 8 或 12 字节（由偏移 0 处整数的最高位决定） */
    public int messageSize() {
        // For example, 100 at offset 4 gives 112 when the top bit of the integer at offset 0 is
        // set, and 108 otherwise.
        return getInt(4) + (((getInt(0) & 0x80000000) == 0x80000000) ? 12 : 8);
    }

    /** 空实现 */
    public void release() {
    }

    /** 计算字符串字节长度（含结尾 0；高位为 1 的字节连同下一字节计为 2 字节） */
    public int stringLength(int p) {
        int start = p;
        if (p >= data.length) {
            return -1;
        }
        // A byte with its top bit set also consumes the next byte, even a zero. For example, 'a',
        // 0x81, 'b', 0 gives 4. Without a terminator the count stops at the array end.
        while (data[p++] != 0) {
            if ((data[p - 1] & 0x80) == 0x80) {
                p++;
            }
            if (p >= data.length) {
                p = data.length;
                break;
            }
        }
        return p - start;
    }

    /** 格式化 IP 地址：读取 4 字节并转为 "x.x.x.x" */
    public String formatIpAddress(int offset) {
        // Bytes are masked to 0..255, so a stored -1 prints as 255.
        return new StringBuffer().append(data[offset] & 0xff).append(".")
                .append(data[offset + 1] & 0xff).append(".").append(data[offset + 2] & 0xff)
                .append(".").append(data[offset + 3] & 0xff).toString();
    }

    /** 从 offset 开始解码字符串 */
    public String decodeString(int offset) {
        return GameUtil.readStringAt(data, offset);
    }
}
