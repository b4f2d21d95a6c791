import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the host starts the MIDlet, the first-run records are created, the main menu answers. */
public class StartTest {

	@Test
	public void startsToMainMenuWithFirstRunRecords() throws Exception {
		MetalCommandoCanvas canvas = Phone.start();
		assertTrue(canvas.worldRunning);

		byte[] settings = Phone.record(0);
		assertArrayEquals(new byte[] { 0, 1, 1, 0 }, settings);
		byte[] scores = Phone.record(1);
		assertEquals(51, scores.length);
		assertEquals(100, (scores[49] & 255) * 256 + (scores[50] & 255));
		assertEquals(100, Phone.get(canvas, "highScore"));

		// Row 2 is options; its row 2 leaves it again.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showOptions");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showMainMenu");
	}
}
