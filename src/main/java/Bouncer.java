/**
 * Non-solid, inactive decoration that animates only while LevelLoader.alarmRaised is set.
 */
public final class Bouncer extends Actor {

    private boolean ascending = true;

    public Bouncer(int imgResID, int x, int y) {
        super(ImageCache.loadImage(imgResID), 16, 16);
        setPosition(x, y);
        animTimer = 80;
        active = false;
        solid = false;
    }

    public final void takeDamage(int dmg) { }

    public final void update(int elapsed) {
        if (LevelLoader.alarmRaised) {
            // ping-pong animation over the frames after frame 0
            animTimer -= elapsed;

            if (animTimer <= 0) {
                // The sequence runs 1,2,3,2,1,2 and so on, every 80 ms; frame 0 is shown only
                // while the alarm is not raised.
                if (getFrame() == 0) {
                    setFrame(1);
                    ascending = true;
                } else {
                    if (ascending) {
                        nextFrame();
                        if (getFrame() > 2) {
                            ascending = false;
                        }
                    } else {
                        prevFrame();
                        if (getFrame() < 2) {
                            ascending = true;
                        }
                    }
                }
                // reset timer
                animTimer = 80;
            }
        } else {
            // Returns to the rest frame whenever the alarm is not raised.
            if (getFrame() != 0) setFrame(0);
        }
    }
}
