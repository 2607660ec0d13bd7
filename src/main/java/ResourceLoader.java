import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads resources by numeric id. Each id is one classpath file /res/<id>: a PNG (image), a parts
 * file (u16 n, n x (u16 srcX, srcY, w, h; s16 offX, offY), then one PNG), a SpriteSheet (sheet),
 * raw level bytes (data) or a sound file. A missing file gives null (an empty array for parts).
 */
public class ResourceLoader {

	/** The whole file /res/id, or null if there is none. */
	public static byte[] loadBytes(int id) {
		InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] loadData(int id) {
		return loadBytes(id);
	}

	public static DataInputStream openStream(int id) {
		byte[] b = loadBytes(id);
		return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
	}

	public static Image loadImage(int id) {
		byte[] b = loadBytes(id);
		return b == null ? null : Image.createImage(b, 0, b.length);
	}

	/** A fresh array on every call; all parts share the one image of the file. */
	public static SpritePart[] loadParts(int id) {
		byte[] b = loadBytes(id);
		if (b == null) {
			return new SpritePart[0];
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			int n = in.readUnsignedShort();
			int png = 2 + n * 12;
			Image img = b.length > png ? Image.createImage(b, png, b.length - png) : null;
			SpritePart[] parts = new SpritePart[n];
			for (int i = 0; i < n; i++) {
				parts[i] = new SpritePart(img, in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(),
						in.readUnsignedShort(), in.readShort(), in.readShort());
			}
			return parts;
		} catch (IOException e) {
			return new SpritePart[0];
		}
	}

	public static SpriteSheet loadSheet(int id) {
		return SpriteSheet.load(id);
	}

	/** Sniffs the magic bytes: RIFF 1 (wav), MThd 0 (midi), ID3 or an MPEG frame 2, #!AMR 3. */
	public static byte getSoundType(int id) {
		byte[] b = loadBytes(id);
		if (b == null || b.length < 4) {
			return 0;
		}
		if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') {
			return 1;
		}
		if (b[0] == 'I' && b[1] == 'D' && b[2] == '3' || (b[0] & 255) == 0xFF && (b[1] & 0xE0) == 0xE0) {
			return 2;
		}
		if (b[0] == '#' && b[1] == '!' && b[2] == 'A' && b[3] == 'M') {
			return 3;
		}
		return 0;
	}

	/** Nothing is cached, so this only asks for a collection. */
	public static void release(Object o) {
		System.gc();
	}
}
