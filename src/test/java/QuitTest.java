import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/** Job 21: main menu row 5 closes the record store and ends the MIDlet. */
public class QuitTest {

	@Test
	public void quitClosesTheRecordStoreAndEndsTheMidlet() throws Exception {
		MetalCommandoCanvas canvas = Phone.start();
		// Keep MicroEmulator from ending this JVM when the MIDlet is destroyed.
		Class common = Class.forName("org.microemu.app.Common");
		Phone.set(Phone.get(common, "instance"), "exitOnMIDletDestroy", false);
		RecordStore store = (RecordStore) Phone.get(canvas, "recordStore");
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.sleep(500);
		assertNull(Phone.screen());
		try {
			store.getNumRecords();
			fail("record store still open");
		} catch(RecordStoreNotOpenException closed) {
		}
	}
}
