/*
 * Runs the game world on the test thread. Phone.load builds a level while the game thread waits in
 * its main menu, Phone.teleport places actors and recentres the camera, and Phone.frames steps
 * LevelLoader.update in 50 ms frames. Every test changes LevelLoader's static state, so each load
 * replaces the world and the score is cleared before each test.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;


import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 4 and 7 to 11 from the level files' records, with the world run as the level loop runs it
 * while the game waits in its main menu; then the rules they rest on.
 */
public class WorldTest {
	private Enemy player;

	@Before
	public void startAndClearScore() {
		Phone.start();
		LevelLoader.score = 0;
	}

	/**
	 * Fails unless the level holds exactly one actor of the class, then returns it.
	 */
	private Actor only(Class type) {
		List<Actor> found = Phone.actors(type);
		assertEquals(1, found.size());
		return found.get(0);
	}

	private Vector puffs() throws Exception {
		return (Vector) Phone.get(LevelLoader.class, "puffs");
	}

	/** Leaves the one enemy given and the player, removing every other enemy. */
	private void alone(Actor enemy) {
		// Only attackable actors are removed, so non-attackable actors such as doors stay. With
		// null, every attackable actor but the player is removed.
		for(Actor other : Phone.actors(Actor.class))
			if(other != enemy && other != player && other.attackable)
				LevelLoader.removeActor(other);
	}

	/** Runs frames until the player is hurt, at most the given number. */
	private void untilHurt(int frames, String by) {
		// Assumes the player starts at 100 hit points. The loop stops at the first frame that
		// lowers them.
		for(int i = 0; i < frames && player.hitPoints == 100; i++)
			Phone.frames(1);
		assertTrue(by, player.hitPoints < 100);
	}

	@Test
	public void autoAimMarksTheNearestVisibleTarget() throws Exception {
		player = Phone.load(15);
		Actor gunner = only(Gunner.class);
		// The aimer is in screen coordinates, hence the camera subtraction. After twelve frames it
		// must lie within 3 px of the gunner's x + 8 - 16 and y + 16 - 16.
		Phone.teleport(player, gunner.getX() + 40, gunner.getY() + 30);
		Phone.frames(12);
		assertEquals(gunner.getX() + 8 - 16 - LevelLoader.cameraX, LevelLoader.aimerX, 3);
		assertEquals(gunner.getY() + 16 - 16 - LevelLoader.cameraY, LevelLoader.aimerY, 3);
		// Behind the wall of another room, nothing is marked.
		alone(null);
		Phone.teleport(player, 48, 32);
		Phone.frames(12);
		assertEquals(Integer.MAX_VALUE, LevelLoader.aimerX);
		// A target whose centre is the player's own is marked too.
		player = Phone.load(15);
		Actor tank = only(Tank.class);
		Phone.teleport(player, tank.getX(), tank.getY() + 1);
		Phone.teleport(tank, player.getX(), player.getY());
		// A zero retarget timer makes the next frame pick a target.
		player.retargetTimer = 0;
		Phone.frames(1);
		// With centres equal, the marker sits at the tank's own x, without the gunner's offsets.
		assertEquals(tank.getX() - LevelLoader.cameraX, LevelLoader.aimerX);
	}

	@Test
	public void gunnerTurret2AndTurret3ShootAndDieForTheirScore() throws Exception {
		Class[] shooters = { Gunner.class, Turret2.class, Turret3.class };
		// The score carries across reloads, since each pass starts from the previous expected
		// total. The kills are therefore worth 3, 12 and 9.
		int[] scores = { 3, 15, 24 };
		for(int i = 0; i < shooters.length; i++) {
			player = Phone.load(15);
			LevelLoader.score = i == 0 ? 0 : scores[i - 1];
			Actor enemy = only(shooters[i]);
			alone(enemy);
			Phone.teleport(player, enemy.getX() + 48, enemy.getY() + 8);
			untilHurt(300, shooters[i].getName());
			player.retargetTimer = 400;
			enemy.takeDamage(enemy.health);
			assertEquals(scores[i], LevelLoader.score);
			assertEquals(0, player.retargetTimer);
			assertFalse(enemy.attackable && Phone.actors(shooters[i]).contains(enemy));
		}
	}

	@Test
	public void tankStrikesCloseAndTurretWalkerAndWorkerReactAndDie() throws Exception {
		player = Phone.load(15);
		Actor tank = only(Tank.class);
		alone(tank);
		Phone.teleport(player, tank.getX() + 16, tank.getY() + 16);
		// The player is placed 16 px right of and below the tank; 60 frames is 3 s of game time.
		untilHurt(60, "Tank");
		tank.takeDamage(tank.health);
		assertEquals(4, LevelLoader.score);
		assertFalse(Phone.actors(Tank.class).contains(tank));

		player = Phone.load(15);
		Actor worker = only(Worker.class);
		// The worker and player share a row 60 px apart. The worker must move within ten frames,
		// then die from 1 damage, leaving one more puff.
		Phone.teleport(worker, 160, 256);
		Phone.teleport(player, 220, 256);
		int x = worker.getX(), y = worker.getY();
		Phone.frames(10);
		assertTrue(worker.getX() != x || worker.getY() != y);
		int splats = puffs().size();
		worker.takeDamage(1);
		assertTrue(Phone.actors(Worker.class).isEmpty());
		assertEquals(splats + 1, puffs().size());

		// Being near is not enough: neither actor reacts until the player fires for ten frames.
		// After that it turns or moves, and it still dies from 1 damage.
		for(Class type : new Class[] { Turret.class, Walker.class }) {
			Actor reactor = only(type);
			Phone.teleport(player, reactor.getX() + 40, reactor.getY() + 40);
			Phone.frames(10);
			int frame = reactor.getFrame(), startX = reactor.getX();
			assertEquals(false, Phone.get(reactor, "activated"));
			player.firing = true;
			Phone.frames(10);
			player.firing = false;
			assertEquals(true, Phone.get(reactor, "activated"));
			assertTrue(reactor.getFrame() != frame || reactor.getX() != startX);
			reactor.takeDamage(1);
			assertTrue(Phone.actors(type).isEmpty());
		}
	}

	@Test
	public void killedGunnersAndTanksSometimesDropMedkits() throws Exception {
		player = Phone.load(1);
		for(Class type : new Class[] { Gunner.class, Tank.class }) {
			int before = Phone.actors(HealthPickup.class).size();
			for(int i = 0; i < 200; i++) {
				// 200 fresh kills at (64, 64) must drop some medkits, but fewer than one per kill.
				Actor enemy = type == Gunner.class ? new Gunner(64, 64) : new Tank(64, 64);
				LevelLoader.addActor(enemy);
				enemy.takeDamage(enemy.health);
			}
			int drops = Phone.actors(HealthPickup.class).size() - before;
			assertTrue(type.getName() + " drops " + drops, drops > 0 && drops < 200);
		}
	}

	@Test
	public void activatedWalkerTurnsInPlaceIntoAndOutOfItsMirroredFacing() throws Exception {
		player = Phone.load(15);
		Actor walker = only(Walker.class);
		Phone.set(walker, "activated", true);
		walker.direction = 6;
		Phone.teleport(player, walker.getX() - 60, walker.getY());
		int x = walker.getX();
		walker.update(50);
		// Facing 6 with the player to its left, the first update turns the walker to 2 without
		// moving, not straight to 4.
		assertEquals(2, walker.direction);
		assertEquals(x, walker.getX());
		// Mirroring moves the frame 32 px left, and the shift into facing 4 makes up for it.
		walker.update(50);
		assertEquals(4, walker.direction);
		assertEquals(x, walker.getX(), 2);
	}

	@Test
	public void anUnlistedImageLoadsBlank() {
		assertNotNull(ImageCache.loadImage(99));
	}

	@Test
	public void boxesGiveHealthKeysOrWeaponsWithAmmo() throws Exception {
		boolean[] seen = new boolean[8];
		for(int level : new int[] { 1, 2, 3, 9 }) {
			player = Phone.load(level);
			for(Actor box : Phone.actors(Pickup.class)) {
				int type = (Integer) Phone.get(box, "pickupType");
				seen[type] = true;
				// 40 hit points plus the 50 a health box gives makes 90. Hiding the overlay first
				// means a non-null overlay proves this pickup set it.
				player.hitPoints = 40;
				LevelLoader.hideOverlay();
				Phone.teleport(player, box.getX(), box.getY() + 16);
				Phone.frames(12);
				assertNotNull(Phone.get(LevelLoader.class, "overlay"));
				switch(type) {
					case 0: assertEquals(90, player.hitPoints); break;
					case 1: assertTrue(player.hasKeyOne); break;
					case 2: assertTrue(player.hasKeyTwo); break;
					case 3: assertTrue(player.hasKeyThree); break;
					default:
						// Types 4 to 7 give weapons 0, 1, 3 and 4 with 200, 50, 50 and 200 ammo;
						// type 5, for example, gives weapon 1 with 50.
						assertEquals(new int[] { 0, 1, 3, 4 }[type - 4], player.weaponType);
						assertEquals(new int[] { 200, 50, 50, 200 }[type - 4], LevelLoader.ammo);
				}
			}
		}
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true }, seen);
	}

	@Test
	public void keycardsAndMedkitsAreCollected() throws Exception {
		player = Phone.load(14);
		for(Actor card : Phone.actors(KeyPickup.class)) {
			LevelLoader.hideOverlay();
			Phone.teleport(player, card.getX() + 8, card.getY());
			Phone.frames(1);
			assertFalse(Phone.actors(KeyPickup.class).contains(card));
			assertNotNull(Phone.get(LevelLoader.class, "overlay"));
		}
		assertTrue(player.hasKeyOne && player.hasKeyTwo && player.hasKeyThree);
		Actor medkit = only(HealthPickup.class);
		Phone.teleport(player, medkit.getX(), medkit.getY());
		// At full health the medkit stays. At 30 hit points it is used up, adding 50 to reach 80.
		Phone.frames(2);
		assertTrue("left at full health", Phone.actors(HealthPickup.class).contains(medkit));
		player.hitPoints = 30;
		Phone.frames(1);
		assertEquals(80, player.hitPoints);
		assertTrue(Phone.actors(HealthPickup.class).isEmpty());
	}

	@Test
	public void doorsOpenForAnyoneOrWithTheirKeyOnly() throws Exception {
		player = Phone.load(2);
		Door open = (Door) only(Door.class);
		Phone.teleport(player, open.getX() + 16, open.getY() - 36);
		Phone.frames(15);
		assertTrue(open.targetable && !open.solid);

		player = Phone.load(14);
		Door one = (Door) LevelLoader.doors.get(new Integer(1)), two = (Door) LevelLoader.doors.get(new Integer(2));
		Phone.teleport(player, one.getX() + 16, one.getY() - 22);
		Phone.frames(15);
		assertTrue(one.solid && !one.targetable);
		assertFalse("the door bars the way", LevelLoader.tryMove(player, 0, 6));
		// assertSame relies on ImageCache returning one instance for image 56, which the overlay
		// shows while the door stays shut.
		assertSame(Phone.get(Phone.get(LevelLoader.class, "overlay"), "icon"), ImageCache.loadImage(56));
		player.hasKeyOne = true;
		Phone.frames(15);
		assertTrue(one.targetable && !one.solid);
		assertTrue(LevelLoader.tryMove(player, 0, 6));
		// The first key opens no other door.
		Phone.teleport(player, two.getX() + 16, two.getY() - 36);
		Phone.frames(15);
		assertTrue(two.solid && !two.targetable);
	}

	@Test
	public void floorPanelCutSceneOpensTheBarringDoor() throws Exception {
		player = Phone.load(6);
		Actor panel = only(Trap.class), light = Phone.actors(Flicker.class).get(0);
		Door door = (Door) only(Door.class);
		Phone.teleport(player, panel.getX() + 10, panel.getY());
		Phone.frames(1);
		// Stepping onto the Trap panel makes the barring door LevelLoader's focus.
		assertSame(door, Phone.get(LevelLoader.class, "focus"));
		int frame = light.getFrame();
		// The door gets up to 200 frames to open. The Flicker light's unchanged frame afterwards
		// shows that it was not animated meanwhile.
		for(int i = 0; i < 200 && !door.targetable; i++)
			Phone.frames(1);
		assertEquals("the world waits for the cut-scene", frame, light.getFrame());
		assertTrue(door.targetable && !door.solid);
		assertNull(Phone.get(LevelLoader.class, "focus"));
		assertEquals(0, panel.getFrame());
		// The cut-scene ends with focus cleared, the panel back on frame 0, and the camera within
		// 22 px of door.x + 32 - 88.
		assertEquals(door.getX() + 32 - 88, LevelLoader.cameraX, 22);
	}

	@Test
	public void leversReactToShots() throws Exception {
		player = Phone.load(6);
		Actor lever = Phone.actors(Lever.class).get(0);
		Phone.teleport(player, lever.getX() - 100, lever.getY());
		// The player stands 100 px left of the lever, facing 6 (x growing) and firing; thirty
		// frames must switch the lever to frame 1.
		player.facing = 6;
		player.firing = true;
		Phone.frames(30);
		assertEquals(1, lever.getFrame());
	}

	@Test
	public void cameraAlarmAnimatesSirensAndWakesSpawners() throws Exception {
		player = Phone.load(7);
		// For forty frames without an alarm, no Gunner, Turret2 or Tank exists yet.
		Phone.frames(40);
		assertTrue(Phone.actors(Gunner.class).isEmpty() && Phone.actors(Turret2.class).isEmpty() && Phone.actors(Tank.class).isEmpty());
		Actor camera = only(Patroller.class);
		// Standing below the Patroller raises the alarm within one frame. Five more frames animate
		// a siren and bring one enemy of each type, the Gunner on row 30.
		Phone.teleport(player, camera.getX(), 250);
		Phone.frames(1);
		assertTrue(LevelLoader.alarmRaised);
		Phone.frames(5);
		boolean sounding = false;
		for(Actor siren : Phone.actors(Bouncer.class))
			sounding |= siren.getFrame() != 0;
		assertTrue(sounding);
		assertEquals(1, Phone.actors(Gunner.class).size());
		assertEquals(1, Phone.actors(Turret2.class).size());
		assertEquals(1, Phone.actors(Tank.class).size());
		assertEquals(30 * 16, Phone.actors(Gunner.class).get(0).getY());
	}

	@Test
	public void enabledSpawnersSendEnemiesUntilTheirSpotIsTaken() throws Exception {
		player = Phone.load(8);
		// Level 8's spawners send enemies with no alarm. After 120 more frames there is still one
		// Gunner, since its spot stays taken.
		LevelLoader.alarmRaised = false;
		Phone.frames(2);
		assertEquals(1, Phone.actors(Gunner.class).size());
		assertEquals(1, Phone.actors(Turret2.class).size());
		assertEquals(1, Phone.actors(Tank.class).size());
		Phone.frames(120);
		assertEquals(1, Phone.actors(Gunner.class).size());
	}

	@Test
	public void propsAnimateStandBreakAndExplode() throws Exception {
		player = Phone.load(6);
		Actor fan = Phone.actors(Explosion.class).get(0), chair = only(Charger.class);
		Actor light = Phone.actors(Flicker.class).get(0);
		// This first teleport only recentres the camera before the frames are read. The props
		// nearby animate within five frames, while the Charger holds its frame until damaged.
		Phone.teleport(player, chair.getX() + 40, chair.getY() - 40);
		int fanFrame = fan.getFrame(), lightFrame = light.getFrame(), chairFrame = chair.getFrame();
		Phone.teleport(player, fan.getX() + 40, fan.getY());
		Phone.frames(5);
		assertNotEquals(fanFrame, fan.getFrame());
		Phone.teleport(player, light.getX() + 40, light.getY());
		Phone.frames(5);
		assertNotEquals(lightFrame, light.getFrame());
		Phone.teleport(player, chair.getX() + 40, chair.getY());
		Phone.frames(5);
		assertEquals(chairFrame, chair.getFrame());
		chair.takeDamage(1);
		Phone.frames(1);
		assertNotEquals(chairFrame, chair.getFrame());

		// Barrels block, break, and an explosion breaks the barrel beside it.
		player = Phone.load(5);
		List<Actor> barrels = Phone.actors(Destructible.class);
		// Only the list loses its first entry, so barrel is the level's second Destructible, with
		// 5 health. The next one listed breaks within twelve frames of its explosion.
		barrels.remove(0);
		Actor barrel = barrels.get(0);
		assertEquals(5, barrel.health);
		Phone.teleport(player, barrel.getX() + 26, barrel.getY());
		assertFalse(LevelLoader.tryMove(player, -6, 0));
		barrel.takeDamage(5);
		assertFalse(Phone.actors(Destructible.class).contains(barrel));
		Phone.frames(12);
		assertFalse(Phone.actors(Destructible.class).contains(barrels.get(1)));

		// Heavy props never break.
		player = Phone.load(2);
		Actor pipe = Phone.actors(Destructible.class).get(0);
		pipe.takeDamage(1000);
		assertTrue(Phone.actors(Destructible.class).contains(pipe));
	}

	@Test
	public void explosionsHurtWhatIsNearDeepInTheMap() throws Exception {
		player = Phone.load(10);
		Actor crate = Phone.actors(Destructible.class).get(2);
		// The third Destructible sits on tile row 18. 15 damage makes it the newest puff, which
		// hurts a player placed 48 px right of it and below within twelve frames.
		assertEquals(18 * 16, crate.getY());
		crate.takeDamage(15);
		Puff puff = (Puff) puffs().lastElement();
		Phone.teleport(player, puff.getX() + 48, puff.getY() + 48);
		Phone.frames(12);
		assertTrue(player.hitPoints < 100);
	}

	@Test
	public void lineOfSightStopsAtWalls() throws Exception {
		player = Phone.load(1);
		Actor gunner = only(Gunner.class);
		// The pillar of level 1 stands on tiles 6 to 8 across and 6 to 7 down.
		Phone.teleport(gunner, 7 * 16, 2 * 16);
		// With the gunner at (112, 32) and the player straight below at (112, 144), the pillar
		// blocks sight. From (224, 64) the view is clear.
		Phone.teleport(player, 7 * 16, 9 * 16);
		assertFalse(gunner.hasLineOfSight());
		Phone.teleport(player, 14 * 16, 4 * 16);
		assertTrue(gunner.hasLineOfSight());
	}

	@Test
	public void directionsFollowTheNumpad() throws Exception {
		// dx 3 with dy 5 counts as diagonal 9, and dx 2 with dy 5 as straight 8. Codes: 8 y
		// growing, 2 y shrinking, 6 x growing, 4 x shrinking; equal points give 9.
		assertEquals(9, Actor.directionBetween(0, 0, 3, 5));
		assertEquals(8, Actor.directionBetween(0, 0, 2, 5));
		assertEquals(1, Actor.directionBetween(0, 0, -3, -5));
		assertEquals(3, Actor.directionBetween(0, 0, 5, -4));
		assertEquals(7, Actor.directionBetween(0, 0, -5, 4));
		assertEquals(6, Actor.directionBetween(0, 0, 10, 1));
		assertEquals(4, Actor.directionBetween(0, 0, -10, 0));
		assertEquals(2, Actor.directionBetween(0, 0, 1, -10));
		assertEquals(9, Actor.directionBetween(5, 5, 5, 5));
		player = Phone.load(1);
		Actor gunner = only(Gunner.class);
		Phone.teleport(gunner, player.getX() + 20, player.getY() + 20);
		assertEquals(2, gunner.directionToSprite(player));
		Phone.teleport(gunner, player.getX() + 30, player.getY() + 20);
		assertEquals(4, gunner.directionToSprite(player));
	}

	@Test
	public void movesScaleDownwardStepsAndStopAtWallsActorsAndTheEdge() throws Exception {
		player = Phone.load(1);
		Phone.teleport(player, 64, 64);
		// From (64, 64), a step of 6 in direction 8 moves y by 4. Direction 9 adds 3 to x,
		// direction 1 takes 4 from x, and 5 is refused with no move.
		assertTrue(player.moveInDirection(8, 6));
		assertEquals(68, player.getY());
		assertTrue(player.moveInDirection(9, 6));
		assertEquals(67, player.getX());
		assertTrue(player.moveInDirection(1, 6));
		assertEquals(63, player.getX());
		assertFalse(player.moveInDirection(5, 6));
		assertEquals(63, player.getX());
		// Crossing into row 4 moves the player to that row's bucket.
		assertTrue(LevelLoader.actorGrid[4].contains(player));

		Phone.teleport(player, 12, 64);
		// At x 12 the border wall refuses a 6 px step left and x stays 12. At x 2 the map edge
		// refuses the same step.
		assertFalse("border wall", LevelLoader.tryMove(player, -6, 0));
		assertEquals(12, player.getX());
		Phone.teleport(player, 2, 64);
		assertFalse("map edge", LevelLoader.tryMove(player, -6, 0));
		Phone.teleport(player, LevelLoader.mapWidth - 12, 64);
		assertFalse("right map edge", LevelLoader.tryMove(player, 4, 0));
		Phone.teleport(player, 64, LevelLoader.mapHeight - 36);
		assertFalse("bottom map edge", LevelLoader.tryMove(player, 0, 4));
		Actor crate = only(Destructible.class), medkit = only(HealthPickup.class);
		Phone.teleport(player, crate.getX() + 26, crate.getY());
		// A crate blocks a 6 px step taken from 26 px to its right, while a medkit is walked over
		// from 20 px away.
		assertFalse("crate", LevelLoader.tryMove(player, -6, 0));
		Phone.teleport(player, medkit.getX() + 20, medkit.getY());
		assertTrue("a medkit is walked over", LevelLoader.tryMove(player, -6, 0));
	}
}
