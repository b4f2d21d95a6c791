/*
 * Plays level 2 and calls the host's lifecycle methods in order. While the game is paused, holding
 * right for 600 ms changes neither the player's x nor the camera. After startApp the same canvas
 * is current again and movement resumes. destroyApp(true) leaves the canvas's running field false.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 21: the host's pauseApp, startApp and destroyApp during a level. */
public class HostTest {

	@Test
	public void hostPausesResumesAndDestroys() throws Exception {
		MetalCommandoCanvas canvas = Phone.start();
		Enemy player = Phone.play(2);
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		int x = player.getX(), cameraX = LevelLoader.cameraX;
		Phone.hold(600, Phone.RIGHT);
		assertEquals(x, player.getX());
		assertEquals(cameraX, LevelLoader.cameraX);
		host.startApp();
		assertSame(canvas, host.getDisplayAccess().getCurrent());
		Phone.hold(600, Phone.RIGHT);
		assertTrue(player.getX() > x);
		host.destroyApp(true);
		assertEquals(false, Phone.get(canvas, "running"));
	}
}
