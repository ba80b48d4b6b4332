/*
 * Draws a grey bordered panel with multi-line text at the top and LabelWidget children stacked
 * beneath it, one line height per child. setText and setItem call layout, which sizes the panel
 * from the widest text line or child label; paintView splits the text on newlines, draws each
 * line, a two-tone divider after the text, then the children through super.paint.
 */
package gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends CanvasView {
	private Font font=UiResources.font;
	private int lineHeight;

	private String text;
	private int textHeight;

	public TextItem(Canvas parent) {
		super(parent);
		// The extra pixel spaces text lines, and the same height is used for each child row.
		lineHeight=font.getHeight()+1;
		tag&=~0x10000;
		tag|=0x20000;
	}

	public void paintView(Graphics g) {
		if (!enabled) {
			return;
		}
		g.setFont(font);
		
		g.setColor(183,183,183);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(255,255,255);
		g.drawLine(bounds.x, bounds.y,bounds.x, bounds.y+bounds.height);
		g.drawLine(bounds.x, bounds.y,bounds.x+bounds.width, bounds.y);
		g.setColor(0);
		g.drawLine(bounds.x+bounds.width, bounds.y,bounds.x+bounds.width, bounds.y+bounds.height);
		g.drawLine(bounds.x, bounds.y+bounds.height,bounds.x+bounds.width, bounds.y+bounds.height);
		if (text != null) {
			int lines = 0;
			int i,o;
			o = 0;
			int c='\n';
			int len = text.length();

			g.setColor(0);
			do {
				i = text.indexOf(c, o);
                                //draw text anchored at top-left
				if (i == -1) {
					g.drawSubstring(text, o, len - o, bounds.x+2, bounds.y + lines * lineHeight, Graphics.TOP|Graphics.LEFT);
					break;
				}
				g.drawSubstring(text, o, i - o, bounds.x+2, bounds.y + lines * lineHeight, Graphics.TOP|Graphics.LEFT);
				lines++;
				o = i + 1;
			} while (i != -1);
			lines++;
                        //draw splitter
			g.setColor(0);
			i = bounds.y + lines * lineHeight;
			g.drawLine(bounds.x+1,i,bounds.x+bounds.width-2,i);
			g.setColor(255,255,255);
			g.drawLine(bounds.x+1,i+1,bounds.x+bounds.width-2,i+1);
		}
		super.paint(g);
	}

	/**
	 * Moves only the origin and the child rows; width and height stay as layout computed them, and
	 * w and h are not applied.
	 */
	public void setBounds(int x, int y, int w, int h) {
		for (int i=0;i<childCount;i++) {
			children[i].bounds.x=x+1;
			children[i].bounds.y=y+textHeight+lineHeight*i;
		}
		bounds.x=x;
		bounds.y=y;
	}
	
	public void setText(String text) {
		this.text=text;
		layout();
	}

	public synchronized void setItem(LabelWidget item) {
		super.addChild(item);
		layout();
	}

	private void layout() {
		int maxw=0;
		int w;
		int lines=0;		

		if (text != null) {
			int i,o;
			int c='\n';
			int len = text.length();
			o = 0;
			do {
				i = text.indexOf(c, o);
				lines++;
				if (i == -1) {
					w = font.substringWidth(text, o, len - o);
					break;
				}
				w = font.substringWidth(text, o, i - o);
				if (w > maxw)
					maxw=w;
				o = i + 1;
			} while (i != -1);
			// Adds five pixels below the text, so two lines at font height 13 give 14*2+5=33.
			textHeight=lineHeight*lines+5;
                        // The last line's width is only measured after the loop breaks, so it is
                        // compared here.
                        if (w>maxw) maxw=w;
		}
                
		for (int j=0;j<childCount;j++) {
			w=font.stringWidth(((LabelWidget)children[j]).text);
			if (w>maxw) maxw=w;
		}
		for (int j=0;j<childCount;j++) {
			children[j].bounds.x=bounds.x;
			children[j].bounds.y=bounds.y+textHeight+j*lineHeight;
			children[j].bounds.width=maxw+2;
			children[j].bounds.height=lineHeight;
		}
		// Two pixels wider than the child rows, which get maxw+2.
		bounds.width=maxw+4;
		bounds.height=textHeight+(childCount)*lineHeight;
	}
}
