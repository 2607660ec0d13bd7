/*
 * Loads a packed sprite resource into parallel arrays, then serves its frames for bounds, drawing
 * and collision boxes. load reads through a static input field that the variable-length readers
 * share, so those readers only work while a load is running. Each frameLengths entry packs a
 * frame's first part index, part count and box count. Each frameParts entry packs a part index,
 * signed x and y offsets and two flip bits, and paintFrame and computeBounds decode them the same
 * way. getFrame caches one SpriteFrame per index, built from bounds computed with no flip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
	int resourceId;
	SpritePart[] parts;
	int[] animData;
	int[] animSizes;
	
	byte[] opcodes;
	int[] opArgs;
	
	char[] frameFirstBox;
	int[] frameLengths;
	int[] frameParts;
	
	int[] boxData;
	char[] boxFlags;
	char[] extraData;
	
	private SpriteFrame[] frames;
	
	/**
	 * Static, so it is shared by every sheet and overwritten on each getFrame cache miss.
	 */
	private static int[] boundsScratch = new int[4];
	private static DataInputStream input;
	

	SpriteSheet() {
	}
	
	public SpriteFrame getFrame(int idx) {
		// The cache array is allocated on first use and sized to the frame count.
		if (frames == null)
			frames = new SpriteFrame[getFrameCount()];
		
		SpriteFrame frame = frames[idx];
		if (frame == null) {
			computeBounds(idx, 0, boundsScratch);
			frame = new SpriteFrame(this, idx, boundsScratch);
			frames[idx] = frame;
		}
		return frame;
	}
	
	public void computeBounds(int frame, int flip, int[] bounds) {
		int packed = frameLengths[frame];
		// frameLengths layout: first part index from bit 16, box count in bits 8-15 and part count
		// in bits 0-7.
		int partIndex = (packed >>> 16);
		int partEnd = partIndex + (packed & 255);
		
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		
		while (partIndex < partEnd) {
			int partFrame = frameParts[partIndex];
			partIndex++;

			// frameParts layout: part index from bit 22, a signed 10-bit x offset at bits 12-21, a
			// signed 10-bit y offset at bits 2-11 and flip bits 0-1. The caller's flip is XORed
			// onto the part's own.
			int transform = (partFrame & 3) ^ flip;
			SpritePart part = parts[partFrame >>> 22];

			int offX = part.offX + ((partFrame << 10) >> 22);
			int offY = part.offY + ((partFrame << 20) >> 22);
			// Bit 2 mirrors horizontally: offX 3 with sizeX 10 becomes -13, so the span 3..13
			// turns into -13..-3.
			if ((transform & 2) != 0) {
				offX = -(offX + part.sizeX);
			}
			if ((transform & 1) != 0) {
				offY = -(offY + part.sizeY);
			}
			left = Math.min(left, offX);
			top = Math.min(top, offY);
			right = Math.max(right, offX + part.sizeX);
			bottom = Math.max(bottom, offY + part.sizeY);
		}
		bounds[0] = left;
		bounds[1] = top;
		// A frame with no parts gets width and height 0, while left and top stay at
		// Integer.MAX_VALUE.
		bounds[2] = (left == Integer.MAX_VALUE && right == Integer.MIN_VALUE) ? 0 : right - left;
		bounds[3] = (top == Integer.MAX_VALUE && bottom == Integer.MIN_VALUE) ? 0 : bottom - top;
	}
	
	/**
	 * Copies up to cells.length boxes of a frame into cells. A negative mergeId accepts every
	 * merge group.
	 */
	public int fillBoxes(int frameIdx, int flags, Cell[] cells, int mergeId) {
		int idx = frameFirstBox[frameIdx];
		int idxEnd = idx + ((frameLengths[frameIdx] >> 8) & 255);

		int outputCount = 0;
		while (idx < idxEnd && outputCount < cells.length) {
			int packedXY = boxData[idx];
			// boxData layout: a signed 11-bit x at bits 21-31, a signed 11-bit y at bits 10-20,
			// and width at bits 0-9.
			int sx = packedXY >> 21;
			int sy = (packedXY << 11) >> 21;
			int sw = packedXY & 1023;
			char boxFlag = boxFlags[idx++];
			// boxFlags layout: height from bit 6 up, bit 5 as the mergeable flag, and bits 0-4
			// as the merge group.
			int sh = (boxFlag >> 6);
			int mergeGroup = boxFlag & 31;
			boolean mergeable = (boxFlag & 32) != 0;
			if (mergeId < 0 || mergeGroup == mergeId ) {
				Cell c = cells[outputCount];
				// Bit 4 transposes, swapping the axes through flippedX and flippedY; otherwise bit
				// 2 mirrors x and bit 1 mirrors y. For example, sx 5 and sw 4 with flags 2 give x
				// -9.
				if (flags != 0) {
					// transformed sprite
					if ((flags & 4) != 0) {
						c.x = flippedX(sx, sy, sw, sh, flags);
						c.y = flippedY(sx, sy, sw, sh, flags);
						// swap width and height
						int tmp = sw;
						sw = sh;
						sh = tmp;
					} else {
						c.x = ((flags & 2) == 0) ? sx : (-(sx + sw));
						c.y = ((flags & 1) == 0) ? sy : (-(sy + sh));
					}
				} else {
					c.x = sx;
					c.y = sy;
				}
				c.width = sw;
				c.height = sh;
				c.index = mergeGroup;
				// Mode 4 marks a mergeable box and 3 any other box.
				c.mode = mergeable ? 4 : 3;
				outputCount++;
			}
		}
		// Only the first outputCount cells are written; the rest keep their earlier values.
		return outputCount;
	}
	
	public int getFrameCount() {
		return frameLengths.length;
	}
	
	public void paintFrame(Graphics g, int frame, int offsetX, int offsetY, int flags) {
		int packed = frameLengths[frame];
		int partIndex = packed >>> 16;
		int partEnd = partIndex + (packed & 255);
		
		while (partIndex < partEnd) {
			int partFrame = frameParts[partIndex++];
			int dx = (partFrame << 10) >> 22;
			int dy = (partFrame << 20) >> 22;
			
			SpritePart part = parts[partFrame >>> 22];
			
			// shift the shared part by this frame's offset while drawing
			part.offX += dx;
			part.offY += dy;
			part.draw(g, offsetX, offsetY, (partFrame & 3) ^ flags);
			// Undone right after the draw so the next frame that uses this part starts from the
			// part's own offsets.
			part.offX -= dx;
			part.offY -= dy;
		}
	}
	
	public void setParts(SpritePart[] parts) {
		this.parts = parts;
	}
	
	static SpriteSheet load(int idx) {
		SpriteSheet spriteSheet = new SpriteSheet();
		try {
			input = ResourceLoader.openStream(idx);
			spriteSheet.resourceId = idx;

			// The first byte is read and discarded.
			input.read();
			
			char animCount = input.readChar();
			spriteSheet.animData = new int[animCount];
			spriteSheet.animSizes = new int[animCount];
			int totalCommands = readRunningOffsets(spriteSheet.animData);
			
			for (int i = 0; i < animCount; i++) {
				// Each entry already holds the command start from bit 16 and the count in the low
				// bits, and gains a 6-bit value at bits 10-15, so each count must stay below 1024.
				spriteSheet.animData[i] |= (readVarSigned() & 63) << 10;
			}
			
			spriteSheet.opcodes = new byte[totalCommands];
			spriteSheet.opArgs = new int[totalCommands];
			for (int i = 0; i < totalCommands; i++) {
				int opAndArg = readVarUint();
				spriteSheet.opcodes[i] = (byte) opAndArg;
				// The opcode is the low byte; opArgs starts as the bits above it, and readHighBits
				// ORs more fields into it.
				spriteSheet.opArgs[i] = opAndArg >> 8;
			}
			readHighBits(spriteSheet.opArgs);
			
			char frameCount = input.readChar();
			spriteSheet.frameFirstBox = new char[frameCount];
			spriteSheet.frameLengths = new int[frameCount];
			int totalFrameParts = readRunningOffsets(spriteSheet.frameLengths);

			spriteSheet.frameParts = new int[totalFrameParts];
			int flipBits = 0;
			int count = 0;
			for (int i = 0; i < totalFrameParts; i++) {
				// Each readVarUint supplies four 2-bit flip values, taken from the high pair down,
				// so 27 (binary 00011011) yields 0, 1, 2, 3.
				if (count == 0) {
					flipBits = readVarUint();
					count = 4;
				}
				count--;
				spriteSheet.frameParts[i] = 3 & (flipBits >> (count << 1));
			}
			readHighBits(spriteSheet.frameParts);
			
			//start loading points
			int totalBoxes = 0;
			for (int i = 0; i < frameCount; i++) {
				int boxCount = readVarUint();
				// The box count goes into bits 8-15, so each part count must fit in the low byte.
				spriteSheet.frameLengths[i] |= boxCount << 8;
				// Running offset into boxData, so the total must stay below 65536.
				spriteSheet.frameFirstBox[i] = (char) totalBoxes;
				totalBoxes += boxCount;
			}
			spriteSheet.boxData = new int[totalBoxes];
			spriteSheet.boxFlags = new char[totalBoxes];
			// The stream stores one field for all boxes before the next: x, then y, then width,
			// then height, then the low flag bits.
			for (int i = 0; i != totalBoxes; ) {
				spriteSheet.boxData[i++] = readVarSigned() << 21;
			}
			for (int i = 0; i != totalBoxes; ) {
				spriteSheet.boxData[i++] |= (readVarSigned() << 21) >>> 11;
			}
			for (int i = 0; i != totalBoxes; ) {
				spriteSheet.boxData[i++] |= readVarUint();
			}
			for (int i = 0; i != totalBoxes; ) {
				spriteSheet.boxFlags[i++] = (char) (readVarUint() << 6);
			}
			for (int i = 0; i != totalBoxes; ) {
				spriteSheet.boxFlags[i++] |= readVarUint();
			}
			
			int extras = input.readChar();
			spriteSheet.extraData = new char[extras];
			for (int i = 0; i < extras; i++) {
				spriteSheet.extraData[i] = (char) readVarUint();
			}
		} catch (Exception e) {
		}
		// A read error leaves the sheet partly filled, but the stream is still closed and the
		// static field cleared.
		try {
			input.close();
		} catch (Exception e) {
		}
		input = null;
		
		return spriteSheet;
	}

	private static int readVarUint() throws IOException {
		int res = input.read();
		// Values 0-254 fit in one byte; 255 escapes to a following unsigned 16-bit value.
		if (res == 0xff) {
			return input.readChar();
		}
		return res;
	}

	private static int readVarSigned() throws IOException {
		int res = input.readByte();
		// A signed byte, where -128 escapes to a following signed 16-bit value.
		if (res == (byte) 0x80) {
			return input.readShort();
		}
		return res;
	}

	private static int readRunningOffsets(int[] array) throws IOException {
		int index = 0;
		int offset = 0;
		while (index < array.length) {
			int chunkSize = readVarUint();
			// Each entry packs the running start offset from bit 16 with its own size; the sum is
			// returned so the caller can size the next array.
			array[index++] = (offset << 16) | chunkSize;
			offset += chunkSize;
		}
		return offset;
	}

	private static void readHighBits(int[] indices) throws IOException {
		int totalParts = indices.length;
		// Three passes add the part index from bit 22, then the x field at bits 12-21, then the y
		// field at bits 2-11. Each signed value is shifted left 22 first, which cuts it to 10
		// bits.
		for (int i = 0; i != totalParts; ) {
			indices[i++] |= readVarUint() << 22;
		}
		for (int i = 0; i != totalParts; ) {
			indices[i++] |= (readVarSigned() << 22) >>> 10;
		}
		for (int i = 0; i != totalParts; ) {
			indices[i++] |= (readVarSigned() << 22) >>> 20;
		}
	}

	public static int flippedX(int x, int y, int w, int h, int flags) {
		int newX;
		// With bit 4 set, the new x comes from y and is mirrored when bit 1 is set.
		if ((flags & 4) != 0) {
			newX = ((flags & 1) == 0) ? y : (-(y + h));
		} else {
			newX = ((flags & 2) == 0) ? x : (-(x + w));
		}
		return newX;
	}

	public static int flippedY(int x, int y, int w, int h, int flags) {
		int newY;
		// With bit 4 set, the new y comes from x and is mirrored when bit 2 is set.
		if ((flags & 4) != 0) {
			newY = ((flags & 2) == 0) ? x : (-(x + w));
		} else {
			newY = ((flags & 1) == 0) ? y : (-(y + h));
		}
		return newY;
	}
	
}
