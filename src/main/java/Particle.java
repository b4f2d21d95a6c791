/*
 * Moves an 8x8 animated shot whose position and velocity are kept in hundredths of a pixel.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Particle extends Sprite
{
  public int velocityX;
  public int velocityY;
  public int posX;
  public int posY;
  public int damage;
  public boolean explosive = false;
  public boolean playerShot;

  public Particle(Image image, int row) {
    super(image, 8, 8);
    // Frames ping-pong over the row's four cells; row 2 plays 8,9,10,11,10,9.
    this.setFrameSequence(new int[]{row * 4 + 0, row * 4 + 1, row * 4 + 2, row * 4 + 3, row * 4 + 2, row * 4 + 1});
  }

  public final void move() {
    this.posX += this.velocityX;
    this.posY += this.velocityY;
    // Dividing by 100 turns the fixed-point position into pixels.
    this.setPosition(this.posX / 100, this.posY / 100);
    this.nextFrame();
  }
}
