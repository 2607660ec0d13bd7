import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Puzzle mode through the real MIDlet: the list offers only Back until story level 0 (finished here
 * by its closing event) unlocks puzzle 1; the puzzle is played with its scripted pieces for 2
 * stars, played again with a wasted drop for 1 star, which does not replace the 2 on the list,
 * and the 2 comes back from the slot after a restart. Then, with the other 14 set solved, a last
 * run ends at 0 stars and the end screen ranks all 15.
 */
public class PuzzleTest extends GameTest {

	/** Puzzle 0's stars as the list shows them (the best). */
	static int listStars() {
		return app.levelTable[0][app.colBestStars];
	}

	/** This run's stars as the results screen shows them (star icon animation 20 + stars). */
	static int runStars() {
		return MainCanvas.digitCells[5].getAnimation() - 20;
	}

	/** From the loader (or the puzzle tutorial, skipped) to play, past the intro overlay. */
	static void toPlay() throws InterruptedException {
		waitFor("the loader or the tutorial", new Condition() {
			public boolean holds() {
				return app.game.state == 8 || app.game.state == 17;
			}
		});
		if (app.game.state == 17) {
			waitFor("the first caption", new Condition() {
				public boolean holds() {
					return MainCanvas.headerCells[2].getFrame() == 12;
				}
			});
			frames(5);
			press(SOFT_LEFT); // skip
		}
		waitForState(9);
		assertEquals(1, app.gameMode);
		assertEquals(0, app.cursor);
		assertEquals(1, app.puzzleIntroState); // the overlay with the move targets
		press(FIRE);
		assertEquals(2, app.puzzleIntroState);
		assertEquals(1, app.currentType); // the scripted pieces: 1, then 0
		assertEquals(0, app.nextPiece);
	}

	@Test
	public void unlockPlayRateKeepTheBestAndRankAll() throws Exception {
		toMainMenu();
		press(FIRE);
		waitForState(21);
		press(UP); // 'A'
		press(FIRE);
		waitForState(24);
		press(DOWN);
		press(FIRE); // Puzzles: nothing unlocked, so only Back
		waitForState(23);
		assertEquals(-1, app.game.lastItem);
		assertEquals(-1, app.game.leftButton);
		press(FIRE);
		frames(10);
		assertEquals(23, app.game.state);
		press(SOFT_RIGHT);
		waitForState(24);

		// Story level 0 unlocks the first puzzle (the cut-scenes of levels 0 and 1 count as seen).
		synchronized (app.lock) {
			app.game.sceneSeenLevel0 = true;
			app.game.sceneSeenLevel1 = true;
		}
		press(FIRE); // Worlds
		waitForState(22);
		press(FIRE);
		waitForState(9);
		press(FIRE);
		synchronized (app.lock) {
			app.queueEvent(10, 30, 0, 0, 0, 0, 0); // the event a cleared board ends with
		}
		waitForState(12);
		assertEquals(1, app.levelIndex);
		press(FIRE);
		waitForState(34);
		press(FIRE); // on to level 1, then quit to the main menu and load the slot
		waitForState(9);
		press(FIRE);
		quit();
		profileMenu(1);
		press(FIRE);
		waitForState(24);
		press(DOWN);
		press(DOWN);
		press(FIRE); // Puzzles (after Continue and Worlds)
		waitForState(23);
		assertEquals(0, app.game.lastItem);
		press(DOWN); // puzzle 2 is locked: the focus stays
		assertEquals(0, app.game.scroll);
		tap(300, 112); // a locked row: ignored
		frames(15);
		assertEquals(23, app.game.state);
		tap(300, 72); // the first row: chosen
		toPlay();

		// Each 1 onto the 1 pair, 0 onto the 0 pair: 2 moves, 2 stars.
		PlayTest.drop(5);
		PlayTest.drop(1);
		waitForState(12);
		assertEquals(2, app.piecesDealt - 1);
		assertEquals(2, runStars());
		assertEquals(1, app.levelTable[0][app.colSolved]);
		press(FIRE);
		waitForState(23);
		assertEquals(2, listStars());

		// The 1s cleared, a 0 set apart at (10, 3), then the next 0 between joins all four: 3 moves, 1 star.
		press(FIRE);
		toPlay();
		PlayTest.drop(5);
		PlayTest.drop(6);
		assertEquals(0, app.currentType); // only 0s are left to pick from
		PlayTest.drop(4);
		waitForState(12);
		assertEquals(3, app.piecesDealt - 1);
		assertEquals(1, runStars());
		press(FIRE);
		waitForState(23);
		assertEquals(2, listStars()); // the worse result did not replace the better

		// Back saves the slot; a restart forgets the table, and loading the slot brings the 2 back.
		press(SOFT_RIGHT);
		waitForState(24);
		press(SOFT_RIGHT);
		waitForState(1);
		synchronized (app.lock) {
			app.resetPuzzleProgress();
		}
		profileMenu(1);
		press(FIRE);
		waitForState(24);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForState(23);
		assertEquals(1, app.levelIndex);
		assertEquals(2, listStars());

		// The other 14 set solved with 2 stars; a run of 5 moves (set up as played) gets 0 stars
		// and leaves the 2 in place; all 15 solved lead to the end screen's top rank.
		synchronized (app.lock) {
			app.levelIndex = 15;
			for (int i = 1; i < 15; i++) {
				app.levelTable[i][app.colSolved] = 1;
				app.levelTable[i][app.colBestStars] = 2;
			}
		}
		press(FIRE);
		toPlay();
		synchronized (app.lock) {
			app.piecesDealt = 6; // 5 moves
			app.queueEvent(10, 30, 0, 0, 0, 0, 0);
		}
		waitForState(12);
		assertEquals(0, runStars());
		assertEquals(2, listStars());
		press(FIRE);
		waitForState(40);
		assertEquals(2, app.puzzleRank);
		// In Russian (system font) the text's line gap stays the same from frame to frame.
		synchronized (app.lock) {
			app.setLanguage("ru");
		}
		frames(5);
		assertEquals(26, app.game.lineGap);
		press(FIRE);
		waitForState(23);
	}
}
