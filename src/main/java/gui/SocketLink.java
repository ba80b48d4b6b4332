/*
 * Runs one thread per connection that calls processInput repeatedly while receiving is enabled.
 * Subclasses parse incoming data there; the base version reads nothing and returns false. Each
 * link also registers with a single shared SocketPollThread, which calls notifyTick about every
 * 200 ms to pass the time to the GameListener. openUrl or openHost opens the streams and starts
 * the thread. send serializes writes, and closeConnection stops the loop, unregisters the link and
 * closes the streams.
 */
package gui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketLink extends Thread {
    private static SocketPollThread sharedPoller = null;
    protected StreamConnection connection = null;
    protected DataInputStream input = null;
    protected DataOutputStream output = null;
    protected GameListener listener = null;
    protected volatile boolean receiving = false;
    protected volatile boolean stopped = false;

    public SocketLink() {
        stopped = false;
        // The first link created starts the shared poller; later links only register with it.
        if (null == sharedPoller) {
            sharedPoller = new SocketPollThread();
            if (sharedPoller != null) {
                sharedPoller.start();
            }
        }
        if (sharedPoller != null) {
            sharedPoller.addLink(this);
        }
    }

    public boolean openUrl(String s) {
        boolean opened = true;
        try {
            connection = (StreamConnection) Connector.open(s);
            input = new DataInputStream(connection.openDataInputStream());
            output = new DataOutputStream(connection.openDataOutputStream());
            opened = true;
        } catch (Exception exception) {
            opened = false;
        }
        // The thread starts even when opening failed, in which case pollOnce returns false because
        // input is null. Thread.start may run only once per object, so each link opens at most one
        // connection.
        receiving = true;
        stopped = false;
        start();
        return opened;
    }

    public boolean openHost(RoomInfo server, boolean option) {
        String scheme = "socket://";
        boolean preferAddress = true;
        String hostUrl = null;
        if (server.address != null && preferAddress)
            hostUrl = new StringBuffer().append(scheme).append(server.address).toString();
        else if (server.host != null)
            hostUrl = new StringBuffer().append(scheme).append(server.host).toString();
        else if (server.address != null)
            hostUrl = new StringBuffer().append(scheme).append(server.address).toString();
        else
            return false;
        return openUrl(new StringBuffer().append(hostUrl).append(":").append(server.port).toString());
    }

    public boolean pollOnce() {
        boolean flag = false;
        if (!stopped && receiving) {
            if (null == input)
                return false;
            flag = processInput();
        }
        return flag;
    }

    public void run() {
        // Loops until shutdown sets stopped. An exception from one poll is printed and the loop
        // continues.
        do {
            if (stopped)
                break;
            try {
                pollOnce();
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("SocketMonitor run ").append(exception).toString());
            }
        } while (true);
    }

    public synchronized void enableReceive() {
        System.out.println("EnableReceive");
        receiving = true;
    }

    // Not synchronized: the reader thread calls it while a caller waiting for the reply may hold
    // this link's lock.
    public void disableReceive() {
        System.out.println("DisableReceive");
        receiving = false;
    }

    public void shutdown() {
        // Clearing receiving and setting stopped ends the run loop. Removing the link from the
        // poller stops ticks to its listener.
        receiving = false;
        stopped = true;
        if (sharedPoller != null)
            sharedPoller.removeLink(this);
    }

    public synchronized boolean send(byte[] buffer, int offset, int length) {
        boolean success = true;
        if (null == output)
            return false;
        try {
            // An IOException is reported to the listener as a closed link, and the method returns
            // false.
            output.write(buffer, offset, length);
            output.flush();
            success = true;
        } catch (IOException exception) {
            success = false;
            if (listener != null) {
                listener.onClosed();
            }
        }
        return success;
    }

    public int receive(byte[] buffer, int offset, int length) {
        if (null == input) {
            return -1;
        }
        int bytesRead = 0;
        try {
            // Returns the number of bytes read, which may be fewer than length. It returns -1 at
            // end of stream, on a read error, or when no stream is open.
            bytesRead = input.read(buffer, offset, length);
        } catch (Exception exception) {
            bytesRead = -1;
        }
        return bytesRead;
    }

    public synchronized void closeConnection() {
        try {
            // shutdown runs first so the reader loop and the poller stop before the streams close.
            // Close errors are ignored.
            shutdown();
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception exception) {
        }
    }

    public void setListener(GameListener netlistener) {
        listener = netlistener;
    }

    protected boolean processInput() {
        return false;
    }

    public void notifyTick() {
        if (listener != null)
            listener.onTick(System.currentTimeMillis());
    }
}
