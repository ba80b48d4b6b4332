/*
 * Draws a button from supplied images chosen by focus and selectable state. With no normal image,
 * it draws a grey bevelled box with centred text and a dotted focus frame instead.
 */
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

    /**
     * Only the normal image is required for image drawing; any other may be null and the normal
     * image is used in its place. A null normal image selects the drawn box.
     */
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
    	  // Focus takes priority; after that, a selectable button or one with no disabled image
    	  // shows the normal image, and only a non-selectable button with a disabled image shows
    	  // that image.
    	  if(isCurrent() && null != pressedImage)  // 已选中
    		  g.drawImage(pressedImage, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
    	  else if(selectable || null == disabledImage)
              g.drawImage(normalImage, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
          else
              g.drawImage(disabledImage, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
      }
      else 
      {
    	  g.setColor(214, 211, 206);
      	  g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      	  // White top and left edges and black right and bottom edges give a raised look.
      	  g.setColor(0xffffff);
      	  g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
      	  g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
      	  g.setColor(0);
      	  g.drawLine(bounds.x + bounds.width, bounds.y, 
      			     bounds.x + bounds.width, bounds.y + bounds.height);
      	  g.drawLine(bounds.x, bounds.y + bounds.height, 
      			  bounds.x + bounds.width, bounds.y + bounds.height);
      	  
      	  if(text != null)
            g.drawString(text, bounds.x + bounds.width/2, bounds.y + 4,
      			   	Graphics.HCENTER|Graphics.TOP);	
          // Focus adds a solid outline and a dotted one inset by 2 pixels; the stroke is set back
          // to solid so later drawing on this Graphics is not dotted.
          if(isCurrent()) {
            g.setColor(0);
            g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(bounds.x+2, bounds.y+2, bounds.width-5, bounds.height-5);
            g.setStrokeStyle(Graphics.SOLID);
          }
      }
    }
}
