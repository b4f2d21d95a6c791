/**
 * Heals a hurt player who comes close, caps hit points at 100, shows an overlay and removes
 * itself; damage is ignored.
 */
public final class HealthPickup extends Actor
{
  public HealthPickup(int x, int y) {
    super(ImageCache.loadImage(39), 16, 16);
    this.setPosition(x, y);
    super.solid = false;
    super.active = false;
  }

  public final void takeDamage(int amount) {
  }

  public final void update(int delta) {
    if (LevelLoader.player.hitPoints < 100) {
      int dx = this.getX() - LevelLoader.player.getX();
      int dy = this.getY() - LevelLoader.player.getY();
      // 576 is 24 squared, so it triggers when the two top-left corners are under 24 pixels apart.
      boolean inRange = dx * dx + dy * dy < 576;
      if (inRange) {
        LevelLoader.player.hitPoints += 50;
        if (LevelLoader.player.hitPoints > 100) LevelLoader.player.hitPoints = 100;
        LevelLoader.showOverlay(ImageCache.loadImage(39), 16, 16, 0, 1);
        LevelLoader.removeActor(this);
      }
    }
  }
}
