/**
 * Shows a 16x16 flash centred on a point, stepping a frame every 80 time units, with no area
 * damage.
 */
public final class Flash extends Puff
{
  private int lifeTimer;

  public Flash(int x, int y) {
    super(ImageCache.loadImage(46), 16, 16);
    this.setPosition(x - 8, y - 8);
    this.lifeTimer = 80;
  }

  public final void update(int delta) {
    this.lifeTimer -= delta;
    if (this.lifeTimer <= 0) {
      this.nextFrame();
      if (this.getFrame() > 3) super.finished = true;
      this.lifeTimer = 80;
    }
  }
}
