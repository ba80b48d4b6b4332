package gui;

import javax.microedition.lcdui.Graphics;

public class LabelWidget extends Widget {
    public LabelWidget(String s) {
        text = s;
    }

    public void paint(Graphics g) {
        // The current label is drawn in white on a blue bar; otherwise it is black text with no
        // background.
        if (isCurrent()) {
            g.setColor(0, 0, 255);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setColor(255, 255, 255);
            g.drawString(text, bounds.x + 2, bounds.y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.drawString(text, bounds.x + 2, bounds.y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
