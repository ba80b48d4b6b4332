package standin;

/**
 * Plain stand-in for the login server (127.0.0.1:2000), not the real service. It answers the
 * client's login-server list (0x14), the game-server list (0x15) with the live player counts of
 * the game servers it is given, user registration (0x16, manual and automatic) and member card
 * registration (0x45), on the accounts it shares with the game servers.
 */
final class LoginServer extends Service {
    private static final int GAME_ID = 10002;

    private final Accounts accounts;
    private final GameServer[] games;

    LoginServer(String host, int port, Accounts accounts, GameServer... games) {
        super(host, port);
        this.accounts = accounts;
        this.games = games;
    }

    @Override
    void serve(Conn c) {
        for (byte[] m; (m = c.read()) != null; ) {
            switch (Wire.i32(m, 0)) {
                case 0x14:
                    c.send(loginServers());
                    break;
                case 0x15:
                    c.send(gameServers(Wire.i32(m, 8) & 0x7fffffff));
                    break;
                case 0x16:
                    c.send(register(m));
                    break;
                case 0x45:
                    c.send(registerCard(m));
                    break;
                default:
                    break;
            }
        }
    }

    /** One login server, this one; the client gives every entry port 2000. */
    private byte[] loginServers() {
        return new Wire.Msg(0x80000014).i32(1).i32(0).s16(0).s16(1).i32(1)
                .raw(new byte[] {127, 0, 0, 1}).str("本机大厅").str("localhost").bytes();
    }

    /** @16 the one port of all game servers, @24 count, then per server players (bit 31 = full), id, IP, name, host. */
    private byte[] gameServers(int game) {
        if (game != GAME_ID) {
            return new Wire.Msg(0x80000015).i32(0).i32(3).bytes();
        }
        Wire.Msg r = new Wire.Msg(0x80000015).i32(1).i32(0).i32(games[0].port).i32(0).i32(games.length);
        for (int i = 0; i < games.length; i++) {
            GameServer g = games[i];
            int n = g.playerCount();
            r.i32(n >= GameServer.MAX_USERS ? n | 0x80000000 : n).i32(i + 1).raw(g.ip).str(g.name).str(g.host);
        }
        return r.bytes();
    }

    /** @16 mode (2 auto, 0 manual), @20 user (auto: IMEI), @40 nickname, @60 password; replies user, nickname, password. */
    private byte[] register(byte[] m) {
        String error = null;
        Accounts.Account a = null;
        if (Wire.s16(m, 16) == 2) {
            a = accounts.addAuto(Wire.str(m, 20, 20));
        } else {
            String name = Wire.str(m, 20, 20).toLowerCase();
            String password = Wire.str(m, 60, 20);
            error = checkName(name);
            if (error == null && (password.length() < 3 || password.length() > 15)) {
                error = "密码的长度必须在3-15之间.";
            }
            if (error == null && (a = accounts.add(name, Wire.str(m, 40, 20), password)) == null) {
                error = "用户名[" + name + "]已经有人注册了,请换一个.";
            }
        }
        if (error != null) {
            return new Wire.Msg(0x80000016).i32(0).str(error).bytes();
        }
        return new Wire.Msg(0x80000016).i32(1).str(a.name, 20).str(a.nick, 20).str(a.password, 20).bytes();
    }

    /** @16 user, @36 password, @52 card number, @92 card password; @8 ok, else the error text @20. */
    private byte[] registerCard(byte[] m) {
        String name = Wire.str(m, 16, 20).toLowerCase();
        String error = checkName(name);
        if (error == null) {
            error = accounts.registerCard(name, Wire.str(m, 36, 16), Wire.str(m, 52, 40), Wire.str(m, 92, 20));
        }
        return new Wire.Msg(0x80000045).i32(error == null ? 1 : 0).i32(0).i32(0).str(error == null ? "" : error).bytes();
    }

    private static String checkName(String name) {
        return name.matches("[a-z0-9_]{1,19}") ? null : "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符.";
    }
}
