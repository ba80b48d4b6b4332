package gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageButton extends Widget 
{
	private Image normalImage;
	private Image pressedImage;
	private Image focusImage;
	private Image disabledImage;

	public ImageButton() {
		super();
	}
	
    public ImageButton(Rect rect)
    {
    	super(rect);
    }

    public void setImages(Image normal, Image pressed, Image focus,	Image disabled)
    {
    	normalImage = normal;
    	pressedImage = pressed;
    	focusImage = focus;
    	disabledImage = disabled;
    }
    
    public void paint(Graphics g) 
    {
      if(!enabled)
          return;
      if(normalImage != null) 
      {
    	  if(isCurrent() && null != pressedImage)  // 已选中
    		  g.drawImage(pressedImage, Layout.x, Layout.y, 20);
    	  else if(selectable)
              g.drawImage(normalImage, Layout.x, Layout.y, 20);
          else
              g.drawImage(disabledImage, Layout.x, Layout.y, 20);
      }
      else 
      {
    	  g.setColor(214, 211, 206);
      	  g.fillRect(Layout.x, Layout.y, Layout.width, Layout.height);
      	  g.setColor(0xffffff);
      	  g.drawLine(Layout.x, Layout.y, Layout.x + Layout.width, Layout.y);
      	  g.drawLine(Layout.x, Layout.y, Layout.x, Layout.y + Layout.height);
      	  g.setColor(0);
      	  g.drawLine(Layout.x + Layout.width, Layout.y, 
      			     Layout.x + Layout.width, Layout.y + Layout.height);
      	  g.drawLine(Layout.x, Layout.y + Layout.height, 
      			  Layout.x + Layout.width, Layout.y + Layout.height);
      	  
      	  if(text != null)
            g.drawString(text, Layout.x + Layout.width/2, Layout.y + 4,
      			   	Graphics.HCENTER|Graphics.TOP);	
          if(isCurrent()) {
            g.setColor(0);
            g.drawRect(Layout.x, Layout.y, Layout.width-1, Layout.height-1);
            g.setStrokeStyle(1);
            g.drawRect(Layout.x+2, Layout.y+2, Layout.width-5, Layout.height-5);
            g.setStrokeStyle(0);
          }
      }
    }
}
