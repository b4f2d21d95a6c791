/*
 * Plays from the main menu with key presses, on one game shared by methods that run in name order.
 * It covers new game, level select, movement, firing, the HUD, the pause menu, retry, unlocking,
 * high-score entry and music. Most methods end through Phone.leave, and the @After hook backs out
 * of whatever screen a failed test left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs played from the main menu with keys: new game, level select, play, pause, the level's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private final MetalCommandoCanvas canvas = Phone.start();

	@After
	public void backToTheMainMenu() {
		Phone.backToTheMainMenu();
	}

	@Test
	public void a_newGamePlaysLevelOneAfterTheIntro() throws Exception {
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("scrollIntro");
		Phone.press(Phone.FIRE);
		Phone.waitFor("showStageTitle");
		Phone.waitFor("playLevel");
		assertEquals(1, Phone.get(canvas, "selectedLevel"));
		// Level 1's map is 23 tiles tall and level 2's is 34, which shows which file was loaded.
		assertEquals(23 * 16, LevelLoader.mapHeight);
		assertEquals(32, LevelLoader.player.getX());
		Phone.leave();
	}

	@Test
	public void b_levelSelectListsUnlockedLevelsAndBacksOut() throws Exception {
		Phone.set(canvas, "unlockedLevel", 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("chooseLevel");
		Phone.press(Phone.STAR);
		Phone.waitFor("showMainMenu");
		// Two levels listed: down three times ends on the second.
		Phone.press(Phone.FIRE);
		Phone.waitFor("chooseLevel");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("playLevel");
		assertEquals(2, Phone.get(canvas, "selectedLevel"));
		assertEquals(34 * 16, LevelLoader.mapHeight);
		Phone.leave();
	}

	@Test
	public void c_directionKeysMoveThePlayerUntilAWall() throws Exception {
		Enemy player = Phone.play(1);
		int y = player.getY(), cameraY = LevelLoader.cameraY;
		Phone.hold(600, Phone.DOWN);
		// Facing uses Actor.directionBetween's codes: 8 as y grows, 9 with x growing too, and 4 as
		// x shrinks.
		assertEquals(8, player.facing);
		assertTrue(player.getY() > y + 10);
		assertTrue(LevelLoader.cameraY > cameraY);
		Phone.hold(400, Phone.DOWN, Phone.RIGHT);
		assertEquals(9, player.facing);
		Phone.hold(2000, Phone.LEFT);
		assertEquals(4, player.facing);
		// Stopped by the border: the left feet probe stays in column 1.
		assertTrue(player.getX() >= 9 && player.getX() < 15);
		Phone.sleep(200);
		assertFalse(player.walking);
		Phone.leave();
	}

	@Test
	public void d_fireShootsAndSpendsAmmoDownToTheDefaultWeapon() throws Exception {
		Enemy player = Phone.play(1);
		// Phone.still stops the level loop first, so the loop cannot overwrite these fields
		// mid-change.
		Phone.still(() -> {
			player.weaponType = 0;
			LevelLoader.ammo = 3;
		});
		Phone.hold(1500, Phone.FIRE);
		assertTrue(LevelLoader.ammo <= 0);
		// With ammo gone the weapon falls back to type 2, whose shots leave the ammo count
		// unchanged.
		assertEquals(2, player.weaponType);
		int ammo = LevelLoader.ammo;
		Phone.hold(600, Phone.FIRE);
		assertEquals(ammo, LevelLoader.ammo);
		Phone.leave();
	}

	@Test
	public void e_hudFollowsHealthWeaponAmmoAndScore() throws Exception {
		Enemy player = Phone.play(1);
		Phone.still(() -> {
			player.hitPoints = 20;
			player.weaponType = 3;
			LevelLoader.ammo = 57;
			LevelLoader.score = 12;
		});
		Phone.sleep(1500);
		assertEquals(3, ((Sprite) Phone.get(canvas, "weaponIcon")).getFrame());
		TiledLayer ammo = (TiledLayer) Phone.get(canvas, "ammoLayer");
		// Cells hold a character code minus 31; '0' (48) is stored as 17, so adding 31 back gives
		// three padded digits.
		assertEquals("057", "" + (char) (ammo.getCell(0, 0) + 31) + (char) (ammo.getCell(1, 0) + 31) + (char) (ammo.getCell(2, 0) + 31));
		TiledLayer kills = (TiledLayer) Phone.get(canvas, "killCountLayer");
		assertEquals('2', (char) (kills.getCell(3, 0) + 31));
		// 20 of 127 draws 15 px of red.
		assertEquals(0xC80F0F, Phone.pixel(14, 11));
		assertNotEquals(0xC80F0F, Phone.pixel(16, 11));
		LevelLoader.score = 0;
		Phone.leave();
	}

	@Test
	public void f_pauseMenuResumesOpensTheGalleryAndQuits() throws Exception {
		Phone.play(1);
		Phone.press(Phone.STAR);
		Phone.waitFor("showPauseMenu");
		Phone.press(Phone.FIRE);
		Phone.waitFor("playLevel");
		Phone.press(Phone.POUND);
		Phone.waitFor("showPauseMenu");
		// Row 1 opens the gallery. STAR returns to the pause menu with the cursor still on row 1,
		// so one more DOWN reaches quit.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showGallery");
		Phone.press(Phone.STAR);
		Phone.waitFor("showPauseMenu");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showGameOver");
		// gameResult is 1 after quitting. Row 1 of game over returns to the main menu, and row 0
		// retries.
		assertEquals(1, canvas.gameResult);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showMainMenu");
	}

	@Test
	public void g_gameOverRetriesTheLevel() throws Exception {
		Enemy player = Phone.play(2);
		Phone.still(() -> player.takeDamage(500));
		Phone.waitFor("showGameOver");
		Phone.press(Phone.FIRE);
		Phone.waitFor("playLevel");
		assertNotSame(player, LevelLoader.player);
		assertEquals(2, Phone.get(canvas, "selectedLevel"));
		Phone.leave();
	}

	@Test
	public void h_levelCompleteUnlocksAndPlaysTheNextLevel() throws Exception {
		Phone.set(canvas, "unlockedLevel", 2);
		Enemy player = Phone.play(3);
		toExit(player);
		Phone.waitFor("showLevelComplete");
		Phone.press(Phone.FIRE);
		Phone.waitFor("playLevel");
		assertEquals(4, Phone.get(canvas, "selectedLevel"));
		// Finishing level 3 raises unlockedLevel from 2 to 3 and writes it to settings byte 3;
		// FIRE then starts level 4.
		assertEquals(3, Phone.get(canvas, "unlockedLevel"));
		assertEquals(3, Phone.record(0)[3]);
		Phone.leave();
	}

	@Test
	public void i_highScoreIsEnteredSortedAndSaved() throws Exception {
		Enemy player = Phone.play(1);
		Phone.still(() -> LevelLoader.score = 450);
		toExit(player);
		Phone.waitFor("showLevelComplete");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("enterHighScore");
		// UP turns the first letter from A back to Z, RIGHT moves to the second letter, and DOWN
		// turns it to B. The third letter stays A.
		Phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showMainMenu");
		byte[] table = Phone.record(1);
		int[] scores = new int[10];
		for(int i = 0; i < 10; i++)
			scores[i] = (table[4 + i * 5] & 255) * 256 + (table[5 + i * 5] & 255);
		assertArrayEquals(new int[] { 1000, 900, 800, 700, 600, 500, 450, 400, 300, 200 }, scores);
		assertEquals("ZBA", new String(table, 31, 3, "ISO-8859-1"));
		assertEquals(200, Phone.get(canvas, "highScore"));
		assertEquals(0, LevelLoader.score);
	}

	@Test
	public void j_musicPlaysOnlyWhenOn() throws Exception {
		Object before = Phone.get(canvas, "musicPlayer");
		Phone.play(1);
		// With music on, playing a level replaces musicPlayer. With music off, the field keeps the
		// same object.
		assertNotSame(before, Phone.get(canvas, "musicPlayer"));
		Phone.leave();
		canvas.musicEnabled = false;
		before = Phone.get(canvas, "musicPlayer");
		Phone.play(1);
		Phone.leave();
		assertSame(before, Phone.get(canvas, "musicPlayer"));
		canvas.musicEnabled = true;
	}

	/**
	 * The loader stores the exit 16 px past its record, so subtracting 16 puts the player on the
	 * record's spot.
	 */
	private static void toExit(Enemy player) {
		Phone.still(() -> Phone.teleport(player, LevelLoader.exitX - 16, LevelLoader.exitY - 16));
	}
}
