package gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CanvasView extends ComponentGroup
{
	protected Canvas canvas;
	
	public CanvasView(Canvas canvas) 
	{
		this.canvas = canvas;
		anchorLeft = canvas.getKeyCode(Canvas.UP);
		anchorCenter = canvas.getKeyCode(Canvas.DOWN);
		anchorRight = canvas.getKeyCode(Canvas.LEFT);
		anchorTop = canvas.getKeyCode(Canvas.RIGHT);
		anchorBottom = canvas.getKeyCode(Canvas.FIRE);  	  
		setBounds(0, 0, 
			UiResources.screenWidth, UiResources.screenHeight);
		entered = true;    
	}
	
    public void paintView(Graphics g) {
    	super.paint(g);
    }
    
	public void repaintRegion(int x, int y, int width, int height) {
		canvas.repaint(x, y, width, height);
	}
	public void requestRedraw() {
		canvas.repaint(Layout.x, Layout.y, Layout.width, Layout.height);
	}
}
