/**
 * A collision rectangle: x, y, width, height, shifted by offsetX, offsetY. SpriteSheet.fillBoxes
 * also writes the point's group into index and 3 or 4 (mergeable) into mode.
 */
public class Cell {
	public int x;
	public int y;
	public int width;
	public int height;
	public int index;
	public int mode;
	public int offsetX;
	public int offsetY;

	/** Strict overlap, so zero-size cells never hit anything. */
	public boolean intersects(Cell o) {
		if (o == null) {
			return false;
		}
		int ax = x + offsetX;
		int ay = y + offsetY;
		int bx = o.x + o.offsetX;
		int by = o.y + o.offsetY;
		return ax < bx + o.width && bx < ax + width && ay < by + o.height && by < ay + height;
	}
}
