import javax.microedition.lcdui.Image;

public final class Lever extends Actor {

    private boolean armed = true;

    public Lever(Image img, int x, int y) {
        super(img, 16, 32);
        setPosition(x, y);
        setFrame(0);
        targetable = false;
        active = false;
    }

    // Lever activates when hit
    public final void takeDamage(int dmg) {
        // activate lever
        if (armed) activate();
    }

    /**
     * Any hit triggers it regardless of damage, but only once, since armed is cleared. The puff
     * appears at the lever's centre.
     */
    private void activate() {
        // set frame to activated
        setFrame(1);
        active = false;
        // disable the lever
        armed = false;
        // create a puff at location of the lever ( this )
        LevelLoader.addPuff(getX() + (frameWidth / 2), getY() + (getHeight() / 2));
    }

    public final void update(int elapsed) {        
    }
}
