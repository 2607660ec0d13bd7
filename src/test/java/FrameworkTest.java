/*
 * Checks three framework pieces inside the MIDlet that GameTest starts: sheet and part resources
 * stepping an Actor's frames on the tick clock, a record written through SaveStore's buffer and
 * read back from the record store, and raw emulator keys translated to game codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The framework rules the jobs rest on, inside the running MIDlet. */
public class FrameworkTest extends GameTest {

	@Test
	public void sheetFromResourcesIsSteppedByActorOnTheTickClock() {
		SpriteSheet sheet = ResourceLoader.loadSheet(3072);
		sheet.setParts(ResourceLoader.loadParts(3073));
		Actor aim = new Actor();
		aim.setSheet(sheet);
		aim.setAnimation(26); // the aim sweep: 29 steps of one frame (10 ticks) each
		assertTrue(aim.update(1000));
		assertEquals(0, aim.getFrame());
		assertTrue(aim.update(1010));
		assertTrue(aim.update(1010)); // a second update in the same tick changes nothing
		assertEquals(1, aim.getFrame());
		// From the start at 1000, 1050 is five 10-tick steps, so frame 5; the timer keeps the 50
		// elapsed ticks, and setFrame leaves it alone.
		assertTrue(aim.update(1050));
		assertEquals(5, aim.getFrame());
		assertEquals(50, aim.getTimer());
		aim.setFrame(1);
		assertEquals(50, aim.getTimer());

		Actor hint = new Actor();
		hint.setSheet(ResourceLoader.loadSheet(8192));
		hint.setAnimation(0); // does not loop: it ends on its last step
		hint.update(0);
		boolean running = true;
		for (int t = 10; t <= 1000 && running; t += 10) {
			running = hint.update(t);
		}
		assertFalse(running);
		assertTrue(hint.getFrame() >= 7);

		Actor none = new Actor();
		none.setSheet(sheet);
		none.setAnimation(5000);
		// An animation index the sheet lacks makes update report nothing running.
		assertFalse(none.update(10));
	}

	@Test
	public void saveRecordIsReadBack() throws Exception {
		assertNull(app.loadRecord(7));
		SaveStore.writeBuffer = new byte[1024];
		SaveStore.writePos = 0;
		SaveStore.writeByte((byte) 2);
		SaveStore.writeInt(-123456);
		SaveStore.writeBoolean(true);
		SaveStore.writeString("ANNA");
		SaveStore.writeString(null);
		app.saveRecord(7, SaveStore.writeBuffer);
		byte[] back = app.loadRecord(7);
		// Only the bytes written are stored, not the 1024-byte buffer; loadRecord also feeds the
		// reads below, in write order.
		assertEquals(SaveStore.writePos, back.length);
		assertEquals(2, SaveStore.readByte());
		assertEquals(-123456, SaveStore.readInt());
		assertTrue(SaveStore.readBoolean());
		assertEquals("ANNA", SaveStore.readString());
		// A null string reads back as empty.
		assertEquals("", SaveStore.readString());
	}

	@Test
	public void rawKeysBecomeTheGameCodes() {
		int[] raw = { UP, DOWN, LEFT, RIGHT, FIRE, CLEAR, SOFT_LEFT, SOFT_RIGHT, '5', '7' };
		int[] game = new int[raw.length];
		for (int i = 0; i < raw.length; i++) {
			game[i] = app.view.translate(raw[i]);
		}
		// Digit keys pass through unchanged.
		assertArrayEquals(new int[] { 1, 6, 2, 5, 8, 10, 27, 29, '5', '7' }, game);
	}
}
