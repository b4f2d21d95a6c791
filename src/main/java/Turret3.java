/**
 * Fixed turret that faces the player every update and, every 500 time units, decides whether to
 * fire by checking line of sight. While firing, it adds up elapsed time and launches a jittered
 * projectile in the facing direction once the interval is reached. Then it shows a muzzle frame
 * for three updates. Health and fire rate scale with difficulty. On death it leaves a puff, adds
 * score and may drop a HealthPickup.
 */
public final class Turret3 extends Actor
{
  /**
   * The random starting count offsets each turret's first shot.
   */
  private int fireTimer = LevelLoader.nextRandom(30) + 30;
  /**
   * burstLeft counts updates, not time.
   */
  private short burstLeft = 0;
  private boolean firing = false;
  private int cycleTimer = 500;
  private boolean alive = true;

  public Turret3(int x, int y) {
    super(ImageCache.loadImage(49), 32, 32);
    this.setPosition(x, y);
    super.animTimer = 40;
    // Difficulty 0 gives 80 health; difficulty 2 gives 140.
    super.health = 80 + LevelLoader.screen.difficulty * 30;
    super.attackable = true;
    super.targetable = false;
  }

  public final void takeDamage(int amount) {
    super.health -= amount;
    if (super.health <= 0) this.die();
  }

  private void die() {
    // The alive flag stops a second death from giving score or drops twice when hits land after
    // health reaches zero.
    if (this.alive) {
      this.alive = false;
      LevelLoader.removeActor(this);
      LevelLoader.addPuff(this.getX() + 16, this.getY() + 16);
      LevelLoader.score += 9;
      LevelLoader.player.retargetTimer = 0;
      int roll = 50 + LevelLoader.nextRandom(50);
      // Drops happen when the roll divides evenly: at difficulty 0 the divisor is 10, so 70 drops.
      // At difficulty 2 the divisor is 20, so 60 drops and 70 doesn't.
      if (roll % (10 + LevelLoader.screen.difficulty * 5) == 0) {
        LevelLoader.addActor(new HealthPickup(this.getX(), this.getY()));
      }
    }
  }

  public final void update(int delta) {
    // Decrementing before the frame choice shows the muzzle frame on the firing update and the two
    // after it (3, 2, 1).
    if (this.burstLeft > 0) --this.burstLeft;
    this.cycleTimer -= delta;
    if (this.cycleTimer <= 0) {
      // Between checks the last result is kept, so a turret keeps firing for up to 500 time units
      // after losing sight.
      this.firing = this.hasLineOfSight();
      this.cycleTimer = 500;
    }

    super.direction = this.directionToPoint(LevelLoader.player.getX(), LevelLoader.player.getY());
    if (this.firing) {
      super.animTimer = super.animTimer - delta;
      this.fireTimer += delta;
      // At difficulty 1 the interval is 900; at difficulty 4 or more it would be zero or negative,
      // so it fires every update.
      if (this.fireTimer >= 1200 - LevelLoader.screen.difficulty * 300) {
        // Directions form a 3x3 keypad grid: 1 is up-left, 2 up, 3 up-right and so on, and 5
        // (centre) fires nothing. Each case starts the shot at that side of the 32x32 frame, with
        // speed 400 plus random jitter on each moving axis.
        switch (super.direction) {
          case 1:
            LevelLoader.addProjectileEx(this.getX() - 5, this.getY(), -400 + LevelLoader.nextRandom(100), -400 + LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 2:
            LevelLoader.addProjectileEx(this.getX() + 15, this.getY() - 5, LevelLoader.nextRandom(100), -400 + LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 3:
            LevelLoader.addProjectileEx(this.getX() + 32, this.getY() - 1, 400 + LevelLoader.nextRandom(100), -400 + LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 4:
            LevelLoader.addProjectileEx(this.getX() - 5, this.getY() + 12, -400 + LevelLoader.nextRandom(100), LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 5:
          default:
            break;
          case 6:
            LevelLoader.addProjectileEx(this.getX() + 32, this.getY() + 15, 400 + LevelLoader.nextRandom(100), LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 7:
            LevelLoader.addProjectileEx(this.getX() - 5, this.getY() + 20, -400 + LevelLoader.nextRandom(100), 400 + LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 8:
            LevelLoader.addProjectileEx(this.getX() + 15, this.getY() + 32, LevelLoader.nextRandom(100), 400 + LevelLoader.nextRandom(100), 8, 0, false, true);
            break;
          case 9:
            LevelLoader.addProjectileEx(this.getX() + 32, this.getY() + 20, 400 + LevelLoader.nextRandom(100), 400 + LevelLoader.nextRandom(100), 8, 0, false, true);
        }

        this.fireTimer = 0;
        this.burstLeft = 3;
      }
    }

    // Muzzle frames are 8 to 15 and idle frames 0 to 7, both chosen by direction; direction 5
    // leaves the frame unchanged.
    if (this.burstLeft > 0) {
      switch (super.direction) {
        case 1:
          this.setFrame(11);
          return;
        case 2:
          this.setFrame(12);
          return;
        case 3:
          this.setFrame(13);
          return;
        case 4:
          this.setFrame(10);
          return;
        case 5:
        default:
          return;
        case 6:
          this.setFrame(14);
          return;
        case 7:
          this.setFrame(9);
          return;
        case 8:
          this.setFrame(8);
          return;
        case 9:
          this.setFrame(15);
          return;
      }
    } else {
      switch (super.direction) {
        case 1:
          this.setFrame(3);
          return;
        case 2:
          this.setFrame(4);
          return;
        case 3:
          this.setFrame(5);
          return;
        case 4:
          this.setFrame(2);
          return;
        case 5:
        default:
          return;
        case 6:
          this.setFrame(6);
          return;
        case 7:
          this.setFrame(1);
          return;
        case 8:
          this.setFrame(0);
          return;
        case 9:
          this.setFrame(7);
      }
    }
  }
}
