package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for one game server, not the real service. On one port it serves two kinds of
 * connection, told apart by the first message:
 * <ul>
 * <li>lobby (0x10E, 0x100 login): rooms, player records, seats, ready, start, game over,
 * heartbeat echo, join/leave notices to the others in the room;</li>
 * <li>game link (0x200 join): placed at its room and table by its own name; every message except
 * the 0x201 heartbeat is relayed verbatim to the table's other links (a watcher who joins later
 * first gets what the players sent since the game started), and MSG_RESULT (0x20A) or
 * a player's link closing mid-game (then the others get 0x80000202) ends the game in the lobby.</li>
 * </ul>
 * Each room has its own {@link ChatServer}, announced as 127.0.0.1 and its port.
 */
final class GameServer extends Service {
    static final int MAX_USERS = 200;
    private static final int GAME_ID = 10002;
    private static final int TABLES = 8;
    private static final int ROOM_LIMIT = 50;
    private static final int MSG_RESULT = 0x20A;
    /** Level names (业余1级..业余9级, then 大师 above them). */
    private static final String LEVELS = "[1-9]业余%d级,大师";
    /** Player record: name, nickname, typeIndex, rating, win, draw, lose, status, table, seat, hand raised, level. */
    private static final byte[] RECORD = {0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x4C, 0x4D, 0x4E, 0x50, 0x54};

    final String name;
    final byte[] ip;
    private final Accounts accounts;
    private final Room[] rooms;
    private final List<Player> players = new ArrayList<>();
    private int guests;

    /** A lobby connection; name is null until login. Status 0 standing, 1 seated, 2 playing, 3 watching. */
    private static final class Player {
        final Conn conn;
        String name;
        Accounts.Account account;
        Room room;
        int status;
        int table = -1;
        int seat = -1;
        boolean ready;
        boolean start;

        Player(Conn conn) {
            this.conn = conn;
        }
    }

    private static final class Room {
        final String name;
        final int index;
        final int chatPort;
        ChatServer chat;
        final List<Player> members = new ArrayList<>();
        final Table[] tables = new Table[TABLES];

        Room(String name, int index, int chatPort) {
            this.name = name;
            this.index = index;
            this.chatPort = chatPort;
            for (int i = 0; i < TABLES; i++) {
                tables[i] = new Table();
            }
        }
    }

    private static final class Table {
        boolean playing;
        int games;
        byte[] session = new byte[40];
        final List<Link> links = new ArrayList<>();
        /** What the players sent since the game started, replayed to a watcher who joins later. */
        final List<byte[]> history = new ArrayList<>();
    }

    /** A game link; serial 0/1 is a seat, 2 and above a watcher. */
    private static final class Link {
        final Conn conn;
        final Player player;
        final Room room;
        final int table;
        final int serial;

        Link(Conn conn, Player player, Room room, int table, int serial) {
            this.conn = conn;
            this.player = player;
            this.room = room;
            this.table = table;
            this.serial = serial;
        }
    }

    /** Rooms get the chat ports firstChatPort, firstChatPort+1, ... */
    GameServer(String name, String host, int port, Accounts accounts, int firstChatPort, String... roomNames) {
        super(host, port);
        this.name = name;
        try {
            this.ip = InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(host, e);
        }
        this.accounts = accounts;
        rooms = new Room[roomNames.length];
        for (int i = 0; i < rooms.length; i++) {
            rooms[i] = new Room(roomNames[i], i, firstChatPort + i);
        }
    }

    @Override
    void start() throws IOException {
        super.start();
        for (Room r : rooms) {
            try {
                r.chat = new ChatServer(r.chatPort);
                r.chat.start();
            } catch (Exception e) {
                throw new IllegalStateException("chat server " + r.chatPort, e);
            }
        }
    }

    @Override
    void stop() {
        super.stop();
        for (Room r : rooms) {
            try {
                if (r.chat != null) {
                    r.chat.stop();
                }
            } catch (Exception e) {
                // already stopped
            }
        }
    }

    synchronized int playerCount() {
        return players.size();
    }

    String describe() {
        StringBuilder sb = new StringBuilder("game server " + name + " on " + where() + ", rooms:");
        for (Room r : rooms) {
            sb.append(' ').append(r.name).append(" (chat 127.0.0.1:").append(r.chatPort).append(')');
        }
        return sb.toString();
    }

    @Override
    void serve(Conn c) {
        byte[] m = c.read();
        if (m != null && Wire.i32(m, 0) == 0x200) {
            serveLink(c, m);
            return;
        }
        Player p = new Player(c);
        try {
            for (; m != null; m = c.read()) {
                synchronized (this) {
                    lobby(p, m);
                }
            }
        } finally {
            synchronized (this) {
                if (p.room != null) {
                    leaveRoom(p);
                }
                players.remove(p);
            }
        }
    }

    private void lobby(Player p, byte[] m) {
        int id = Wire.i32(m, 0);
        if (id == 0x100) {
            login(p, m);
        } else if (p.name == null) {
            return;
        } else if (id == 0x110) {
            p.conn.send(m);
        } else if (id == 0x102) {
            p.conn.send(roomList());
        } else if (id == 0x104) {
            enterRoom(p, m);
        } else if (p.room == null) {
            return;
        } else if (id == 0x107) {
            if (Wire.s16(m, 8) == 1) {
                sit(p, Wire.s16(m, 10), Wire.s16(m, 12));
            } else {
                standUp(p);
                broadcast(p.room, seatUpdate(p));
            }
        } else if (id == 0x10C) {
            ready(p, Wire.i32(m, 8) != 0);
        } else if (id == 0x108) {
            start(p, Wire.s16(m, 8), Wire.i32(m, 12));
        }
    }

    /**
     * 0x100: @8 game id, @12 user, @32 password. "#guest" gets a numbered guest name. A user
     * already logged in here is refused (16) while playing, else the new login takes over.
     */
    private void login(Player p, byte[] m) {
        String user = Wire.str(m, 12, 20).toLowerCase();
        int guestId = 0;
        int code = 1;
        if (p.name != null) {
            code = 16;
        } else if (Wire.i32(m, 8) != GAME_ID) {
            code = 512;
        } else if (user.startsWith("#guest")) {
            if (user.equals("#guest")) {
                guestId = ++guests;
                user = String.format("#guest%08x", guestId);
            }
        } else if ((p.account = accounts.get(user)) == null) {
            code = 8;
        } else if (!p.account.password.equalsIgnoreCase(Wire.str(m, 32, 16))) {
            code = 32;
        }
        Player old = code == 1 ? find(user) : null;
        if (old != null && old.status == 2) {
            code = 16;
        } else if (old != null) {
            // The same user logging in again (the client does so after a member registration)
            // takes over; the old connection stays open for the client to close, but is unheard.
            if (old.room != null) {
                leaveRoom(old);
            }
            players.remove(old);
            old.name = null;
            old.account = null;
        }
        if (code == 1 && players.size() >= MAX_USERS) {
            code = 64;
        }
        if (code != 1) {
            p.account = null;
            p.conn.send(new Wire.Msg(0x80000100).i32(code).zeros(24).str("登录被拒绝,错误号" + code).u8(0).str("").bytes());
            return;
        }
        p.name = user;
        players.add(p);
        p.conn.send(new Wire.Msg(0x80000100).i32(1).i32(0).i32(guestId).bytes());
    }

    /** @12 count, @16 per room {name[40], open, seats, players (bit 15 = full), limit}, then the descriptions. */
    private byte[] roomList() {
        Wire.Msg r = new Wire.Msg(0x80000102).i32(players.size() >= MAX_USERS ? 2 : 0).s16(rooms.length).s16(0);
        for (Room room : rooms) {
            int n = room.members.size();
            r.str(room.name, 40).s16(1).s16(TABLES * 2).s16(n >= ROOM_LIMIT ? n | 0x8000 : n).s16(ROOM_LIMIT);
        }
        for (Room room : rooms) {
            String text = "象棋" + room.name + ", " + TABLES + "张桌子";
            r.i32(Wire.encode(text).length + 1).str(text);
        }
        return r.bytes();
    }

    /** 0x104: @8 user, @28 password, @44 room. Enters, or changes room in place. */
    private void enterRoom(Player p, byte[] m) {
        Room r = null;
        for (Room room : rooms) {
            if (room.name.equals(Wire.str(m, 44, 40))) {
                r = room;
            }
        }
        int code = 1;
        if (!p.name.equalsIgnoreCase(Wire.str(m, 8, 20))
                || p.account != null && !p.account.password.equalsIgnoreCase(Wire.str(m, 28, 16))) {
            code = 32;
        } else if (r == null) {
            code = 0;
        } else if (r != p.room && r.members.size() >= ROOM_LIMIT) {
            code = 64;
        }
        if (code != 1) {
            p.conn.send(new Wire.Msg(0x80000104).i32(code).bytes());
            return;
        }
        if (p.room != r) {
            if (p.room != null) {
                leaveRoom(p);
            }
            byte[] joined = record(new Wire.Msg(0x80000105).i32(0), p).bytes();
            for (Player q : r.members) {
                q.conn.send(joined);
            }
            r.members.add(p);
            p.room = r;
        }
        Wire.Msg reply = new Wire.Msg(0x80000104).i32(1).str(r.name, 40)
                .s16(1).s16(TABLES * 2).s16(r.members.size()).s16(ROOM_LIMIT).s16(TABLES).s16(ROOM_LIMIT)
                .str("127.0.0.1", 40).s16(r.chatPort).zeros(42).str(LEVELS).u8(RECORD.length).raw(RECORD);
        for (Player q : r.members) {
            record(reply, q);
        }
        p.conn.send(reply.bytes());
    }

    private Wire.Msg record(Wire.Msg m, Player q) {
        Accounts.Account a = q.account;
        int level = a == null ? 0 : a.level();
        return m.str(q.name).str(a == null ? q.name : a.nick).u8(level)
                .i32(a == null ? 0 : a.rating).i32(a == null ? 0 : a.win).i32(a == null ? 0 : a.draw).i32(a == null ? 0 : a.lose)
                .u8(q.status).s16(q.table).u8(q.seat).u8(q.ready ? 1 : 0).s16(level);
    }

    private void leaveRoom(Player p) {
        Room r = p.room;
        if (p.table >= 0) {
            standUp(p);
            broadcast(r, seatUpdate(p));
        }
        r.members.remove(p);
        p.room = null;
        broadcast(r, new Wire.Msg(0x80000106).i32(0).str(p.name, 20).bytes());
    }

    /**
     * 0x107 sit. A playing table makes the player a watcher of that seat and sends it the game
     * start; a free seat seats a registered player; anything else is refused with 0x80000112.
     */
    private void sit(Player p, int t, int s) {
        Room r = p.room;
        if (t < 0 || t >= TABLES || s < 0 || s > 1 || p.status == 2) {
            p.conn.send(new Wire.Msg(0x80000112).i32(0).bytes());
            return;
        }
        Table table = r.tables[t];
        boolean watch = table.playing;
        if (!watch && (p.account == null || seated(r, t, s) != null && seated(r, t, s) != p)) {
            p.conn.send(new Wire.Msg(0x80000112).i32(0).bytes());
            return;
        }
        if (p.table >= 0 && (p.table != t || p.seat != s || p.status != 1)) {
            standUp(p);
            broadcast(r, seatUpdate(p));
        }
        p.status = watch ? 3 : 1;
        p.table = t;
        p.seat = s;
        broadcast(r, seatUpdate(p));
        if (watch) {
            p.conn.send(gameStart(t, table));
        }
    }

    /** Leaves the table; a player in a running game loses it (fled). */
    private void standUp(Player p) {
        if (p.status == 2) {
            gameOver(p.room, p.table, p.seat);
        }
        p.status = 0;
        p.table = -1;
        p.seat = -1;
        p.ready = false;
        p.start = false;
    }

    /** 0x80000107: @8 timer, @12 name[20], @32 status, @34 table, @36 seat, @40 ready. */
    private static byte[] seatUpdate(Player p) {
        return new Wire.Msg(0x80000107).i32(0).str(p.name, 20)
                .s16(p.status).s16(p.table).s16(p.seat).s16(0).s16(p.ready ? 1 : 0).s16(0).bytes();
    }

    /** 0x10C: @8 1 = ready. Relayed to the room as 0x8000010C @12 name[20], @32 ready. */
    private void ready(Player p, boolean ready) {
        if (p.status != 1) {
            return;
        }
        p.ready = ready;
        p.start = false;
        broadcast(p.room, new Wire.Msg(0x8000010C).i32(0).str(p.name, 20).i32(ready ? 1 : 0).bytes());
    }

    /** 0x108: @8 table, @12 2 = start. Once both ready players of the table asked, the game starts for the room. */
    private void start(Player p, int t, int what) {
        if (what != 2 || p.status != 1 || p.table != t || !p.ready) {
            return;
        }
        p.start = true;
        Room r = p.room;
        Player a = seated(r, t, 0);
        Player b = seated(r, t, 1);
        if (a == null || b == null || !a.start || !b.start) {
            return;
        }
        Table table = r.tables[t];
        table.playing = true;
        table.history.clear();
        table.games++;
        table.session = new byte[40];
        byte[] id = (name + "/" + r.index + "/" + t + "/" + table.games).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, table.session, 0, id.length);
        for (Player q : new Player[] {a, b}) {
            q.status = 2;
            q.ready = false;
            q.start = false;
        }
        broadcast(r, gameStart(t, table));
    }

    /** 0x80000108: @12 table, @16 the 40-byte game session block. */
    private static byte[] gameStart(int t, Table table) {
        return new Wire.Msg(0x80000108).i32(0).s16(t).s16(0).raw(table.session).bytes();
    }

    /**
     * Ends the running game at a table (loser seat, or -1 for a draw): updates both players'
     * accounts, sends 0x80000109 to the room, then seats both players again (not ready) and
     * stands the watchers up, each with a 0x80000107.
     */
    private void gameOver(Room r, int t, int loser) {
        Table table = r.tables[t];
        if (!table.playing) {
            return;
        }
        table.playing = false;
        List<Player> at = new ArrayList<>();
        for (Player q : r.members) {
            if (q.table == t) {
                at.add(q);
            }
        }
        Wire.Msg over = new Wire.Msg(0x80000109).i32(0).s16(t).s16(0).i32(2);
        for (int s = 0; s < 2; s++) {
            Player q = seated(r, t, s);
            Accounts.Account a = q == null ? null : q.account;
            if (a != null) {
                accounts.record(a, loser < 0 ? 0 : loser == s ? -1 : 1);
                over.i32(s).i32(a.rating).i32(a.win).i32(a.draw).i32(a.lose).i32(a.level()).i32(0).i32(0);
            } else {
                over.i32(-1).zeros(28);
            }
        }
        broadcast(r, over.bytes());
        for (Player q : at) {
            if (q.status == 2) {
                q.status = 1;
            } else if (q.status == 3) {
                q.status = 0;
                q.table = -1;
                q.seat = -1;
            }
            broadcast(r, seatUpdate(q));
        }
    }

    /** The player seated (or playing) at a seat. */
    private static Player seated(Room r, int t, int s) {
        for (Player q : r.members) {
            if (q.table == t && q.seat == s && (q.status == 1 || q.status == 2)) {
                return q;
            }
        }
        return null;
    }

    private Player find(String name) {
        for (Player q : players) {
            if (name.equalsIgnoreCase(q.name)) {
                return q;
            }
        }
        return null;
    }

    private static void broadcast(Room r, byte[] m) {
        for (Player q : r.members) {
            q.conn.send(m);
        }
    }

    /**
     * Game link. 0x200: @8 token (own name), @68 room, @108 table, @110 serial (0/1 seat, 2+
     * watcher); the lobby player must be playing that seat, or watching that table.
     */
    private void serveLink(Conn c, byte[] m) {
        Link l = null;
        synchronized (this) {
            Player p = find(Wire.str(m, 8, 20));
            int t = Wire.s16(m, 108);
            int serial = Wire.s16(m, 110);
            if (p != null && p.room != null && p.room.name.equals(Wire.str(m, 68, 40)) && p.table == t
                    && (serial < 2 ? p.status == 2 && p.seat == serial : p.status == 3)) {
                l = new Link(c, p, p.room, t, serial);
                p.room.tables[t].links.add(l);
            }
            c.send(new Wire.Msg(0x80000200).i32(l != null ? 1 : 0).bytes());
            if (l != null && serial >= 2) {
                for (byte[] h : p.room.tables[t].history) {
                    c.send(h);
                }
            }
        }
        if (l == null) {
            return;
        }
        Table table = l.room.tables[l.table];
        try {
            while ((m = c.read()) != null) {
                synchronized (this) {
                    int id = Wire.i32(m, 0);
                    if (id == 0x201) {
                        continue;
                    }
                    for (Link o : table.links) {
                        if (o != l) {
                            o.conn.send(m);
                        }
                    }
                    if (l.serial < 2) {
                        table.history.add(m);
                    }
                    int loser = id == MSG_RESULT && m.length >= 12 ? Wire.i32(m, 8) : -2;
                    if (l.serial < 2 && loser >= -1 && loser <= 1) {
                        gameOver(l.room, l.table, loser);
                    }
                }
            }
        } finally {
            synchronized (this) {
                table.links.remove(l);
                if (l.serial < 2 && table.playing && l.player.status == 2 && l.player.table == l.table
                        && l.player.seat == l.serial) {
                    gameOver(l.room, l.table, l.serial);
                    byte[] left = new Wire.Msg(0x80000202).i32(0).str(l.player.name, 20).bytes();
                    for (Link o : table.links) {
                        o.conn.send(left);
                    }
                }
            }
        }
    }
}
