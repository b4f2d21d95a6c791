public final class Worker extends Actor {

    // Time left until a new walking
    // direction is chosen.
    private int actionTimer   = 0;

    // Which side the walk cycle steps to
    // after the middle frame.
    private boolean stepToZero = false;

    // Constructor.
    public Worker(int x, int y) {
        // Image type 51 is cut into 16x32 frames.
        super(ImageCache.loadImage(51), 16, 32);
        setPosition(x, y);

        // A single hit is enough.
        health = 1;
        actionTimer = 1000 + LevelLoader.nextRandom(1000);
        animTimer   = 160;
        // Inactive actors are skipped by Enemy's target search.
        active = false;
    }
    
    // Hurt the worker.
    public final void takeDamage(int amount) {
        health -= amount;
        if (health <= 0) { die(); }
    }
    
    // Remove the worker from the game.
    private void die() {
        LevelLoader.removeActor(this);
        // The flash is placed at the worker's center, half of its 16x32 frame.
        LevelLoader.addFlash(getX() + 8, getY() + 16);
    }

    public final void update(int delta) {
        // Manage its animation.
        animTimer -= delta;
        actionTimer -= delta;
        if (animTimer <= 0) {
            // The walk cycle runs 0, 2, 1, 2, 0. stepToZero records which outer frame follows the
            // middle one.
            switch(animPhase) {
                case 0: {
                    animPhase = 2;
                    stepToZero = false;
                    break;
                }
                case 1: {
                    animPhase = 2;
                    stepToZero = true;
                    break;
                }
                case 2: {
                    animPhase = (stepToZero ? (short)0 : (short)1);
                    break;
                }
            }
            animTimer = 160;
        }
        
        if (actionTimer <= 0) {
            // Randomly pick a new walking direction.
            switch (LevelLoader.nextRandom(3)) {
                case -1: { direction = 6; break; }
                case -2: { direction = 8; break; }
                case 1: { direction = 2; break; }
                case 2: { direction = 4; break; }
            }
            actionTimer = 1000 + LevelLoader.nextRandom(1000);
        }
        
        // Move it by a step in its
        // current direction and show
        // the matching frame.
        switch (direction) {
            case 2: {
                moveInDirection(2, 1);
                setFrame(animPhase);
                break;
            }
            case 4: {
                moveInDirection(4, 1);
                setFrame(9 + animPhase);
                break;
            }
            case 6: {
                moveInDirection(6, 1);
                setFrame(3 + animPhase);
                break;
            }
            case 8: {
                moveInDirection(8, 1);
                setFrame(6 + animPhase);
                break;
            }
        }
    }
}
