import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image region placed at (offX, offY) from its frame origin. SpriteSheet shifts offX/offY
 * while drawing a frame. setOffset adds a horizontal draw shift.
 */
public class SpritePart {
	public int offX;
	public int offY;
	public int sizeX;
	public int sizeY;
	private Image image;
	private int srcX;
	private int srcY;
	private int shift;

	public SpritePart(Image image, int srcX, int srcY, int sizeX, int sizeY, int offX, int offY) {
		this.image = image;
		this.srcX = srcX;
		this.srcY = srcY;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.offX = offX;
		this.offY = offY;
	}

	/** t is a MIDP Sprite transform 0..7. */
	public void draw(Graphics g, int x, int y, int t) {
		g.drawRegion(image, srcX, srcY, sizeX, sizeY, t,
				x + shift + SpriteSheet.flippedX(offX, offY, sizeX, sizeY, t),
				y + SpriteSheet.flippedY(offX, offY, sizeX, sizeY, t), Graphics.TOP | Graphics.LEFT);
	}

	public int getWidth(int t) {
		return (t & 4) != 0 ? sizeY : sizeX;
	}

	public int getHeight(int t) {
		return (t & 4) != 0 ? sizeX : sizeY;
	}

	/** A copy of this part with the draw shift set to d. */
	public SpritePart withOffset(int d) {
		SpritePart p = new SpritePart(image, srcX, srcY, sizeX, sizeY, offX, offY);
		p.shift = d;
		return p;
	}

	public void setOffset(int d) {
		shift = d;
	}
}
