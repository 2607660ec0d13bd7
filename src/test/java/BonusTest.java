import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The bonus round of a story level (state 18) through the real MIDlet. Level 0 is entered as the
 * world map does and its board laid with three separate pairs of one colour, so three drops in a
 * row each pop a pair: a combo of 3, level 0's goal (LevelData.comboGoals). The game's own goal
 * check then fades into the bonus round, which is played to its time-up end, and the stored board,
 * pieces and rows come back.
 */
public class BonusTest extends GameTest {

	/** Rows 7..10: "." is empty, 9 a block; pairs of 0 at (9, 0-1), (8, 3-4) and (9, 5-6), one 0 buried. */
	static final String[] BOARD = { ". . . . . . .", ". . . 0 0 . .", "0 0 9 9 9 0 0", "9 9 9 0 9 9 9" };

	/** Holds '5' until the aim shows step h + 1, releases (the drop goes to x 41 + 11 h), waits for the turn. */
	static void drop(final int h) throws InterruptedException {
		waitFor("the shooter", new Condition() {
			public boolean holds() {
				return app.subState == 1;
			}
		});
		display.keyPressed('5');
		waitFor("aim step " + h, new Condition() {
			public boolean holds() {
				return app.aimPhase == 1 && app.aimStep == h + 1;
			}
		});
		display.keyReleased('5');
		waitFor("the drop", new Condition() {
			public boolean holds() {
				return app.subState != 1;
			}
		});
		waitFor("the end of the turn", new Condition() {
			public boolean holds() {
				return app.subState == 1;
			}
		});
	}

	static int[][] board() {
		int[][] out = new int[11][];
		for (int i = 0; i < 11; i++) {
			out[i] = MainCanvas.tileGrid[i].clone();
		}
		return out;
	}

	@Test
	public void aComboReachingTheGoalPlaysTheBonusRoundAndRestoresTheBoard() throws Exception {
		toMainMenu();
		synchronized (app.lock) {
			app.level = 0;
			app.resetLevelState();
			app.gameMode = 0;
			app.game.sceneSeenLevel0 = true; // level 0's cut-scene seen
			app.game.state = 8;
			app.game.runState();
		}
		waitForState(9);
		PlayTest.layBoard(BOARD);
		press(FIRE); // the level's intro overlay
		assertEquals(3, LevelData.comboGoals[0]);

		// Three drops, each onto a pair: every one pops three balls and the combo grows.
		int[] aims = { 2, 7, 12 };
		for (int i = 0; i < 3; i++) {
			drop(aims[i]);
			assertEquals(i + 1, app.game.comboCount);
			assertEquals(300 * (i + 1), app.game.count);
		}
		// The combo banner ends, the goal is reached, the "bonus" banner runs and the fade starts.
		final int[][][] stored = new int[1][][];
		final int[] pieces = new int[5];
		waitFor("the fade into the bonus round", new Condition() {
			public boolean holds() {
				if (app.transition != 1) {
					return false;
				}
				stored[0] = board();
				pieces[0] = app.currentType;
				pieces[1] = app.nextPiece;
				pieces[2] = app.rowShift;
				pieces[3] = app.game.tensionGauge;
				pieces[4] = app.game.popsThisTurn;
				return true;
			}
		});
		assertEquals(9, app.game.state);
		assertEquals(-1, stored[0][8][3]); // the board after the three pops
		assertEquals(0, stored[0][10][3]);

		// The bonus board is laid in from the file the loader picked.
		waitForState(18);
		int kind = app.game.bonusKind;
		assertTrue(app.game.bonusLevelIndex >= 0 && app.game.bonusLevelIndex <= 4);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/" + ((kind == 0 ? 54272 : 55296) + app.game.bonusLevelIndex)));
		int rows = in.readByte();
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < 7; j++) {
				assertEquals(in.readInt(), MainCanvas.tileGrid[i][j]);
			}
		}
		assertArrayEquals(stored[0], MainCanvas.savedGrid);

		// The rules text stays until OK; then the countdown runs.
		waitFor("the rules text", new Condition() {
			public boolean holds() {
				return app.game.introTick == 31;
			}
		});
		frames(10);
		assertEquals(31, app.game.introTick);
		tap(245, 200); // a tap inside the message's strip
		assertTrue(app.game.introTick >= 100);
		// Back opens the pause menu; resuming returns to the round.
		press(SOFT_RIGHT);
		waitForState(14);
		press(FIRE);
		waitForState(18);
		waitFor("the countdown", new Condition() {
			public boolean holds() {
				return app.game.introTick == 141;
			}
		});

		// The same drops play against the bonus rules: kind 1 pays 500 for a turn survived (less
		// 100 per ball popped, never below 0), kind 0 pays 500 per ball hit.
		drop(6);
		assertEquals(18, app.game.state);
		waitFor("the credits count-up", new Condition() {
			public boolean holds() {
				return app.game.progress == app.game.count;
			}
		});
		if (kind == 1) {
			assertEquals(500, app.game.bonus);
		} else {
			assertEquals(0, app.game.bonus % 500);
		}

		// Time runs out: the "time up" banner (event 9), then the fade back.
		for (int i = 0; i < 60 && !app.timeUp; i++) {
			frames(20);
		}
		assertTrue(app.timeUp);
		waitFor("the time-up banner", new Condition() {
			public boolean holds() {
				for (int i = 0; i < app.eventQueue.length; i++) {
					if (app.eventQueue[i][0] == 9) {
						return true;
					}
				}
				return false;
			}
		});
		waitFor("play again", new Condition() {
			public boolean holds() {
				return app.game.state == 9 && app.transition == 0;
			}
		});
		assertArrayEquals(stored[0], MainCanvas.tileGrid);
		assertArrayEquals(pieces, new int[] { app.currentType, app.nextPiece, app.rowShift, app.game.tensionGauge, app.game.popsThisTurn });
		assertTrue(app.wasDone);

		// Play goes on: a drop lands, the next piece comes, and the round does not open again.
		drop(6);
		assertEquals(9, app.game.state);
		frames(60);
		assertEquals(9, app.game.state);
		assertEquals(0, app.transition);

		// A kind 0 shot over an empty cell and a ball to its right hits the ball.
		synchronized (app.lock) {
			app.game.state = 18;
			app.game.bonusKind = 0;
			app.currentType = 0;
			app.shotCol = 2;
			MainCanvas.tileGrid[10][2] = -1;
			MainCanvas.tileGrid[10][3] = 0;
			app.cellMarks[3] = 0;
			over(app.game.pieceLeftCells[0][0], app.game.baseCells[10][2]);
			over(app.game.pieceRightCells[0][0], app.game.baseCells[10][3]);
			app.boardLogic.dropIntoRow(9);
			app.game.state = 9;
			assertTrue(app.cellMarks[3] != 0);
		}
	}

	/** Puts a 6 x 6 piece box inside a board cell's box. */
	static void over(Cell box, Cell cell) {
		box.x = cell.x + cell.offsetX + 5;
		box.y = cell.y + cell.offsetY + 5;
		box.offsetX = 0;
		box.offsetY = 0;
		box.width = 6;
		box.height = 6;
	}
}
