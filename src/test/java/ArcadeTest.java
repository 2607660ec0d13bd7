import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Arcade (gameMode 2) through the real MIDlet: game-type menu -> Arcade -> its cut-scene (skipped,
 * then never again) -> the start board 57344 with the aim line on. After bonusThreshold drops the
 * board pushes up two rows, each drawn from LevelData.rowPatterns[typeLimit], and typeLimit rises.
 * The pile reaching row 0 ends the run on the fail screen; OK starts a fresh run, Back saves and
 * leaves, and Arcade from the menu then skips the cut-scene.
 */
public class ArcadeTest extends GameTest {

	/** The board as last seen before the first push (rowShift still 0). */
	static int[][] beforePush;

	static int[][] board() {
		int[][] b = new int[11][];
		for (int i = 0; i < 11; i++) {
			b[i] = (int[]) MainCanvas.tileGrid[i].clone();
		}
		return b;
	}

	/** Holds '5' until the aim shows step h + 1 or the run ends, releases, and waits for the turn to end. */
	static void drop(final int h) throws InterruptedException {
		waitFor("the shooter", new Condition() {
			public boolean holds() {
				return watch() && app.subState == 1;
			}
		});
		display.keyPressed('5');
		waitFor("aim step " + h, new Condition() {
			public boolean holds() {
				return watch() && (app.game.state != 9 || app.aimPhase == 1 && app.aimStep == h + 1);
			}
		});
		display.keyReleased('5');
		if (app.game.state != 9) { // the run ended before the aim came back
			return;
		}
		waitFor("the drop", new Condition() {
			public boolean holds() {
				return watch() && app.subState != 1;
			}
		});
		waitFor("the end of the turn", new Condition() {
			public boolean holds() {
				return watch() && (app.game.state != 9 || app.subState == 1);
			}
		});
	}

	/** Keeps the last board seen before the first push. */
	static boolean watch() {
		if (app.rowShift == 0) {
			beforePush = board();
		}
		return true;
	}

	static void assertStartBoard() throws Exception {
		DataInputStream in = new DataInputStream(ArcadeTest.class.getResourceAsStream("/res/57344"));
		assertEquals(11, in.readByte());
		for (int i = 0; i < 11; i++) {
			int[] row = new int[11];
			for (int j = 0; j < 7; j++) {
				row[j] = in.readInt();
			}
			assertArrayEquals(row, MainCanvas.tileGrid[i]);
		}
		assertEquals(0, app.rowShift);
		assertEquals(0, app.typeLimit);
		assertEquals(1, app.game.difficulty); // the HUD level
		assertTrue(app.hintOn); // the aim line
	}

	/** The highest row holding a ball in a column (11 when empty). */
	static int top(int c) {
		int r = 0;
		while (r < 11 && MainCanvas.tileGrid[r][c] == -1) {
			r++;
		}
		return r;
	}

	/** Whether a ball of the piece's colour touches where the piece would settle in column c. */
	static boolean clashes(int c) {
		int r = top(c) - 1;
		for (int n = r - 1; n <= r + 1; n++) {
			for (int m = c - 1; m <= c + 1; m++) {
				// the hex neighbours: even rows lean left, odd rows right
				boolean skew = n != r && m == (r % 2 == 0 ? c + 1 : c - 1);
				if (n >= 0 && n < 11 && m >= 0 && m < 7 && !skew && MainCanvas.tileGrid[n][m] == app.currentType) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Piles up columns 0 and 1 (the lower first; 2 when both clash), away from balls of the piece's
	 * colour so that little clears, until both reach row 0 and the run ends on the fail screen.
	 */
	static void playToTheTop() throws InterruptedException {
		for (int turn = 0; app.game.state == 9; turn++) {
			assertTrue("the run did not end", turn < 50);
			int c;
			synchronized (app.lock) {
				c = top(1) > top(0) ? 1 : 0; // the lower of columns 0 and 1
				if (clashes(c)) {
					c = clashes(1 - c) && !clashes(2) ? 2 : 1 - c;
				}
				if (top(0) == 0 && top(1) == 0) {
					c = 0;
				}
			}
			drop(c * 2);
		}
		waitForState(13);
		assertEquals(2, app.gameMode);
	}

	@Test
	public void arcadeRunPushesTwoPatternRowsAndEndsAtTheTop() throws Exception {
		toMainMenu();
		newProfile();
		press(DOWN);
		press(DOWN);
		press(FIRE); // Arcade
		waitForState(17); // its cut-scene, the first time
		waitFor("the first caption", new Condition() {
			public boolean holds() {
				return MainCanvas.headerCells[2].getFrame() == 12;
			}
		});
		for (int caption = 0; app.game.state == 17; caption++) { // next through every caption
			assertTrue("the cut-scene did not end", caption < 10);
			waitFor("the caption", new Condition() {
				public boolean holds() {
					return app.game.state != 17 || MainCanvas.headerCells[2].getTimer() >= 130;
				}
			});
			press(SOFT_RIGHT);
		}
		waitForState(8);
		assertTrue(app.game.sceneSeenArcade); // seen
		waitForState(9);
		assertEquals(2, app.gameMode);
		assertStartBoard();

		// Drops over columns 0 to 3: after bonusThreshold (8) drops the board pushes two rows.
		for (int turn = 0; turn < 8; turn++) {
			assertEquals(0, app.rowShift);
			drop(turn % 4 * 2);
		}
		waitFor("the push", new Condition() {
			public boolean holds() {
				return watch() && app.rowShift == 2;
			}
		});
		int[][] after;
		synchronized (app.lock) {
			after = board();
		}
		for (int i = 0; i < 9; i++) {
			assertArrayEquals(beforePush[i + 2], after[i]); // everything moved up two rows
		}
		int[] patterns = LevelData.rowPatterns[0]; // typeLimit 0: one entry per row
		for (int r = 9; r <= 10; r++) {
			boolean found = false;
			for (int k = 0; k < patterns.length; k++) {
				found |= after[r][0] == patterns[k];
			}
			assertTrue(found);
			for (int c = 0; c < 7; c++) {
				assertEquals(after[r][0], after[r][c]);
			}
		}
		assertEquals(1, app.typeLimit); // the next push draws from rowPatterns[1]

		playToTheTop();

		press(FIRE); // OK: a new run, straight to the loader
		assertEquals(8, app.game.state);
		waitForState(9);
		assertStartBoard();
		assertEquals(0, app.game.score);

		playToTheTop();
		RecordStore rs = RecordStore.openRecordStore("s" + LevelData.slotRecords[app.game.slot], false);
		int version = rs.getVersion();
		rs.closeRecordStore();
		press(SOFT_RIGHT); // Back: save and leave
		waitForState(1);
		rs = RecordStore.openRecordStore("s" + LevelData.slotRecords[app.game.slot], false);
		assertTrue(rs.getVersion() > version);
		rs.closeRecordStore();
		synchronized (app.lock) {
			app.loadRecord(LevelData.slotRecords[app.game.slot]);
			assertEquals(2, SaveStore.readByte()); // gameMode
			SaveStore.readInt();
			SaveStore.readInt();
			for (int i = 0; i < 3; i++) {
				SaveStore.readBoolean();
			}
			assertTrue(SaveStore.readBoolean()); // the arcade cut-scene stays seen
		}

		// Load the profile and choose Arcade again: no cut-scene this time.
		profileMenu(1); // Load
		press(FIRE); // slot 0
		waitForState(24);
		press(UP); // round to the last item, Arcade
		press(FIRE);
		assertEquals(8, app.game.state);
		assertEquals(2, app.gameMode);
	}
}
