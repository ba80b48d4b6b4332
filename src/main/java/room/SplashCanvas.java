/*
 * Shows a full-screen splash with a logo centred on white, then switches the Display to the screen
 * given at construction. start launches a thread running run, which repaints about every 80 ms
 * until finished is set. That happens on any key or pointer press, or in paint once more than 1000
 * ms have passed since the logo was first drawn.
 */
package room;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    private Display display;
    private Displayable nextDisplayable;
    private Image logoImage;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private volatile Thread animThread;
    /**
     * Set to 1 in the constructor and not changed in this class; paint draws only for 1 and 2.
     */
    private int state;
    private boolean finished;
    /**
     * Zero means not yet painted; paint stamps the time on its first call.
     */
    private long startTime;

    /**
     * 构造当前界面对象。
     */
    public SplashCanvas(Display display, Displayable nextDisplayable) {
        this.setFullScreenMode(true);
        this.display = display;
        this.nextDisplayable = nextDisplayable;
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            logoImage = Image.createImage("/monternet.png");
        } catch (IOException ioe) {
        }
        frameCounter = 0;
        state = 1;
        finished = false;
        startTime = 0;
    }

    public void run() {
        int delayMs = 80;
        try {
            while (!finished) {
                long start = System.currentTimeMillis();
                // serviceRepaints blocks until paint has run, so elapsed includes the drawing
                // time.
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                // The wait tops each frame up to 80 ms: a frame taking 30 ms waits 50, one taking
                // 80 or more does not wait. Nothing in this class calls notify, so it acts as a
                // timed sleep.
                if (elapsed < delayMs) {
                    synchronized (this) {
                        wait(delayMs - elapsed);
                    }
                }
            }
        } catch (InterruptedException ie) {
        }
        // Reached after a normal finish and after interruption alike, so the next screen is shown
        // either way.
        display.setCurrent(nextDisplayable);
        animThread = null;
    }

    public void keyPressed(int keyCode) {
        finished = true;
    }

    public void pointerPressed(int x, int y) {
        finished = true;
    }

    /**
     * 绘制当前内容到屏幕。
     */
    public void paint(Graphics graphics) {
        switch (state) {
            case 1:
            case 2:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImage,
                        (screenWidth - logoImage.getWidth()) / 2,
                        (screenHeight - logoImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                // Starting the clock at first paint means the 1000 ms count begins once the logo
                // is visible, not at construction.
                if (0 == startTime) {
                    startTime = System.currentTimeMillis();
                }
                if (startTime != 0) {
                    if ((System.currentTimeMillis() - startTime) > 0x3E8) {
                        finished = true;
                    }
                }
                break;
        }
    }

    public void start() {
        animThread = new Thread(this);
        animThread.start();
    }
}
