package standin;

import java.io.ByteArrayOutputStream;

/**
 * Plain stand-in helper, not the real service: the client's wire format (little-endian numbers,
 * headers of 8 bytes, or 12 when bit 31 of the id is set) and its own string code
 * (gui.GameUtil toBytes/readStringAt: chars up to 0xFF are one byte, others two, high byte first).
 */
final class Wire {
    private Wire() {
    }

    static int i32(byte[] m, int off) {
        return (m[off] & 0xff) | (m[off + 1] & 0xff) << 8 | (m[off + 2] & 0xff) << 16 | (m[off + 3] & 0xff) << 24;
    }

    static short s16(byte[] m, int off) {
        return (short) ((m[off] & 0xff) | (m[off + 1] & 0xff) << 8);
    }

    /** Header size of a message with this id. */
    static int header(int id) {
        return id < 0 ? 12 : 8;
    }

    /** The zero-terminated string at off, at most max bytes. */
    static String str(byte[] m, int off, int max) {
        StringBuilder sb = new StringBuilder();
        int end = Math.min(m.length, off + max);
        for (int i = off; i < end && m[i] != 0; i++) {
            if ((m[i] & 0x80) != 0 && i + 1 < end) {
                sb.append(decode((char) ((m[i] & 0xff) << 8 | (m[i + 1] & 0xff))));
                i++;
            } else {
                sb.append((char) (m[i] & 0xff));
            }
        }
        return sb.toString();
    }

    /** The string in the client's code, without the terminating zero. */
    static byte[] encode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0xff) {
                out.write(c);
            } else {
                char e = encode(c);
                out.write(e >> 8);
                out.write(e & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static char encode(char c) {
        if (c <= 0x045f) return (char) (c + 0x7f70);
        if (c >= 0x2010 && c <= 0x23ff) return (char) (c + 0x63c0);
        if (c >= 0x2460 && c <= 0x26ff) return (char) (c + 0x6360);
        if (c >= 0x3000 && c <= 0x33df) return (char) (c + 0x5a60);
        if (c >= 0x4e00 && c <= 0x9faf) return (char) (c + 0x4040);
        if (c >= 0xe000 && c <= 0xe8ff) return c;
        if (c >= 0xf8f0 && c <= 0xfaff) return (char) (c - 0x0fe0);
        if (c >= 0xfe30) return (char) (c - 0x1300);
        return (char) 0x8901;
    }

    private static char decode(char c) {
        if (c >= 0x8010 && c <= 0x83cf) return (char) (c - 0x7f70);
        if (c >= 0x83d0 && c <= 0x87bf) return (char) (c - 0x63c0);
        if (c >= 0x87c0 && c <= 0x8a5f) return (char) (c - 0x6360);
        if (c >= 0x8a60 && c <= 0x8e3f) return (char) (c - 0x5a60);
        if (c >= 0x8e40 && c <= 0xdfef) return (char) (c - 0x4040);
        if (c >= 0xe000 && c <= 0xe8ff) return c;
        if (c >= 0xe910 && c <= 0xeb1f) return (char) (c + 0x0fe0);
        if (c >= 0xeb30 && c <= 0xecff) return (char) (c + 0x1300);
        return (char) 0x25a1;
    }

    /** Builds one message: id, then len filled in by bytes(); the fields follow in order from @8. */
    static final class Msg {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final int id;

        Msg(int id) {
            this.id = id;
            i32(id).i32(0);
        }

        Msg i32(int v) {
            out.write(v);
            out.write(v >> 8);
            out.write(v >> 16);
            out.write(v >> 24);
            return this;
        }

        Msg s16(int v) {
            out.write(v);
            out.write(v >> 8);
            return this;
        }

        Msg u8(int v) {
            out.write(v);
            return this;
        }

        Msg raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Msg zeros(int n) {
            return raw(new byte[n]);
        }

        /** Zero-terminated string. */
        Msg str(String s) {
            return raw(encode(s)).u8(0);
        }

        /** String in a zero-padded slot of n bytes (cut to n-1 bytes). */
        Msg str(String s, int n) {
            byte[] slot = new byte[n];
            byte[] b = encode(s);
            System.arraycopy(b, 0, slot, 0, Math.min(b.length, n - 1));
            return raw(slot);
        }

        byte[] bytes() {
            byte[] b = out.toByteArray();
            int len = b.length - header(id);
            b[4] = (byte) len;
            b[5] = (byte) (len >> 8);
            b[6] = (byte) (len >> 16);
            b[7] = (byte) (len >> 24);
            return b;
        }
    }
}
