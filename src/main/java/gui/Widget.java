/*
 * Base class for screen controls. It holds a bounds rectangle, visibility and focus flags and a
 * link to its ComponentGroup container, and reports key presses and focus changes to a
 * ValueListener2 owner. Repaint requests go to the container for the widget's area, and subclasses
 * supply paint.
 */
package gui;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public boolean visible = true;
    public boolean enabled = true;
    public boolean selectable = true;
    public boolean pendingRedraw = false;
    /**
     * These key codes are static, so every widget shares them.
     */
    public static int upKey;
    public static int downKey;
    public static int leftKey;
    public static int rightKey;
    public static int fireKey;
    protected ValueListener2 owner;
    protected boolean focused = false;
    protected Rect bounds;
    protected ComponentGroup container;
    protected int posX;
    protected int posY;
    protected int tag;
    protected String text;
    protected String description;
    private boolean initialized = false;

    public Widget() {
        initBounds();
    }

    public Widget(Rect rect) {
        initBounds();
        // Copies the rectangle's fields, so later changes to rect do not move the widget.
        bounds.setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public void setOwner(ValueListener2 listener) {
        owner = listener;
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds.setBounds(x, y, width, height);
    }

    public int getX() {
        return bounds.x;
    }

    public int getY() {
        return bounds.y;
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }

    private void initBounds() {
        bounds = new Rect(0, 0, 0, 0);
    }

    public boolean isCurrent() {
        return container != null && container.getFocusedChild() == this;
    }

    public void refresh() {
        if (container != null) {
            // Refreshes the container first, then asks it to focus this widget, but only when the
            // widget is active.
            container.refresh();
            if (isActive())
                container.focusChild(this);
        }
    }

    public boolean isActive() {
        // Uses non-short-circuit AND; all three flags must be true.
        return visible & enabled & selectable;
    }

    protected void notifyFocusChanged(boolean gained) {
        // Gaining focus marks the container inactive, entered and done, and clears the parent's
        // entered flag. The owner is notified either way.
        if (container != null && gained) {
            container.active = false;
            container.entryDone = true;
            container.entered = true;
            if (container.container != null)
                container.container.entered = false;
        }
        if (owner != null)
            owner.onBoolChanged(this, gained);
    }

    public void onShow() {
        requestRedraw();
    }

    public void onHide() {
        requestRedraw();
    }

    public void requestRedraw() {
        // An enabled widget requests a repaint even when hidden. A disabled widget, or one without
        // a container, requests none.
        if (container != null && enabled)
            container.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public abstract void paint(Graphics g);

    protected void paintExtra(Graphics g) {
    }

    public boolean handleKey(int keyCode) {
        // Key code -5 reports 1001 to the owner and -8 reports 1002. The method always returns
        // false, so the key is never marked as consumed.
        if (-5 == keyCode) {
            if (owner != null)
                owner.onIntChanged(this, 1001);
        } else if (-8 == keyCode && owner != null)
            owner.onIntChanged(this, 1002);
        return false;
    }

    public boolean handleKeyRelease(int keyCode) {
        return false;
    }

    public void setContainer(ComponentGroup group) {
        container = group;
    }

    public void setDescription(String s) {
        description = s;
    }

    public String getDescription() {
        return description;
    }

    public final void setPosX(int x) {
        posX = x;
    }

    public final void setPosY(int y) {
        posY = y;
    }

    public final int replaceTag(int newTag) {
        // Returns the previous tag, which is 0 until a tag is first set.
        int previous = tag;
        tag = newTag;
        return previous;
    }
}
