/*
 * Runs a complete keypad game on one canvas. The constructor loads the shared images and the
 * two-record settings and score store, and startGameThread then starts run, which shows the splash
 * logos and loops on the main menu until its sixth entry is chosen. Each screen is its own
 * blocking loop that polls keys, repaints a layer of 8×8 font tiles and sleeps. The star or pound
 * key sets pauseRequested, which most screens treat as back and the in-game loop treats as pause.
 * Play goes through playLevel, which loads a level file, steps LevelLoader and the player against
 * a 50 ms frame target, and returns gameResult to the level-progression logic in run.
 */
import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run is the game thread: every menu, screen and level loop below runs
 * on it one after another, and only keyPressed is called from the platform's event thread.
 */
public final class MetalCommandoCanvas extends JavaMagicGameCanvas implements Runnable
{

	/**
	 * Cleared by stopLoop to end the frame loop in playLevel; volatile so a write from another
	 * thread reaches the game thread. Both startGameThread and playLevel set it to true.
	 */
	private volatile boolean running;
	
	//Available width
	public int screenWidth;
	
	//Okay to run game
	public boolean worldRunning = true;
	/**
	 * Loaded once here and handed to a fresh player object by each loadLevel.
	 */
	private Image playerImage;
	
	//Set music on / off
	public boolean musicEnabled = true;
	/**
	 * Current MIDI player. Before a new track starts, loadLevel, showLevelComplete and
	 * showGameOver close this one, and playLevel closes it when its loop ends.
	 */
	private Player musicPlayer;
	/**
	 * 1-based number of the level playLevel loads, from 1 to 15; unlockNextLevel advances it, and
	 * 16 tells run the last level is done.
	 */
	private int selectedLevel = 0;
	/**
	 * Highest completed level, saved as byte 3 of the settings record; 0 means none, and a new
	 * game starts at this value plus one, capped at 15.
	 */
	private int unlockedLevel = 0;
	/**
	 * Opened in the constructor and closed by run just before the midlet is told to finish.
	 */
	private RecordStore recordStore;
	/**
	 * Both record ids are found from the tag in byte 0 of each record, 0 for settings and anything
	 * else for scores, not from the order the records were added.
	 */
	private int settingsRecordId = 0;
	private int scoreRecordId = 0;
	/**
	 * Score of the tenth and last table entry, read from bytes 49 and 50 of the score record; run
	 * offers initials entry only when LevelLoader.score beats it.
	 */
	private int highScore;

	//1 = game over or quit, 2 = level completed
	public int gameResult = 0;

	/**
	 * drawHud draws this image at the top-left corner and hudRightImage 44 pixels in from the
	 * right edge.
	 */
	private Image hudLeftImage;

	private Image hudRightImage;

	//Font image
	private Image fontImage;

	//Frame timing balance
	private int frameLag = 100;
	/**
	 * Set by keyPressed and cleared by whichever loop reads it first: readInput opens the pause
	 * menu, while the level list, high scores, gallery, options and result screens close.
	 */
	public boolean pauseRequested = false;

	//Weapon icon
	private Sprite weaponIcon;

	//Timers
	private int drawAccumulator = 50;
	
	//Player object
	private Enemy player;

	// 0 = easy
	// 1 = medium
	// 2 = hard
	// 3 = insane
	public int difficulty = 1;
	/**
	 * Four digit cells at (49, 2) that show killCount.
	 */
	private TiledLayer killCountLayer;
	/**
	 * Used only to call notifyDestroyed once run leaves the main menu loop.
	 */
	private MetalCommando midlet;
	/**
	 * Three digit cells, 25 pixels in from the right edge and just below the weapon icon, that
	 * show LevelLoader.ammo.
	 */
	private TiledLayer ammoLayer;
	/**
	 * HUD counter that updateWorld raises by one per frame until it equals LevelLoader.score; run
	 * resets it whenever it resets the score.
	 */
	private int killCount = 0;

	/**
	 * Streams a MIDI resource from the application's resources; a loop count of -1 repeats the
	 * track until the player is closed. Any failure is only printed, so the game goes on without
	 * sound.
	 */
	private void playMusic(String location, boolean loop)
	{
		try
		{
			// The player is stored before prefetch and start, so it can still be closed later if
			// either of those calls throws.
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(location), "audio/midi");
			musicPlayer.prefetch();
			if(loop == true)
			{
				musicPlayer.setLoopCount(-1);
			}
			musicPlayer.start();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	//Pause screen
	private void showPauseMenu()
	{
		// Blocks the frame loop until a choice is made. Option 0 resumes, option 1 opens the
		// gallery and then comes back to this menu, and option 2 sets gameResult to 1 and calls
		// stopLoop, so playLevel ends after the current frame and run handles it as a game over.
		Graphics g = getGraphics();

		//Create layer
		TiledLayer pauseOverlay = new TiledLayer(13, 8, fontImage, 8, 8);

		//Write text to layer
		writeText(pauseOverlay, 0, new char[] {});
		writeText(pauseOverlay, 3, new char[] {});
		writeText(pauseOverlay, 5, new char[] {});
		writeText(pauseOverlay, 7, new char[] {});

		//Selected option
		int selected = 0;

		//Button state
		int buttons;

		int screenWidth = getWidth();
		int screenHeight = getHeight();
		boolean closeRequested = false;
		while (closeRequested == false)
		{
			//Read keys
			buttons = getKeyStates();

			if((buttons & DOWN_PRESSED) != 0)
			{
				selected++;
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				selected--;
			}

			if(selected < 0)
			{
				selected = 2;
			}
			else if(selected > 2)
			{
				selected = 0;
			}
			//Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				switch(selected)
				{
					case 0:
						closeRequested = true;
						break;
					case 1:
						showGallery();
						break;
					case 2:
						closeRequested = true;
						gameResult = 1;
						stopLoop();
				}
			}

			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			pauseOverlay.setPosition((screenWidth / 2) - 52, (screenHeight / 2) - 32);
			g.setColor(0xFFFFFF);
			// The box steps 16 pixels per option. The overlay starts at height/2 - 32, so row 3 +
			// 2s sits at height/2 - 8 + 16s, and the 16-pixel box starts 5 pixels above it.
			g.drawRect((screenWidth / 2) - 55, (screenHeight / 2) - 13 + (selected * 16), 109 , 16);
			pauseOverlay.paint(g);

			flushGraphics();

			try
			{
				// Each pass sleeps 300 ms, which sets how fast a held key moves the selection.
				Thread.sleep(300);
			}
			catch (Exception e)
			{
			}
		}
		return;
	}

	/**
	 * Lists levels 1 to min(unlockedLevel, 14) + 1. It returns true with selectedLevel set to the
	 * chosen level, or false if the pause key backs out. For example, unlockedLevel 3 lists levels
	 * 1 to 4, and the cap of 14 keeps the list at most 15 levels long.
	 */
	private boolean chooseLevel()
	{
		Graphics g = getGraphics();
		// Create layer
		TiledLayer levelListOverlay = new TiledLayer(12, 45, fontImage, 8, 8);

		// Write text to layer
		writeText(levelListOverlay, 0, new char[]
		{});
		for(int i = 0; i <= Math.min(unlockedLevel, 14); i++)
		{
			// Row 2 + 2i holds level i + 1. Each of its two digits is written as character 48 plus
			// the digit, so level 12 gives 49 and 50, which writeText turns into tiles 18 and 19.
			writeText(levelListOverlay, 2 + (i * 2), new char[]
			{ 76, 69, 86, 69, 76, 32, (char) (32 + 16 + (((i + 1) % 100) / 10)), (char) (32 + 16 + ((i + 1) % 10)), 32, 32, 32, 32 });
		}

		// Selected option
		int selected = 0;

		// Button state
		int buttons;

		int screenWidth = getWidth();
		int screenHeight = getHeight();
		boolean closeRequested = false;
		while(closeRequested == false)
		{
			// Read keys
			buttons = getKeyStates();

			if((buttons & DOWN_PRESSED) != 0)
			{
				selected++;
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				selected--;
			}
			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				closeRequested = true;
			}
			// The pause check comes before the wrap-around, so backing out returns at once without
			// clamping the selection.
			if(pauseRequested == true)
			{
				pauseRequested = false;
				return false;
			}

			if(selected < 0)
			{
				selected = Math.min(unlockedLevel, 14);
			}
			else if(selected > Math.min(unlockedLevel, 14))
			{
				selected = 0;
			}

			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The list scrolls instead of the box. With the layer at height/2 - 16 - 16s, row 2 +
			// 2i lands at height/2 + 16(i - s), so the selected level always sits at height/2,
			// inside the fixed box that starts 5 pixels above it.
			levelListOverlay.setPosition((screenWidth / 2) - 48, (screenHeight / 2) - 16 - selected * 16);
			g.setColor(0xFFFFFF);
			g.drawRect((screenWidth / 2) - 53, (screenHeight / 2) - 5, 80, 16);
			levelListOverlay.paint(g);

			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch (Exception e)
			{
			}
		}
		// Turns the 0-based list index into the 1-based level number that playLevel switches on.
		selectedLevel = selected + 1;
		return true;
	}

	//Constructor
	public MetalCommandoCanvas(MetalCommando midlet) throws IOException
	{
		// Loads the images and HUD layers that every screen shares, then loads or creates the two
		// persistent records. Any record-store exception is swallowed, which leaves the field
		// defaults in place: difficulty 1, music on, nothing unlocked, record ids 0.
		super(false);
		this.midlet = midlet;
		System.gc();
		screenWidth = getWidth();

		//Load images
		playerImage = Image.createImage("/characters/player.png");
		hudLeftImage = Image.createImage("/interface/hud1.png");
		hudRightImage = Image.createImage("/interface/hud2.png");
		fontImage = Image.createImage("/interface/font.png");

		//Create layers
		ammoLayer = new TiledLayer(3, 1, fontImage, 8, 8);
		killCountLayer = new TiledLayer(4, 1, fontImage, 8, 8);

		//Position layers
		ammoLayer.setPosition(getWidth() - 25, 16);
		killCountLayer.setPosition(49, 2);

		//Initialise image cache
		new ImageCache();

		//Load Weapons icon
		weaponIcon = new Sprite(Image.createImage("/interface/weapons.png"), 48, 16);
		// weapons.png is cut into 48×16 frames, and drawHud chooses the frame from
		// player.weaponType.
		weaponIcon.setPosition(getWidth() - 48, -1);

		//Open or create record store
		try
		{
			recordStore = RecordStore.openRecordStore("MetalCommando", true, RecordStore.AUTHMODE_PRIVATE, false);
			// The store must hold exactly two records, settings and scores. Any other count, as on
			// first run, deletes the store and rebuilds it with default records.
			if(recordStore.getNumRecords() != 2)
			{
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("MetalCommando");
				recordStore = RecordStore.openRecordStore("MetalCommando", true, RecordStore.AUTHMODE_PRIVATE, false);

				// Settings layout: tag 0 in byte 0, then difficulty, the music flag (1 means on)
				// and unlockedLevel.
				byte[] byteArray = new byte[]
				{ 0, 1, 1, 0 };
				// Score layout: tag 1 in byte 0, then ten 5-byte entries, each made of three
				// initial bytes and a big-endian 16-bit score, giving 1 + 10 × 5 = 51 bytes.
				byte[] highscoreByteArray = new byte[]
				{ 1, 65, 65, 65, 3, -24, 65, 65, 65, 3, -124, 65, 65, 65, 3, 32, 65, 65, 65, 2, -68, 65, 65, 65, 2, 88,
						65, 65, 65, 1, -12, 65, 65, 65, 1, -112, 65, 65, 65, 1, 44, 65, 65, 65, 0, -56, 65, 65, 65, 0, 100 };

				settingsRecordId = recordStore.addRecord(byteArray, 0, 4);
				scoreRecordId = recordStore.addRecord(highscoreByteArray, 0, 51);

				// These fields are set directly because nothing is read back from the records just
				// written.
				highScore = 100;
				difficulty = 1;
				unlockedLevel = 0;
				musicEnabled = true;
			}
			else
			{
				// Records are told apart by their first byte, so the order of the enumeration does
				// not matter.
				RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
				byte[] byteArray;
				while(recordEnumeration.hasNextElement())
				{
					int recordId = recordEnumeration.nextRecordId();
					byteArray = recordStore.getRecord(recordId);
					if(byteArray[0] == 0)
					{
						settingsRecordId = recordId;
						difficulty = byteArray[1];
						musicEnabled = byteArray[2] == 1;
						unlockedLevel = byteArray[3];
					}
					else
					{
						scoreRecordId = recordId;
						// Reads the tenth entry's score. Masking with 255 undoes Java's signed
						// bytes, so a high byte of 4 and a low byte of -46 give 4 × 256 + 210 =
						// 1234.
						highScore = (255 & byteArray[49]) * 256 + (255 & byteArray[50]);
					}
				}
			}
		}
		catch(Exception e)
		{
		}

	}

	/**
	 * Creates a new player, closes the previous track and clears the image cache, then has
	 * LevelLoader read the level file, registers the player as an actor and starts the looping
	 * game track if music is on. If any step throws, it returns without resetting gameResult.
	 */
	private void loadLevel(String levelLocation)
	{
		try
		{
			player = new Enemy(playerImage);
			if(musicPlayer != null)
			{
				musicPlayer.close();
			}
			// The cache is cleared and memory collected before the new level loads, so the old
			// level's images can be freed before the new ones are created.
			ImageCache.clear();
			System.gc();
			weaponIcon.setFrame(2);
			// The new instance is not kept; from here on the level is reached only through
			// LevelLoader's static members.
			new LevelLoader(this, player, levelLocation);
			LevelLoader.addActor(player);
			if(musicEnabled)
			{
				playMusic("/music/mcgm.mid", true);
			}
			System.gc();
		}
		catch(Exception e)
		{
			return;
		}
		gameResult = 0;
	}

	/**
	 * Sets running before the thread exists, then hands control to run on a new thread. It should
	 * be called once, because each call starts another game thread on the same canvas.
	 */
	public final void startGameThread()
	{
		running = true;
		Thread gameThread = new Thread(this);
		gameThread.start();
		return;
	}

	/**
	 * Scrolls a 31-row text layer up the screen one pixel every 80 ms until it has left the top or
	 * fire is pressed.
	 */
	private void scrollIntro()
	{
		Graphics g = getGraphics();
		{

			//Create layer
			TiledLayer finishLayer = new TiledLayer(14, 31, fontImage, 8, 8);

			//Create layer manager
			LayerManager layers = new LayerManager();

			//Add layers
			layers.append(finishLayer);

			//Write text to layer
			writeText(finishLayer, 0, new char[]
			{});
			writeText(finishLayer, 2, new char[]
			{});
			writeText(finishLayer, 3, new char[]
			{});
			writeText(finishLayer, 4, new char[]
			{});
			writeText(finishLayer, 5, new char[]
			{});
			writeText(finishLayer, 6, new char[]
			{});
			writeText(finishLayer, 7, new char[]
			{});
			writeText(finishLayer, 8, new char[]
			{});
			writeText(finishLayer, 9, new char[]
			{});
			writeText(finishLayer, 10, new char[]
			{});
			writeText(finishLayer, 11, new char[]
			{});
			writeText(finishLayer, 12, new char[]
			{});
			writeText(finishLayer, 13, new char[]
			{});
			writeText(finishLayer, 14, new char[]
			{});
			writeText(finishLayer, 15, new char[]
			{});
			writeText(finishLayer, 16, new char[]
			{});
			writeText(finishLayer, 17, new char[]
			{});
			writeText(finishLayer, 18, new char[]
			{});
			writeText(finishLayer, 19, new char[]
			{});
			writeText(finishLayer, 20, new char[]
			{});
			writeText(finishLayer, 21, new char[]
			{});
			writeText(finishLayer, 22, new char[]
			{});
			writeText(finishLayer, 23, new char[]
			{});
			writeText(finishLayer, 25, new char[]
			{});
			writeText(finishLayer, 26, new char[]
			{});
			writeText(finishLayer, 27, new char[]
			{});
			writeText(finishLayer, 28, new char[]
			{});
			writeText(finishLayer, 29, new char[]
			{});
			writeText(finishLayer, 30, new char[]
			{});

			//Scroll map
			int screenHeight = getHeight();
			int screenWidth = getWidth();
			// The view window starts at -screenHeight, so row 0 first appears at the bottom edge,
			// and ends at 248 = 31 rows × 8 pixels, when the last row has left the top. On a
			// 160-pixel screen that is 408 steps, about 33 seconds.
			for(int scroll = -screenHeight; scroll < 248; scroll++)
			{
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int buttons = getKeyStates();
				// Fire ends the scroll by setting the counter far past the loop bound; nothing is
				// painted on that pass.
				if((buttons & FIRE_PRESSED) != 0)
				{
					//Break out of loop
					scroll = 10000;
				}
				else
				{
					layers.setViewWindow(0, scroll, screenWidth, screenHeight);

					// The layer is 14 × 8 = 112 pixels wide, so painting it at width/2 - 56
					// centres it.
					layers.paint(g, (screenWidth / 2) - 56, 0);

					flushGraphics();
					try
					{
						Thread.sleep(80);
					}
					catch(Exception e)
					{
					}
				}
			}
		}
	}

	/**
	 * Same scroll as scrollIntro, but over a 32-row layer, so the loop bound is 32 × 8 = 256.
	 */
	private void scrollOutro()
	{
		Graphics g = getGraphics();
		{

			// Create layer
			TiledLayer finishLayer = new TiledLayer(14, 32, fontImage, 8, 8);

			// Create layer manager
			LayerManager layers = new LayerManager();

			// Add layers
			layers.append(finishLayer);

			// Write text to layer
			writeText(finishLayer, 0, new char[]
			{});

			writeText(finishLayer, 1, new char[]
			{});

			writeText(finishLayer, 2, new char[]
			{});

			writeText(finishLayer, 3, new char[]
			{});

			writeText(finishLayer, 4, new char[]
			{});

			writeText(finishLayer, 5, new char[]
			{});

			writeText(finishLayer, 6, new char[]
			{});

			writeText(finishLayer, 7, new char[]
			{});

			writeText(finishLayer, 8, new char[]
			{});

			writeText(finishLayer, 9, new char[]
			{});

			writeText(finishLayer, 10, new char[]
			{});

			writeText(finishLayer, 11, new char[]
			{});

			writeText(finishLayer, 12, new char[]
			{});

			writeText(finishLayer, 13, new char[]
			{});

			writeText(finishLayer, 14, new char[]
			{});

			writeText(finishLayer, 15, new char[]
			{});

			writeText(finishLayer, 16, new char[]
			{});

			writeText(finishLayer, 17, new char[]
			{});

			writeText(finishLayer, 18, new char[]
			{});

			writeText(finishLayer, 19, new char[]
			{});

			writeText(finishLayer, 20, new char[]
			{});

			writeText(finishLayer, 21, new char[]
			{});

			writeText(finishLayer, 22, new char[]
			{});

			writeText(finishLayer, 23, new char[]
			{});

			writeText(finishLayer, 24, new char[]
			{});

			writeText(finishLayer, 25, new char[]
			{});

			writeText(finishLayer, 26, new char[]
			{});

			writeText(finishLayer, 27, new char[]
			{});

			writeText(finishLayer, 31, new char[]
			{});

			//Scroll map
			int screenHeight = getHeight();
			int screenWidth = getWidth();
			for(int scroll = -screenHeight; scroll < 256; scroll++)
			{
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int buttons = getKeyStates();
				if((buttons & FIRE_PRESSED) != 0)
				{
					//Break out of loop
					scroll = 10000;
				}
				else
				{
					layers.setViewWindow(0, scroll, screenWidth, screenHeight);

					layers.paint(g, (screenWidth / 2) - 56, 0);

					flushGraphics();
					try
					{
						Thread.sleep(80);
					}
					catch(Exception e)
					{
					}
				}
			}
		}

	}

	/**
	 * Shows the score, lets the player choose three initials, then merges them into the ten-entry
	 * table in the score record and updates highScore. run calls it only when the score beats
	 * highScore, the tenth entry, so the new entry always lands within the first ten slots.
	 */
	private void enterHighScore(int score)
	{
		Graphics g = getGraphics();

		//Create overlay
		TiledLayer highScoreOverlay = new TiledLayer(9, 8, fontImage, 8, 8);

		//Position overlay
		highScoreOverlay.setPosition(getWidth() / 2 - 36, getHeight() / 2 - 32);

		//Write text to layer
		writeText(highScoreOverlay, 0, new char[]
		{});
		writeText(highScoreOverlay, 1, new char[]
		{});
		char[] scoreArray = new char[]
		{ 32, 32, 32, 32 };
		// A zero score leaves the digit row blank. Only the last four digits are shown, so 12345
		// appears as 2345.
		if(score != 0)
		{
			scoreArray[0] = (char) (32 + 16 + ((score % 10000) / 1000));
			scoreArray[1] = (char) (32 + 16 + ((score % 1000) / 100));
			scoreArray[2] = (char) (32 + 16 + ((score % 100) / 10));
			scoreArray[3] = (char) (32 + 16 + (score % 10));
		}
		writeText(highScoreOverlay, 2, scoreArray);
		writeText(highScoreOverlay, 4, new char[]
		{});
		writeText(highScoreOverlay, 5, new char[]
		{});

		// Input letters
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int offset = 0;
		boolean closeRequested = false;
		// Each initial starts at code 65 and stays within 65 to 90: down steps forward, up steps
		// back, and both wrap around at the ends.
		byte[] initials = new byte[]
		{
			65, 65, 65
		};
		while(closeRequested == false)
		{
			// Read keys
			int buttons = getKeyStates();

			if((buttons & DOWN_PRESSED) != 0)
			{
				initials[offset]++;
				if(initials[offset] > 90)
				{
					initials[offset] = 65;
				}
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				initials[offset]--;
				if(initials[offset] < 65)
				{
					initials[offset] = 90;
				}
			}
			else if((buttons & LEFT_PRESSED) != 0)
			{
				// Left and right move the cursor across the three slots, wrapping from 0 to 2 and
				// back.
				offset--;
			}
			else if((buttons & RIGHT_PRESSED) != 0)
			{
				offset++;
			}
			if(offset < 0)
			{
				offset = 2;
			}
			else if(offset > 2)
			{
				offset = 0;
			}
			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				closeRequested = true;
			}

			// The initials go in columns 0, 2 and 4 of row 7, and the row is rewritten on every
			// pass so the latest change is painted.
			writeText(highScoreOverlay, 7, new char[]
			{ (char) initials[0], 32, (char) initials[1], 32, (char) initials[2], 32, 32, 32, 32 });

			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			switch(offset)
			{
				case 0:
					// Box x is width/2 - 38 + 16 × offset, two pixels left of the letter at
					// width/2 - 36 + 16 × offset. Box y is height/2 + 22, two pixels above row 7
					// at height/2 + 24, so the 10-pixel box frames the 8-pixel letter.
					g.drawRect(getWidth() / 2 - 40 - 6 + 8, getHeight() / 2 - 28 - 6 + 56, 10, 10);
					break;
				case 1:
					g.drawRect(getWidth() / 2 - 40 - 6 + 24, getHeight() / 2 - 28 - 6 + 56, 10, 10);
					break;
				case 2:
					g.drawRect(getWidth() / 2 - 40 - 6 + 40, getHeight() / 2 - 28 - 6 + 56, 10, 10);
					break;
			}

			highScoreOverlay.paint(g);

			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
			}
		}

		//Shift high scores
		try
		{
			// Builds 11 slots. Until the new entry is placed, slot count copies entry count; after
			// that it copies entry count - 1, so every later entry moves down one place, and the
			// 11th slot is dropped when the record is written back.
			boolean scoreWritten = false;
			byte[][] namesArray = new byte[3][11];
			int[] scoresArray = new int[11];
			byte[] highScoreArray = recordStore.getRecord(scoreRecordId);
			for(int count = 0; count < 11; count++)
			{
				byte[] tempArray = new byte[3];
				tempArray[0] = 0;
				tempArray[1] = 0;
				tempArray[2] = 0;
				int currentScore = 0;
				if(scoreWritten != false)
				{
					tempArray[0] = highScoreArray[1 + (count - 1) * 5];
					tempArray[1] = highScoreArray[2 + (count - 1) * 5];
					tempArray[2] = highScoreArray[3 + (count - 1) * 5];
					currentScore = (255 & highScoreArray[4 + (count - 1) * 5]) * 256 + (255 & highScoreArray[5 + (count - 1) * 5]);
				}
				else
				{
					tempArray[0] = highScoreArray[1 + count * 5];
					tempArray[1] = highScoreArray[2 + count * 5];
					tempArray[2] = highScoreArray[3 + count * 5];
					currentScore = (255 & highScoreArray[4 + count * 5]) * 256 + (255 & highScoreArray[5 + count * 5]);
				}
				// The strict less-than keeps an equal score above the new one. Example: with a
				// table of 900, 800, 700 and a score of 850, slot 0 keeps 900; at count 1 the new
				// entry fills slot 1, count jumps to 2 and 800 goes into slot 2; the next pass
				// reads entry 2 (700) into slot 3.
				if(currentScore < score && scoreWritten == false)
				{
					namesArray[0][count] = initials[0];
					namesArray[1][count] = initials[1];
					namesArray[2][count] = initials[2];
					scoresArray[count] = score;
					scoreWritten = true;
					count++;
				}
				namesArray[0][count] = tempArray[0];
				namesArray[1][count] = tempArray[1];
				namesArray[2][count] = tempArray[2];
				scoresArray[count] = currentScore;
			}
			byte[] newHighScoreArray = new byte[51];
			newHighScoreArray[0] = 1;
			for(int recordPos = 0; recordPos < 10; recordPos++)
			{
				newHighScoreArray[1 + recordPos * 5] = namesArray[0][recordPos];
				newHighScoreArray[2 + recordPos * 5] = namesArray[1][recordPos];
				newHighScoreArray[3 + recordPos * 5] = namesArray[2][recordPos];
				// Splits the score into two bytes: 1234 gives 4 and 210, and the cast stores 210
				// as -46, which readers undo with 255 &. Only the low 16 bits survive the round
				// trip.
				int mostSignificantByte = scoresArray[recordPos] / 256;
				int leastSignificantByte = scoresArray[recordPos] % 256;
				newHighScoreArray[4 + recordPos * 5] = (byte) mostSignificantByte;
				newHighScoreArray[5 + recordPos * 5] = (byte) leastSignificantByte;
			}
			// The new tenth entry becomes the score the player must beat to enter the table.
			highScore = scoresArray[9];
			recordStore.setRecord(scoreRecordId, newHighScoreArray, 0, 51);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Reads the score record and shows ten rows of initials with a four-digit score, then waits
	 * for fire or the pause key.
	 */
	private void showHighScores()
	{
		Graphics g = getGraphics();
		{
			// Create layer
			TiledLayer highScoresLayer = new TiledLayer(9, 12, fontImage, 8, 8);
			byte[] highscores = new byte[]
			{};
			try
			{
				highscores = recordStore.getRecord(scoreRecordId);
			}
			catch(Exception e)
			{
			}
			// Write text to layer
			writeText(highScoresLayer, 0, new char[]
			{});
			for(int count = 0; count < 10; count++)
			{
				char[] charArray = new char[]
				{ 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				// Entry count begins at byte 1 + 5 × count: three initials followed by the two
				// score bytes. A zero score leaves the digits blank.
				charArray[0] = (char) highscores[1 + count * 5];
				charArray[1] = (char) highscores[2 + count * 5];
				charArray[2] = (char) highscores[3 + count * 5];
				// This local hides the field of the same name, so the field is not changed here.
				int highScore = (255 & highscores[4 + count * 5]) * 256 + (255 & highscores[5 + count * 5]);
				if(highScore != 0)
				{
					charArray[5] = (char) (32 + 16 + ((highScore % 10000) / 1000));
					charArray[6] = (char) (32 + 16 + ((highScore % 1000) / 100));
					charArray[7] = (char) (32 + 16 + ((highScore % 100) / 10));
					charArray[8] = (char) (32 + 16 + (highScore % 10));
				}
				writeText(highScoresLayer, count + 2, charArray);
			}
			boolean closeRequested = false;
			// Button state
			int buttons;

			int screenWidth = getWidth();
			int screenHeight = getHeight();
			highScoresLayer.setPosition(screenWidth / 2 - 36, screenHeight / 2 - 48);
			while(closeRequested == false)
			{

				// Read buttons
				buttons = getKeyStates();
				// Handle buttons
				if((buttons & FIRE_PRESSED) != 0)
				{
					closeRequested = true;
				}
				if(pauseRequested == true)
				{
					pauseRequested = false;
					closeRequested = true;
				}

				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				highScoresLayer.paint(g);
				flushGraphics();

				try
				{
					Thread.sleep(300);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Runs on the platform's event thread. The star and pound keys only raise pauseRequested, and
	 * the game thread acts on it at its next poll.
	 */
	public final void keyPressed(int keyCode)
	{
		// '*' key
		if(keyCode == KEY_STAR)
		{
			pauseRequested = true;
		}
		// '#' key
		if(keyCode == KEY_POUND)
		{
			pauseRequested = true;
		}
	}

	/**
	 * Returns the chosen index, 0 to 5, once fire is pressed; run maps 0 to level select, 1 to new
	 * game, 2 to options, 3 to gallery, 4 to high scores and 5 to quit. This screen does not check
	 * the pause key.
	 */
	private int showMainMenu()
	{
		Graphics g = getGraphics();
		// Get screen width and height
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		// Set drawing color to black
		g.setColor(0x00000000);

		// Create main menu layer
		TiledLayer mainmenuLayer = new TiledLayer(10, 11, fontImage, 8, 8);
		mainmenuLayer.setPosition(screenWidth / 2 - 40, screenHeight / 2 - 44);
		// Write text to layer
		writeText(mainmenuLayer, 0, new char[]
		{});
		writeText(mainmenuLayer, 2, new char[]
		{});
		writeText(mainmenuLayer, 4, new char[]
		{});
		writeText(mainmenuLayer, 6, new char[]
		{});
		writeText(mainmenuLayer, 8, new char[]
		{});
		writeText(mainmenuLayer, 10, new char[]
		{});

		// Selected option
		int selected = 0;

		// Button state
		int buttons;

		// Loop until user selects a submenu or quit

		boolean closeRequested = false;
		while(closeRequested == false)
		{
			// Read keys
			buttons = getKeyStates();
			if((buttons & DOWN_PRESSED) != 0)
			{
				selected++;
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				selected--;
			}

			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				closeRequested = true;
			}

			if(selected < 0)
			{
				selected = 5;
			}
			else if(selected > 5)
			{
				selected = 0;
			}

			// Clear screen
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Paint selector
			g.setColor(0xFFFFFF);
			// The box steps 16 pixels per entry, matching text rows 0, 2, ..., 10 of the layer
			// placed at height/2 - 44.
			g.drawRect(screenWidth / 2 - 40 - 5, screenHeight / 2 - 44 - 5 + (16 * selected), 90, 16);

			// Paint main menu text
			mainmenuLayer.paint(g);

			// Flush backbuffer to screen
			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
			}
		}
		return selected;
	}

	/**
	 * Loads the level for selectedLevel, runs the frame loop until running is cleared, then closes
	 * the music and returns gameResult for run to act on.
	 */
	private int playLevel()
	{
		Graphics g = getGraphics();
		running = true;
		gameResult = 0;
		// A selectedLevel outside 1 to 15 matches no case and loads nothing.
		switch(selectedLevel)
		{
			case 1:
				loadLevel("levels/1.lvl");
				break;
			case 2:
				loadLevel("levels/2.lvl");
				break;
			case 3:
				loadLevel("levels/3.lvl");
				break;
			case 4:
				loadLevel("levels/4.lvl");
				break;
			case 5:
				loadLevel("levels/5.lvl");
				break;
			case 6:
				loadLevel("levels/6.lvl");
				break;
			case 7:
				loadLevel("levels/7.lvl");
				break;
			case 8:
				loadLevel("levels/8.lvl");
				break;
			case 9:
				loadLevel("levels/9.lvl");
				break;
			case 10:
				loadLevel("levels/10.lvl");
				break;
			case 11:
				loadLevel("levels/11.lvl");
				break;
			case 12:
				loadLevel("levels/12.lvl");
				break;
			case 13:
				loadLevel("levels/13.lvl");
				break;
			case 14:
				loadLevel("levels/14.lvl");
				break;
			case 15:
				loadLevel("levels/15.lvl");
				break;
		}
		// Game Loop
		while(running)
		{
			// When was this frame starting?
			long frameStarted = System.currentTimeMillis();

			// Game world
			if(worldRunning == true)
			{
				// The accumulator grows by 50 each frame and drops to 0 on each draw, so it counts
				// frames since the last draw in 50 ms units.
				drawAccumulator += 50;
				updateWorld();
				readInput();

				//Draw screen
				if(frameLag > 0 || (frameLag > -10 && drawAccumulator >= 100) || (frameLag > -20 && drawAccumulator >= 150) || drawAccumulator >= 200)
				{
					// Drawing is thinned out when frames run long. With frameLag above 0 every
					// frame is drawn; from -9 to 0 every second frame; from -19 to -10 every
					// third; below that every fourth, because the accumulator reaches 100, 150 or
					// 200 after 2, 3 or 4 frames.
					drawHud(g);
					drawAccumulator = 0;
				}
			}
			// How long did it take the frame?
			long frameTook = System.currentTimeMillis() - frameStarted;
			// timeLeft holds the time the frame took. A frame under 50 ms sleeps for the rest, so
			// 20 ms of work sleeps 30 ms.
			int timeLeft = (int) frameTook;
			// Early frames raise frameLag and late ones lower it, so it holds the running balance.
			// Starting at 100, it allows 100 more late frames than early ones before any draw is
			// skipped.
			if(timeLeft < 50)
			{
				//Wait to keep steady 20 FPS
				frameLag += 1;
				try
				{
					Thread.sleep(50 - timeLeft);
				}
				catch(InterruptedException e)
				{
					// An interrupted sleep ends the level.
					stopLoop();
				}
			}
			else
			{
				frameLag -= 1;
			}
		}

		if(musicPlayer != null)
		{
			musicPlayer.close();
		}
		return gameResult;
	}

	/**
	 * Shows a scrollable text page next to animated sprites. Up and down move it 5 pixels per 50
	 * ms pass, and fire or the pause key closes it. Any exception, including a failed image load,
	 * also closes it through the outer catch.
	 */
	private void showGallery()
	{
		Graphics g = getGraphics();
		{
			//Layers
			LayerManager lm = new LayerManager();

			//Create layer
			TiledLayer galleryLayer = new TiledLayer(12, 47, fontImage, 8, 8);
			// The text sits 40 pixels right of the sprites, which all stand at x 0 to 9.
			galleryLayer.setPosition(40, 0);
			lm.append(galleryLayer);

			// Get screen width and height
			int screenWidth = getWidth();
			int screenHeight = getHeight();

			// Write text to layer
			writeText(galleryLayer, 1, new char[]
			{});

			writeText(galleryLayer, 3, new char[]
			{});
			writeText(galleryLayer, 7, new char[]
			{});
			writeText(galleryLayer, 9, new char[]
			{});
			writeText(galleryLayer, 10, new char[]
			{});

			writeText(galleryLayer, 13, new char[]
			{});
			writeText(galleryLayer, 15, new char[]
			{});
			writeText(galleryLayer, 16, new char[]
			{});

			writeText(galleryLayer, 19, new char[]
			{});
			writeText(galleryLayer, 21, new char[]
			{});
			writeText(galleryLayer, 22, new char[]
			{});

			writeText(galleryLayer, 25, new char[]
			{});
			writeText(galleryLayer, 27, new char[]
			{});
			writeText(galleryLayer, 28, new char[]
			{});

			writeText(galleryLayer, 31, new char[]
			{});
			writeText(galleryLayer, 33, new char[]
			{});
			writeText(galleryLayer, 34, new char[]
			{});

			writeText(galleryLayer, 37, new char[]
			{});
			writeText(galleryLayer, 39, new char[]
			{});
			writeText(galleryLayer, 40, new char[]
			{});

			writeText(galleryLayer, 43, new char[]
			{});
			writeText(galleryLayer, 45, new char[]
			{});
			writeText(galleryLayer, 46, new char[]
			{});

			try
			{
				//Player
				Sprite azetec = new Sprite(Image.createImage("/characters/player.png"), 32, 32);
				azetec.setFrameSequence(new int[]
				{ 24, 25, 26, 27 });
				azetec.setPosition(0, 4);
				lm.append(azetec);

				//Crosshair
				Sprite crosshair = new Sprite(Image.createImage("/interface/aimer.png"), 32, 32);
				crosshair.setPosition(0, 56);
				lm.append(crosshair);

				//Box
				Sprite box = new Sprite(Image.createImage("/sprites/box.png"), 32, 32);
				box.setPosition(0, 102);
				box.setFrameSequence(new int[]
				{ 0, 1, 2, 3, 4 });
				lm.append(box);

				//Health kit
				Sprite health = new Sprite(Image.createImage("/sprites/medkit.png"), 16, 16);
				health.setPosition(8, 160);
				lm.append(health);

				//Panel
				Sprite panel = new Sprite(Image.createImage("/sprites/panels.png"), 16, 32);
				panel.setPosition(8, 198);
				panel.setFrameSequence(new int[]
				{ 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 });
				lm.append(panel);

				//Keys
				Sprite keys = new Sprite(Image.createImage("/sprites/keycards.png"), 16, 16);
				keys.setPosition(9, 257);
				keys.setFrameSequence(new int[]
				{ 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2 });
				lm.append(keys);

				//Siren
				Sprite siren = new Sprite(Image.createImage("/sprites/larm-2.png"), 16, 16);
				siren.setPosition(8, 302);
				siren.setFrameSequence(new int[]
				{ 0, 1, 2, 3 });
				lm.append(siren);

				//Camera
				Sprite camera = new Sprite(Image.createImage("/sprites/kamera.png"), 32, 32);
				camera.setPosition(0, 345);
				camera.setFrameSequence(new int[]
				{ 0, 1 });
				lm.append(camera);

				//Counter
				int counter = 0;

				//Scroll offset
				int scroll = 0;
				boolean closeRequested = false;
				while(closeRequested == false)
				{
					//Read keys
					int buttons = getKeyStates();
					if((buttons & DOWN_PRESSED) != 0)
					{
						scroll = scroll + 5;
					}
					else if((buttons & UP_PRESSED) != 0)
					{
						scroll = scroll - 5;
					}
					//Stop
					if((buttons & FIRE_PRESSED) != 0)
					{
						closeRequested = true;
					}
					if(pauseRequested == true)
					{
						pauseRequested = false;
						closeRequested = true;
					}
					//Prevent going beyond top
					if(scroll < 0)
					{
						scroll = 0;
					}
					else if(scroll > (384 - screenHeight))
					{
						// Clamps to 384 - screenHeight so the end of the page stays on screen; on
						// a screen taller than 384 pixels, Math.max keeps the limit at 0.
						scroll = Math.max(0, (384 - screenHeight));
					}
					//Paint
					g.setColor(0x00000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					lm.setViewWindow(0, scroll, screenWidth, screenHeight);
					lm.paint(g, (screenWidth / 2) - 64, 0);

					// Sprites advance one frame every fourth 50 ms pass, which is 200 ms per
					// frame; the repeated indices in the panel and key sequences hold each image
					// for several steps.
					if(counter % 4 == 0)
					{
						azetec.nextFrame();
						box.nextFrame();
						panel.nextFrame();
						siren.nextFrame();
						camera.nextFrame();
						keys.nextFrame();
					}
					counter++;

					flushGraphics();

					// This sleep has no inner try, so an interruption drops into the outer catch
					// and closes the gallery.
					Thread.sleep(50);
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	/**
	 * Scrolls a 93-row layer one pixel every 50 ms and offers no skip. The loop runs from
	 * -screenHeight to 735, which on a 160-pixel screen is 896 steps, about 45 seconds.
	 */
	private void scrollCredits()
	{
		Graphics g = getGraphics();
		{
			//Create layer
			TiledLayer creditsLayer = new TiledLayer(14, 93, fontImage, 8, 8);

			//Create layer manager
			LayerManager layers = new LayerManager();

			//Add layers
			layers.append(creditsLayer);

			//Get screen width and height
			int screenWidth = getWidth();
			int screenHeight = getHeight();

			//Write text to layer

			writeText(creditsLayer, 4, new char[]
			{});

			writeText(creditsLayer, 5, new char[]
			{});

			writeText(creditsLayer, 7, new char[]
			{});

			writeText(creditsLayer, 8, new char[]
			{});

			writeText(creditsLayer, 13, new char[]
			{});
			writeText(creditsLayer, 15, new char[]
			{});
			writeText(creditsLayer, 16, new char[]
			{});

			writeText(creditsLayer, 21, new char[]
			{});
			writeText(creditsLayer, 23, new char[]
			{});
			writeText(creditsLayer, 24, new char[]
			{});

			writeText(creditsLayer, 26, new char[]
			{});
			writeText(creditsLayer, 27, new char[]
			{});
			writeText(creditsLayer, 29, new char[]
			{});
			writeText(creditsLayer, 30, new char[]
			{});

			writeText(creditsLayer, 35, new char[]
			{});
			writeText(creditsLayer, 37, new char[]
			{});
			writeText(creditsLayer, 38, new char[]
			{});

			writeText(creditsLayer, 43, new char[]
			{});
			writeText(creditsLayer, 45, new char[]
			{});
			writeText(creditsLayer, 46, new char[]
			{});

			writeText(creditsLayer, 48, new char[]
			{});
			writeText(creditsLayer, 49, new char[]
			{});

			writeText(creditsLayer, 51, new char[]
			{});
			writeText(creditsLayer, 52, new char[]
			{});

			writeText(creditsLayer, 54, new char[]
			{});
			writeText(creditsLayer, 55, new char[]
			{});

			writeText(creditsLayer, 57, new char[]
			{});
			writeText(creditsLayer, 58, new char[]
			{});

			writeText(creditsLayer, 63, new char[]
			{});
			writeText(creditsLayer, 65, new char[]
			{});
			writeText(creditsLayer, 66, new char[]
			{});

			writeText(creditsLayer, 71, new char[]
			{});
			writeText(creditsLayer, 73, new char[]
			{});
			writeText(creditsLayer, 74, new char[]
			{});

			writeText(creditsLayer, 76, new char[]
			{});
			writeText(creditsLayer, 77, new char[]
			{});

			writeText(creditsLayer, 79, new char[]
			{});
			writeText(creditsLayer, 80, new char[]
			{});

			writeText(creditsLayer, 85, new char[]
			{});

			writeText(creditsLayer, 90, new char[]
			{});
			writeText(creditsLayer, 91, new char[]
			{});
			writeText(creditsLayer, 92, new char[]
			{});

			//Scroll map
			for(int count = -screenHeight; count < 736; count++)
			{
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				layers.setViewWindow(0, count, screenWidth, screenHeight);
				layers.paint(g, (screenWidth / 2) - 56, 0);
				flushGraphics();
				try
				{
					Thread.sleep(50);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Fire on the first option cycles the difficulty, on the second it toggles music, and on the
	 * third it saves both values with unlockedLevel to the settings record. The pause key returns
	 * at once, so the new values stay in memory but are not saved.
	 */
	private void showOptions()
	{
		Graphics g = getGraphics();
		// Get screen width and height
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		// Set drawing color to black
		g.setColor(0x00000000);

		// Create options layer
		TiledLayer optionsLayer = new TiledLayer(10, 7, fontImage, 8, 8);
		optionsLayer.setPosition(getWidth() / 2 - 40, getHeight() / 2 - 28);
		// Write text to layer
		writeText(optionsLayer, 0, new char[]
		{});

		writeText(optionsLayer, 3, new char[]
		{});

		writeText(optionsLayer, 6, new char[]
		{});

		// Selected option
		int selected = 0;

		// Button state
		int buttons;

		// Loop until user selects a submenu or quit

		boolean closeRequested = false;
		while(closeRequested == false)
		{
			// Show current difficulty
			if(difficulty == 0)
			{
				writeText(optionsLayer, 1, new char[]
				{ 69, 65, 83, 89, 32, 32, 32, 32, 32, 32 });
			}
			else if(difficulty == 1)
			{
				writeText(optionsLayer, 1, new char[]
				{ 77, 69, 68, 73, 85, 77, 32, 32, 32, 32 });
			}
			else if(difficulty == 2)
			{
				writeText(optionsLayer, 1, new char[]
				{ 72, 65, 82, 68, 32, 32, 32, 32, 32, 32 });
			}
			else if(difficulty == 3)
			{
				writeText(optionsLayer, 1, new char[]
				{ 73, 78, 83, 65, 78, 69, 32, 32, 32, 32 });
			}

			// Show current music setting
			if(musicEnabled)
			{
				writeText(optionsLayer, 4, new char[]
				{ 69, 78, 65, 66, 76, 69, 68, 32, 32, 32 });
			}
			else
			{
				writeText(optionsLayer, 4, new char[]
				{ 68, 73, 83, 65, 66, 76, 69, 68, 32, 32 });
			}

			// Read keys
			buttons = getKeyStates();
			if((buttons & DOWN_PRESSED) != 0)
			{
				selected++;
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				selected--;
			}
			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				switch(selected)
				{
					case 0:
						// Difficulty 3 is reachable only when unlockedLevel is 15: from 2 it goes
						// to 3 and then 0; otherwise 2 wraps straight to 0. A stored 3 with fewer
						// levels unlocked steps to 1, since 4 % 3 = 1.
						if(unlockedLevel == 15)
						{
							difficulty = (difficulty + 1) % 4;
						}
						else
						{
							difficulty = (difficulty + 1) % 3;
						}
						break;
					case 1:
						// The change applies the next time playMusic is called; no track is
						// stopped here.
						musicEnabled = !musicEnabled;
						break;
					case 2:
						closeRequested = true;
						break;
				}
			}

			if(pauseRequested == true)
			{
				pauseRequested = false;
				return;
			}

			if(selected < 0)
			{
				selected = 2;
			}
			else if(selected > 2)
			{
				selected = 0;
			}

			// Clear screen
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Paint selector
			g.setColor(0xFFFFFF);
			switch(selected)
			{
				case 0:
					// Each value row sits under a label row, so the first two boxes are 24 pixels
					// tall and step 24 apart, while the last box covers one 16-pixel row.
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 - 28 - 5, 90, 24);
					break;
				case 1:
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 - 28 - 5 + 24, 90, 24);
					break;
				case 2:
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 - 28 - 5 + 48, 90, 16);
					break;
			}

			// Paint options text
			optionsLayer.paint(g);

			// Flush backbuffer to screen
			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
			}
		}
		// Same 4-byte layout the constructor reads: tag 0, difficulty, music flag, unlockedLevel.
		byte[] newSettings = new byte[]
		{ 0, (byte) difficulty, 0, (byte) unlockedLevel };
		if(musicEnabled)
		{
			newSettings[2] = 1;
		}
		try
		{
			recordStore.setRecord(settingsRecordId, newSettings, 0, 4);
		}
		catch(Exception e)
		{
		}
	}
	//Write text to a layer
	private static void writeText(TiledLayer layer, int line, char[] text)
	{
		//Write characters to layer
		for(int count = 0; count < text.length; count++)
		{
			// The tile index is the character code minus 31. A space (32) is tile 1, which leaves
			// tile 0 as the empty cell, and a digit d written as 48 + d becomes tile 17 + d. Text
			// fills the row from column 0, and text wider than the layer makes setCell throw.
			layer.setCell(count, line, text[count] - 31);
		}
		return;
	}

	/**
	 * Plays the victory track once and offers two choices. It returns true for the first, so run
	 * moves on to the next level, and false for the second or the pause key, so run ends the game
	 * after a possible high-score entry.
	 */
	private boolean showLevelComplete()
	{
		Graphics g = getGraphics();
		if(musicPlayer != null)
		{
			musicPlayer.close();
		}
		if(musicEnabled)
		{
			playMusic("/music/victory.mid", false);
		}
		// Get screen width and height
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		// Set drawing color to black
		g.setColor(0x00000000);

		// Create level complete layer
		TiledLayer levelCompleteLayer = new TiledLayer(10, 7, fontImage, 8, 8);
		levelCompleteLayer.setPosition(getWidth() / 2 - 40, getHeight() / 2 - 28);
		// Write text to layer
		writeText(levelCompleteLayer, 0, new char[]
		{});
		writeText(levelCompleteLayer, 1, new char[]
		{});
		writeText(levelCompleteLayer, 4, new char[]
		{});
		writeText(levelCompleteLayer, 6, new char[]
		{});

		// Selected option
		int selected = 0;

		// Button state
		int buttons;

		// Loop until user selects an option

		boolean closeRequested = false;
		while(closeRequested == false)
		{
			// Read keys
			buttons = getKeyStates();
			if((buttons & DOWN_PRESSED) != 0)
			{
				selected++;
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				selected--;
			}
			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				closeRequested = true;
			}
			if(pauseRequested == true)
			{
				pauseRequested = false;
				return false;
			}

			if(selected < 0)
			{
				selected = 1;
			}
			else if(selected > 1)
			{
				selected = 0;
			}

			// Clear screen
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Paint selector
			g.setColor(0xFFFFFF);
			switch(selected)
			{
				case 0:
					// The boxes at height/2 - 1 and height/2 + 15 frame text rows 4 and 6, which
					// sit at height/2 + 4 and height/2 + 20 with the layer at height/2 - 28.
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 + 4 - 5, 90, 16);
					break;
				case 1:
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 + 20 - 5, 90, 16);
					break;
			}

			// Paint text
			levelCompleteLayer.paint(g);

			// Flush backbuffer to screen
			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
			}
		}
		if(selected == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The same two-choice screen after a lost or quit level, but with the death track. True makes
	 * run replay the same level, because selectedLevel has not changed.
	 */
	private boolean showGameOver()
	{

		Graphics g = getGraphics();
		// Create game over layer
		TiledLayer gameOverLayer = new TiledLayer(14, 7, fontImage, 8, 8);
		if(musicPlayer != null)
		{
			musicPlayer.close();
		}
		if(musicEnabled)
		{
			playMusic("/music/death.mid", false);
		}
		// Get screen width and height
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		// Set drawing color to black
		g.setColor(0x00000000);

		gameOverLayer.setPosition(getWidth() / 2 - 40, getHeight() / 2 - 28);

		// Write text to layer
		writeText(gameOverLayer, 0, new char[]
		{});
		writeText(gameOverLayer, 1, new char[]
		{});
		writeText(gameOverLayer, 4, new char[]
		{});
		writeText(gameOverLayer, 6, new char[]
		{});

		// Selected option
		int selected = 0;

		// Button state
		int buttons;

		// Loop until user selects an option

		boolean closeRequested = false;
		while(closeRequested == false)
		{
			// Read keys
			buttons = getKeyStates();
			if((buttons & DOWN_PRESSED) != 0)
			{
				selected++;
			}
			else if((buttons & UP_PRESSED) != 0)
			{
				selected--;
			}
			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				closeRequested = true;
			}

			if(pauseRequested == true)
			{
				pauseRequested = false;
				return false;
			}

			if(selected < 0)
			{
				selected = 1;
			}
			else if(selected > 1)
			{
				selected = 0;
			}

			// Clear screen
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Paint selector
			g.setColor(0xFFFFFF);
			switch(selected)
			{
				case 0:
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 + 4 - 5, 90, 16);
					break;
				case 1:
					g.drawRect(getWidth() / 2 - 40 - 5, getHeight() / 2 + 20 - 5, 90, 16);
					break;
			}

			// Paint text
			gameOverLayer.paint(g);

			// Flush backbuffer to screen
			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
			}
		}
		if(selected == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * If selectedLevel is beyond unlockedLevel, records it as completed and saves the settings
	 * record; then advances selectedLevel either way. Finishing level 3 with unlockedLevel 2 saves
	 * 3 and moves to level 4, while replaying level 1 saves nothing. After level 15, selectedLevel
	 * becomes 16, which run treats as the end.
	 */
	private void unlockNextLevel()
	{
		if(unlockedLevel < selectedLevel)
		{
			unlockedLevel = selectedLevel;
			byte[] newSettings = new byte[]
			{ 0, (byte) difficulty, 0, (byte) unlockedLevel };
			if(musicEnabled)
			{
				newSettings[2] = 1;
			}
			try
			{
				recordStore.setRecord(settingsRecordId, newSettings, 0, 4);
			}
			catch(Exception e)
			{
			}
		}
		selectedLevel++;
	}

	/**
	 * Shows the title for selectedLevel until fire is pressed or time runs out. Each 300 ms pass
	 * adds 200 to time, so the screen closes after the 11th pass, about 3.3 seconds.
	 */
	private void showStageTitle()
	{
		Graphics g = getGraphics();
		// Create stage title layer
		TiledLayer stageTitleLayer = new TiledLayer(13, 3, fontImage, 8, 8);

		// Determine which title to show
		switch(selectedLevel)
		{
			case 1:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 65, 83, 83, 65, 85, 76, 84, 32, 32, 32, 32, 32 });
				break;
			case 2:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 66, 82, 69, 65, 67, 72, 32, 32, 32, 32, 32, 32 });
				break;
			case 3:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 83, 85, 66, 76, 69, 86, 69, 76, 32, 51, 32, 32 });
				break;
			case 4:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 82, 85, 83, 72, 32, 32, 32, 32, 32, 32, 32, 32 });
				break;
			case 5:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 82, 69, 65, 67, 84, 79, 82, 32, 32, 32, 32, 32 });
				break;
			case 6:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 84, 72, 69, 32, 67, 79, 77, 80, 76, 69, 88, 32 });
				break;
			case 7:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 66, 76, 73, 84, 90, 32, 32, 32, 32, 32, 32, 32 });
				break;
			case 8:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 83, 80, 65, 67, 69, 80, 79, 82, 84, 32, 32, 32 });
				break;
			case 9:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 84, 72, 69, 32, 71, 65, 85, 78, 84, 76, 69, 84 });
				break;
			case 10:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 65, 73, 82, 76, 79, 67, 75, 32, 32, 32, 32, 32 });
				break;
			case 11:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 70, 79, 82, 84, 82, 69, 83, 83, 32, 32, 32, 32 });
				break;
			case 12:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 77, 69, 76, 84, 68, 79, 87, 78, 32, 32, 32, 32 });
				break;
			case 13:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 67, 65, 82, 71, 79, 32, 66, 65, 89, 32, 32, 32 });
				break;
			case 14:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 84, 72, 69, 32, 67, 79, 82, 69, 32, 32, 32, 32 });
				break;
			case 15:
				writeText(stageTitleLayer, 0, new char[]
				{});
				writeText(stageTitleLayer, 2, new char[]
				{ 69, 83, 67, 65, 80, 69, 32, 32, 32, 32, 32, 32 });
				break;
		}

		// Loop until fire is pressed or the title times out
		boolean closeRequested = false;
		int time = 0;
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		stageTitleLayer.setPosition((screenWidth / 2) - 48, (screenHeight / 2) - 12);
		while(closeRequested == false)
		{

			// Read buttons
			int buttons = getKeyStates();
			// Handle buttons
			if((buttons & FIRE_PRESSED) != 0)
			{
				closeRequested = true;
			}

			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			stageTitleLayer.paint(g);

			// Flush backbuffer to screen
			flushGraphics();
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
			}
			time += 200;
			if(time > 2000)
			{
				closeRequested = true;
			}
		}
	}

	/**
	 * Game-thread body: the splash logos, then the main menu loop until index 5 is chosen, then
	 * the record store is closed and the midlet is told to finish.
	 */
	public final void run()
	{
		try
		{
			Runtime.getRuntime().gc();
			Graphics g = getGraphics();
			{
				//Fullscreen
				setFullScreenMode(true);

				Image studioLogo;
				Image gameLogo;

				studioLogo = Image.createImage("/interface/slxlogo.png");
				gameLogo = Image.createImage("/interface/mclogo.png");

				//Get screen width and height
				int screenWidth = getWidth();
				int screenHeight = getHeight();

				//Show startup screens
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(studioLogo, (screenWidth / 2) - (studioLogo.getWidth() / 2), (screenHeight / 2) - (studioLogo.getHeight() / 2), 0);
				flushGraphics();
				// The studio logo stays for 2 s, a blank screen for 0.5 s, and the game logo for 3
				// s.
				Thread.sleep(2000);
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				flushGraphics();
				Thread.sleep(500);
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(gameLogo, (screenWidth / 2) - (gameLogo.getWidth() / 2), (screenHeight / 2) - (gameLogo.getHeight() / 2), 0);
				flushGraphics();
				Thread.sleep(3000);

				Runtime.getRuntime().gc();
			}
		}
		catch(Exception e)
		{
		}

		//Selected menu entry
		int index = 0;

		//Repeat main menu
		while(index != 5)
		{
			Runtime.getRuntime().gc();
			//Show main menu
			index = showMainMenu();
			
			//Start new game
			boolean isNew = false;
			switch(index)
			{
				// Case 1 has no break and falls into case 0 with isNew set, so new game and level
				// select share the play loop below.
				case 1:
					isNew = true;
				case 0:
					//Reset score
					LevelLoader.score = 0;
					killCount = 0;
					//Play game until end reached
					boolean keepPlaying = true;
					
					//Choose level
					boolean levelChosen = false;
					if(isNew)
					{
						// A new game starts at the first level not yet completed, capped at 15.
						selectedLevel = Math.min((unlockedLevel) + 1, 15);
						levelChosen = true;
					}
					else
					{
						levelChosen = chooseLevel();
					}

					// Each pass plays selectedLevel once and stops when keepPlaying is false. A
					// result of 1 can retry the same level; a result of 2 moves on through
					// unlockNextLevel.
					while(levelChosen == true)
					{
						if(keepPlaying == false)
						{
							break;
						}
						//Show story intro
						if(selectedLevel == 1)
						{
							// Shown whenever level 1 is about to be played, retries included.
							scrollIntro();
						}

						//Show stage title
						showStageTitle();

						//Play game
						switch(playLevel())
						{
							// After a loss the score and counter are reset even if the player
							// retries, so a retry starts from 0.
							case 1:
								//Game over
								if(LevelLoader.score > highScore)
								{
									enterHighScore(LevelLoader.score);
								}
								keepPlaying = showGameOver();
								LevelLoader.score = 0;
								killCount = 0;
								break;
							case 2:
								//Levels 1 to 14
								if(selectedLevel < 15)
								{
									if(showLevelComplete())
									{
										keepPlaying = true;
										unlockNextLevel();
									}
									else
									{
										if(LevelLoader.score > highScore)
										{
											enterHighScore(LevelLoader.score);
										}
										LevelLoader.score = 0;
										killCount = 0;
										keepPlaying = false;
									}
								}
								//Player finished all levels
								else
								{
									// Level 15 has no completion screen: selectedLevel becomes 16
									// and the check below shows the ending.
									unlockNextLevel();
									keepPlaying = true;
								}
						}
						//Show credits and outro
						if(selectedLevel > 15)
						{
							// The outro and credits play, then the last chance at a high-score
							// entry, and the menu comes back.
							scrollOutro();
							scrollCredits();
							if(LevelLoader.score > highScore)
							{
								enterHighScore(LevelLoader.score);
							}
							keepPlaying = false;
						}
					}
					break;
				case 4:
					showHighScores();
					break;
				case 3:
					showGallery();
					break;
				case 2:
					showOptions();
					break;
			}
		}
		//Attempt to close recordStore
		try
		{
			// Closing can fail if the constructor never opened the store; the error is ignored so
			// that notifyDestroyed is still reached.
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
		}
		// Quit game
		midlet.notifyDestroyed();
	}

	/**
	 * Advances LevelLoader by 50, the same figure as the frame length in ms, and moves killCount
	 * one step toward LevelLoader.score per frame, so a jump from 0 to 10 takes 10 frames to show
	 * on the HUD.
	 */
	private void updateWorld()
	{
		LevelLoader.update(50);
		if(killCount < LevelLoader.score)
		{
			killCount++;
		}
	}

	/**
	 * Sets player.facing to the keypad digit around 5 in the pressed direction: 2 up, 8 down, 4
	 * left, 6 right, and 1, 3, 7, 9 for the diagonals. Diagonal pairs are tested first so they
	 * win; with no direction pressed the player stops walking.
	 */
	private void readInput()
	{
		int buttons = getKeyStates();
		//Movement direction
		if(((buttons & LEFT_PRESSED) != 0) && ((buttons & UP_PRESSED) != 0))
		{
			player.facing = 1;
			player.walking = true;
		}
		else if(((buttons & LEFT_PRESSED) != 0) && ((buttons & DOWN_PRESSED) != 0))
		{
			player.facing = 7;
			player.walking = true;
		}
		else if(((buttons & RIGHT_PRESSED) != 0) && ((buttons & UP_PRESSED) != 0))
		{
			player.facing = 3;
			player.walking = true;
		}
		else if(((buttons & RIGHT_PRESSED) != 0) && ((buttons & DOWN_PRESSED) != 0))
		{
			player.facing = 9;
			player.walking = true;
		}
		else if((buttons & DOWN_PRESSED) != 0)
		{
			player.facing = 8;
			player.walking = true;
		}
		else if((buttons & UP_PRESSED) != 0)
		{
			player.facing = 2;
			player.walking = true;
		}
		else if((buttons & LEFT_PRESSED) != 0)
		{
			player.facing = 4;
			player.walking = true;
		}
		else if((buttons & RIGHT_PRESSED) != 0)
		{
			player.facing = 6;
			player.walking = true;
		}
		else
		{
			player.walking = false;
		}
		//Fire
		if((buttons & FIRE_PRESSED) != 0)
		{
			// Firing holds only while the fire key is down in this frame's key state.
			player.firing = true;
		}
		else
		{
			player.firing = false;
		}

		// Pause is handled after the movement flags are set, so the pause menu opens mid-frame and
		// the world stays frozen until it returns.
		if(pauseRequested == true)
		{
			pauseRequested = false;
			showPauseMenu();
		}
	}

	/**
	 * Repaints the whole frame (level view, HUD images, health bar, weapon icon and both
	 * counters), then flushes.
	 */
	private void drawHud(Graphics graphics)
	{
		final int screenWidth = getWidth();
		final int screenHeight = getHeight();

		//Fill screen black
		graphics.setColor(0x00000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		//Game window clipping
		graphics.setClip(0, 16, getWidth(), getHeight());
		// The clip set just before keeps the level out of the top 16 pixels, where the HUD strip
		// goes, and is reset to the full screen before the HUD is drawn.
		LevelLoader.paint(graphics);
		graphics.setClip(0, 0, getWidth(), getHeight());

		//HUD image
		graphics.drawImage(hudLeftImage, 0, 0, 0);
		graphics.drawImage(hudRightImage, getWidth() - 44, 0, 0);

		//Draw status bar container
		graphics.setColor(90, 90, 90);
		graphics.drawLine(84, 14, getWidth() - 44, 14);
		if(player.hitPoints > 25)
		{
			graphics.setColor(15, 225, 15);
		}
		else
		{
			graphics.setColor(200, 15, 15);
		}
		// Bar length is hitPoints × 100 / 127, so 127 fills 100 pixels and 25 gives 19; at 25 or
		// below the bar is red.
		int length = player.hitPoints * 100 / 127;
		graphics.drawLine(0, 11, length, 11);
		graphics.drawLine(0, 12, length, 12);

		//Display weapon icon
		weaponIcon.setFrame(player.weaponType);
		weaponIcon.paint(graphics);

		//Draw ammo counter
		ammoLayer.setCell(0, 0, 32 - 15 + (LevelLoader.ammo % 1000) / 100);
		// Digit tiles are 17 + d, the same tiles writeText makes from 48 + d. Ammo 37 sets cells
		// 17, 20 and 24, and only the last three digits are shown.
		ammoLayer.setCell(1, 0, 32 - 15 + (LevelLoader.ammo % 100) / 10);
		ammoLayer.setCell(2, 0, 32 - 15 + LevelLoader.ammo % 10);
		ammoLayer.paint(graphics);

		//Draw kill and score counter
		killCountLayer.setCell(0, 0, 32 - 15 + (killCount % 10000) / 1000);
		// The kill counter shows the last four digits of killCount the same way.
		killCountLayer.setCell(1, 0, 32 - 15 + (killCount % 1000) / 100);
		killCountLayer.setCell(2, 0, 32 - 15 + (killCount % 100) / 10);
		killCountLayer.setCell(3, 0, 32 - 15 + killCount % 10);
		killCountLayer.paint(graphics);

		//Display backbuffer
		flushGraphics();
	}

	/**
	 * Only clears running; playLevel notices after its current frame, once any pause menu has
	 * returned.
	 */
	public final void stopLoop()
	{
		running = false;
	}

}
