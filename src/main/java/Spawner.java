// This class governs the spawning
// of enemies that are added to the
// game in real-time. It sits at a
// fixed position, can be enabled or
// disabled, and spawns one of several
// enemy types.
public final class Spawner {
    // The spawn interval in milliseconds.
    private int interval;
    // The timer for spawning enemies.
    private int timer;
    // The position of the spawner.
    private int x;
    private int y;

    // What will be spawned when the
    // timer runs out, as one of the
    // possible enemy types.
    private int type;

    // Whether the spawner is currently
    // enabled and generating.
    private boolean enabled;

    // The level spawner class constructor.
    public Spawner(int x, int y, int type, int interval, boolean enabled) {
        super();
        // Starting at 0 makes the first enabled update attempt a spawn at once.
        timer = 0;
        this.interval = interval;
        this.x = x;
        this.y = y;
        this.type = type;
        this.enabled = enabled;
    }

    // Update the spawner - add an enemy
    // of the preconfigured type every N
    // milliseconds. Once the alarm is
    // raised, all spawners run at
    // double speed.
    public final void update(int delta) {
        // LevelLoader.alarmRaised overrides enabled, so disabled spawners also run once the
        // alarm is raised.
        if ((enabled) || (LevelLoader.alarmRaised)) {
            if (LevelLoader.alarmRaised) {
                timer -= (delta * 2);
            } else {
                timer -= delta;
            }
            if (timer <= 0) {
                // Is any living actor in the spawnpoint's grid row
                // close to the spawnpoint? If so, skip this spawn.
                boolean occupied = false;
                // Only the spawnpoint's own grid row is searched, so nearby actors in the adjacent
                // rows do not block it. y / 16 must be a valid row index.
                int size = LevelLoader.actorGrid[y / 16].size();
                for (int i = 0; i < size; i++) {
                    Actor actor = (Actor)LevelLoader.actorGrid[y / 16].elementAt(i);
                    // Actors whose health is 0 or less never block a spawn.
                    if (actor.health > 0) {
                        int dx      = actor.getX() - x;
                        int dy      = actor.getY() - y;
                        int magdsq  = (dx * dx) + (dy * dy);
                        // An actor closer than 32 pixels
                        // occupies the spawnpoint.
                        int minsq = 32 * 32;
                        if (magdsq < minsq) {
                            occupied = true;
                        }
                    }
                }
                if (!occupied) {
                    int dx    = LevelLoader.player.getX() - x;
                    int dy    = LevelLoader.player.getY() - y;
                    int magdsq = (dx * dx) + (dy * dy);
                    // Only spawn if the player is
                    // more than one screen away.
                    int maxd    = Math.max(LevelLoader.screen.getHeight(), LevelLoader.screen.
                        screenWidth);
                    int minsq   = (maxd * maxd);
                    if (magdsq > minsq) {
                        Actor enemy = null;
                        // An unknown type spawns nothing.
                        switch (type) {
                            case 0: {
                                // Gunner.
                                enemy = new Gunner(x, y);
                                LevelLoader.addActor(enemy);
                                break;
                            }
                            case 1: {
                                // Turret.
                                enemy = new Turret2(x, y);
                                LevelLoader.addActor(enemy);
                                break;
                            }
                            case 2: {
                                // Tank.
                                enemy = new Tank(x, y);
                                LevelLoader.addActor(enemy);
                                break;
                            }
                        }
                    }
                } // End of check for presence of intruders near spawnpoint.
                // The timer restarts whether or not an enemy was added, so a blocked spawn waits a
                // full interval.
                timer = interval;
            }
        }
    }
}
