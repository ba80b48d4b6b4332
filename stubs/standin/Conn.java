package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** Plain stand-in helper, not the real service: one client socket, read and written message by message. */
final class Conn {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    Conn(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** The next whole message, header included (so offsets count from the message start), or null at the end. */
    byte[] read() {
        try {
            byte[] head = new byte[8];
            in.readFully(head);
            int id = Wire.i32(head, 0);
            int len = Wire.i32(head, 4);
            if (len < 0) {
                return null;
            }
            byte[] m = new byte[Wire.header(id) + len];
            System.arraycopy(head, 0, m, 0, 8);
            in.readFully(m, 8, m.length - 8);
            return m;
        } catch (IOException e) {
            return null;
        }
    }

    synchronized void send(byte[] m) {
        try {
            out.write(m);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
