/*
 * Shows one line of text that scrolls left when it is wider than the label. Construction starts a
 * Timer that fires once a second; two ticks after setText, each tick moves the first drawn
 * character forward and asks the container to repaint. The timer runs until stopScrolling cancels
 * it.
 */
package gui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MarqueeLabel extends Widget 
{
	private Timer timer;
	private TimerTask timerTask;
	private int textX;
	private int lineHeight;
	private String scrollText;
	private Font font;
	// 在Graphics上绘制文字需要一个X坐标,和一个偏移量
	private int scrollOffset;
	private int textLength;
	private int tickCount;
	
	public MarqueeLabel() 
	{
		super();
		initScroll();
	}
	
    public MarqueeLabel(Rect rect)
    {
    	super(rect);
		initScroll();
    }
    
	public synchronized void paint(Graphics g) 
	{
		g.setColor(255, 255, 255);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setFont(font);
		g.setColor(0);
  	  	if(scrollText != null) {
  	  		// Drawing starts at character scrollOffset, so scrolling drops whole leading
  	  		// characters rather than shifting pixels.
  	  		g.drawSubstring(scrollText, scrollOffset, textLength-scrollOffset, textX, bounds.y+1, Graphics.LEFT|Graphics.TOP);
  	  	}
	}
	
	private void initScroll() {
		font = UiResources.font;
		textX = 0;
		lineHeight = font.getHeight()+1;
        startScrolling();
	}
   	
    public synchronized void setText(String str)
    {
    	if(str == null) {
    		return;
    	}
    	// 标记新字符串
    	scrollText = str;
    	// 从头开始
    	scrollOffset = 0;
    	// 计算新的字符串宽度
    	int tw = font.stringWidth(str);
        // 如果可以在一行之内显示
    	if(tw < bounds.width) {
    		// 居中
    		textX = (bounds.width - tw)/2;
    	}
    	else // 否则从左边开始
    		textX = 0;
    	// For example, 60-pixel text in a 100-pixel label gives textX 20.
    	textLength = str.length();
        // 重绘
    	if(container != null) {
    		container.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    	}
    	// Resets the pause, so new text stays still for two ticks before it moves.
    	tickCount = 0;
    }
    
    private synchronized boolean advanceScroll() {
    	int scrollSpeed = 2;
    	int scrollOff = this.scrollOffset;
    	if(scrollText == null)
    		return false;
    	// 如果一行之内可以显示，不需要滚动
    	if(font.stringWidth(scrollText) < bounds.width)
    		return false;
    	// Measures from 5 characters before the current start; once that tail fits within the
    	// label, the offset wraps to 0, otherwise it moves 2 characters.
    	if(scrollOff > (scrollSpeed*2+1))
    		scrollOff -= (scrollSpeed*2+1);
    	else
    		scrollOff = 0;
    	if(font.substringWidth(scrollText, scrollOff, textLength-scrollOff) > bounds.width) {
    		this.scrollOffset += scrollSpeed;
    	}
    	else {
    		this.scrollOffset = 0;
    	}
    	return true;
    }
    
    public synchronized void startScrolling() {
        timer = new Timer();
    	timerTask = new TimerTask() {
    		public void run() {
    			if(tickCount < 2) {
    				tickCount++;
    				return;
    			}
    			if(advanceScroll()) {
    				if(container != null) {
    					container.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    				}
    			}
    		}
    	};
    	timer.schedule(timerTask, 10, 1000);
    }
    
    public synchronized void stopScrolling() 
    {
    	if(timerTask != null) {
    	    timerTask.cancel();
    	    timerTask = null;
    	    timer.cancel();
    	    timer = null;
    	}
    }
    
}
