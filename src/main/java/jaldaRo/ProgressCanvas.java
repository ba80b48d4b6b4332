/*
 * Shows a message above a framed bar whose filled part grows and wraps while the canvas is
 * visible, as a busy indicator during requests. showNotify starts an animation thread, and
 * hideNotify sets the volatile stopped flag so that the loop ends. Its Exit command quits the
 * game.
 */
package jaldaRo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import gui.GameUtil;

// 带进度条的画布
public class ProgressCanvas extends Canvas implements CommandListener, Runnable {
	private volatile boolean stopped;
	/**
	 * The size is read once at construction, so paint keeps using these values even if the canvas
	 * is later resized.
	 */
	private int width = getWidth(), height = getHeight();
	private int barOffset = 0, barHeight = 16;
	private String message = "";
	private int barColor = 0xAA6699;

	public ProgressCanvas(String message) {
		super();
		this.message = message;
		
		try {
			initCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCommands() throws Exception { // 初始化菜单
		setCommandListener(this);
		addCommand(new Command("退出", Command.EXIT, 1));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			GameUtil.world.exitGame();
		}
	}

	public void paint(Graphics g) { // 绘制提示文字和进度条
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0x0);
		// A message wider than the screen is drawn from the left edge instead of being centred.
		int x = font.stringWidth(message) > width ? 0
				: (width - font.stringWidth(message)) / 2;
		g.drawString(message, x, height / 4, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x6699FF);
		g.drawRect(width / 4, height / 2, width / 2, barHeight);
		
		g.setColor(barColor);
		// The filled part is barOffset wide, and the white rectangle after it clears the rest of
		// the bar's interior left over from the previous frame.
		g.fillRect(width / 4 + 2, height / 2 + 2, barOffset, barHeight - 3);
		g.setColor(0xFFFFFF);
		g.fillRect(width / 4 + 2 + barOffset, height / 2 + 2, width / 2 - barOffset - 3, barHeight - 3);
	}

	/**
	 * Each showing starts a new thread; the flag is reset first so that the new loop runs.
	 */
	public void showNotify() {
		stopped = false;
		new Thread(this).start();
	}

	public void hideNotify() {
		stopped = true;
	}
	
	public void show() {
		GameUtil.world.display.setCurrent(this);
	}

	public void run() {
		while (!stopped) { // 重绘屏幕
			// Grows by 3 pixels until barOffset passes width/2-4, then restarts; with a width of
			// 240 it goes 0, 3, …, 117 and then back to 0.
			barOffset = barOffset > (width / 2 - 4) ? 0 : barOffset + 3;

			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
			repaint();
		}
	}
}
