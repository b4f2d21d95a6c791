/*
 * Drives the main menu with key presses on one shared game: the high-score table, the options
 * screen and its saved settings record, the gallery, and finishing level 15 through outro and
 * credits into high-score entry. The methods run in name order and share the game's state and
 * record store, so settings saved in one carry into the next. After each method, the game is
 * backed out to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's other rows, and the finale. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private final MetalCommandoCanvas canvas = Phone.start();

	@After
	public void backToTheMainMenu() {
		Phone.backToTheMainMenu();
	}

	@Test
	public void a_highScoreTableShowsTheSavedNamesAndScores() throws Exception {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showHighScores");
		// Rows 2 to 11 hold the entries: initials in columns 0 to 2, the score in columns 5 to 8.
		int x = canvas.getWidth() / 2 - 36 + 4, y = canvas.getHeight() / 2 - 48 + 2 * 8 + 4;
		String shown = "AAA  1000";
		for(int column = 0; column < shown.length(); column++)
			if(shown.charAt(column) != ' ')
				assertEquals(Phone.glyph(shown.charAt(column)), Phone.pixel(x + column * 8, y));
		assertEquals(Phone.glyph('1'), Phone.pixel(x + 6 * 8, y + 9 * 8));
		Phone.press(Phone.STAR);
		Phone.waitFor("showMainMenu");
	}

	@Test
	public void b_optionsChangeDifficultyAndMusicAndSaveThem() throws Exception {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showOptions");
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showMainMenu");
		// Difficulty went from 1 to 2 and music went off. Byte 1 holds difficulty and byte 2 the
		// music flag, and both are written only when row 2 is chosen.
		assertArrayEquals(new byte[] { 0, 2, 0, 0 }, Phone.record(0));
		assertEquals(2, canvas.difficulty);
		assertFalse(canvas.musicEnabled);
		// Without all fifteen levels, hard wraps round to easy.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showOptions");
		// STAR leaves without saving: the fields change, but the record keeps its earlier bytes.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.STAR);
		Phone.waitFor("showMainMenu");
		assertEquals(0, canvas.difficulty);
		assertTrue(canvas.musicEnabled);
		assertArrayEquals(new byte[] { 0, 2, 0, 0 }, Phone.record(0));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showOptions");
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showMainMenu");
		assertArrayEquals(new byte[] { 0, 1, 1, 0 }, Phone.record(0));
	}

	@Test
	public void c_galleryStaysOpenUntilBackedOut() throws Exception {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showGallery");
		Phone.press(Phone.DOWN, Phone.DOWN);
		Phone.sleep(1000);
		assertEquals("showGallery", Phone.screen());
		Phone.press(Phone.STAR);
		Phone.waitFor("showMainMenu");
	}

	@Test
	public void d_finishingLevelFifteenShowsTheFinaleAndUnlocksInsane() throws Exception {
		Enemy player = Phone.play(15);
		Phone.still(() -> {
			LevelLoader.score = 1200;
			Phone.teleport(player, LevelLoader.exitX - 16, LevelLoader.exitY - 16);
		});
		Phone.waitFor("scrollOutro");
		Phone.press(Phone.FIRE);
		Phone.waitFor("scrollCredits");
		// The credits get up to 90 s before the wait for high-score entry starts.
		long end = System.currentTimeMillis() + 90000;
		while("scrollCredits".equals(Phone.screen()) && System.currentTimeMillis() < end)
			Phone.sleep(500);
		Phone.waitFor("enterHighScore");
		Phone.press(Phone.FIRE);
		Phone.waitFor("showMainMenu");
		// The score is stored high byte first in bytes 4 and 5, so 1200 is 4 * 256 + 176.
		assertEquals(1200, (Phone.record(1)[4] & 255) * 256 + (Phone.record(1)[5] & 255));
		assertEquals(15, Phone.record(0)[3]);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showOptions");
		// Medium, hard, then insane.
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(3, canvas.difficulty);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("showMainMenu");
		assertEquals(0, canvas.difficulty);
	}
}
