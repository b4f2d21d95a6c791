// A prop that keeps animating for a
// while after it has been hit.
public final class Charger extends Actor {

    // Number of animation steps still to
    // play; each hit adds to it.
    private int charge = 0;

    // Constructor.
    public Charger(int x, int y) {
        super(ImageCache.loadImage(36), 16, 32);
        setPosition(x, y);
        animTimer = 40;
        // Inactive actors are skipped by Enemy's target search.
        active = false;
    }
    
    // A hit cannot destroy it; it only
    // adds more animation steps.
    public final void takeDamage(int amount) {
        // The cap is checked before adding, so charge can pass 20, and hits after that add
        // nothing.
        if (charge < 20) { charge += (10 + LevelLoader.nextRandom(2)); }
    }
    
    // Play the remaining animation steps.
    public final void update(int delta) {
        if (charge > 0) {
            // Loop the animation.
            animTimer -= delta;
            if (animTimer <= 0) {
                this.nextFrame();
                // Each animation step uses one charge.
                charge--;
                animTimer = 40;
            }
        }
    }
}
