import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PuzzleTest extends GameTest {

	@Test
	public void probe() throws Exception {
		toMainMenu();
		press(FIRE);
		waitForState(21);
		press(UP);
		press(FIRE);
		waitForState(24);
		press(DOWN);
		press(FIRE); // Puzzles
		waitForState(23);
		System.out.println("PROBE page " + app.game.page + " left " + app.game.leftButton + " right " + app.game.rightButton);
		press(FIRE);
		frames(5);
		System.out.println("PROBE after fire state " + app.game.state);
		press(SOFT_RIGHT);
		waitForState(24);
		press(FIRE); // Worlds
		waitForState(22);
		press(FIRE);
		SaveSlotsTest.skipCutScene();
		synchronized (app.lock) {
			app.queueEvent(10, 30, 0, 0, 0, 0, 0);
		}
		waitForState(12);
		System.out.println("PROBE levelIndex " + app.levelIndex + " " + Arrays.deepToString(app.levelTable));
		press(FIRE);
		waitForState(34);
		press(FIRE);
		frames(5);
		System.out.println("PROBE after 34 state " + app.game.state);
		waitForState(17);
		SaveSlotsTest.skipCutScene();
		SaveSlotsTest.quit();
		SaveSlotsTest.profileMenu(1);
		press(FIRE);
		waitForState(24);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForState(23);
		System.out.println("PROBE page " + app.game.page + " left " + app.game.leftButton + " right " + app.game.rightButton + " scroll " + app.game.scroll);
		press(FIRE);
		frames(5);
		System.out.println("PROBE after fire state " + app.game.state + " mode " + app.gameMode + " cursor " + app.cursor);
		waitForState(17);
		SaveSlotsTest.skipCutScene();
		frames(10);
		System.out.println("PROBE stageFlagA " + app.stageFlagA + " cur " + app.currentType + " next " + app.nextPiece + " matchCount " + app.matchCount);
		for (int r = 0; r < 11; r++) System.out.println("PROBE " + Arrays.toString(MainCanvas.tileGrid[r]));
	}
}
