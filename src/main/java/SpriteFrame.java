/**
 * The bounds of one SpriteSheet frame, built and cached by SpriteSheet.getFrame.
 */
public class SpriteFrame {
	private int width;
	private int height;

	/** bounds is {left, top, width, height} in a shared scratch array, so it is copied. */
	SpriteFrame(SpriteSheet sheet, int index, int[] bounds) {
		width = bounds[2];
		height = bounds[3];
	}

	public int getWidth(int t) {
		return (t & 4) != 0 ? height : width;
	}

	public int getHeight(int t) {
		return (t & 4) != 0 ? width : height;
	}
}
