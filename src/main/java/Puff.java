/*
 * Plays an explosion sprite of random size, centred on a point. Each frame step, every 80 time
 * units, calls damageArea at its top-left corner, and after frame 5 it is marked finished. The
 * image-taking constructor lets subclasses such as Flash bring their own art and timing.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Puff extends Sprite
{
  private int frameTimer = 80;
  public boolean finished = false;

  /**
   * These statics carry the chosen frame size into the super call, which must come first in the
   * constructor.
   */
  private static int spriteWidth;
  private static int spriteHeight;

  private static int chooseSpriteType() {
    int roll = LevelLoader.nextRandom(50);
    if (roll < 0) {
      spriteWidth = 64;
      spriteHeight = 64;
      return 33;
    }
    // Rolls below 35 give the 32x32 image, and larger rolls give the 16x16 one.
    if (roll < 35) {
      spriteWidth = 32;
      spriteHeight = 32;
      return 34;
    }
    spriteWidth = 16;
    spriteHeight = 16;
    return 35;
  }

  public Puff(int x, int y) {
    super(ImageCache.loadImage(chooseSpriteType()), spriteWidth, spriteHeight);
    // Subtracting half the frame size centres the sprite on x,y.
    this.setPosition(x - this.getWidth() / 2, y - this.getHeight() / 2);
  }

  public Puff(Image image, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);
  }

  public void update(int delta) {
    this.frameTimer -= delta;
    if (this.frameTimer <= 0) {
      this.nextFrame();
      LevelLoader.damageArea(this.getX(), this.getY(), 80);
      if (this.getFrame() > 5) this.finished = true;
      this.frameTimer = 80;
    }
  }
}
