/*
 * Receives GameClient callbacks: unhandled packets, notices, connection close, ticks.
 */
package gui;

public interface GameListener {
	public boolean onPacket(int command, ByteBlock message);
	public void onNotice(int noticeID, String message);
	public void onClosed();
	public void onTick(long now);
}
