import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Main menu: More games, Options (sound, language en -> ru -> en), Info (How to play, About), and
 * Exit with its save. /lang lists en and ru and has a portalURL.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends GameTest {

	/** In Options: Language, then the row'th /lang code, by OK or by a tap; back on Options at Language. */
	static void chooseLanguage(int row, boolean tap) throws InterruptedException {
		press(DOWN);
		press(FIRE);
		waitForState(46);
		if (tap) {
			tap(230, 63 + 35 * row + 17); // rows are 35 px from y 63; confirmed after the delay
		} else {
			for (int i = 0; i < row; i++) {
				press(DOWN);
			}
			press(FIRE);
		}
		waitForState(4);
		assertEquals(1, app.game.scroll);
	}

	@Test
	public void a_optionsLanguagesInfoAndMoreGames() throws Exception {
		toMainMenu();
		StartTest.step(RIGHT, 1);
		StartTest.step(RIGHT, 2); // the full version (demo)
		StartTest.step(RIGHT, 3); // More games (portal page)
		press(FIRE);
		waitForState(45);
		final Vector requests = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
		press(SOFT_LEFT); // OK: the portal link
		waitFor("the link request", new Condition() {
			public boolean holds() {
				return requests.size() > 0;
			}
		});
		assertTrue((String) requests.elementAt(0), ((String) requests.elementAt(0)).endsWith(": http://localhost/games"));
		assertEquals(45, app.game.state);
		press(SOFT_RIGHT);
		waitForState(1);
		assertEquals(3, app.game.scroll);

		StartTest.step(RIGHT, 4);
		press(FIRE);
		waitForState(4);
		assertFalse(app.soundEnabled); // answered "no" at the start
		tap(312, 67); // the Sound row: confirmed after the delay
		waitFor("sound on", new Condition() {
			public boolean holds() {
				return app.soundEnabled;
			}
		});

		chooseLanguage(1, true); // ru: hex text file, system font
		assertEquals("ru", app.languageCode);
		assertEquals("\u0417\u0432\u0443\u043a", app.getText(28)); // "Sound"
		assertEquals("\u0412\u043a\u043b", app.getText(70)); // "On"
		assertTrue(app.getText(179).startsWith("~\u0426\u0435\u043b\u044c^")); // "~Goal^"
		assertEquals(" \u043c\u0430\u043a\u0441.", app.getText(220)); // " max.": a leading space survives
		assertNotNull(app.getText(228));
		assertNull(app.texts[229]);

		press(SOFT_RIGHT);
		waitForState(1);
		assertEquals(4, app.game.scroll);
		StartTest.step(LEFT, 3);
		StartTest.step(LEFT, 2);
		StartTest.step(LEFT, 1); // Help
		press(FIRE);
		waitForState(26);
		tap(312, 67); // How to play
		waitForState(43);
		press(DOWN);
		press(DOWN);
		assertEquals(2, app.game.scroll);
		display.pointerPressed(320, 200);
		display.pointerDragged(320, 188); // 10 px per line
		frames(2);
		display.pointerReleased(320, 188);
		assertEquals(1, app.game.scroll);
		press(SOFT_RIGHT);
		waitForState(26);
		press(DOWN);
		press(FIRE); // About
		waitForState(5);
		press(SOFT_RIGHT);
		waitForState(26);
		assertEquals(1, app.game.scroll);
		press(SOFT_RIGHT);
		waitForState(1);

		StartTest.step(RIGHT, 2);
		StartTest.step(RIGHT, 3);
		StartTest.step(RIGHT, 4);
		press(FIRE);
		waitForState(4);
		chooseLanguage(0, false); // back to en: the plain text file again
		assertEquals("en", app.languageCode);
		assertEquals("SOUND", app.getText(28));
		press(SOFT_RIGHT);
		waitForState(1);
	}

	@Test
	public void b_exitAsksThenSavesAndEndsTheMidlet() throws Exception {
		waitForState(1);
		StartTest.step(RIGHT, 5);
		StartTest.step(RIGHT, 0);
		press(FIRE); // Play: name entry gives the save a value of its own
		waitForState(21);
		press(UP);
		press(UP);
		press(FIRE);
		waitForState(24);
		press(SOFT_RIGHT);
		waitForState(1);
		synchronized (app.lock) {
			assertNull(app.loadRecord(0));
		}
		StartTest.step(LEFT, 5); // Exit
		press(FIRE);
		waitForState(7);
		press(SOFT_RIGHT); // no
		waitForState(1);
		assertEquals(5, app.game.scroll);
		press(FIRE);
		waitForState(7);
		confirmExit(FIRE); // yes
		synchronized (app.lock) {
			assertNotNull(app.loadRecord(0));
			SaveStore.dataPos = 1 + 4 + 4 + 9 + 4; // gameMode, level, cursor, 9 tutorial flags, storyLevelsCleared
			assertTrue(SaveStore.readBoolean()); // hasProfile
			assertEquals(0, SaveStore.readInt()); // slot
			assertEquals(0, SaveStore.readInt()); // lastUsedSlot, set to slot on exit
			assertEquals("B     ", SaveStore.readString());
		}
	}
}
