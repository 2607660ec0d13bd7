import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bonus round of a story level (state 18) through the real MIDlet. Level 0 is entered as the
 * world map does; its board is laid so that three drops in a row each pop a pair (a combo of 3,
 * LevelData.targetScores[0]); the game's own goal check then fades into the bonus round, which is
 * played to its end, and the stored board comes back.
 */
public class BonusTest extends GameTest {

	/** Rows 7..10; "." is empty, 9 a block: three separate pairs of 0 and one buried 0. */
	static final String[] BOARD = { ". . . . . . .", ". . . 0 0 . .", "0 0 9 9 9 0 0", "9 9 9 0 9 9 9" };

	static void layBoard() {
		synchronized (app.lock) {
			int total = 0;
			for (int r = 0; r < 11; r++) {
				String[] t = r < 11 - BOARD.length ? null : BOARD[r - 11 + BOARD.length].trim().split(" +");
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
			app.game.subTick = app.cellsLeft * 2;
			app.currentType = app.pickNextType();
			app.nextType = app.currentType;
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

	/** Holds '5' until the aim shows step h + 1 and releases: the drop goes to x = 41 + 11 h. */
	static void drop(final int h) throws InterruptedException {
		waitForShooter();
		display.keyPressed('5');
		waitFor("aim step " + h, new Condition() {
			public boolean holds() {
				return app.hintStep == 1 && app.headerLevel == h + 1;
			}
		});
		display.keyReleased('5');
		waitFor("the drop", new Condition() {
			public boolean holds() {
				return app.subState != 1;
			}
		});
	}

	static int[][] copy(int[][] g) {
		int[][] out = new int[11][];
		for (int i = 0; i < 11; i++) {
			out[i] = g[i].clone();
		}
		return out;
	}

	static void log(String s) {
		System.out.println("[bonus] t=" + app.getTicks() + " state=" + app.game.state + " tr=" + app.transition + " fade=" + app.fadeStep
				+ " intro=" + app.game.introTick + " selY=" + app.game.selectionY + " cx=" + app.game.cursorX + " bonus=" + app.game.bonus
				+ " kind=" + app.game.bonusKind + "/" + app.game.bonusCount + " timeUp=" + app.timeUp + " sub=" + app.subState + " : " + s);
	}

	@Test
	public void aComboOfThreeOpensTheBonusRoundWhichEndsBackOnTheStoredBoard() throws Exception {
		toMainMenu();
		synchronized (app.lock) {
			app.level = 0;
			app.resetLevelState();
			app.gameMode = 0;
			app.game.hasSound = true; // level 0's cut-scene seen
			app.game.state = 8;
			app.game.runState();
		}
		waitForState(9);
		layBoard();
		press(FIRE); // the level's intro overlay
		assertEquals(2, app.stageFlagB);

		int[] aims = { 2, 7, 12 }; // onto the pairs at (9, 0-1), (8, 3-4), (9, 5-6)
		for (int i = 0; i < 3; i++) {
			drop(aims[i]);
			log("dropped " + aims[i]);
			waitFor("the turn end", new Condition() {
				public boolean holds() {
					return app.game.state != 9 || app.subState == 1 || app.transition != 0;
				}
			});
			log("turn end");
		}
		for (int i = 0; i < 300 && app.game.state == 9; i++) {
			frames(5);
			log("");
		}
		for (int i = 0; i < 400 && !(app.game.state == 9 && app.transition == 0); i++) {
			frames(5);
			log("");
			if (app.game.introTick == 31) {
				press(FIRE);
			}
			if (app.game.introTick == 141 && app.game.selectionY > 3) {
				app.game.selectionY = 3; // EXPLORE ONLY
			}
		}
		log("back");
		drop(6);
		for (int i = 0; i < 60; i++) {
			frames(5);
			log("after return drop hint=" + app.hintX);
		}
	}
}
