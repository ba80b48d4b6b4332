/*
 * Roots a widget tree on an MIDP Canvas, sized to the full screen, and turns repaint requests from
 * its descendants into Canvas.repaint calls.
 */
package gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CanvasView extends ComponentGroup
{
	protected Canvas canvas;
	
	public CanvasView(Canvas canvas) 
	{
		this.canvas = canvas;
		upKey = canvas.getKeyCode(Canvas.UP);
		downKey = canvas.getKeyCode(Canvas.DOWN);
		leftKey = canvas.getKeyCode(Canvas.LEFT);
		rightKey = canvas.getKeyCode(Canvas.RIGHT);
		fireKey = canvas.getKeyCode(Canvas.FIRE);  	  
		setBounds(0, 0, 
			UiResources.screenWidth, UiResources.screenHeight);
		// The root starts entered, so keys go straight to its children with no enter key first.
		entered = true;    
	}
	
	/** The given key code then selects, as -5 does. */
	public void setEnterKey(int keyCode) {
		enterKey = keyCode;
	}

    public void paintView(Graphics g) {
    	super.paint(g);
    }
    
	public void repaintRegion(int x, int y, int width, int height) {
		canvas.repaint(x, y, width, height);
	}
	public void requestRedraw() {
		canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
	}
}
