/*
 * Loads levels 1 to 15 with Phone.load and reads each level file byte by byte alongside it. It
 * checks the map size, tile solidity, and that each object record became one actor at its
 * position, a spawner, the player's start or the exit. Actors are compared as sorted class@x,y
 * strings, so bucket order is ignored but duplicates still count. Level 16 must fail with
 * IOException.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The fifteen level files: each loads in full, every record becoming its actor or spawner. */
public class LevelFilesTest {

	@Test
	public void everyLevelLoadsEveryRecord() throws Exception {
		for(int level = 1; level <= 15; level++) {
			Enemy player = Phone.load(level);
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels/" + level + ".lvl"));
			// The first byte is the length of a leading block, which is skipped whole.
			in.skipBytes(in.readUnsignedByte());
			int cols = in.readUnsignedByte(), rows = in.readUnsignedByte();
			assertTrue("larger than a screen", cols * 16 > 176 && rows * 16 > 220);
			assertEquals(rows * 16, LevelLoader.mapHeight);
			in.skipBytes(cols * rows);
			// A second layer is skipped, sized width times height by its own two bytes. After it
			// comes one solidity byte per tile, 1 meaning solid.
			in.skipBytes(in.readUnsignedByte() * in.readUnsignedByte());
			for(int y = 0; y < rows; y++)
				for(int x = 0; x < cols; x++)
					assertEquals(in.readUnsignedByte() == 1, LevelLoader.solid[x][y]);

			List<String> expected = new ArrayList<String>(), built = new ArrayList<String>();
			int count = in.readUnsignedByte(), spawners = 0;
			for(int i = 0; i < count; i++) {
				int type = in.readUnsignedByte();
				// Each coordinate is the high byte times 255 plus the low byte, read left to
				// right: bytes 1 and 10 give 265.
				int x = in.readUnsignedByte() * 255 + in.readUnsignedByte();
				int y = in.readUnsignedByte() * 255 + in.readUnsignedByte();
				String name = className(type);
				if(type == 0 || type == 17 || type == 18 || type == 28)
					in.readUnsignedByte();
				else if(type == 43)
					in.skipBytes(2);
				else if(type >= 45 && type <= 47 && in.readUnsignedByte() != 0) {
					// Types 45 to 47 with a nonzero flag byte are spawners. Two more bytes follow,
					// and no actor is expected for them.
					in.skipBytes(2);
					spawners++;
					continue;
				}
				if(type == 52) {
					assertEquals(x, player.getX());
					assertEquals(y, player.getY());
				} else if(type == 53) {
					assertEquals(x + 16, LevelLoader.exitX);
					assertEquals(y + 16, LevelLoader.exitY);
				} else
					expected.add(name + "@" + x + "," + y);
			}
			// -1 proves that every byte of the file was consumed.
			assertEquals(-1, in.read());
			for(Vector row : LevelLoader.actorGrid)
				for(Object actor : row)
					if(actor != player)
						built.add(actor.getClass().getName() + "@" + ((Actor) actor).getX() + "," + ((Actor) actor).getY());
			Collections.sort(expected);
			Collections.sort(built);
			assertEquals("level " + level, expected, built);
			assertEquals(spawners, ((Vector) Phone.get(LevelLoader.class, "spawners")).size());
		}
		try {
			Phone.load(16);
			fail("a missing level loads");
		} catch(IOException expected) {
		}
	}

	private static String className(int type) {
		switch(type) {
			case 0: return "Pickup";
			case 8: case 9: return "Lever";
			case 14: return "Explosion";
			case 17: return "Patroller";
			case 18: return "KeyPickup";
			case 19: return "Flicker";
			case 21: return "Bouncer";
			case 26: return "HealthPickup";
			case 28: return "Trap";
			case 37: return "Charger";
			case 43: return "Door";
			case 45: return "Gunner";
			case 46: return "Turret2";
			case 47: return "Tank";
			case 48: return "Turret";
			case 49: return "Turret3";
			case 50: return "Walker";
			case 51: return "Worker";
			default: return "Destructible";
		}
	}
}
