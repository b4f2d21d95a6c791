/*
 * Loads one level from a binary resource into static state and then runs it. It builds four tile
 * layers from one tileset, a grid of solid tiles, and a grid of actors bucketed by tile row. After
 * that, each call to update moves the camera and advances nearby actors, effects and projectiles,
 * and paint draws them all. Every field is static, so the constructor must run before any static
 * method, and constructing again wipes the previous level. Other game code calls addActor,
 * tryMove, addProjectile, damageArea and the effect adders; update ends the level through the
 * canvas at the exit or when stateTimer passes 40.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Only the constructor and readLevel use an instance; every field is static and shared by the
 * whole game.
 */
public final class LevelLoader {
   /**
    * Live shots as Particle objects; update moves and removes them, and paint draws them after the
    * actors.
    */
   private static Vector projectiles;
   /**
    * Holds one Vector per index, each with the actors whose getY()/16 equals that index. addActor,
    * tryMove and removeActor keep each actor in the bucket for its current row, and paint, update
    * and damageArea scan only a band of rows.
    */
   public static Vector[] actorGrid;
   /**
    * Holds Puff and Flash effects; update drops each one once its finished flag is set.
    */
   private static Vector puffs;
   private static Vector debris;
   private static Random random;
   public static int mapWidth;
   public static int mapHeight;
   public static int cameraX;
   public static int cameraY;
   public static MetalCommandoCanvas screen;
   /**
    * Spawners are kept apart from actorGrid, and update ticks them only while no cutscene focus is
    * set.
    */
   private static Vector spawners;
   private static Popup overlay = null;
   /**
    * Door the camera pans to during a cutscene; while it is set, actors, spawners, effects and
    * projectiles are not updated.
    */
   private static Actor focus = null;
   private static Trap cutsceneSprite = null;
   /**
    * Reused each frame to collect finished puffs and debris, which are removed after the loop that
    * walks the list.
    */
   private static Vector scratch;
   /**
    * Projectiles to drop this frame, gathered while walking projectiles and removed once the walk
    * ends.
    */
   private static Vector pending;
   /**
    * Milliseconds left before the cutscene pan starts; update counts it down by delta.
    */
   private static int cutsceneTimer = 0;
   public static Vector actors;
   public static Hashtable doors;
   /**
    * Indexed [tileX][tileY] at the detail grid's size; true where the collision byte was 1.
    * tryMove and the projectile wall test read it.
    */
   public static boolean[][] solid;
   public static int score = 0;
   public static int ammo = 0;
   /**
    * Exit point in pixels, set by entity type 53 to its position plus 16; update ends the level
    * with result 2 once the player comes within 32 pixels of it.
    */
   public static int exitX = 365;
   public static int exitY = 48;
   /**
    * Zero means idle; once other code makes it nonzero, update adds one per frame and ends the
    * level with result 1 after it passes 40.
    */
   public static int stateTimer = 0;
   /**
    * Integer.MAX_VALUE is the hidden marker for the aimer.
    */
   public static int aimerX = Integer.MAX_VALUE;
   public static int aimerY = -1;
   private static Image aimerImage;
   private static Image projectileImage;
   private static TiledLayer groundLayer;
   private static TiledLayer groundDetailLayer;
   private static TiledLayer objectLayer;
   private static TiledLayer objectDetailLayer;
   public static Enemy player;
   public static boolean alarmRaised = false;

   /**
    * Clears each collection left from the previous level before dropping it and runs a collection,
    * then builds fresh collections and reads the level. A read failure propagates as an
    * IOException after the fresh collections are in place.
    */
   public LevelLoader(MetalCommandoCanvas canvas, Enemy player, String levelPath) throws IOException {
      if(projectiles != null) {
         projectiles.removeAllElements();
      }

      if(actorGrid != null) {
         for(int i = 0; i < actorGrid.length; ++i) {
            actorGrid[i].removeAllElements();
         }

         // readLevel rebuilds the grid at the new map's size.
         actorGrid = null;
      }

      if(puffs != null) {
         puffs.removeAllElements();
      }

      if(debris != null) {
         debris.removeAllElements();
      }

      if(spawners != null) {
         spawners.removeAllElements();
      }

      overlay = null;
      focus = null;
      cutsceneSprite = null;
      actors = null;
      if(scratch != null) {
         scratch.removeAllElements();
      }

      if(pending != null) {
         pending.removeAllElements();
      }

      if(doors != null) {
         doors.clear();
      }
      projectileImage = null;
      groundDetailLayer = null;
      objectDetailLayer = null;
      groundLayer = null;
      objectLayer = null;
      // The gc runs once the old layers and images are unreferenced and before the new level's
      // images are loaded.
      Runtime.getRuntime().gc();
      scratch = new Vector();
      pending = new Vector();
      actors = new Vector();
      random = new Random();
      projectileImage = Image.createImage("/sprites/fireball.png");
      aimerImage = ImageCache.loadImage(58);
      LevelLoader.player = player;
      projectiles = new Vector();
      puffs = new Vector();
      debris = new Vector();
      spawners = new Vector();
      doors = new Hashtable(20);
      screen = canvas;
      // Has to follow the collection setup above, because addActor and addSpawner put entities
      // into those collections while reading.
      this.readLevel(levelPath);
      // These are reset after readLevel, so the new level always starts with no cutscene, no end
      // countdown and the aimer hidden.
      ammo = 0;
      cutsceneTimer = 0;
      alarmRaised = false;
      aimerX = Integer.MAX_VALUE;
      aimerY = -1;
      stateTimer = 0;
      Runtime.getRuntime().gc();
   }

   /**
    * Layout: tile count, that many tileset indices, main grid size and cells, detail grid size and
    * cells, one collision byte per detail cell, then entity count and records. Any exception stops
    * reading and is thrown on as an IOException, so the constructor fails.
    */
   private void readLevel(String path) throws IOException {
      // getResourceAsStream returns null for a missing path; the first read then throws inside the
      // try and surfaces as an IOException, and the null check in finally skips close.
      InputStream resource = this.getClass().getResourceAsStream(path);
      try {
         DataInputStream stream = new DataInputStream(resource);
         // Every number in the file is one unsigned byte from 0 to 255, so a grid is at most 255
         // tiles on a side.
         int tileCount = stream.readUnsignedByte();
         int[] tileIds = new int[tileCount];

         for(int i = 0; i < tileCount; ++i) {
            tileIds[i] = stream.readUnsignedByte();
         }

         // Maps a tileset frame index to its 1-based slot in detailImage.
         Hashtable tileMap = new Hashtable(tileCount);
         int mapCols = stream.readUnsignedByte();
         int mapRows = stream.readUnsignedByte();
         // Pixel size of the main grid at 16 pixels per tile; 20 columns give 320.
         mapWidth = mapCols * 16;
         mapHeight = mapRows * 16;
         actorGrid = new Vector[mapHeight];

         int x;
         for(x = 0; x < mapHeight; ++x) {
            actorGrid[x] = new Vector();
         }

         Image tileset = Image.createImage("/tilesets/tileset2.png");
         Runtime.getRuntime().gc();
         // Height in whole tile rows, as the copy loop below fills them. With tileCount 20 and a
         // tileset 128 wide, 20 * 16 / 128 = 2, plus 1 gives 3 rows, or 48 pixels.
         Image detailImage = Image.createImage(tileset.getWidth(), (tileCount * 16 / tileset.getWidth() + 1) * 16);
         int tilesetWidth = tileset.getWidth();
         // Used only as a stamp: each listed frame is painted mirrored into detailImage.
         Sprite layer = new Sprite(tileset, 16, 16);

         // copy the tiles used by the level into a flipped tile image
         int y;
         for(y = 0; y < tileCount; ++y) {
            // Slot numbers start at 1 because TiledLayer treats cell 0 as empty.
            tileMap.put(new Integer(tileIds[y]), new Integer(y + 1));
            layer.setFrame(tileIds[y]);
            Graphics graphics = detailImage.getGraphics();
            int tileRow = y * 16 / tilesetWidth;
            // Each used tile is copied mirrored left to right into detailImage.
            layer.setTransform(Sprite.TRANS_MIRROR);
            // Places tile y at x = y*16 % width and at row y*16 / width of detailImage. With a
            // width of 128, tile 9 lands at x 16, y 16.
            layer.setPosition(y * 16 % tilesetWidth, tileRow * 16);
            layer.paint(graphics);
         }

         Runtime.getRuntime().gc();
         Runtime.getRuntime().gc();
         // The ground layers draw straight from the tileset and the object layers from the
         // mirrored copy in detailImage. All four take the main grid's size.
         groundLayer = new TiledLayer(mapCols, mapRows, tileset, 16, 16);
         groundDetailLayer = new TiledLayer(mapCols, mapRows, tileset, 16, 16);
         objectLayer = new TiledLayer(mapCols, mapRows, detailImage, 16, 16);
         objectDetailLayer = new TiledLayer(mapCols, mapRows, detailImage, 16, 16);

         for(y = 0; y < mapRows; ++y) {
            for(x = 0; x < mapCols; ++x) {
               // Bytes below 128 are tileset indices used directly as cells, and 0 leaves the cell
               // empty.
               int tileIndex = stream.readUnsignedByte();
               if(tileIndex < 128) {
                  groundLayer.setCell(x, y, tileIndex);
               } else {
                  // Bytes of 128 and up go through tileMap with the byte minus 129, which gives
                  // the 1-based slot in detailImage. If tileIds[0] is 2, byte 131 gives key 2 and
                  // cell 1. A key that is not in the map makes get return null, and the unboxing
                  // throws, which fails loading at the catch below.
                  objectLayer.setCell(x, y, ((Integer)tileMap.get(new Integer(tileIndex - 129))).intValue());
               }
            }
         }

         // The detail grid's size pair overwrites mapCols and mapRows. The collision grid below
         // takes this size, while the layers keep the main grid's size.
         mapCols = stream.readUnsignedByte();
         mapRows = stream.readUnsignedByte();

         // Detail cells follow the same byte rule as the main grid and fill the two detail layers.
         for(y = 0; y < mapRows; ++y) {
            for(x = 0; x < mapCols; ++x) {
               int detailIndex = stream.readUnsignedByte();
               if(detailIndex < 128) {
                  groundDetailLayer.setCell(x, y, detailIndex);
               } else {
                  objectDetailLayer.setCell(x, y, ((Integer)tileMap.get(new Integer(detailIndex - 129))).intValue());
               }
            }
         }

         Runtime.getRuntime().gc();
         solid = new boolean[mapCols][mapRows];

         for(y = 0; y < mapRows; ++y) {
            for(x = 0; x < mapCols; ++x) {
               // Only a byte equal to 1 marks a tile solid; any other value is open.
               solid[x][y] = stream.readUnsignedByte() == 1;
            }
         }

         Runtime.getRuntime().gc();
         // Each record is a type byte, x as two bytes, y as two bytes, then extra bytes that
         // depend on the type. Types not listed here read no extra bytes, so records of those
         // types must carry none or the stream falls out of step.
         int entityCount = stream.readUnsignedByte();

         for(y = 0; y < entityCount; ++y) {
            int type = stream.readUnsignedByte();
            // x is the first byte times 255 plus the second, so bytes 1 and 10 give 265; y is read
            // the same way.
            int posX = stream.readUnsignedByte() * 255 + stream.readUnsignedByte();
            int posY = stream.readUnsignedByte() * 255 + stream.readUnsignedByte();
            switch(type) {
            case 0:
               addActor(new Pickup(posX, posY, stream.readUnsignedByte()));
               break;
            case 1:
               addActor(new Destructible(7, posX, posY));
               break;
            case 8:
               addActor(new Lever(ImageCache.loadImage(53), posX, posY));
               break;
            case 9:
               addActor(new Lever(ImageCache.loadImage(54), posX, posY));
               break;
            case 11:
               addActor(new Destructible(14, posX, posY));
               break;
            case 12:
               addActor(new Destructible(15, posX, posY));
               break;
            case 13:
               addActor(new Destructible(16, posX, posY));
               break;
            case 14:
               addActor(new Explosion(posX, posY));
               break;
            case 15:
               addActor(new Destructible(17, posX, posY));
               break;
            case 16:
               addActor(new Destructible(18, posX, posY));
               break;
            case 17:
               addActor(new Patroller(posX, posY, stream.readUnsignedByte()));
               break;
            case 18:
               addActor(new KeyPickup(posX, posY, stream.readUnsignedByte()));
               break;
            case 19:
               addActor(new Flicker(posX, posY));
               break;
            case 21:
               addActor(new Bouncer(30, posX, posY));
               break;
            case 26:
               addActor(new HealthPickup(posX, posY));
               break;
            case 28:
               addActor(new Trap(posX, posY, stream.readUnsignedByte()));
               break;
            case 29:
               addActor(new Destructible(19, posX, posY));
               break;
            case 30:
               addActor(new Destructible(20, posX, posY));
               break;
            case 31:
               addActor(new Destructible(21, posX, posY));
               break;
            case 32:
               addActor(new Destructible(22, posX, posY));
               break;
            case 33:
               addActor(new Destructible(23, posX, posY));
               break;
            case 34:
               addActor(new Destructible(24, posX, posY));
               break;
            case 35:
               addActor(new Destructible(25, posX, posY));
               break;
            case 36:
               addActor(new Destructible(26, posX, posY));
               break;
            case 37:
               addActor(new Charger(posX, posY));
               break;
            case 40:
               addActor(new Destructible(28, posX, posY));
               break;
            case 43:
               // Java evaluates arguments left to right, so the two bytes are read in the order of
               // Door's parameters.
               addActor(new Door(posX, posY, stream.readUnsignedByte(), stream.readUnsignedByte()));
               break;
            case 45:
               // Types 45 to 47 read a mode byte. A 0 places one actor. Any other value reads an
               // interval byte scaled by 1000 (3 gives 3000) and a flag byte compared with 1, then
               // builds a spawner of kind 0, 1 or 2.
               if(stream.readUnsignedByte() == 0) {
                  addActor(new Gunner(posX, posY));
               } else {
                  addSpawner(new Spawner(posX, posY, 0, stream.readUnsignedByte() * 1000, stream.readUnsignedByte() == 1));
               }
               break;
            case 46:
               if(stream.readUnsignedByte() == 0) {
                  addActor(new Turret2(posX, posY));
               } else {
                  addSpawner(new Spawner(posX, posY, 1, stream.readUnsignedByte() * 1000, stream.readUnsignedByte() == 1));
               }
               break;
            case 47:
               if(stream.readUnsignedByte() == 0) {
                  addActor(new Tank(posX, posY));
               } else {
                  addSpawner(new Spawner(posX, posY, 2, stream.readUnsignedByte() * 1000, stream.readUnsignedByte() == 1));
               }
               break;
            case 48:
               addActor(new Turret(posX, posY));
               break;
            case 49:
               addActor(new Turret3(posX, posY));
               break;
            case 50:
               addActor(new Walker(posX, posY));
               break;
            case 51:
               addActor(new Worker(posX, posY));
               break;
            case 52:
               // The player is not added to actorGrid here; it only gets its position.
               player.setPosition(posX, posY);
               break;
            case 53:
               exitX = posX + 16;
               exitY = posY + 16;
            }
         }
      } catch (Exception e) {
         // Every failure, including a short file or a tile key missing from tileMap, is rethrown
         // with the path in the message.
         throw new IOException(path + ": " + e);
      } finally {
         if(resource != null) {
            resource.close();
         }
      }

   }

   /**
    * Ticks each spawner once with Integer.MAX_VALUE as the elapsed time, where update passes the
    * frame delta.
    */
   public static void updateSpawners() {
      int count = spawners.size();

      for(int i = 0; i < count; ++i) {
         ((Spawner)spawners.elementAt(i)).update(Integer.MAX_VALUE);
      }

   }

   /**
    * Java's % keeps the sign of nextInt, so the result lies between -(bound-1) and bound-1; a
    * bound of 0 throws ArithmeticException.
    */
   public static int nextRandom(int bound) {
      return random.nextInt() % bound;
   }

   /**
    * The actor goes into the bucket for its current row, so one at y 40 lands in index 2. Its
    * position must be set before the call, and its moves should go through tryMove to keep the
    * bucket right.
    */
   public static void addActor(Actor actor) {
      actorGrid[actor.getY() / 16].addElement(actor);
   }

   private static void addSpawner(Spawner spawner) {
      spawners.addElement(spawner);
   }

   /**
    * A second call while an overlay is showing is ignored; hideOverlay has to run first.
    */
   public static void showOverlay(Image image, int x, int y, int width, int height) {
      if(overlay == null) {
         overlay = new Popup(image, x, y, width, height);
      }

   }

   public static void hideOverlay() {
      overlay = null;
   }

   /**
    * Draws in this order: ground and object tiles, then actors, projectiles and puffs, then the
    * detail layers over them, then debris, aimer and overlay. Each sprite is shifted into screen
    * coordinates, painted and shifted back, so its world position survives the call.
    */
   public static void paint(Graphics graphics) {
      groundLayer.setPosition(-cameraX, -cameraY);
      groundLayer.paint(graphics);
      objectLayer.setPosition(-cameraX, -cameraY);
      objectLayer.paint(graphics);
      // Only actor rows from two above the camera to two below the screen bottom are drawn. With
      // cameraY 100 and a screen 320 high, that is rows 4 to 27.
      int count = Math.min(cameraY / 16 + screen.getHeight() / 16 + 2, actorGrid.length);

      for(int row = Math.max(cameraY / 16 - 2, 0); row < count; ++row) {
         int rowSize = actorGrid[row].size();

         for(int i = 0; i < rowSize; ++i) {
            Actor actor = (Actor)actorGrid[row].elementAt(i);
            if(actor.getX() >= cameraX - 32 || actor.getX() <= cameraX + screen.getWidth()) {
               actor.setPosition(actor.getX() - cameraX, actor.getY() - cameraY);
               actor.paint(graphics);
               actor.setPosition(actor.getX() + cameraX, actor.getY() + cameraY);
            }
         }
      }

      count = projectiles.size();

      int i;
      for(i = 0; i < count; ++i) {
         Sprite sprite = (Sprite)projectiles.elementAt(i);
         sprite.setPosition(sprite.getX() - cameraX, sprite.getY() - cameraY);
         sprite.paint(graphics);
         sprite.setPosition(sprite.getX() + cameraX, sprite.getY() + cameraY);
      }

      count = puffs.size();

      for(i = 0; i < count; ++i) {
         Puff puff = (Puff)puffs.elementAt(i);
         puff.setPosition(puff.getX() - cameraX, puff.getY() - cameraY);
         puff.paint(graphics);
         puff.setPosition(puff.getX() + cameraX, puff.getY() + cameraY);
      }

      groundDetailLayer.setPosition(-cameraX, -cameraY);
      groundDetailLayer.paint(graphics);
      objectDetailLayer.setPosition(-cameraX, -cameraY);
      objectDetailLayer.paint(graphics);
      count = debris.size();

      for(i = 0; i < count; ++i) {
         Explosion2 explosion = (Explosion2)debris.elementAt(i);
         explosion.setPosition(explosion.getX() - cameraX, explosion.getY() - cameraY);
         explosion.paint(graphics);
         explosion.setPosition(explosion.getX() + cameraX, explosion.getY() + cameraY);
      }

      // Integer.MAX_VALUE in aimerX means the aimer is hidden.
      if(aimerX != Integer.MAX_VALUE) {
         graphics.drawImage(aimerImage, aimerX, aimerY, 0);
      }

      if(overlay != null) {
         overlay.paint(graphics);
      }

   }

   /**
    * Plain shots: the same as addProjectileEx with explosive false.
    */
   public static void addProjectile(int x, int y, int velocityX, int velocityY, int damage, int type, boolean playerShot) {
      addProjectileEx(x, y, velocityX, velocityY, damage, type, playerShot, false);
   }

   public static void addProjectileEx(int x, int y, int velocityX, int velocityY, int damage, int type, boolean playerShot, boolean explosive) {
      Particle particle = new Particle(projectileImage, type);
      particle.velocityX = velocityX;
      particle.velocityY = velocityY;
      particle.playerShot = playerShot;
      particle.damage = damage;
      particle.setPosition(x, y);
      // posX and posY start at the pixel position times 100, so a shot at x 10 starts with posX
      // 1000.
      particle.posX = x * 100;
      particle.posY = y * 100;
      particle.explosive = explosive;
      projectiles.addElement(particle);
   }

   public static void addPuff(int x, int y) {
      puffs.addElement(new Puff(x, y));
   }

   /**
    * Scans the rows within five of the centre's row. Distance is measured from each actor's corner
    * (x+width, y+height) to (centerX+radius, centerY+radius); radius 20 gives radiusSq 400, so an
    * actor is hit when that distance is under 20. The player takes screen.difficulty damage and
    * every other actor takes 6.
    */
   public static void damageArea(int centerX, int centerY, int radius) {
      int radiusSq = radius * radius;
      int endRow = Math.min(actorGrid.length, centerY / 16 + 5);

      for(int row = Math.max(0, centerY / 16 - 5); row < endRow; ++row) {
         for(int i = 0; i < actorGrid[row].size(); ++i) {
            Actor actor = (Actor)actorGrid[row].elementAt(i);
            int dx = actor.getX() + actor.getWidth() - centerX - radius;
            int dy = actor.getY() + actor.getHeight() - centerY - radius;
            if(dx * dx + dy * dy < radiusSq) {
               if(actor != player) {
                  actor.takeDamage(6);
               } else {
                  actor.takeDamage(screen.difficulty);
               }
            }
         }
      }

   }

   public static void addFlash(int x, int y) {
      puffs.addElement(new Flash(x, y));
   }

   private static void addDebris(int x, int y) {
      debris.addElement(new Explosion2(x, y));
   }

   /**
    * Hands the camera to a door. The trap sprite gets frame 0 once 500 ms or less remain on the
    * timer, and update then pans to the door.
    */
   public static void beginCutscene(Door door, Trap trap) {
      focus = door;
      aimerX = -1;
      // 800 ms of still camera before the pan. aimerX -1 (not MAX_VALUE) shows the
      // aimer.
      cutsceneTimer = 800;
      cutsceneSprite = trap;
   }

   /**
    * Runs one frame: overlay and end countdown, removal of actors out of view, then either the
    * normal step or the cutscene step, then camera easing and the exit test. An
    * ArrayIndexOutOfBoundsException anywhere in the frame skips the rest of it and clears every
    * projectile.
    */
   public static void update(int delta) {
      try {
         if(overlay != null) {
            overlay.tick(delta);
         }

         if(stateTimer != 0) {
            ++stateTimer;
            if(stateTimer > 40) {
               screen.gameResult = 1;
               screen.stopLoop();
            }
         }

         int x;
         int y;
         // Any actor in the actors list that is outside the view plus a 32-pixel margin is taken
         // out of actorGrid; it stays in actors.
         for(x = 0; x < actors.size(); ++x) {
            Actor actor = (Actor)actors.elementAt(x);
            if(actor.getX() < cameraX - 32 || actor.getX() > cameraX + screen.screenWidth || actor.getY() < cameraY - 32 || actor.getY() > cameraY + screen.getHeight()) {
               removeActor(actor);
            }
         }

         int targetX;
         int targetY;
         if(focus == null) {
            for(x = 0; x < spawners.size(); ++x) {
               ((Spawner)spawners.elementAt(x)).update(delta);
            }

            // Actors are updated up to six rows beyond the view above and below, wider than the
            // two rows paint draws, and only from 32 pixels left of the view to its right edge.
            int endRow = Math.min(cameraY / 16 + screen.getHeight() / 16 + 6, actorGrid.length);
            int minX = cameraX - 32;
            int maxX = cameraX + screen.screenWidth;

            for(y = Math.max(cameraY / 16 - 6, 0); y < endRow; ++y) {
               for(x = 0; x < actorGrid[y].size(); ++x) {
                  Actor actor = (Actor)actorGrid[y].elementAt(x);
                  if(actor.getX() >= minX && actor.getX() <= maxX) {
                     actor.update(delta);
                  }
               }
            }

            // Finished effects are collected first and removed afterwards, so the loop index stays
            // valid.
            scratch.removeAllElements();

            for(x = 0; x < puffs.size(); ++x) {
               Puff p = (Puff)puffs.elementAt(x);
               p.update(delta);
               if(p.finished) {
                  scratch.addElement(p);
               }
            }

            for(x = 0; x < scratch.size(); ++x) {
               puffs.removeElement(scratch.elementAt(x));
            }

            scratch.removeAllElements();

            for(x = 0; x < debris.size(); ++x) {
               Explosion2 e = (Explosion2)debris.elementAt(x);
               e.update(delta);
               if(e.finished) {
                  scratch.addElement(e);
               }
            }

            for(x = 0; x < scratch.size(); ++x) {
               debris.removeElement(scratch.elementAt(x));
            }

            pending.removeAllElements();
            int count = projectiles.size();

            // count is read before the loop, so projectiles added during it are not moved until
            // the next frame.
            for(x = 0; x < count; ++x) {
               Particle projectile = (Particle)projectiles.elementAt(x);
               projectile.move();
               int projX = projectile.getX();
               int projY = projectile.getY();
               // A shot stays only while it is inside the map, less one tile on the right and
               // bottom, and within 32 pixels of the view; otherwise it is queued for removal.
               // These bounds keep the row and solid lookups below inside their arrays.
               if(projX < mapWidth - 16 && projY < mapHeight - 16 && projX >= 0 && projY >= 0 && projX >= cameraX - 32 && projX <= cameraX + screen.screenWidth + 32 && projY < cameraY + screen.getHeight() + 32 && projY >= cameraY - 32) {
                  int row = projY / 16;
                  int rowSize = actorGrid[row].size();

                  for(y = 0; y < rowSize; ++y) {
                     // The player is immune only to its own shots, flagged playerShot. Only the
                     // first actor hit in a row counts, and the row
                     // above is checked too.
                     Actor actor = (Actor)actorGrid[row].elementAt(y);
                     if((actor != player || !projectile.playerShot) && actor.solid && projectile.collidesWith(actor, false)) {
                        pending.addElement(projectile);
                        actor.takeDamage(projectile.damage);
                        // explosive picks a Puff as the hit effect; otherwise an Explosion2.
                        if(projectile.explosive) {
                           addPuff(projX + 4, projY + 4);
                        } else {
                           addDebris(projX, projY);
                        }
                        break;
                     }
                  }

                  if(row > 0) {
                     rowSize = actorGrid[row - 1].size();

                     for(y = 0; y < rowSize; ++y) {
                        Actor actor = (Actor)actorGrid[row - 1].elementAt(y);
                        if((actor != player || !projectile.playerShot) && actor.solid && projectile.collidesWith(actor, false)) {
                           pending.addElement(projectile);
                           actor.takeDamage(projectile.damage);
                           if(projectile.explosive) {
                              addPuff(projX + 4, projY + 4);
                           } else {
                              addDebris(projX, projY);
                           }
                           break;
                        }
                     }
                  }

                  // The wall test probes the tile under (projX+2, projY+24); a shot at (30, 10)
                  // tests tile (2, 2).
                  if(solid[(projX + 2) / 16][(projY + 24) / 16]) {
                     pending.addElement(projectile);
                     if(projectile.explosive) {
                        addPuff(projX + 4, projY + 4);
                     } else {
                        addDebris(projX, projY);
                     }
                     // a wall hit ends this projectile; the others still move this frame
                     continue;
                  }
               } else {
                  pending.addElement(projectile);
               }
            }

            // Removal waits until the walk ends, so indices in projectiles do not shift in the
            // middle of the loop.
            count = pending.size();

            for(x = 0; x < count; ++x) {
               projectiles.removeElement(pending.elementAt(x));
            }

            // facing runs 1 to 9 laid out like a keypad, with 5 as centre. The player is
            // centred (+16 for half the sprite) and the camera leads a quarter screen that way.
            // With screenWidth 240 and direction 6, targetX = x - 120 + 16 + 60 = x - 44.
            switch(player.facing) {
            case 1:
               targetX = player.getX() - screen.screenWidth / 2 + 16 - screen.screenWidth / 4;
               targetY = player.getY() - screen.getHeight() / 2 + 16 - screen.getHeight() / 4;
               break;
            case 2:
               targetX = player.getX() - screen.screenWidth / 2 + 16;
               targetY = player.getY() - screen.getHeight() / 2 + 16 - screen.getHeight() / 4;
               break;
            case 3:
               targetX = player.getX() - screen.screenWidth / 2 + 16 + screen.screenWidth / 4;
               targetY = player.getY() - screen.getHeight() / 2 + 16 - screen.getHeight() / 4;
               break;
            case 4:
               targetX = player.getX() - screen.screenWidth / 2 + 16 - screen.screenWidth / 4;
               targetY = player.getY() - screen.getHeight() / 2 + 16;
               break;
            case 5:
            default:
               targetX = player.getX() - screen.screenWidth / 2 + 16;
               targetY = player.getY() - screen.getHeight() / 2 + 16;
               break;
            case 6:
               targetX = player.getX() - screen.screenWidth / 2 + 16 + screen.screenWidth / 4;
               targetY = player.getY() - screen.getHeight() / 2 + 16;
               break;
            case 7:
               targetX = player.getX() - screen.screenWidth / 2 + 16 - screen.screenWidth / 4;
               targetY = player.getY() - screen.getHeight() / 2 + 16 + screen.getHeight() / 4;
               break;
            case 8:
               targetX = player.getX() - screen.screenWidth / 2 + 16;
               targetY = player.getY() - screen.getHeight() / 2 + 16 + screen.getHeight() / 4;
               break;
            case 9:
               targetX = player.getX() - screen.screenWidth / 2 + 16 + screen.screenWidth / 4;
               targetY = player.getY() - screen.getHeight() / 2 + 16 + screen.getHeight() / 4;
            }
         } else {
            // Once the hold ends, the target centres the focus door. When the camera is within
            // sqrt(512), about 22 pixels, the door stops being solid and is updated each frame
            // until it reports targetable, which ends the cutscene.
            if(cutsceneTimer <= 0) {
               targetX = focus.getX() - screen.screenWidth / 2 + focus.frameWidth / 2;
               targetY = focus.getY() - screen.getHeight() / 2 + focus.getHeight() / 2;
               int dx = cameraX - targetX;
               int dy = cameraY - targetY;
               if(dx * dx + dy * dy < 512) {
                  focus.solid = false;
                  focus.update(delta);
                  if(focus.targetable) {
                     focus = null;
                  }
               }
            } else {
               // While the timer runs, the target is the camera itself, so the camera holds still.
               if(cutsceneTimer <= 500) {
                  cutsceneSprite.setFrame(0);
               }

               targetX = cameraX;
               targetY = cameraY;
               cutsceneTimer -= delta;
            }

            // The aimer is hidden whenever a cutscene is running.
            aimerX = Integer.MAX_VALUE;
         }

         // Each frame the camera moves a tenth of the gap, truncated toward zero. A gap of 100
         // gives a step of 10; gaps under 10 give no step, so the camera can stop up to 9 pixels
         // short.
         x = (targetX - cameraX) / 10;
         y = (targetY - cameraY) / 10;
         cameraX += x;
         cameraY += y;
         if(aimerX != Integer.MAX_VALUE) {
            // The aimer moves against the camera so it stays fixed in the world.
            aimerX -= x;
            aimerY -= y;
         }

         // Compares the squared distance from the player's point (x+16, y+16) to the exit against
         // 32 squared, 1024.
         if(Math.abs(exitX - player.getX() - 16) * Math.abs(exitX - player.getX() - 16) + Math.abs(exitY - player.getY() - 16) * Math.abs(exitY - player.getY() - 16) < 32 * 32) {
            screen.gameResult = 2;
            screen.stopLoop();
         }
      } catch (ArrayIndexOutOfBoundsException ignored) {
         projectiles.removeAllElements();
      }

   }

   /**
    * Moves the actor by the deltas and undoes the move if it is blocked, returning true only when
    * the actor moved. A move is blocked by leaving the map, by overlapping a non-targetable actor
    * from two rows above to one row below, or by any of four tile probes.
    */
   public static boolean tryMove(Actor actor, int deltaX, int deltaY) {
      int oldX = actor.getX();
      int oldY = actor.getY();
      actor.setPosition(oldX + deltaX, oldY + deltaY);
      boolean blocked = false;
      // Leaving the map, or taking the probe points below past its last tile, counts as blocked,
      // which keeps the grid lookups below inside their arrays.
      if(actor.getX() >= 0 && (actor.getX() + 17) / 16 < solid.length && actor.getY() >= 0 && (actor.getY() + 34) / 16 < solid[0].length) {
         // For the actor test, the collision box is the lower half of the frame, inset by a fifth
         // of the width on the left. With frameWidth 20 and height 32 it sits at x 4, y 16 and is
         // 16 wide and 15 high; it is set back to the full frame afterwards.
         actor.defineCollisionRectangle(actor.frameWidth / 5, actor.getHeight() / 2, actor.frameWidth - actor.frameWidth / 5, actor.getHeight() / 2 - 1);
         int endRow = Math.min(actorGrid.length, actor.getY() / 16 + 2);

         for(int tileY = Math.max(0, actor.getY() / 16 - 2); tileY < endRow; ++tileY) {
            int rowSize = actorGrid[tileY].size();

            for(int i = 0; i < rowSize; ++i) {
               Actor other = (Actor)actorGrid[tileY].elementAt(i);
               if(other != actor && !other.targetable && actor.collidesWith(other, false)) {
                  blocked = true;
               }
            }
         }

         actor.defineCollisionRectangle(0, 0, actor.getWidth(), actor.getHeight());
         // Probes sit at x+7 and x+17 and at y+28 and y+34, near the actor's base; a solid tile at
         // any of them blocks the move.
         if(solid[(actor.getX() + 7) / 16][(actor.getY() + 34) / 16] || solid[(actor.getX() + 17) / 16][(actor.getY() + 34) / 16] || solid[(actor.getX() + 7) / 16][(actor.getY() + 28) / 16] || solid[(actor.getX() + 17) / 16][(actor.getY() + 28) / 16]) {
            blocked = true;
         }
      } else {
         blocked = true;
      }

      if(blocked) {
         actor.setPosition(oldX, oldY);
      } else if(actor.getY() / 16 != oldY / 16) {
         actorGrid[oldY / 16].removeElement(actor);
         actorGrid[actor.getY() / 16].addElement(actor);
      }

      return !blocked;
   }

   /**
    * Works only while the actor is still in the bucket for its current y; otherwise removeElement
    * finds nothing and the grid is unchanged.
    */
   public static void removeActor(Actor actor) {
      actorGrid[actor.getY() / 16].removeElement(actor);
   }
}
