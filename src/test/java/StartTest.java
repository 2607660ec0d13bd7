import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start: logo and sound question (a tap on the OK tile turns sound on), splash, main menu; Left/Right
 * cycle its items and a tap on the centre opens the item.
 */
public class StartTest extends GameTest {

	static void step(int key, final int expected) throws InterruptedException {
		press(key);
		waitFor("menu item " + expected, new Condition() {
			public boolean holds() {
				return app.game.scroll == expected && app.navDir == 0;
			}
		});
	}

	@Test
	public void startsToMainMenuAndCyclesItems() throws Exception {
		waitForState(11);
		tap(25, 339); // the left soft (OK) tile
		waitForState(1);
		assertTrue(app.soundEnabled);
		assertEquals(0, app.game.scroll);
		step(RIGHT, 1);
		step(RIGHT, 2); // the full version: /lang carries a demo URL
		step(RIGHT, 3); // More games: /lang has a portalURL
		step(LEFT, 2);
		step(LEFT, 1);
		step(LEFT, 0);
		assertEquals(1, app.game.state);
		tap(312, 272); // the centre item, Play: confirmed after the delay
		waitForState(21); // no profile yet: name entry
	}
}
