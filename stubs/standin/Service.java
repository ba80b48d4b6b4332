package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Plain stand-in helper, not the real service: a loopback TCP listener with one thread per client. */
abstract class Service {
    final String host;
    final int port;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    Service(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Serves one client until it goes; the socket is closed afterwards. */
    abstract void serve(Conn c);

    /** Binds, then returns; clients are accepted on a daemon thread. */
    void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    daemon(() -> {
                        try {
                            serve(c);
                        } finally {
                            c.close();
                            conns.remove(c);
                        }
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    String where() {
        return host + ":" + port;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
