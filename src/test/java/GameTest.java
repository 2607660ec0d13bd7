import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (one per test class: surefire forks a JVM
 * per class) and drives its canvas through the emulator's DisplayAccess, as a user would.
 */
public abstract class GameTest {
	/** Raw MicroEmulator key codes. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	static MainCanvas app;
	static DisplayAccess display;

	@BeforeClass
	public static void startMidlet() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "640", "360", "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		long end = System.currentTimeMillis() + 30000;
		while (!(SaveStore.current instanceof MainCanvas && ((MainCanvas) SaveStore.current).game != null)) {
			assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		app = (MainCanvas) SaveStore.current;
		display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	interface Condition {
		boolean holds();
	}

	/** Waits (up to 60 s of real time) until the condition holds, checked under the game lock. */
	static void waitFor(String what, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			synchronized (app.lock) {
				if (c.holds()) {
					return;
				}
			}
			assertTrue("timed out waiting for " + what + " (state " + app.game.state + ")", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitForState(final int state) throws InterruptedException {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return app.game.state == state;
			}
		});
	}

	/** Lets n game frames pass. */
	static void frames(int n) throws InterruptedException {
		final int until = app.getTicks() + n * 10;
		waitFor(n + " frames", new Condition() {
			public boolean holds() {
				return app.getTicks() >= until;
			}
		});
	}

	/** A key press and release, then two frames for the game to take it. */
	static void press(int key) throws InterruptedException {
		display.keyPressed(key);
		display.keyReleased(key);
		frames(2);
	}

	static void tap(int x, int y) throws InterruptedException {
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		frames(2);
	}

	/** From play: pause menu, Quit, OK (the slot is saved) -> main menu. */
	static void quit() throws InterruptedException {
		press(SOFT_RIGHT);
		waitForState(14);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitForState(35);
		press(FIRE);
		waitForState(1);
	}

	/** On the exit question (7): the key for yes, then the MIDlet saves and ends. */
	static void confirmExit(int yes) throws InterruptedException {
		display.keyPressed(yes);
		display.keyReleased(yes);
		waitFor("the MIDlet to end", new Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
			}
		});
	}

	/** Main menu -> Play -> profile menu -> New (0) or Load (1) -> slot list. */
	static void profileMenu(int item) throws InterruptedException {
		press(FIRE);
		waitForState(25);
		if (item == 1) {
			press(DOWN);
		}
		press(FIRE);
		waitForState(29 + item);
	}

	/** Main menu with no profile yet: Play, the name "A", OK -> the game-type menu (24). */
	static void newProfile() throws InterruptedException {
		press(FIRE);
		waitForState(21);
		press(UP);
		press(FIRE);
		waitForState(24);
	}

	/** From the start: answers the sound question with Back (sound off) and waits for the main menu. */
	static void toMainMenu() throws InterruptedException {
		waitForState(11);
		press(SOFT_RIGHT);
		waitForState(1);
	}
}
