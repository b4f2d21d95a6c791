/**
 * Walks a 32x32 guard back and forth one pixel per update, up to patrolRange pixels right of its
 * start, and scans the column below it for the player. A sighting sets the shared
 * LevelLoader.alarmRaised flag and calls updateSpawners. After that, update only toggles frames 0
 * and 1 every 80 time units.
 */
public final class Patroller extends Actor
{
  private int patrolRange;
  private int patrolStep;
  private boolean movingRight;

  public Patroller(int x, int y, int range) {
    super(ImageCache.loadImage(55), 32, 32);
    this.patrolRange = range;
    this.patrolStep = 0;
    this.movingRight = true;
    super.animTimer = 80;
    this.setPosition(x, y);
    super.active = false;
  }

  public final void takeDamage(int amount) {
  }

  public final void update(int delta) {
    // Once any patroller raises the shared alarm, all of them stop moving and only animate.
    if (!LevelLoader.alarmRaised) {
      if (this.movingRight) {
        // patrolStep counts pixels from the start point; the speed does not depend on delta.
        ++this.patrolStep;
        this.setPosition(this.getX() + 1, this.getY());
        if (this.patrolStep >= this.patrolRange) this.movingRight = false;
      } else {
        --this.patrolStep;
        this.setPosition(this.getX() - 1, this.getY());
        if (this.patrolStep <= 0) this.movingRight = true;
      }

      boolean sawPlayer = false;
      int dx = this.getX() - LevelLoader.player.getX();
      int dxSquared = dx * dx;
      // The first tested point is 57 pixels below the top, because the loop adds 8 before each
      // check.
      int scanY = this.getY() + 49;

      // Scan downward below the patroller until a solid tile or the map edge blocks the view
      while(!sawPlayer) {
        scanY += 8;
        // solid is indexed [column][row] in 16-pixel tiles, and only the tile under the left edge
        // is checked.
        if (scanY > LevelLoader.mapHeight || LevelLoader.solid[this.getX() / 16][scanY / 16]) break;

        // Offsetting the player's y by 16 compares against a point 16 below its top. For example,
        // dx 10 and dy 10 give 200, which is under 256 (16 squared), so the player is seen.
        int dy = scanY - LevelLoader.player.getY() - 16;
        if (dxSquared + dy * dy < 256) {
          sawPlayer = true;
        }
      }

      if (sawPlayer) {
        LevelLoader.alarmRaised = true;
        LevelLoader.updateSpawners();
      }
    } else {
      // animTimer counts down by elapsed time and is reset to 80 after each toggle.
      super.animTimer = super.animTimer - delta;
      if (super.animTimer <= 0) {
        switch (this.getFrame()) {
          case 0:
            this.setFrame(1);
            break;
          case 1:
            this.setFrame(0);
        }

        super.animTimer = 80;
      }
    }

  }
}
