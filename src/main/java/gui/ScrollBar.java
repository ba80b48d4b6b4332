package gui;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget {
    int rangeMin;
    int rangeMax;
    int thumbLength;
    int thumbOffset;

    public ScrollBar() {
    }

    public ScrollBar(Rect rect) {
        super(rect);
    }

    public void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
        if (max <= min) {
            return;
        } else {
            // The thumb length scales the bar height by the visible share. For example, height 100
            // over range 0..400 gives 25. When max <= min, the previous thumb length is kept.
            thumbLength = bounds.height * bounds.height / (max - min);
            return;
        }
    }

    public boolean setValue(int value) {
        if (value < rangeMin || value > rangeMax) {
            return false;
        }
        // For example, value 200 in 0..400 with height 100 gives offset 50. The clamp keeps the
        // whole thumb inside the bar. An empty range keeps the thumb at the top.
        thumbOffset = rangeMax == rangeMin ? 0 : (value - rangeMin) * bounds.height / (rangeMax - rangeMin);
        if (thumbOffset > bounds.height - thumbLength) {
            thumbOffset = bounds.height - thumbLength;
        }
        requestRedraw();
        return true;
    }

    protected void notifyFocusChanged(boolean flag) {
        // Focus passes straight on to the next widget, so navigation skips the bar.
        if (flag && container != null) {
            container.focusNext();
        }
    }

    public void paint(Graphics g) {
        g.setColor(136, 136, 136);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(0, 0, 255);
        int x = bounds.x + 1;
        int y = bounds.y + thumbOffset;
        int w = bounds.width - 2;
        // The thumb height is trimmed so the drawn thumb never runs past the bar's bottom edge.
        int h = thumbOffset + thumbLength > bounds.height ? bounds.height - thumbOffset : thumbLength;
        g.fillRect(x, y, w, h);
        g.setColor(255, 255, 255);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(0);
        g.drawLine(x, (y + h) - 1, x + w, (y + h) - 1);
        g.drawLine(x + w, y, x + w, y + h);
    }
}
