/*
 * Calls notifyTick on every registered SocketLink in registration order, then sleeps 200 ms, on a
 * minimum-priority thread.
 */
package gui;

import java.util.Vector;

public class SocketPollThread extends Thread {

    private Vector links;
    private boolean stopped;

    public SocketPollThread() {
        stopped = false;
        links = new Vector();
        // Ticks yield to the other threads.
        setPriority(Thread.MIN_PRIORITY);
    }

    public synchronized void addLink(SocketLink link) {
        links.addElement(link);
    }

    public synchronized void removeLink(SocketLink link) {
        links.removeElement(link);
    }

    /**
     * Synchronized with addLink and removeLink, so the list cannot change during a pass.
     */
    private synchronized void pollAll() {
        int count = links.size();
        for (int i = 0; i < count; i++) {
            SocketLink socketLink = (SocketLink) links.elementAt(i);
            if (socketLink != null) {
                socketLink.notifyTick();
            }
        }

    }

    public void run() {
        long delayMs = 200L;
        do {
            if (stopped) {
                break;
            }
            try {
                // Any exception from a pass is ignored so the loop keeps running.
                pollAll();
                sleep(delayMs);
            } catch (Exception ignore) {
            }
        } while (true);
    }
}
