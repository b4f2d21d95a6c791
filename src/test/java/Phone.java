import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MetalCommando in MicroEmulator's headless host once per test JVM (each test
 * class runs in a JVM of its own), presses keys the way the host does, and watches which screen the
 * game thread is in.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

	private static MetalCommandoCanvas canvas;

	static synchronized MetalCommandoCanvas start() {
		if(canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MetalCommando" });
			long end = System.currentTimeMillis() + 20000;
			while(canvas == null && System.currentTimeMillis() < end) {
				sleep(100);
				if(MIDletBridge.getCurrentMIDlet() instanceof MetalCommando
						&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MetalCommandoCanvas)
					canvas = (MetalCommandoCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
			waitFor("showMainMenu");
		}
		return canvas;
	}

	/** Loads a level as the canvas's loadLevel does, on the test thread, while the game waits in a menu. */
	static Enemy load(int level) throws Exception {
		MetalCommandoCanvas canvas = start();
		Enemy player = new Enemy(Image.createImage("/characters/player.png"));
		new LevelLoader(canvas, player, "levels/" + level + ".lvl");
		LevelLoader.addActor(player);
		return player;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key, then gives the 300 ms menus time to read it. */
	static void press(int... keys) {
		for(int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			sleep(400);
		}
	}

	/** Holds keys down together for the given time. */
	static void hold(long ms, int... keys) {
		for(int key : keys)
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sleep(ms);
		for(int key : keys)
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** The method of MetalCommandoCanvas that the game thread is in now, innermost first, or null. */
	static String screen() {
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			boolean game = false;
			for(StackTraceElement e : stack)
				game |= e.getClassName().equals("MetalCommandoCanvas") && e.getMethodName().equals("run");
			if(game)
				for(StackTraceElement e : stack)
					if(e.getClassName().equals("MetalCommandoCanvas"))
						return e.getMethodName();
		}
		return null;
	}

	static void waitFor(String method) {
		long end = System.currentTimeMillis() + 15000;
		while(!method.equals(screen())) {
			if(System.currentTimeMillis() > end)
				throw new AssertionError("game thread in " + screen() + ", not " + method);
			sleep(50);
		}
	}

	static byte[] record(int marker) throws Exception {
		RecordStore store = RecordStore.openRecordStore("MetalCommando", false);
		for(int id = 1; id < store.getNextRecordID(); id++) {
			byte[] bytes = store.getRecord(id);
			if(bytes != null && (bytes[0] == 0) == (marker == 0))
				return bytes;
		}
		return null;
	}

	/** A field of an object, or a static field where the target is a class. */
	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for(Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass())
			for(Field f : c.getDeclaredFields())
				if(f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}
}
