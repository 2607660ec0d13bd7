import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Story level 0 in play: Back opens the pause menu (language list and back, sound, aim line off),
 * Resume keeps the board and the aim line is gone from the frame; an interrupted MIDlet pauses too;
 * the bottom-right corner pauses, Quit asks, Back returns, OK saves the slot and leaves to the menu.
 */
public class PauseTest extends GameTest {

	/** Red minus green of the last frame the game drew, at a point on the aim line. */
	static int aimLineRed() throws Exception {
		Field f = SaveStore.class.getDeclaredField("frameBuffer");
		f.setAccessible(true);
		int[] px = new int[1];
		synchronized (app.lock) {
			((Image) f.get(app)).getRGB(px, 0, 1, 200 + app.aimLineX + 1, 100, 1, 1);
		}
		return (px[0] >> 16 & 0xFF) - (px[0] >> 8 & 0xFF);
	}

	static int[][] board() {
		synchronized (app.lock) {
			int[][] b = new int[MainCanvas.tileGrid.length][];
			for (int i = 0; i < b.length; i++) {
				b[i] = (int[]) MainCanvas.tileGrid[i].clone();
			}
			return b;
		}
	}

	static void assertResumedAsItStood(int[][] board, int piece, int next) throws InterruptedException {
		waitForState(9);
		frames(5);
		assertEquals(9, app.game.state);
		assertArrayEquals(board, board());
		assertEquals(piece, app.currentType);
		assertEquals(next, app.nextPiece);
		assertEquals(2, app.storyIntroState); // the intro overlay stays dismissed
	}

	/** Slot record version: RMS raises it on every write. */
	static int slotVersion() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("s" + LevelData.slotRecords[app.game.slot], false);
		try {
			return rs.getVersion();
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void pauseResumeAndQuit() throws Exception {
		toMainMenu();
		newProfile();
		press(FIRE);
		waitForState(22);
		press(FIRE);
		waitForState(17);
		waitFor("the first caption", new Condition() {
			public boolean holds() {
				return MainCanvas.headerCells[2].getFrame() == 12;
			}
		});
		frames(5);
		press(SOFT_LEFT);
		waitForState(9);
		press(FIRE); // dismiss the intro overlay
		waitFor("the first piece ready", new Condition() {
			public boolean holds() {
				return app.subState == 1;
			}
		});
		int[][] board = board();
		int piece = app.currentType, next = app.nextPiece;
		assertTrue(app.hintOn); // story levels 0-9 start with the aim line
		assertTrue(aimLineRed() > 30);

		press(SOFT_RIGHT);
		waitForState(14);
		assertEquals(0, app.game.scroll);
		press(DOWN);
		press(FIRE); // Language
		waitForState(39);
		press(SOFT_RIGHT);
		waitForState(14);
		assertEquals(1, app.game.scroll);
		press(DOWN);
		boolean sound = app.soundEnabled;
		press(FIRE); // Sound
		assertEquals(!sound, app.soundEnabled);
		press(DOWN);
		press(FIRE); // Aim line
		assertFalse(app.hintOn);
		assertEquals(14, app.game.state);
		press(UP);
		press(UP);
		press(UP);
		press(FIRE); // Resume
		assertResumedAsItStood(board, piece, next);
		assertTrue(aimLineRed() < 10); // the guide line is gone from the frame

		// The platform interrupts the MIDlet: the pause menu; coming back leaves it up.
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		access.pauseApp();
		waitForState(14);
		access.startApp();
		frames(5);
		assertEquals(14, app.game.state);
		press(FIRE); // Resume
		assertResumedAsItStood(board, piece, next);
		display.keyPressed(53); // '5': play goes on, a shot leaves
		frames(2);
		display.keyReleased(53);
		waitFor("the shot", new Condition() {
			public boolean holds() {
				return app.subState == 2;
			}
		});

		// A touch held on the bottom-right corner, then the Main menu row (auto-confirmed).
		display.pointerPressed(620, 340);
		frames(2);
		display.pointerReleased(620, 340);
		waitForState(14);
		int version = slotVersion();
		tap(250, 50 + 4 * 45 + 10);
		waitForState(35);
		press(SOFT_RIGHT);
		waitForState(14);
		assertEquals(version, slotVersion());
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitForState(35);
		press(SOFT_LEFT); // yes
		waitForState(1);
		assertTrue(slotVersion() > version);
	}
}
