import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Save slots through the profile menu (25): a slot made on the first Play, a new slot (29 -> 31)
 * with level 0 finished and level 1 quit, the first slot overwritten (32 -> 31), then the new slot
 * loaded (30) and continued at level 1. The record store is in memory here, so "a restart" is shown
 * by changing every saved value in memory before the slot is loaded. Last, with slot 1 loaded, an
 * overwrite of slot 0 declined and a new name for slot 2 backed out of, Exit saves slot 1 alone.
 */
public class SaveSlotsTest extends GameTest {

	/** Every value saveLoad writes except the names, in its order. */
	static String saved() {
		GameScreen g = app.game;
		return app.gameMode + " " + app.level + " " + app.cursor + " " + g.sceneSeenLevel0 + g.sceneSeenLevel5 + g.sceneSeenLevel18 + g.sceneSeenArcade + g.sceneSeenLevel8
				+ g.sceneSeenLevel14 + g.sceneSeenLevel1 + g.sceneSeenPuzzle + g.sceneSeenLevel12 + " " + g.storyLevelsCleared + " " + g.hasProfile + " " + g.slot + " " + g.lastUsedSlot
				+ " " + app.levelIndex + " " + Arrays.deepToString(app.levelTable) + Arrays.toString(g.unlocked) + " " + g.worldPickScroll
				+ " " + g.difficulty + " " + g.activePlayerName + " " + g.freshProfile;
	}

	/** Puts other values into everything saveLoad writes (names aside), as a restart would lose them. */
	static void scramble() {
		GameScreen g = app.game;
		app.gameMode = 2;
		app.level = 17;
		app.cursor = 9;
		g.sceneSeenLevel0 = !g.sceneSeenLevel0;
		g.sceneSeenLevel5 = !g.sceneSeenLevel5;
		g.sceneSeenLevel18 = !g.sceneSeenLevel18;
		g.sceneSeenArcade = !g.sceneSeenArcade;
		g.sceneSeenLevel8 = !g.sceneSeenLevel8;
		g.sceneSeenLevel14 = !g.sceneSeenLevel14;
		g.sceneSeenLevel1 = !g.sceneSeenLevel1;
		g.sceneSeenPuzzle = !g.sceneSeenPuzzle;
		g.sceneSeenLevel12 = !g.sceneSeenLevel12;
		g.storyLevelsCleared = 23;
		g.hasProfile = !g.hasProfile;
		g.lastUsedSlot = 2;
		app.levelIndex = 12;
		for (int i = 0; i < app.levelTable.length; i++) {
			for (int j = 0; j < app.levelTable[i].length; j++) {
				app.levelTable[i][j] += 5;
			}
		}
		Arrays.fill(g.unlocked, 9);
		g.worldPickScroll = 4444;
		g.difficulty = 77;
		g.activePlayerName = "XY";
		g.freshProfile = !g.freshProfile;
	}

	/** From the cut-scene's first caption: next, then skip, on to play past the intro overlay. */
	static void skipCutScene() throws InterruptedException {
		waitForState(17);
		waitFor("the first caption", new Condition() {
			public boolean holds() {
				return MainCanvas.headerCells[2].getFrame() == 12;
			}
		});
		frames(5);
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		waitForState(9);
		press(FIRE); // the intro overlay
	}

	@Test
	public void slotsSaveLoadContinueAndOverwrite() throws Exception {
		toMainMenu();
		// First Play: no profile yet, so name entry for slot 0 (left once and entered again: the letter
		// cycle starts over); Back from the game-type menu saves the slot.
		press(FIRE);
		waitForState(21);
		press(UP);
		press(UP); // 'B'
		press(SOFT_RIGHT);
		waitForState(1);
		press(FIRE);
		waitForState(21);
		press(UP);
		assertEquals("A<<<<<", app.game.nameBuffer.toString());
		press(FIRE);
		waitForState(24);
		press(SOFT_RIGHT);
		waitForState(1);
		synchronized (app.lock) {
			assertNotNull(app.loadRecord(LevelData.slotRecords[0]));
		}

		// Loading an empty slot shows the hint and stays on the list.
		profileMenu(1);
		press(DOWN);
		press(FIRE);
		assertTrue(app.game.showHint);
		assertEquals(30, app.game.state);
		press(SOFT_RIGHT);
		waitForState(25);

		// New game in empty slot 1: name, then the game-type menu without Continue.
		press(FIRE);
		waitForState(29);
		assertEquals("A     ", app.game.names[0]);
		assertEquals(app.game.emptyName, app.game.names[1]);
		assertEquals(app.game.emptyName, app.game.names[2]);
		press(DOWN);
		press(FIRE);
		waitForState(31);
		press(UP);
		press(UP); // 'B'
		press(FIRE);
		waitForState(24);
		assertEquals(1, app.game.slot);
		assertEquals("B     ", app.game.names[1]);
		assertEquals(2, app.game.lastItem); // Worlds, Puzzles, Arcade

		// Level 0 is finished; the results screen moves on to level 1, which is started and quit.
		press(FIRE); // Worlds
		waitForState(22);
		press(FIRE);
		waitForState(16);
		skipCutScene();
		assertEquals(0, app.level);
		synchronized (app.lock) {
			app.queueEvent(10, 30, 0, 0, 0, 0, 0); // the event a cleared board ends with
		}
		waitForState(12);
		assertEquals(1, app.game.storyLevelsCleared);
		press(FIRE);
		waitForState(34); // level 0 unlocks a puzzle
		press(FIRE);
		waitForState(16); // level 1's cut-scene
		skipCutScene();
		assertEquals(1, app.level);
		quit();
		final String progress;
		final int length;
		synchronized (app.lock) {
			progress = saved();
			length = app.loadRecord(LevelData.slotRecords[1]).length;
		}
		assertTrue(progress, progress.startsWith("0 1 0 truefalsefalsefalsefalsefalsetruefalsefalse 1 true 1 "));

		// Overwrite slot 0: asked first (Back returns to the list), then a new name and a fresh start.
		profileMenu(0);
		press(FIRE);
		waitForState(32);
		press(SOFT_RIGHT);
		waitForState(29);
		press(FIRE);
		waitForState(32);
		press(FIRE);
		waitForState(31);
		press(SOFT_RIGHT); // no Back once the slot has a name
		assertEquals(31, app.game.state);
		press(UP);
		press(UP);
		press(UP); // 'C'
		press(FIRE);
		waitForState(24);
		assertEquals(0, app.game.slot);
		assertEquals(0, app.level);
		assertEquals(0, app.game.storyLevelsCleared);
		assertFalse(app.game.sceneSeenLevel0 || app.game.sceneSeenLevel1);
		press(SOFT_RIGHT);
		waitForState(1);

		// Load slot 1 after every saved value was changed: all come back, and Continue plays level 1.
		profileMenu(1);
		assertEquals("C     ", app.game.names[0]);
		assertEquals("B     ", app.game.names[1]);
		press(DOWN);
		synchronized (app.lock) {
			scramble();
		}
		press(FIRE);
		waitForState(24);
		synchronized (app.lock) {
			assertEquals(length, SaveStore.dataPos); // the reader took exactly what was written
			assertEquals(progress, saved());
		}
		assertEquals(3, app.game.lastItem); // Continue, Worlds, Puzzles, Arcade
		press(FIRE); // Continue
		assertEquals(8, app.game.state); // level 1's cut-scene was seen: straight to the loader
		assertEquals(0, app.gameMode);
		assertEquals(1, app.level);

		waitForState(9);
		press(FIRE); // the intro overlay
		quit();
		byte[] slot0;
		synchronized (app.lock) {
			slot0 = app.loadRecord(LevelData.slotRecords[0]);
		}
		profileMenu(0);
		press(FIRE);
		waitForState(32);
		press(SOFT_RIGHT); // no
		waitForState(29);
		press(DOWN);
		press(DOWN);
		press(FIRE); // empty slot 2
		waitForState(31);
		press(SOFT_RIGHT);
		waitForState(29);
		press(SOFT_RIGHT);
		waitForState(25);
		press(SOFT_RIGHT);
		waitForState(1);
		StartTest.step(LEFT, 5); // Exit
		press(FIRE);
		waitForState(7);
		confirmExit(SOFT_LEFT); // yes
		synchronized (app.lock) {
			assertArrayEquals(slot0, app.loadRecord(LevelData.slotRecords[0]));
			assertNull(app.loadRecord(LevelData.slotRecords[2]));
			app.loadRecord(0);
			SaveStore.dataPos = 1 + 4 + 4 + 9 + 4 + 1; // up to the slot
			assertEquals(1, SaveStore.readInt());
		}
	}
}
