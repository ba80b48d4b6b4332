/*
 * A plain stand-in for the operator's account and billing portal, not the real service. Loopback
 * only (127.0.0.1). It answers the XML commands of jaldaRo.PortalRequestBuilder, POSTed to
 * /accountWeb/account[;sid=S], from what they carry: sessions with captchas it draws, accounts
 * (phone, password) in memory. No SMS is sent. Billing always fails, so nobody is ever subscribed,
 * unless a test sets {@link #paid}.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs on the JDK HttpServer. handle reads the whole request body, takes the session id after
 * ";sid=" in the path, and passes both to answer. answer pulls fields out of the XML with a regex
 * and always replies with status 200 and an XML document whose command name has "Req" replaced by
 * "Resp". answer is synchronized, so the account and session maps are only touched under one lock.
 * Register2Req must store a phone in the session before Register3Req can create an account. A
 * confirm request must send the four-digit captcha that SubscribeReq or UnSubscribeReq drew for
 * that session.
 */
public class PortalServer {
    /** For tests only: billing succeeds, so a correct SubscribeConfirmReq subscribes the account. */
    public boolean paid;

    private final int port;
    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Account {
        String password;
        boolean subscribed;
    }

    private static final class Session {
        String phone;
        String captcha;
    }

    public PortalServer(int port) {
        this.port = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/accountWeb/account", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        }
        String path = ex.getRequestURI().getPath();
        int at = path.indexOf(";sid=");
        byte[] reply = answer(new String(body.toByteArray(), StandardCharsets.UTF_8),
                at < 0 ? null : path.substring(at + 5)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized String answer(String req, String sid) {
        String command = String.valueOf(field(req, "command_name"));
        String phone = field(req, "msisdn");
        String password = field(req, "m_password");
        Session session = sid == null ? null : sessions.get(sid);
        Account account = phone == null ? null : accounts.get(phone);
        StringBuilder out = new StringBuilder();
        int result;
        switch (command) {
        case "Register1Req":
            result = 0;
            add(out, "sessionid", newSession(null));
            add(out, "agreement_info", utf16("梦网用户服务条款\n" + field(req, "software_name") + "（业务代码 "
                    + field(req, "service_id") + "）的用户须先注册梦网用户。注册后，梦网密码以短信发送到您登记的手机上，"
                    + "请您妥善保管好。"));
            break;
        case "Register2Req":
            if (session == null || account != null) {
                result = -241;
            } else if (!String.valueOf(phone).matches("1\\d{10}")) {
                result = -110;
            } else {
                session.phone = phone;
                result = 0;
            }
            break;
        case "Register3Req":
            if (session == null || session.phone == null) {
                result = -241;
            } else if (!String.valueOf(password).matches("\\d{6,8}")) {
                result = -115;
            } else {
                Account a = new Account();
                a.password = password;
                accounts.put(session.phone, a);
                sessions.remove(sid);
                result = 0;
            }
            break;
        case "GetMPasswordReq":
            result = account == null ? -202 : 0;
            break;
        case "ChangeMPasswordReq":
            result = check(account, password);
            String newPassword = field(req, "m_newpassword");
            if (result == 0 && !String.valueOf(newPassword).matches("\\d{6,8}")) {
                result = -115;
            } else if (result == 0) {
                account.password = newPassword;
            }
            break;
        case "SubscribeReq":
        case "UnSubscribeReq":
            boolean subscribe = command.equals("SubscribeReq");
            // The portal cannot tell who asks, so it asks for phone and password (-7), or, for an
            // unsubscription while nobody is subscribed, answers not subscribed.
            result = subscribe || accounts.values().stream().anyMatch(a -> a.subscribed) ? -7 : -203;
            String id = newSession(String.format("%04d", random.nextInt(10000)));
            add(out, "sessionid", id);
            add(out, "keyid", key(id));
            if (subscribe) {
                add(out, "fee_comment", utf16("订购" + field(req, "software_name") + "（业务代码 " + field(req, "service_id")
                        + "）：信息费按月收取，由移动运营商代收取。"));
            }
            add(out, "picpass_bin", Base64.getEncoder().encodeToString(captcha(sessions.get(id).captcha)));
            break;
        case "SubscribeConfirmReq":
        case "UnSubscribeConfirmReq":
            subscribe = command.equals("SubscribeConfirmReq");
            int failed = subscribe ? -222 : -232;
            if (session == null || session.captcha == null) {
                result = failed;
            } else if (!session.captcha.equals(field(req, "pic_password"))) {
                result = -220;
            } else if ((result = check(account, password)) != 0) {
                // wrong phone or password: the client asks again
            } else if (subscribe ? !paid : !account.subscribed) {
                result = subscribe ? failed : -203;
            } else {
                account.subscribed = subscribe;
                sessions.remove(sid);
            }
            break;
        case "AuthenticateReq":
            result = check(account, password);
            if (result == 0 && !account.subscribed) {
                result = -203;
            }
            String auth = newSession(null);
            add(out, "sessionid", auth);
            add(out, "keyid", key(auth));
            break;
        default:
            result = -1;
        }
        return "<?xml version=\"1.0\" ?>\n<pda_command>\n  <command_version>1.0</command_version>\n"
                + "  <command_name>" + command.replace("Req", "Resp") + "</command_name>\n"
                + "  <command_data_block>\n    <result_id>" + result + "</result_id>\n" + out
                + "  </command_data_block>\n</pda_command>\n";
    }

    /** 0 for a registered phone with its password, -202 for an unknown phone, -6 for a wrong password. */
    private static int check(Account account, String password) {
        return account == null ? -202 : account.password.equals(password) ? 0 : -6;
    }

    private String newSession(String captcha) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) {
            id.append(String.format("%02x", x));
        }
        Session s = new Session();
        s.captcha = captcha;
        sessions.put(id.toString(), s);
        return id.toString();
    }

    private static String key(String sessionId) {
        return Integer.toHexString(sessionId.hashCode());
    }

    /** The text of element tag, entities decoded and trimmed, or null when it is missing. */
    private static String field(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + "\\s*>", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&").trim() : null;
    }

    private static void add(StringBuilder out, String tag, String text) {
        out.append("    <").append(tag).append('>').append(text).append("</").append(tag).append(">\n");
    }

    /** Base64 of the UTF-16LE text behind a byte-order mark, as the client decodes it. */
    private static String utf16(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] b = new byte[t.length + 2];
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0xFE;
        System.arraycopy(t, 0, b, 2, t.length);
        return Base64.getEncoder().encodeToString(b);
    }

    /** A PNG of the code's digits drawn as seven-segment figures (no fonts needed). */
    private static byte[] captcha(String code) {
        int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
        int[][] rects = { { 0, 0, 10, 2 }, { 8, 0, 2, 9 }, { 8, 9, 2, 9 }, { 0, 16, 10, 2 }, { 0, 9, 2, 9 },
                { 0, 0, 2, 9 }, { 0, 8, 10, 2 } };
        BufferedImage img = new BufferedImage(code.length() * 14 + 6, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int bits = segments[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits >> s & 1) != 0) {
                    g.fillRect(4 + i * 14 + rects[s][0], 3 + rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
