import java.util.Arrays;

import org.junit.Test;

public class PuzzleProbe extends GameTest {
	static int[][] SOL = { { 2, 0 }, { 4, 0 }, { 1, 2, 5 }, { 3, 0, 1 }, { 4, 4, 2 }, { 2, 5, 2 }, { 2, 0, 6 }, { 3, 3, 0 },
			{ 1, 6, 3, 3 }, { 2, 5, 0, 3 }, { 0, 6, 1, 4 }, { 6, 2, 2, 0, 3 }, { 2, 3, 2, 4 }, { 5, 1, 2, 2, 6 }, { 0, 2, 3, 3, 4 } };

	static void board(String tag) {
		StringBuilder b = new StringBuilder(tag + "\n");
		for (int r = 5; r < 11; r++) {
			b.append(r % 2 == 1 ? " " : "");
			for (int c = 0; c < 7; c++) {
				int t = MainCanvas.tileGrid[r][c];
				b.append(t == -1 ? ". " : t + " ");
			}
			b.append("\n");
		}
		System.out.println(b);
	}

	static boolean until(Condition c, int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			synchronized (app.lock) {
				if (c.holds()) return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	@Test
	public void probe() throws Exception {
		toMainMenu();
		String only = System.getProperty("puz");
		for (int p = 0; p < 15; p++) {
			if (only != null && !only.equals("" + p)) continue;
			synchronized (app.lock) {
				app.cursor = p;
				app.gameMode = 1;
				app.releaseResources();
				app.resetLevelState();
				app.game.tutorialOn = true;
				app.game.state = 8;
				app.game.runState();
			}
			waitForState(9);
			press(FIRE);
			board("P" + p + " start cur=" + app.currentType + " next=" + app.nextPiece);
			boolean ok = true;
			for (int i = 0; i < SOL[p].length && ok; i++) {
				final int h = SOL[p][i] * 2;
				ok = until(new Condition() { public boolean holds() { return app.subState == 1; } }, 15000);
				if (!ok) break;
				int type = app.currentType;
				display.keyPressed('5');
				ok = until(new Condition() { public boolean holds() { return app.hintStep == 1 && app.headerLevel == h + 1; } }, 15000);
				display.keyReleased('5');
				until(new Condition() { public boolean holds() { return app.subState != 1; } }, 5000);
				until(new Condition() { public boolean holds() { return app.game.state != 9 || app.subState == 1; } }, 15000);
				board("P" + p + " after drop " + type + " at col " + SOL[p][i] + " state=" + app.game.state);
			}
			boolean won = until(new Condition() { public boolean holds() { return app.game.state == 12; } }, 15000);
			System.out.println("RESULT P" + p + " won=" + won + " matchCount=" + app.matchCount + " table=" + Arrays.toString(app.levelTable[p]));
			if (won) {
				press(FIRE);
				frames(3);
			}
		}
	}
}
