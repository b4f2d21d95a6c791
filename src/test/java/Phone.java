import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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

	/** Moves an actor, keeping the world's row buckets right, and centres the camera on the player. */
	static void teleport(Actor actor, int x, int y) {
		LevelLoader.removeActor(actor);
		actor.setPosition(x, y);
		LevelLoader.addActor(actor);
		LevelLoader.cameraX = LevelLoader.player.getX() + 16 - canvas.screenWidth / 2;
		LevelLoader.cameraY = LevelLoader.player.getY() + 16 - canvas.getHeight() / 2;
	}

	/** Runs world updates of 50 ms, as the level loop does. */
	static void frames(int count) {
		for(int i = 0; i < count; i++)
			LevelLoader.update(50);
	}

	/** The actors of the given class in the world, top rows first. */
	static List<Actor> actors(Class type) {
		List<Actor> found = new ArrayList<Actor>();
		for(Vector row : LevelLoader.actorGrid)
			for(Object actor : row)
				if(type.isInstance(actor))
					found.add((Actor) actor);
		return found;
	}

	/** From the main menu: plays a level through "continue", with the levels before it unlocked. */
	static Enemy play(int level) throws Exception {
		if((Integer) get(canvas, "unlockedLevel") < level - 1)
			set(canvas, "unlockedLevel", level - 1);
		waitFor("showMainMenu");
		press(FIRE);
		waitFor("chooseLevel");
		for(int i = 1; i < level; i++)
			press(DOWN);
		press(FIRE);
		long end = System.currentTimeMillis() + 20000;
		while(!"playLevel".equals(screen()) && System.currentTimeMillis() < end)
			press(FIRE);
		waitFor("playLevel");
		return LevelLoader.player;
	}

	/** Runs code while the level loop stands still. */
	static void still(Runnable change) {
		canvas.worldRunning = false;
		sleep(150);
		change.run();
		canvas.worldRunning = true;
	}

	/** From a level: pause, quit, and stop at the game-over screen. */
	static void leave() {
		press(STAR);
		waitFor("showPauseMenu");
		press(DOWN, DOWN, FIRE);
		waitFor("showGameOver");
		press(DOWN, FIRE);
		waitFor("showMainMenu");
	}

	/** After a failed test: backs out of whatever screen the game is in. */
	static void backToTheMainMenu() {
		for(int i = 0; i < 5 && !"showMainMenu".equals(screen()); i++)
			if("playLevel".equals(screen()))
				leave();
			else
				press(STAR, FIRE);
	}

	/** A pixel of the canvas's back buffer, as 0xRRGGBB. */
	static int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) get(canvas, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The colour of a character's tile in the placeholder font, each tile being one colour. */
	static int glyph(char c) throws Exception {
		int tile = c - 32, rgb[] = new int[1];
		Image.createImage("/interface/font.png").getRGB(rgb, 0, 1, tile % 8 * 8, tile / 8 * 8, 1, 1);
		return rgb[0] & 0xFFFFFF;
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

	/**
	 * The innermost method of MetalCommandoCanvas that the game thread is in, taken while the thread
	 * waits in Thread.sleep (every screen's loop does), or null once the thread has ended.
	 */
	static String screen() {
		for(int tries = 0; tries < 200; tries++) {
			boolean found = false;
			for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				boolean game = false;
				for(StackTraceElement e : stack)
					game |= e.getClassName().equals("MetalCommandoCanvas") && e.getMethodName().equals("run");
				if(!game)
					continue;
				found = true;
				if(stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().startsWith("sleep"))
					for(StackTraceElement e : stack)
						if(e.getClassName().equals("MetalCommandoCanvas"))
							return e.getMethodName();
			}
			if(!found)
				return null;
			sleep(5);
		}
		return "busy";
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
