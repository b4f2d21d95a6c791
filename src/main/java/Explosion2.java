import javax.microedition.lcdui.game.Sprite;

// A short ricochet effect that plays three
// frames and then marks itself finished.
public final class Explosion2 extends Sprite {

    // The frame timer.
    public int timer = 0;

    // Whether the effect has reached its
    // definite end.
    public boolean finished = false;

    // The constructor.
    public Explosion2(int ex, int ey) {
        // Image type 41 is cut into 16x16 frames, and each frame shows for 40 time units.
        super(ImageCache.loadImage(41), 16, 16);
        timer = 40;
        setPosition(ex, ey);
    }

    public final void update(int delta) {
        timer -= delta;
        if (timer <= 0) {
            nextFrame();
            // finished is set once the frame index exceeds 2.
            if (getFrame() > 2) { finished = true; }
            timer = 40;
        }
    }
}
