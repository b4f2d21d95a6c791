/**
 * Waits for the player to come close, then starts a cutscene for the Door it was built with. It is
 * untargetable and inactive, and takeDamage does nothing, so only closeness to the player can set
 * it off.
 */
public final class Trap extends Actor {

    private boolean triggered    = false;
    private int     effectIndex;

    public Trap(int x, int y, int doorID) {
        super(ImageCache.loadImage(40), 16, 32);
        setPosition(x, y);
        setFrame(1);
        active = false;
        targetable = false;
        effectIndex = doorID;
    }

    public final void takeDamage(int dmg) { }

    public final void update(int elapsed) {
        if (!triggered) {
            int dx = getX() - LevelLoader.player.getX();
            int dy = getY() - LevelLoader.player.getY();
            // 1024 is 32 px squared. Fires only once, passing the Door stored in LevelLoader.doors under
            // this doorID.
            if (((dx * dx) + (dy * dy)) < 1024) {
                triggered = true;
                LevelLoader.beginCutscene(
                        (Door) LevelLoader.doors.get(new Integer(effectIndex)),
                        this);
            }
        }
    }
}
