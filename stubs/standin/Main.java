package standin;

/**
 * Starts the plain stand-ins (none of them is the real service), loopback only:
 * the login server on 127.0.0.1:2000, game servers "A" on 127.0.0.1:2100 and "B" on
 * 127.0.0.2:2100 with two rooms each and one chat server per room (127.0.0.1:2300-2303), and the
 * portal on 127.0.0.1:8090. Accounts live in memory; two preset ones are made at start
 * (test1/12345 and test2/12345), more come from the arguments as name:password[:nickname].
 */
public final class Main {
    static final int LOGIN_PORT = 2000;
    static final int GAME_PORT = 2100;
    static final int PORTAL_PORT = 8090;

    private static Accounts accounts;
    private static GameServer[] games;
    private static LoginServer login;
    private static PortalServer portal;

    private Main() {
    }

    /** Starts everything, adds the accounts given as name:password[:nickname], prints what listens where, and serves until stopped. */
    public static void main(String[] args) {
        startAll();
        for (String arg : args) {
            String[] f = arg.split(":");
            if (f.length < 2 || accounts.add(f[0], f.length > 2 ? f[2] : f[0], f[1]) == null) {
                System.out.println("account not added: " + arg);
            }
        }
        System.out.println("login server on " + login.where() + " (accounts test1/12345, test2/12345)");
        for (GameServer g : games) {
            System.out.println(g.describe());
        }
        System.out.println("portal on 127.0.0.1:" + PORTAL_PORT);
        try {
            Thread.currentThread().join(); // serve until the process is stopped
        } catch (InterruptedException e) {
            stopAll();
        }
    }

    /** Starts everything; returns once all of it listens. */
    public static synchronized void startAll() {
        if (login != null) {
            return;
        }
        accounts = new Accounts();
        accounts.add("test1", "红方", "12345");
        accounts.add("test2", "黑方", "12345");
        games = new GameServer[] {
            new GameServer("A", "127.0.0.1", GAME_PORT, accounts, 2300, "一号房", "二号房"),
            new GameServer("B", "127.0.0.2", GAME_PORT, accounts, 2302, "三号房", "四号房"),
        };
        login = new LoginServer("127.0.0.1", LOGIN_PORT, accounts, games);
        portal = new PortalServer(PORTAL_PORT);
        try {
            for (GameServer g : games) {
                g.start();
            }
            login.start();
            portal.start();
        } catch (Exception e) {
            stopAll();
            throw new IllegalStateException("stand-in start failed", e);
        }
    }

    public static synchronized void stopAll() {
        if (login == null) {
            return;
        }
        login.stop();
        for (GameServer g : games) {
            g.stop();
        }
        try {
            portal.stop();
        } catch (Exception e) {
            // not started
        }
        login = null;
    }

    /** For tests only: a member card that 注册会员 may then register (no card is valid otherwise). */
    public static synchronized void addMemberCard(String number, String password) {
        accounts.addCard(number, password);
    }
}
