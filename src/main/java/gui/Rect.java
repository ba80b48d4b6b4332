/*
 * Public mutable fields hold the bounds; every constructor goes through setBounds, and the point
 * constructor leaves width and height at zero.
 */
package gui;

/**
 * A rectangle: position and size, in pixels.
 */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public Rect(int x, int y) {
		this(x, y, 0, 0);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
