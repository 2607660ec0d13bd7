import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Main menu -> name entry -> game type -> world map -> cut-scene (skipped) -> loader -> level 0 in
 * play; then back through the pause menu and a loaded profile: the skipped cut-scene stays away.
 */
public class StoryStartTest extends GameTest {

	@Test
	public void playReachesFirstStoryLevel() throws Exception {
		toMainMenu();
		press(FIRE); // Play, no profile yet
		waitForState(21);
		press(FIRE); // an all-blank name is refused
		frames(5);
		assertEquals(21, app.game.state);
		press(UP); // 'A'
		press(UP); // 'B'
		press(RIGHT);
		press(DOWN); // 'Z'
		press(RIGHT);
		press(UP); // 'A'
		press(LEFT);
		press(CLEAR); // deletes the 'Z'
		assertEquals("BA<<<<", app.game.nameBuffer.toString());
		press(FIRE);
		waitForState(24);
		assertEquals("BA    ", app.game.names[0]);
		assertEquals(2, app.game.lastItem); // Worlds, Puzzles, Arcade

		press(FIRE); // Worlds
		waitForState(22);
		assertEquals(0, app.game.lastOpenWorld); // one world open
		press(RIGHT);
		assertEquals(0, app.game.focusButton);
		press(FIRE); // world 1
		waitForState(16);
		waitForState(17);
		waitFor("the first caption", new Condition() {
			public boolean holds() {
				return MainCanvas.headerCells[2].getFrame() == 12;
			}
		});
		frames(5);
		press(SOFT_RIGHT); // next caption
		assertEquals(1, app.game.phase);
		press(SOFT_LEFT); // skip
		waitForState(8);
		assertTrue(app.game.sceneSeenLevel0); // level 0's cut-scene is marked seen
		waitForState(9);
		assertEquals(0, app.gameMode);
		assertEquals(0, app.level);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/2048"));
		int rows = in.readByte();
		assertEquals(rows, MainCanvas.tileGrid.length);
		for (int i = 0; i < rows; i++) {
			int[] row = new int[11];
			for (int j = 0; j < 7; j++) {
				row[j] = in.readInt();
			}
			assertArrayEquals(row, MainCanvas.tileGrid[i]);
		}
		assertEquals(1, app.storyIntroState); // the intro overlay
		press(FIRE);
		assertEquals(2, app.storyIntroState);

		// Quit through the pause menu, load the profile and start world 1 again: no cut-scene.
		quit();
		profileMenu(1); // Load
		press(FIRE); // slot 0
		waitForState(24);
		press(DOWN);
		press(FIRE); // Worlds (after Continue)
		waitForState(22);
		press(FIRE);
		assertEquals(8, app.game.state); // straight to the loader: the cut-scene stays away
		waitForState(9);
	}
}
