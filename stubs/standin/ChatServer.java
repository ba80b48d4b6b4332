/*
 * A plain stand-in for the in-game chat server, not the real service. Loopback only.
 * Speaks the protocol of chat.ChatSession: raw 20-byte handshake 0x309, login 0x305 (users are grouped
 * by the 40-byte sessionBlock @12) answered by 0x8000033A with the other users of the group, text 0x80000308
 * relayed to the others of the group, joins 0x8000033B and leaves 0x80000334 announced to the others,
 * heartbeats 0x201 ignored. Strings are copied as the client's raw bytes, never re-encoded.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {
    private final int port;
    private ServerSocket server;
    private final Map<String, List<User>> groups = new HashMap<>();
    private final List<Socket> sockets = new ArrayList<>();

    public ChatServer(int port) {
        this.port = port;
    }

    public void start() {
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::acceptLoop, "chat-" + port);
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (sockets) {
            for (Socket s : sockets)
                try {
                    s.close();
                } catch (IOException e) {
                }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (sockets) {
                    sockets.add(s);
                }
                Thread t = new Thread(() -> serve(s), "chat-user");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One chat user: the fields of its 0x305 login, as raw bytes. */
    private static class User {
        OutputStream out;
        String group;
        byte[] name, nick, key, rating, payload; // fixed-size blocks as sent; key and payload may be null
        boolean extended, compact;               // the client's record layout, read from its login

        synchronized void send(byte[] msg) {
            try {
                out.write(msg);
                out.flush();
            } catch (IOException e) {
            }
        }
    }

    private void serve(Socket s) {
        User me = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                ByteBuffer h = le(head);
                int id = h.getInt(0);
                int len = h.getInt(4);
                byte[] msg = new byte[len + (id < 0 ? 12 : 8)];
                System.arraycopy(head, 0, msg, 0, 8);
                in.readFully(msg, 8, msg.length - 8);
                if (id == 0x305 && me == null) {
                    me = login(msg, s.getOutputStream());
                } else if (id == 0x80000308 && me != null) {
                    System.arraycopy(me.name, 0, msg, 12, 20);
                    System.arraycopy(me.nick, 0, msg, 32, 20);
                    for (User u : others(me))
                        u.send(msg);
                }
                // 0x309 handshake and 0x201 heartbeat need no answer; anything else is ignored.
            }
        } catch (IOException e) {
        } finally {
            if (me != null)
                leave(me);
            try {
                s.close();
            } catch (IOException e) {
            }
            synchronized (sockets) {
                sockets.remove(s);
            }
        }
    }

    private User login(byte[] msg, OutputStream out) {
        ByteBuffer b = le(msg);
        User me = new User();
        me.out = out;
        me.group = new String(msg, 12, 40, StandardCharsets.ISO_8859_1);
        // @648 size of the block, @652 field count n, @656 n field sizes, then the fields:
        // name, nickname, [key 16 if extended], rating text 16, [payload 20 if not compact].
        int n = b.getInt(652);
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++)
            sizes[i] = b.getInt(656 + 4 * i);
        List<byte[]> fields = new ArrayList<>();
        int off = 656 + 4 * n;
        for (int i = 0; i < n; i++) {
            fields.add(Arrays.copyOfRange(msg, off, off + sizes[i]));
            off += sizes[i];
        }
        me.compact = sizes[n - 1] != 20;
        me.extended = n - (me.compact ? 0 : 1) == 4;
        me.name = fields.get(0);
        me.nick = fields.get(1);
        me.key = me.extended ? fields.get(2) : null;
        me.rating = fields.get(me.extended ? 3 : 2);
        me.payload = me.compact ? null : fields.get(n - 1);

        synchronized (groups) {
            List<User> group = groups.computeIfAbsent(me.group, k -> new ArrayList<>());
            // 0x8000033A: @8 result 1, @12 user count, @16 fields per user, then the other users.
            // The client puts itself first in its list, so it is not in the reply.
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (User u : group)
                writeRecord(records, u, me);
            me.send(message(0x8000033A, 1, i32(group.size()), i32(fieldCount(me)), records.toByteArray()));
            for (User u : group) {
                ByteArrayOutputStream rec = new ByteArrayOutputStream();
                writeRecord(rec, me, u);
                u.send(message(0x8000033B, 0, i32(fieldCount(u)), rec.toByteArray()));
            }
            group.add(me);
        }
        return me;
    }

    private void leave(User me) {
        synchronized (groups) {
            List<User> group = groups.get(me.group);
            group.remove(me);
            if (group.isEmpty())
                groups.remove(me.group);
            for (User u : group)
                u.send(message(0x80000334, 0, cstr(me.name)));
        }
    }

    private List<User> others(User me) {
        synchronized (groups) {
            List<User> list = new ArrayList<>(groups.get(me.group));
            list.remove(me);
            return list;
        }
    }

    /** Fields per user that ChatSession.readUser reads for this reader: name, realName, [contact], score, [home]. */
    private static int fieldCount(User reader) {
        return 3 + (reader.extended ? 1 : 0) + (reader.compact ? 0 : 1);
    }

    /**
     * User record as ChatSession.readUser parses it for the reader's layout:
     * str, str, name, realName, [contact if extended], score, [watchedName if not compact],
     * 2 bytes, u8 status, i32 slot, str, str.
     */
    private static void writeRecord(ByteArrayOutputStream o, User u, User reader) {
        byte[] empty = {0};
        o.write(empty, 0, 1);
        o.write(empty, 0, 1);
        write(o, cstr(u.name));
        write(o, cstr(u.nick));
        if (reader.extended)
            write(o, cstr(u.key));
        write(o, cstr(u.rating));
        if (!reader.compact)
            write(o, cstr(u.payload));
        write(o, new byte[] {0, 0, 0});  // 2 bytes, status 0
        write(o, i32(0));               // slot
        o.write(empty, 0, 1);
        o.write(empty, 0, 1);
    }

    /** Message with a 12-byte header (bit 31 set): id, len = body length, result. */
    private static byte[] message(int id, int result, byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            write(o, p);
        byte[] body = o.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(id).putInt(body.length).putInt(result).put(body);
        return b.array();
    }

    /**
     * The string at the start of a block plus a terminating zero, read as the client reads it (a byte with
     * the top bit set takes the next byte with it, even a zero); null gives an empty string.
     */
    private static byte[] cstr(byte[] block) {
        if (block == null)
            return new byte[1];
        int n = 0;
        while (n < block.length && block[n] != 0)
            n += (block[n] & 0x80) != 0 ? 2 : 1;
        return Arrays.copyOf(block, Math.min(n, block.length) + 1);
    }

    private static byte[] i32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static ByteBuffer le(byte[] a) {
        return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void write(ByteArrayOutputStream o, byte[] a) {
        o.write(a, 0, a.length);
    }
}
