/**
 * Runs a collectible that waits until the player comes close, plays a short animation and then
 * grants one effect chosen by its type. While not activated it only measures distance. Once
 * activated it steps one frame every 100 ms, and when the frame passes 3 it applies the effect and
 * shows an overlay image. It then sets finished, so later passes do nothing.
 */
public final class Pickup extends Actor {

    private boolean activated    = false;
    private boolean finished     = false;
    /**
     * 0 heals, 1 to 3 give a key, and 4 to 7 give a weapon with fresh ammo; any other value
     * finishes with no effect.
     */
    private int     pickupType;

    public Pickup(int x, int y, int type) {
        super(ImageCache.loadImage(2), 32, 32);
        setPosition(x, y);
        animTimer = 100;
        active = false;
        pickupType = type;
        targetable = false;
    }

    public final void takeDamage(int dmg) { }

    public final void update(int elapsed) {
        if (!finished) {
            // animTimer still holds 100 from the constructor here, so the first frame step comes
            // about 100 ms after activation.
            if (activated) {
                if (animTimer <= 0) {
                    nextFrame();
                    if (getFrame() > 3) {
                        // inflict effects on player
                        finished = true;
                        switch (pickupType) {
                        case 0:
                            // Heals 50 but never above 100; a player at 70 ends at 100.
                            LevelLoader.player.hitPoints += 50;
                            if (LevelLoader.player.hitPoints > 100) {
                                LevelLoader.player.hitPoints = 100;
                            }
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(39), 16, 16, 0, 1);
                            break;
                        case 1:
                            LevelLoader.player.hasKeyOne = true;
                            // The three keys share image 42 and differ only in the fourth
                            // showOverlay argument, 0, 1 or 2.
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(42), 16, 16, 0, 1);
                            break;
                        case 2:
                            LevelLoader.player.hasKeyTwo = true;
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(42), 16, 16, 1, 1);
                            break;
                        case 3:
                            LevelLoader.player.hasKeyThree = true;
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(42), 16, 16, 2, 1);
                            break;
                        case 4:
                            LevelLoader.player.weaponType = 0;
                            // Ammo is replaced, not added: difficulty 0 gives 250 and difficulty 2
                            // gives 150, while types 5 and 6 give 60 or 40.
                            LevelLoader.ammo = (250 - (LevelLoader.screen.difficulty * 50));
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(59), 48, 16, 0, 1);
                            break;
                        case 5:
                            LevelLoader.player.weaponType = 1;
                            LevelLoader.ammo = (60 - (LevelLoader.screen.difficulty * 10));
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(59), 48, 16, 1, 1);
                            break;
                        case 6:
                            LevelLoader.player.weaponType = 3;
                            LevelLoader.ammo = (60 - (LevelLoader.screen.difficulty * 10));
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(59), 48, 16, 3, 1);
                            break;
                        case 7:
                            LevelLoader.player.weaponType = 4;
                            LevelLoader.ammo = (250 - (LevelLoader.screen.difficulty * 50));
                            LevelLoader.showOverlay(
                                    ImageCache.loadImage(59), 48, 16, 4, 1);
                            break;
                        }
                    }
                    animTimer = 100;
                }
                animTimer -= elapsed;
            } else { // not activated
                // calculate collision distance
                int dx = getX() - LevelLoader.player.getX();
                int dy = getY() - LevelLoader.player.getY();

                // check if player is within range
                if (((dx * dx) + (dy * dy)) < 1024) {
                    activated = true;
                }
            }
        }
    }
}
