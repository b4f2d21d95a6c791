/**
 * Runs an enemy that shoots at the player from range and dies in place. Each update pass refreshes
 * line of sight every 500 ms and turns to face the player once a second. While the player is seen
 * and fireTimer has built past a difficulty limit, it fires a projectile toward the player. It
 * walks closer while farther than 64 px and seen, then picks a sprite frame. Once health reaches
 * zero, die() gives score and a possible health drop, and later passes play the death frames
 * instead.
 */
public final class Gunner extends Actor {

    /**
     * Cleared only by die(); takeDamage checks it so the death effects run once even if more hits
     * arrive.
     */
    public boolean alive       = true;
    private boolean animForward = true; 
    private int     fireTimer     = (2 * LevelLoader.nextRandom(50));
    private int     aiTimer       = 0;
    /**
     * Cached result of hasLineOfSight, refreshed every 500 ms by thinkTimer rather than on every
     * pass; both firing and moving read it.
     */
    private boolean canSeePlayer  = false;
    private int     thinkTimer    = 500;
    /**
     * Counts update passes, not milliseconds: a shot sets it to 2, so the firing pose shows on the
     * pass that fired and on the next one.
     */
    private short   firingFrames = 0;    

    public Gunner(int x, int y) {
        super(ImageCache.loadImage(43), 16, 32);
        setPosition(x, y);
        health = 30 + (LevelLoader.screen.difficulty * 10);
        moving = false;
        attackable = true;
        active = true;
    }

    /**
     * Leaves the sprite visible where it stands; update later plays the death animation from the
     * animPhase and animTimer values reset here.
     */
    private void die() {
        alive = false;
        
        animPhase = 0;
        animTimer = 80;
        
        solid = false;
        attackable = false;
        active = false;
        LevelLoader.player.retargetTimer = 0;
        LevelLoader.score += 3;
        // The drop test divisor is 10 at difficulty 0 and 20 at difficulty 2.
        if (((LevelLoader.nextRandom(50) + 50)
                % (10 + (LevelLoader.screen.difficulty * 5))) == 0) {
            LevelLoader.addActor(
                    new HealthPickup(getX(), getY()));
        }
    }

    public final void takeDamage(int dmg) {
        this.health -= dmg;
        if (alive && health <= 0) this.die();
    }
    
    public final void update(int elapsed) {
        short   dir;

        thinkTimer -= elapsed;
        if (thinkTimer <= 0) {
            canSeePlayer = hasLineOfSight();
            thinkTimer = 500;
        }

        if (alive) {
            aiTimer += elapsed;
            if (aiTimer > 999) {                
                aiTimer = 0;
                // directionToSprite yields only 2, 4, 6 or 8, so facing, movement and frame choice
                // use four directions, while the shot below can aim diagonally.
                direction = directionToSprite(LevelLoader.player);
            }
            if (canSeePlayer) {

                // Difficulty 0 needs more than 1000 ms since the last shot; difficulty 2 needs
                // more than 700 ms.
                if (fireTimer > (1000 - (LevelLoader.screen.difficulty * 150))) {
                    // attack
                    int mx = 0;
                    int my = 0;
                    int ax = 0;
                    int ay = 0;

                    // Compares this gunner's centre with the player's top-left corner, giving one
                    // of eight directions. Each case sets a muzzle point near the matching side of
                    // the 16x32 body and a speed of about 500 on the aimed axes; every axis also
                    // gets a random extra from nextRandom(100).
                    dir = directionToPoint(LevelLoader.player.getX(), LevelLoader.player.getY());
                    switch (dir) {
                    case 1: // NORTH WEST
                        mx = getX() - 7;
                        my = getY() + 5;
                        ax = -500 + LevelLoader.nextRandom(100);
                        ay = -500 + LevelLoader.nextRandom(100);
                        break;
                    case 7: // SOUTH WEST
                        mx = getX() - 5;
                        my = getY() + 10;
                        ax = -500 + LevelLoader.nextRandom(100);
                        ay = 500 + LevelLoader.nextRandom(100);
                        break;
                    case 4: // WEST
                        mx = getX() - 5;
                        my = getY() + 8;
                        ax = -500 + LevelLoader.nextRandom(100);
                        ay = 0 + LevelLoader.nextRandom(100);
                        break;
                    case 8: // SOUTH
                        mx = getX() + 5;
                        my = getY() + 17;
                        ax = 0 + LevelLoader.nextRandom(100);
                        ay = 500 + LevelLoader.nextRandom(100);
                        break;
                    case 2: // NORTH
                        mx = getX() + 8;
                        my = getY() - 5;
                        ax = 0 + LevelLoader.nextRandom(100);
                        ay = -500 + LevelLoader.nextRandom(100);   
                        break;
                    case 3: // NORTH EAST
                        mx = getX() + 16;
                        my = getY() - 1;
                        ax = 500 + LevelLoader.nextRandom(100);
                        ay = -500 + LevelLoader.nextRandom(100);
                        break;
                    case 9: // SOUTH EAST
                        mx = getX() + 17;
                        my = getY() + 10;
                        ax = 500 + LevelLoader.nextRandom(100);
                        ay = 500 + LevelLoader.nextRandom(100);
                        break;
                    case 6: // EAST
                        mx = getX() + 17;
                        my = getY() + 10;
                        ax = 500 + LevelLoader.nextRandom(100);
                        ay = 0 + LevelLoader.nextRandom(100);
                        break;
                    }           

                    LevelLoader.addProjectile(mx, my, ax, ay, 4, 2, false);

                    firingFrames = 2;
                    fireTimer = 0;    
                }
            }

            // Added on every alive pass, seen or not, so a gunner that loses sight keeps charging
            // and can fire on the first pass after sight returns.
            fireTimer += elapsed;

            // move towards player
            int dx = getX() - LevelLoader.player.getX();
            int dy = getY() - LevelLoader.player.getY();

            // 4096 is 64 px squared, measured between top-left corners; the step uses the facing
            // direction set above, not the aimed shot direction.
            if (((dx * dx) + (dy * dy)) > 4096 
                    && canSeePlayer) {
                // only move if not in melee range
                moveInDirection(direction, 3);
                moving = true;
            } else {
                moving = false;
            }

            // Each direction has a group of four frames (up 0, right 4, down 8, left 12). The
            // firing pose is offset 3 of the group, walking uses offsets 0 to 2, and standing uses
            // offset 0.
            if (firingFrames > 0) {
                // continue firing action
                firingFrames--;
                switch (direction) {
                case 2: setFrame(3);  break;
                case 8: setFrame(11); break;
                case 4: setFrame(15); break;
                case 6: setFrame(7);  break;
                }
            } else {
                if (moving) {
                    // action timer
                    
                    animTimer -= elapsed;

                    // update animation
                    if (animTimer <= 0) {
                    	
                        animTimer = 150;
                        // animPhase cycles 0,1,2,1,0,1 and so on, one step per 150 ms; animForward
                        // records which way it was moving when it reaches 1.
                        switch (animPhase) {
                        case 0:  
                            animPhase++; 
                            animForward = true; 
                            break;
                        case 1:  
                            if (animForward) {
                        	    animPhase++;
                            } else {
                        	    animPhase--;
                            }
                            break;
                        case 2:  
                            animPhase--; 
                            animForward = false; 
                            break;
                        }
                    }
                    switch (direction) {
                    case 2: setFrame(0  + animPhase);  break;
                    case 8: setFrame(8  + animPhase);  break;
                    case 4: setFrame(12 + animPhase);  break;
                    case 6: setFrame(4  + animPhase);  break;
                    }
                } else {
                    switch (direction) {
                    case 2: setFrame(0);  break;
                    case 8: setFrame(8);  break;
                    case 4: setFrame(12); break;
                    case 6: setFrame(4);  break;
                    }
                }
            }
        } else { // destroyed
            // Death frames are 17, 18 and 19 at 80 ms each. Then one pass adds this to
            // LevelLoader.actors, and animPhase 4 stops any further work.
            if (animPhase < 3) {
            	
                animTimer -= elapsed;
                if (animTimer <= 0) {
                    animTimer = 80;
                    animPhase++;
                    setFrame(16 + animPhase);
                }
            } else if (animPhase < 4) {
                animPhase++;
                LevelLoader.actors.addElement(this);
            }
        }
    }
}
