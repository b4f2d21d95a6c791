/**
 * Runs a heavier enemy on the gunner's pattern. Line of sight is refreshed every 500 ms and facing
 * is reset toward the player each second. While the player is seen, it fires once fireTimer passes
 * a difficulty limit and closes in while farther than 80 px. It has no death animation: die()
 * removes it at once and leaves a puff, and after that update only runs the think timer.
 */
public final class Turret2 extends Actor {

    /**
     * Counts passes, not ms; a shot sets it to 2, so the firing pose shows on that pass and the
     * next.
     */
    private short   firingFrames = 0;
    private boolean animForward  = true;
    /**
     * Random start, so turrets created together fire at different times.
     */
    private int     fireTimer    = (2 * LevelLoader.nextRandom(50));
    private int     aiTimer      = 0;
    private boolean canSeePlayer = false;
    private int     thinkTimer   = 500;
    /**
     * Cleared by die(); takeDamage checks it so removal, score and drop happen only once.
     */
    public boolean  alive        = true;

    public Turret2(int x, int y) {
        super(ImageCache.loadImage(44), 32, 32);
        setPosition(x, y);
        // Difficulty 0 gives 70 health; difficulty 2 gives 130.
        health = 70 + (LevelLoader.screen.difficulty * 30);       
        attackable = true;
    }

    public final void takeDamage(int dmg) {
        this.health -= dmg;
        if (alive && health <= 0) this.die();
    }

    private void die() {
        alive = false;

        // Removal is immediate, and the puff is placed at the centre of the 32x32 body.
        LevelLoader.removeActor(this);
        LevelLoader.addPuff(getX() + 16, getY() + 16);
        LevelLoader.score += 12;
        LevelLoader.player.retargetTimer = 0;
        // The drop test divisor is 20 at difficulty 0 and 40 at difficulty 2.
        if (((LevelLoader.nextRandom(50) + 50)
                % (20 + (LevelLoader.screen.difficulty * 10))) == 0) {
            LevelLoader.addActor(
                    new HealthPickup(getX(), getY()));
        }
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
                // reset ai timer
                aiTimer = 0;
                // face the player
                super.direction = directionToSprite(LevelLoader.player);
            }

            // check line of sight
            if (canSeePlayer) // can see player
            {
                // Difficulty 0 needs more than 950 ms since the last shot; difficulty 2 needs more
                // than 710 ms.
                if (fireTimer > (950 - (LevelLoader.screen.difficulty * 120))) {
                    // attack
                    int mx = 0;
                    int my = 0;
                    int ax = 0;
                    int ay = 0;

                    // Aims from this turret's centre at the player's top-left corner. Each of the
                    // eight cases sets a muzzle point on the matching edge of the 32x32 body and a
                    // speed of about 400 on the aimed axes, plus a random extra from
                    // nextRandom(100).
                    dir = directionToPoint(LevelLoader.player.getX(), LevelLoader.player.getY());
                    switch (dir) {
                    case 1: // NORTH WEST
                        mx = getX() - 5;
                        my = getY() + 10;
                        ax = -400 + LevelLoader.nextRandom(100);
                        ay = -400 + LevelLoader.nextRandom(100);
                        break;
                    case 7: // SOUTH WEST
                        mx = getX() - 5;
                        my = getY() + 20;
                        ax = -400 + LevelLoader.nextRandom(100);
                        ay = 400 + LevelLoader.nextRandom(100);
                        break;
                    case 4: // WEST
                        mx = getX() - 5;
                        my = getY() + 15;
                        ax = -400 + LevelLoader.nextRandom(100);
                        ay = 0 + LevelLoader.nextRandom(100);
                        break;
                    case 8: // SOUTH
                        mx = getX() + 15;
                        my = getY() + 32;
                        ax = 0 + LevelLoader.nextRandom(100);
                        ay = 400 + LevelLoader.nextRandom(100);
                        break;
                    case 2: // NORTH
                        mx = getX() + 15;
                        my = getY() - 5;
                        ax = 0 + LevelLoader.nextRandom(100);
                        ay = -400 + LevelLoader.nextRandom(100);   
                        break;
                    case 3: // NORTH EAST
                        mx = getX() + 32;
                        my = getY() - 1;
                        ax = 400 + LevelLoader.nextRandom(100);
                        ay = -400 + LevelLoader.nextRandom(100);
                        break;
                    case 9: // SOUTH EAST
                        mx = getX() + 32;
                        my = getY() + 20;
                        ax = 400 + LevelLoader.nextRandom(100);
                        ay = 400 + LevelLoader.nextRandom(100);
                        break;
                    case 6: // EAST
                        mx = getX() + 32;
                        my = getY() + 15;
                        ax = 400 + LevelLoader.nextRandom(100);
                        ay = 0 +  LevelLoader.nextRandom(100);
                        break;
                    }           

                    LevelLoader.addProjectile(mx, my, ax, ay, 6, 0, false);

                    fireTimer = 0;
                    firingFrames = 2;
                }
            }
            // Grows on every alive pass whether or not the player is seen, so a shot can follow
            // right after sight returns.
            fireTimer += elapsed;

            // move towards player
            int dx = getX() - LevelLoader.player.getX();
            int dy = getY() - LevelLoader.player.getY();

            // 6400 is 80 px squared between top-left corners; the turret moves 2 per step against
            // the gunner's 3.
            if (((dx * dx) + (dy * dy)) > 6400 
                    && canSeePlayer) {
                // only move if not in melee range
                moveInDirection(super.direction, 2);
                moving = true;
            } else {
                moving = false;
            }

            // Frame groups per direction start at 0 down, 4 right, 8 up and 12 left. Offset 0 is
            // the firing pose, offsets 1 to 3 are walking, and offset 1 is standing.
            if (firingFrames > 0) {
                // continue firing action
                firingFrames--;
                switch (direction) {
                case 8: setFrame(0);  break;
                case 4: setFrame(12); break;
                case 6: setFrame(4);  break;
                case 2: setFrame(8);  break;
                }
            } else {
                if (moving) // and can see player
                {
                    // action timer
                    
                    animTimer -= elapsed;

                    // update animation
                    if (animTimer <= 0) {
                        
                        animTimer = 150;
                        // animPhase runs 1,2,3,2,1,2 and so on, one step per 150 ms; the default
                        // case turns the initial 0 into 1, so walking never shows offset 0.
                        switch (animPhase) {
                        case 1:  
                            animPhase++; 
                            animForward = true; 
                            break;
                        case 2:  
                            if (animForward) {
                        	    animPhase++;
                            } else {
                        	    animPhase--;
                            }
                            break;
                        case 3:  
                            animPhase--; 
                            animForward = false; 
                            break;
                        default: animPhase = 1;
                        }
                    }
                    switch (direction) {
                    case 8: setFrame(0 + animPhase);  break;
                    case 4: setFrame(12 + animPhase); break;
                    case 6: setFrame(4 + animPhase);  break;
                    case 2: setFrame(8 + animPhase);  break;
                    }
                } else {
                    switch (direction) {
                    case 8: setFrame(1);  break;
                    case 4: setFrame(13); break;
                    case 6: setFrame(5);  break;
                    case 2: setFrame(9);  break;
                    }
                }
            }
        }
    }
}
