import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite instance: plays one animation of a SpriteSheet, step by step, on the game's
 * tick clock. An animation is a run of steps; step i is command first+i of the sheet, whose op byte
 * is its duration (max(1, op) * 10 ticks) and whose args hold frame, dx, dy and flip bits.
 * Animation flag bit 0 means loop. Out-of-range animations or frames draw nothing.
 */
public class Actor {
	private SpriteSheet sheet;
	private int anim;
	private int step;
	private int stepTime;
	private int elapsed;
	private int lastTick;
	private boolean fresh = true;
	private boolean finished;
	private int x;
	private int y;
	private int z;
	private int flags;

	public void setSheet(SpriteSheet s) {
		sheet = s;
	}

	/** Always restarts, even for the current animation. */
	public void setAnimation(int a) {
		anim = a;
		step = 0;
		stepTime = 0;
		elapsed = 0;
		finished = false;
		fresh = true;
	}

	public int getAnimation() {
		return anim;
	}

	/** Jumps to step n (clamped) of the current animation; the timer keeps running. */
	public void setFrame(int n) {
		int count = stepCount();
		step = n >= count ? count - 1 : n;
		if (step < 0) {
			step = 0;
		}
		stepTime = 0;
		finished = false;
	}

	/** The step index inside the current animation. */
	public int getFrame() {
		return step;
	}

	/** Ticks since the animation started; a non-looping animation's length once it has ended. */
	public int getTimer() {
		return elapsed;
	}

	public void setTimer(int t) {
		elapsed = t;
	}

	/**
	 * Advances to tick; a second call with the same tick changes nothing. Returns false when there
	 * is nothing to play or a non-looping animation has ended.
	 */
	public boolean update(int tick) {
		int count = stepCount();
		if (count == 0) {
			return false;
		}
		if (fresh) {
			fresh = false;
			lastTick = tick;
			return !finished;
		}
		int dt = tick - lastTick;
		lastTick = tick;
		// The timer stops where a non-looping animation ends, so it then reads the animation's length.
		if (!finished) {
			elapsed += dt;
			stepTime += dt;
			int first = sheet.animData[anim] >>> 16;
			while (stepTime >= duration(first + step)) {
				stepTime -= duration(first + step);
				if (step + 1 < count) {
					step++;
				} else if ((sheet.animData[anim] >> 10 & 1) != 0) {
					step = 0;
				} else {
					finished = true;
					elapsed -= stepTime;
					stepTime = 0;
					break;
				}
			}
		}
		return !finished;
	}

	public void paint(Graphics g) {
		int cmd = command();
		if (cmd >= 0) {
			sheet.paintFrame(g, sheet.opArgs[cmd] >>> 22, x, y, (sheet.opArgs[cmd] & 3) ^ flags);
		}
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public void setFlags(int t) {
		flags = t;
	}

	/** dx of the current step. */
	public int getDx() {
		int cmd = command();
		return cmd < 0 ? 0 : (sheet.opArgs[cmd] << 10) >> 22;
	}

	/** dy of the current step. */
	public int getDy() {
		int cmd = command();
		return cmd < 0 ? 0 : (sheet.opArgs[cmd] << 20) >> 22;
	}

	/** The current frame's points of group kind (all if kind < 0), frame-local, into out. */
	public int fillBox(Cell[] out, int kind) {
		int cmd = command();
		if (cmd < 0) {
			return 0;
		}
		int n = sheet.fillBoxes(sheet.opArgs[cmd] >>> 22, (sheet.opArgs[cmd] & 3) ^ flags, out, kind);
		// The boxes are frame-local again: a world offset added after an earlier fill is dropped.
		for (int i = 0; i < n; i++) {
			out[i].offsetX = 0;
			out[i].offsetY = 0;
		}
		return n;
	}

	/** Steps in the current animation, 0 if there is no sheet or the animation is out of range. */
	private int stepCount() {
		if (sheet == null || sheet.animData == null || sheet.opArgs == null || anim < 0 || anim >= sheet.animData.length) {
			return 0;
		}
		return sheet.animData[anim] & 1023;
	}

	private int duration(int cmd) {
		return Math.max(1, sheet.opcodes[cmd] & 255) * 10;
	}

	/** The sheet command of the current step if its frame exists, else -1. */
	private int command() {
		if (step >= stepCount() || sheet.frameLengths == null) {
			return -1;
		}
		int cmd = (sheet.animData[anim] >>> 16) + step;
		int frame = sheet.opArgs[cmd] >>> 22;
		return frame < sheet.frameLengths.length ? cmd : -1;
	}
}
