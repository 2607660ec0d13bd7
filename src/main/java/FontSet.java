import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the system font, for scripts the bitmap fonts cannot draw (Greek, Cyrillic, CJK).
 */
public class FontSet {
	private static Font[] fonts = new Font[3];
	private static final int[] SIZES = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
	private Font font;
	private int color;

	/** The menu font, in black. */
	public FontSet() {
		this(0, 0);
	}

	private FontSet(int font, int rgb) {
		if (fonts[font] == null) {
			fonts[font] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, SIZES[font]);
		}
		this.font = fonts[font];
		this.color = rgb;
	}

	/** Cheap enough to call every frame: the Font is built once per font index 0..2. */
	public static FontSet create(int font, int rgb) {
		return new FontSet(font, rgb);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
