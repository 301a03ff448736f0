package unnamed;

/**
 * A screen rectangle, e.g. the header block of a viewer that reacts to FIRE and pointer presses.
 */
public final class Viewport {
	public final int x, y, width, height;

	public Viewport(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int px, int py) {
		// Left and top edges are inside; right and bottom edges are outside.
		return px >= x && py >= y && px < x + width && py < y + height;
	}
}
