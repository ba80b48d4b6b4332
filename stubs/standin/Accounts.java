package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Plain stand-in for the account store behind the login and game servers, not the real service:
 * accounts live in memory only. Names are kept lower-case (the client lower-cases at login);
 * passwords are compared ignoring case.
 */
final class Accounts {
    static final class Account {
        final String name;
        String nick;
        String password;
        String imei;
        String card;
        int rating = 1000;
        int win;
        int draw;
        int lose;

        Account(String name, String nick, String password) {
            this.name = name;
            this.nick = nick;
            this.password = password;
        }

        /** Index into the room's string table (业余1级..业余9级): one step per 100 points above 900. */
        int level() {
            return Math.max(0, Math.min(8, (rating - 900) / 100));
        }
    }

    private final Map<String, Account> byName = new HashMap<>();
    /** Member cards that may be registered (card number → card password); none unless test code adds them. */
    private final Map<String, String> cards = new HashMap<>();
    private final Random random = new Random();
    private int autoSeq;

    synchronized Account get(String name) {
        return byName.get(name.toLowerCase());
    }

    /** The account if the password matches, else null. */
    synchronized Account check(String name, String password) {
        Account a = get(name);
        return a != null && a.password.equalsIgnoreCase(password) ? a : null;
    }

    /** Creates the account; null if the name is taken. */
    synchronized Account add(String name, String nick, String password) {
        String key = name.toLowerCase();
        if (byName.containsKey(key)) {
            return null;
        }
        Account a = new Account(key, nick.isEmpty() ? key : nick, password);
        byName.put(key, a);
        return a;
    }

    /** Automatic registration: the account made earlier for this IMEI, or a new one with a made-up name and password. */
    synchronized Account addAuto(String imei) {
        for (Account a : byName.values()) {
            if (!imei.isEmpty() && imei.equals(a.imei)) {
                return a;
            }
        }
        String name;
        do {
            name = "auto" + (++autoSeq);
        } while (byName.containsKey(name));
        Account a = add(name, name, String.format("%06d", random.nextInt(1000000)));
        a.imei = imei;
        return a;
    }

    synchronized void addCard(String number, String password) {
        cards.put(number, password);
    }

    /** Registers a member card on an account (made if missing); returns an error text or null. */
    synchronized String registerCard(String name, String password, String card, String cardPassword) {
        if (!cards.containsKey(card) || !cards.get(card).equals(cardPassword)) {
            return "会员卡号或卡密码错误.";
        }
        for (Account a : byName.values()) {
            if (card.equals(a.card)) {
                return "这张会员卡已经注册过了.";
            }
        }
        Account a = get(name);
        if (a == null) {
            a = add(name, name, password);
        } else if (!a.password.equalsIgnoreCase(password)) {
            return "用户名或密码错误.";
        }
        a.card = card;
        return null;
    }

    /** Applies a finished game to both players: result 1 win, 0 draw, -1 loss. */
    synchronized void record(Account a, int result) {
        if (result > 0) {
            a.win++;
            a.rating += 20;
        } else if (result < 0) {
            a.lose++;
            a.rating = Math.max(0, a.rating - 20);
        } else {
            a.draw++;
        }
    }
}
