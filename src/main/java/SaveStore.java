import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game host and base of MainCanvas. It runs the game loop on its own thread, shows an inner
 * full-screen canvas that turns platform keys into the game's virtual key codes, keeps a table of
 * keys latched since the last frame, stores save records in RMS, and holds the static byte codec
 * shared by save records and level files.
 */
public abstract class SaveStore extends Canvas {
	private static final int SCREEN_W = 640;
	private static final int SCREEN_H = 360;
	/** Target length of one loop iteration in ms (about 17 iterations per second). */
	private static final int FRAME_MS = 60;
	/** Keypad digits 2, 4, 5, 6, 8 also latch up, left, fire, right, down. */
	private static final int[] DIGIT_ACTIONS = { 0, 0, 1, 0, 2, 8, 5, 0, 6, 0 };

	/** The host built last, so that tests can reach the running canvas. */
	public static SaveStore current;

	protected MIDlet midlet;

	/** Sound switches read and written by SoundPlayer; soundPending is the persisted one. */
	public boolean soundMode;
	public boolean soundEnabled;
	public boolean soundPending;
	/** Set by the SoundPlayer constructor; the loop calls its run() once per iteration. */
	public SoundPlayer soundPlayerRef;

	/** Read cursor of every readX(): level loaders set it directly, loadRecord sets it too. */
	public static byte[] data;
	public static int dataPos;
	public static byte[] readBuffer;
	public static int readPos;
	public static byte[] writeBuffer;
	public static int writePos;

	/** Every call into the game (events, update, render, key and pointer hooks) holds this lock. */
	final Object lock = new Object();
	/** The canvas actually shown; it forwards translated input to the hooks here. */
	final View view = new View();
	private Image frameBuffer;
	private Thread loopThread;
	private volatile boolean stopped;
	private boolean started;
	private boolean exitRequested;
	private boolean closed;
	private int clock;
	private int frameDelay = 10;
	private int sleepDelay = 10;
	private final Vector events = new Vector();
	private final boolean[] latched = new boolean[256];
	private boolean anyKey;
	private boolean soundLoaded;
	private static int[] alphaRows;

	public SaveStore(MIDlet m) {
		midlet = m;
		current = this;
	}

	public abstract void update();

	public abstract void render(Graphics g);

	/**
	 * Runs after MainCanvas's own handling. Event 3 stops the loop and releases sound, and ends the
	 * MIDlet if the quit came through postEvent(3).
	 */
	public void onEvent(int e) {
		if (e == 3) {
			closed = true;
			stopLoop();
			if (soundPlayerRef != null) {
				soundPlayerRef.release();
			}
			if (exitRequested) {
				midlet.notifyDestroyed();
			}
		}
	}

	/** Shows the inner canvas and starts the loop thread; called by the MIDlet after construction. */
	public void startLoop() {
		if (loopThread != null) {
			return;
		}
		view.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(view);
		loopThread = new Thread(view);
		loopThread.start();
	}

	public void stopLoop() {
		stopped = true;
	}

	/** For MIDlet.destroyApp: saves through onEvent(3) under the lock, without notifyDestroyed. */
	public void shutdown() {
		synchronized (lock) {
			exitRequested = false;
			if (started && !closed) {
				onEvent(3);
			}
			stopLoop();
		}
	}

	/**
	 * One loop iteration: posted events, update, sound, then one render into the frame buffer and a
	 * repaint. Returns false once the loop is stopped.
	 */
	boolean stepLoop() {
		synchronized (lock) {
			if (frameBuffer == null) {
				frameBuffer = Image.createImage(SCREEN_W, SCREEN_H);
				Graphics g = frameBuffer.getGraphics();
				g.setColor(0);
				g.fillRect(0, 0, SCREEN_W, SCREEN_H);
			}
			if (!started) {
				onEvent(0);
				started = true;
			}
			while (!stopped && events.size() > 0) {
				int e = ((Integer) events.elementAt(0)).intValue();
				events.removeElementAt(0);
				onEvent(e);
			}
			if (stopped) {
				return false;
			}
			update();
			if (soundPlayerRef != null) {
				soundPlayerRef.run();
			}
			render(frameBuffer.getGraphics());
			clock += frameDelay;
		}
		view.repaint();
		view.serviceRepaints();
		return true;
	}

	/** If the MIDlet shows this canvas itself, the screen goes to the inner view instead. */
	protected void showNotify() {
		if (loopThread != null) {
			Display.getDisplay(midlet).setCurrent(view);
		}
	}

	/** Just blits the last rendered frame, centred. */
	protected void paint(Graphics g) {
		blit(g, getWidth(), getHeight());
	}

	private void blit(Graphics g, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (frameBuffer != null) {
			g.drawImage(frameBuffer, (w - SCREEN_W) / 2, (h - SCREEN_H) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Latches the (virtual) code; MainCanvas calls this through super.keyPressed. The left soft key
	 * (27) latches the game's soft OK key (21) as well.
	 */
	protected void keyPressed(int code) {
		latch(code);
		if (code == 27) {
			latch(21);
		}
	}

	private void latch(int code) {
		if (code >= 0 && code < latched.length) {
			latched[code] = true;
		}
		anyKey = true;
	}

	public void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	public void setSleepDelay(int ms) {
		sleepDelay = ms;
	}

	/** Game clock: advances by the frame delay once per loop iteration. */
	public int getTicks() {
		return clock;
	}

	/** End-of-frame input housekeeping: keys not consumed this frame are dropped. */
	public void processInput() {
		clearKeyState();
	}

	public void updateKeys() {
	}

	public void clearKeyState() {
		for (int i = 0; i < latched.length; i++) {
			latched[i] = false;
		}
		anyKey = false;
	}

	public boolean isKeyDown(int k) {
		return k >= 0 && k < latched.length && latched[k];
	}

	/** Non-zero if a key or pointer press came since the keys were last cleared. */
	public int getAnyKey() {
		return anyKey ? 1 : 0;
	}

	public int getScreenWidth() {
		return SCREEN_W;
	}

	public int getScreenHeight() {
		return SCREEN_H;
	}

	public void collectGarbage() {
		System.gc();
	}

	public void openUrl(String url) throws ConnectionNotFoundException {
		midlet.platformRequest(url);
	}

	/** Queues e for onEvent on the game thread at the start of the next iteration. */
	public void postEvent(int e) {
		if (e == 3) {
			exitRequested = true;
		}
		events.addElement(new Integer(e));
	}

	/** Fills the rectangle with g's colour at the given alpha (0 draws nothing). */
	public void fillAlpha(Graphics g, int x, int y, int w, int h, int alpha) {
		if (alpha <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int rows = Math.min(h, 16);
		if (alphaRows == null || alphaRows.length < w * rows) {
			alphaRows = new int[w * rows];
		}
		int c = (alpha << 24) | (g.getColor() & 0xFFFFFF);
		for (int i = w * rows - 1; i >= 0; i--) {
			alphaRows[i] = c;
		}
		// drawImage, not drawRGB: MicroEmulator's drawRGB ignores the translation and the clip and
		// overwrites pixels instead of blending them.
		for (int j = 0; j < h; j += rows) {
			g.drawImage(Image.createRGBImage(alphaRows, w, Math.min(rows, h - j), true), x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A translucent panel in g's colour with a solid border. */
	public void drawPanel(Graphics g, int x, int y, int w, int h, int alpha) {
		fillAlpha(g, x, y, w, h, alpha);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Returns the saved bytes of a save index, or null; also points the read cursor at them. */
	public byte[] loadRecord(int index) {
		byte[] bytes = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("s" + index, false);
			try {
				if (rs.getNumRecords() > 0) {
					bytes = rs.getRecord(1);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		data = readBuffer = bytes;
		dataPos = readPos = 0;
		return bytes;
	}

	/** Stores buf under a save index; for writeBuffer only the first writePos bytes are used. */
	public void saveRecord(int index, byte[] buf) throws RecordStoreException {
		int n = buf == writeBuffer ? writePos : buf.length;
		RecordStore rs = RecordStore.openRecordStore("s" + index, true);
		try {
			if (rs.getNumRecords() == 0) {
				rs.addRecord(buf, 0, n);
			} else {
				rs.setRecord(1, buf, 0, n);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/** true stores the sound flags; false loads them, once. */
	public void persist(boolean save) {
		if (!save && soundLoaded) {
			return;
		}
		soundLoaded = true;
		try {
			RecordStore rs = RecordStore.openRecordStore("snd", save);
			try {
				if (save) {
					byte[] b = { (byte) (soundPending ? 1 : 0), (byte) (soundEnabled ? 1 : 0) };
					if (rs.getNumRecords() == 0) {
						rs.addRecord(b, 0, 2);
					} else {
						rs.setRecord(1, b, 0, 2);
					}
				} else if (rs.getNumRecords() > 0) {
					byte[] b = rs.getRecord(1);
					soundPending = b[0] != 0;
					soundEnabled = b[1] != 0;
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static byte readByte() {
		return data[dataPos++];
	}

	/** Big-endian. */
	public static int readInt() {
		return (readByte() & 255) << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | (readByte() & 255);
	}

	public static boolean readBoolean() {
		return readByte() != 0;
	}

	/** A 2-byte length, then 2 bytes per char. */
	public static String readString() {
		char[] c = new char[((readByte() & 255) << 8) | (readByte() & 255)];
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (((readByte() & 255) << 8) | (readByte() & 255));
		}
		return new String(c);
	}

	public static void writeByte(byte b) {
		writeBuffer[writePos++] = b;
	}

	public static void writeInt(int v) {
		writeByte((byte) (v >> 24));
		writeByte((byte) (v >> 16));
		writeByte((byte) (v >> 8));
		writeByte((byte) v);
	}

	public static void writeBoolean(boolean b) {
		writeByte((byte) (b ? 1 : 0));
	}

	/** null is written as "". */
	public static void writeString(String s) {
		if (s == null) {
			s = "";
		}
		writeByte((byte) (s.length() >> 8));
		writeByte((byte) s.length());
		for (int i = 0; i < s.length(); i++) {
			writeByte((byte) (s.charAt(i) >> 8));
			writeByte((byte) s.charAt(i));
		}
	}

	/**
	 * The displayed canvas and the loop thread. Keys become virtual codes: up 1, down 6, left 2,
	 * right 5, fire 8, clear 10, left soft 27, right soft 29. Positive codes (digits, letters) pass
	 * through unchanged; keypad digits also latch their direction, so '5' latches 8. Nothing reaches the
	 * game before onEvent(0) has returned.
	 */
	final class View extends Canvas implements Runnable {
		public void run() {
			while (true) {
				long t0 = System.currentTimeMillis();
				try {
					if (!stepLoop()) {
						break;
					}
				} catch (Throwable t) {
					t.printStackTrace();
					if (!started) {
						break;
					}
				}
				pause((int) Math.max(sleepDelay, FRAME_MS - (System.currentTimeMillis() - t0)));
			}
		}

		protected void paint(Graphics g) {
			blit(g, getWidth(), getHeight());
		}

		/** The MIDP game action of a key if it is one of the five the game uses, else 0. */
		int action(int code) {
			int a = 0;
			try {
				a = getGameAction(code);
			} catch (Exception e) {
			}
			return a == UP || a == DOWN || a == LEFT || a == RIGHT || a == FIRE ? a : 0;
		}

		int translate(int code) {
			switch (code) {
			case -6:
			case -21:
				return 27;
			case -7:
			case -22:
				return 29;
			case -8:
				return 10;
			}
			if (code > 0 || action(code) == 0) {
				return code;
			}
			return action(code);
		}

		protected void keyPressed(int code) {
			int v = translate(code);
			int a = code >= '0' && code <= '9' ? DIGIT_ACTIONS[code - '0'] : 0;
			synchronized (lock) {
				if (started) {
					if (a != 0) {
						latch(a);
					}
					SaveStore.this.keyPressed(v);
				}
			}
		}

		protected void keyReleased(int code) {
			int v = translate(code);
			synchronized (lock) {
				if (started) {
					SaveStore.this.keyReleased(v);
				}
			}
		}

		protected void pointerPressed(int x, int y) {
			synchronized (lock) {
				if (started) {
					anyKey = true;
					SaveStore.this.pointerPressed(x - (getWidth() - SCREEN_W) / 2, y - (getHeight() - SCREEN_H) / 2);
				}
			}
		}

		protected void pointerDragged(int x, int y) {
			synchronized (lock) {
				if (started) {
					SaveStore.this.pointerDragged(x - (getWidth() - SCREEN_W) / 2, y - (getHeight() - SCREEN_H) / 2);
				}
			}
		}

		protected void pointerReleased(int x, int y) {
			synchronized (lock) {
				if (started) {
					SaveStore.this.pointerReleased(x - (getWidth() - SCREEN_W) / 2, y - (getHeight() - SCREEN_H) / 2);
				}
			}
		}
	}
}
