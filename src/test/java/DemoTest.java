import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The demo limit: /lang carries the demo keys for every language, so the banner is on, the main
 * menu offers the full version (47), and finishing level 4 leads there without a fifth level.
 */
public class DemoTest extends GameTest {

	@Test
	public void demoLimitHoldsAfterLevelFour() throws Exception {
		toMainMenu();
		assertEquals("FIRST WORLD ONLY", app.demoMsg);
		assertEquals("http://localhost/full", app.demoUrl);
		StartTest.step(RIGHT, 1);
		StartTest.step(RIGHT, 2);
		press(FIRE);
		waitForState(47);
		tap(25, 339); // the OK tile opens the link; the screen stays
		frames(5);
		assertEquals(47, app.game.state);
		press(SOFT_RIGHT);
		waitForState(1);
		assertEquals(0, app.game.scroll);

		// A profile, then world 1; level 4 is set up as reached and finished by its clearing event.
		newProfile();
		press(FIRE);
		waitForState(22);
		synchronized (app.lock) {
			app.game.sceneSeenLevel0 = true; // level 0's cut-scene was seen
		}
		press(FIRE);
		waitForState(9);
		press(FIRE); // the intro overlay
		synchronized (app.lock) {
			app.level = 4;
			app.queueEvent(10, 30, 0, 0, 0, 0, 0); // the event a cleared board ends with
		}
		waitForState(12);
		press(FIRE);
		waitForState(47);
		assertEquals(4, app.level);

		// Choosing Russian keeps the limit: its own demo keys are there too.
		synchronized (app.lock) {
			app.loadDemoInfo(1);
		}
		assertEquals("http://localhost/full", app.demoUrl);
	}
}
