import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story play (state 9) through the real MIDlet: the '5' key (or a touch) sweeps the aim, its release
 * drops the piece; three of a colour clear and score, a ball left without support falls, a cleared
 * board wins and advances the level, and after nine drops each drop pushes a new row in, which
 * loses while a ball stands at the top. Each test lays its board over the loaded level (the way
 * loadLevel and the loader fill it) and picks its drops by the colour of the piece shown.
 */
public class PlayTest extends GameTest {

	static boolean started;

	/** Enters play at a story level as the world map does before state 8, and waits for play. */
	static void enterLevel(int level) throws InterruptedException {
		if (!started) {
			toMainMenu();
			started = true;
		}
		synchronized (app.lock) {
			app.level = level;
			app.resetLevelState();
			app.gameMode = 0;
			app.game.sceneSeenLevel0 = true; // level 0's cut-scene seen
			app.game.sceneSeenLevel1 = true; // level 1's
			app.game.state = 8;
			app.game.runState();
		}
		waitForState(9);
	}

	/**
	 * Lays rows down to row 10 (the last string; the rows above stay empty): "." is empty, 9 a block.
	 * Done in play's first frames, before the piece shows, it re-picks the pieces as the loader does.
	 */
	static void layBoard(String... lines) {
		synchronized (app.lock) {
			int total = 0;
			for (int r = 0; r < 11; r++) {
				String[] t = r < 11 - lines.length ? null : lines[r - 11 + lines.length].trim().split(" +");
				for (int c = 0; c < 7; c++) {
					int tile = t == null || t[c].equals(".") ? -1 : Integer.parseInt(t[c]);
					MainCanvas.tileGrid[r][c] = tile;
					MainCanvas.snapshotGrid[r][c] = tile;
					app.setCellOwner(r, c, tile == -1 ? -1 : 0);
					app.cells[0][10 + (10 - r) * 7 + c].setAnimation(tile == -1 ? 8 : tile);
					if (tile != -1 && tile != 9) {
						total++;
					}
				}
			}
			app.cellTotal = (byte) total;
			app.cellsLeft = (byte) (77 - total);
			app.game.tensionGauge = app.cellsLeft * 2;
			app.currentType = app.pickNextType();
			app.dealtType = app.currentType;
			app.cells[0][90].setAnimation(27 + app.currentType);
			app.nextPiece = app.pickNextType();
		}
	}

	static void waitForShooter() throws InterruptedException {
		waitFor("the shooter", new Condition() {
			public boolean holds() {
				return app.subState == 1;
			}
		});
	}

	/** Holds '5' until the aim shows step h + 1 and releases: the drop takes step h, column h / 2. */
	static void drop(final int h) throws InterruptedException {
		waitForShooter();
		display.keyPressed('5');
		waitFor("aim step " + h, new Condition() {
			public boolean holds() {
				return app.aimPhase == 1 && app.aimStep == h + 1;
			}
		});
		display.keyReleased('5');
		turnEnd();
		assertEquals(h / 2, app.cursorCol);
	}

	/** Waits for the drop to leave, then for the next piece (or another screen). */
	static void turnEnd() throws InterruptedException {
		waitFor("the drop", new Condition() {
			public boolean holds() {
				return app.subState != 1;
			}
		});
		waitFor("the end of the turn", new Condition() {
			public boolean holds() {
				return app.game.state != 9 || app.subState == 1;
			}
		});
	}

	static int tile(int row, int col) {
		return MainCanvas.tileGrid[row][col];
	}

	@Test
	public void threeOfAColourClearAndScoreAnUnsupportedBallFallsAClearedBoardWins() throws Exception {
		enterLevel(0);
		layBoard(". 13 . . . . .", "0 0 9 . . . ."); // a grey stone on a 0 and a block
		assertEquals(1, app.storyIntroState); // the level's intro overlay
		display.keyPressed('5'); // the first press only takes the overlay away: no aim yet
		frames(20);
		display.keyReleased('5');
		assertEquals(2, app.storyIntroState);
		assertEquals(0, app.aimPhase);

		assertEquals(0, app.currentType); // the only colour on the board
		drop(1); // step 1: onto (9, 0), over the two zeros
		waitForState(12); // three zeros went, the stone fell, nothing but blocks is left: won
		assertEquals(-1, tile(9, 0));
		assertEquals(-1, tile(10, 0));
		assertEquals(13, tile(10, 1)); // the stone lost its support and fell into the gap
		assertEquals(-1, tile(9, 1));
		assertEquals(3, app.game.ballsPopped); // results: balls popped
		assertEquals(300, app.game.score);
		assertTrue(app.game.minutes * 60 + app.game.seconds > 0);

		press(FIRE);
		waitForState(34); // level 0 opens the first puzzle, shown once
		assertEquals(1, app.levelIndex);
		press(FIRE);
		waitForState(8);
		assertEquals(1, app.level);
		synchronized (app.lock) {
			app.loadRecord(LevelData.slotRecords[app.game.slot]);
			SaveStore.readByte();
			assertEquals(1, SaveStore.readInt()); // the slot was saved at level 1
		}
	}

	@Test
	public void afterNineDropsEachDropPushesARowAndAPushAtTheTopLoses() throws Exception {
		enterLevel(0);
		layBoard(". . . . . . 0", ". . . . . . 9", ". . . . . . .", ". . . . . . .", ". . . . . . .", ". . . . . . .",
				". . . . . . .", ". . . . . . .", ". . . . . . .", ". . . . . . .");
		press(FIRE);
		for (int turn = 1; turn <= 8; turn++) {
			drop(0); // all zeros into column 0: every third one clears
			assertEquals(0, app.rowShift);
		}
		drop(0);
		assertEquals(1, app.rowShift); // after the ninth drop a row of blocks came in at the bottom
		for (int c = 0; c < 7; c++) {
			assertEquals(9, tile(10, c));
		}
		assertEquals(0, tile(0, 6)); // the ball moved up to the top row
		assertEquals(9, tile(1, 6));

		// From now on each drop pushes at once; with a ball at the top that loses the level.
		waitForShooter();
		display.pointerPressed(300, 200); // a touch aims as the '5' key does
		frames(3);
		display.pointerReleased(300, 200);
		waitForState(13);
		assertEquals(1, app.rowShift);
		press(SOFT_LEFT); // OK: the same level again
		waitForState(8);
		assertEquals(0, app.level);
	}
}
