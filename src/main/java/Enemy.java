import javax.microedition.lcdui.Image;

// An armed character that picks the nearest
// visible actor as its target, aims at it and
// fires projectiles with one of several weapons.
public final class Enemy extends Actor {

    // Direction the enemy faces, given as a
    // keypad digit (1 to 9, without 5).
    public short facing = 0;

    // Whether the enemy is walking in its
    // current direction.
    public boolean walking = false;

    // Whether the enemy is aiming and firing.
    public boolean firing = false;

    // Whether the enemy is still alive.
    public boolean alive = true;

    // The currently active frame index within
    // the current direction, and the timer that
    // advances it while walking.
    private short animFrame = 0;
    /**
     * Time each walk frame stays shown.
     */
    private int walkTimer    = 150;

    // Time left until the next shot can be fired.
    private int attackCooldown = 80;

    // Time left until a new target is chosen.
    public int retargetTimer = 500;

    // The actor currently aimed at, or null.
    private Actor target = null;

    // The enemy's hit points.
    public int hitPoints = 100;

    // The weapon in use (0 to 4); 2 is the
    // default weapon.
    public int weaponType = 2;

    public boolean hasKeyOne = false;

    public boolean hasKeyTwo = false;

    public boolean hasKeyThree = false;

    // Hurt the enemy.
    public final void takeDamage(int amount) {
        hitPoints -= amount;
        // A negative amount raises health.
        if (hitPoints <= 0) { die(); }
    }

    // Hide the enemy and leave a puff at the
    // center of its position.
    private void die() {
        // The alive flag makes die run once, so hits after death leave no further puffs.
        if (alive) {
            LevelLoader.addPuff(getX() + this.getWidth() / 2, getY() + this.getHeight() / 2);
            setVisible(false);
            alive = false;
            LevelLoader.stateTimer = 1;
        }
    }

    // Constructor.
    public Enemy(Image image) {
        // The 32x32 frame size is what the 16-pixel center offsets in update rely on.
        super(image, 32, 32);
    }

    // Per-frame update of the enemy.
    public final void update(int delta) {
        // Rows of actorGrid are 16 pixels tall. The search runs to two rows past the screen's
        // bottom row, capped at the grid length. For example, cameraY 160 and height 320 give 10 +
        // 20 + 2 = 32.
        int searchLimit = Math.min(
            (LevelLoader.cameraY / 16) + (LevelLoader.screen.getHeight() / 16) + 
            2, LevelLoader.actorGrid.length
        );
        // The search starts two rows above the camera's row, but never below row 0.
        int startCam = Math.max((LevelLoader.cameraY / 16) - 2, 0);
        int maxPri = 0;

        // Adjust the target tracking timer, if it reached zero,
        // pick the nearest visible active actor on screen,
        // preferring attackable ones.
        retargetTimer -= delta;
        if (retargetTimer <= 0) {
            // The old target is dropped first, so it stays null when no actor qualifies.
            target = null;
            for (int i = startCam; i < searchLimit; i++) {
                int size = LevelLoader.actorGrid[i].size();
                for (int j = 0; j < size; j++) {
                    Actor other = (Actor)LevelLoader.actorGrid[i].elementAt(j);
                    if ((other == this) || (!other.active)) { continue; }
                    // The 16 subtracted is half of the enemy's 32-pixel frame, so tx and ty run
                    // from the enemy's center to the other actor's center.
                    int tx = (other.getX() + other.frameWidth / 2) - getX() - 16;
                    int ty = (other.getY() + other.getHeight() / 2) - getY() - 16;

                    // It must be on-screen.
                    if ((other.getX() + other.frameWidth < LevelLoader.cameraX) ||
                        (other.getX() > LevelLoader.cameraX + LevelLoader.screen.screenWidth) ||
                        // It must not be behind any walls.
                        !other.hasLineOfSight()) { continue; }

                    // Priority falls with squared distance. At 100 pixels it is 1000000 / 10000 =
                    // 100, and beyond 1000 pixels it is 0. A distance of 0 counts as 1.
                    int pri = 1000000 / Math.max((tx * tx) + (ty * ty), 1);
                    // An attackable target is preferred.
                    if (other.attackable) { pri += 100000; }
                    // The comparison is strict and maxPri starts at 0, so ties keep the first
                    // actor found. A non-attackable actor with priority 0 is never chosen.
                    if (pri > maxPri) {
                        maxPri = pri;
                        target = other;
                    }
                }
            }
            // A new target is chosen only every 500 time units.
            retargetTimer = 500;
        }

        // Enable the tracking marker, if a target
        // exists.
        if (target != null) {
            // Integer.MAX_VALUE marks the marker as hidden. The first frame with a target places
            // it directly.
            if (LevelLoader.aimerX == Integer.MAX_VALUE) {
                LevelLoader.aimerX = (target.getX() + target.frameWidth / 2) - 16 - LevelLoader.cameraX;
                LevelLoader.aimerY = (target.getY() + target.getHeight() / 2) - 16 - LevelLoader.cameraY;
            } else {
                int dx = ((target.getX() + target.frameWidth / 2) - LevelLoader.cameraX)
                - LevelLoader.aimerX - 16;
                int dy = ((target.getY() + target.getHeight() / 2) - LevelLoader.cameraY)
                - LevelLoader.aimerY - 16;
                // The marker moves a third of the remaining gap each frame; for example, dx 30
                // moves it by 10. Integer division leaves gaps of 1 or 2 unmoved, which the snap
                // below closes.
                LevelLoader.aimerX += dx / 3;
                LevelLoader.aimerY += dy / 3;

                // If close enough, just set the position of
                // the aimer straight to the target.
                if ((dx * dx) + (dy * dy) < 10) {
                    LevelLoader.aimerX = (target.getX() + target.frameWidth / 2) - 16 - LevelLoader.cameraX;
                    LevelLoader.aimerY = (target.getY() + target.getHeight() / 2) - 16 - LevelLoader.cameraY;
                }
            }
        } else {
            // Disable the tracking marker, if there
            // currently is no target.
            LevelLoader.aimerX = Integer.MAX_VALUE;
        }

        // While the game state timer is set, stop
        // firing and walking.
        if (LevelLoader.stateTimer != 0) {
            // LevelLoader.stateTimer is shared, and die sets it, so any enemy's death halts every enemy's
            // firing and walking while it stays nonzero.
            firing = false;
            walking = false;
        }

        // Do some housekeeping.
        attackCooldown -= delta;

        if (firing) {
            if (target != null) {
                facing = directionToPoint(target.getX(), target.getY());
            }
            // Frame 4 is the aiming pose within each direction's block of six frames.
            animFrame = 4;

            // When the cooldown has expired, fire and
            // restart the cooldown with the weapon's delay.
            if (attackCooldown <= 0) {
                // Assume the attack pose.
                animFrame = 5;

                // Standard firing procedure.
                int damage = 0;
                int mpower = 0;
                int ptype = 0;
                int attackTimer = 0;
                int shots = 1;
                boolean explosive = false;

                // Every weapon except the default one
                // uses up ammunition.
                switch (weaponType) {
                    case 0: {
                        mpower = 150;
                        ptype = 1;
                        damage = 13;
                        attackTimer = 100;
                        // Ammunition is spent once per trigger pull, not once per projectile.
                        LevelLoader.ammo--;
                        break;
                    }
                    case 1: {
                        shots = 2;
                        mpower = 140;
                        ptype = 1;
                        damage = 50;
                        attackTimer = 700;
                        LevelLoader.ammo--;
                        break;
                    }
                    case 2: {
                        mpower = 100;
                        ptype = 3;
                        damage = 10;
                        attackTimer = 160;
                        break;
                    }
                    case 3: {
                        explosive = true;
                        mpower = 60;
                        ptype = 0;
                        damage = 30;
                        attackTimer = 400;
                        LevelLoader.ammo--;
                        break;
                    }
                    case 4: {
                        shots = 3;
                        mpower = 170;
                        ptype = 3;
                        damage = 20;
                        attackTimer = 650;
                        LevelLoader.ammo--;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Add the weapon's number of projectiles.
                for (int shot = 0; shot < shots; shot++) {
                    if (target != null) {
                        // If a target exists, aim at its center and
                        // shrink the velocity vector to a length of
                        // at most 1000.
                        int dx = ((target.getX() + target.frameWidth / 2) - getX() - 16) * 100;
                        int dy = ((target.getY() + target.getHeight() / 2) - getY() - 16) * 100;
                        while ((dx * dx) + (dy * dy) > (1000 * 1000)) {
                            dx = (dx * 1000) / 1250;
                            dy = (dy * 1000) / 1250;
                        }
                        int px = getX();
                        int py = getY();
                        // The muzzle point depends on the facing direction.
                        switch (facing) {
                            case 1: {
                                // It's a NW vector.
                                px = getX() + 7;
                                py = getY();
                                break;
                            }
                            case 2: {
                                // It's a N vector.
                                px = getX() + 16;
                                py = getY();
                                break;
                            }
                            case 3: {
                                // It's a NE vector.
                                px = getX() + 24;
                                py = getY();
                                break;
                            }
                            case 4: {
                                // It's a W vector.
                                px = getX();
                                py = getY();
                                break;
                            }
                            case 6: {
                                // It's an E vector.
                                px = getX() + 24;
                                py = getY() + 7;
                                break;
                            }
                            case 7: {
                                // It's a SW vector.
                                px = getX() + 2;
                                py = getY() + 7;
                                break;
                            }
                            case 8: {
                                // It's a S vector.
                                px = getX() + 10;
                                py = getY() + 24;
                                break;
                            }
                            case 9: {
                                // It's a SE vector.
                                px = getX() + 24;
                                py = getY() + 24;
                                break;
                            }
                            default: {
                                // A direction of 0 or 5 adds no projectile for this shot, yet the
                                // cooldown and ammunition are still spent.
                                continue;
                            }
                        }

                        // The random part is scaled by the weapon's mpower, so weapons differ in
                        // spread.
                        LevelLoader.addProjectileEx(
                            px, py,
                            // Base velocity + a random vector to represent
                            // incorrect firing.
                            dx + LevelLoader.nextRandom(mpower),
                            dy + LevelLoader.nextRandom(mpower),
                            damage, ptype, true, explosive
                        );
                    } else {
                        // If there is no target, fire in the direction
                        // the enemy is facing.
                        int px    = getX();
                        int py    = getY();
                        int vfx   = 0;
                        int vfy   = 0;
                        switch (facing) {
                            // Remember to include a random vector
                            // to simulate incorrect firing.
                            case 1: {
                                // It's a NW vector.
                                px = getX() + 7;
                                py = getY();
                                vfx = -1000 + LevelLoader.nextRandom(mpower);
                                vfy = -1000 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 2: {
                                // It's a N vector.
                                px = getX() + 16;
                                py = getY();
                                vfx = 0 + LevelLoader.nextRandom(mpower);
                                vfy = -1000 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 3: {
                                // It's a NE vector.
                                px = getX() + 24;
                                py = getY();
                                vfx = 1000 + LevelLoader.nextRandom(mpower);
                                vfy = -1000 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 4: {
                                // It's a W vector.
                                px = getX();
                                py = getY();
                                vfx = -1000 + LevelLoader.nextRandom(mpower);
                                vfy = 0 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 6: {
                                // It's an E vector.
                                px = getX() + 24;
                                py = getY() + 7;
                                vfx = 1000 + LevelLoader.nextRandom(mpower);
                                vfy = 0 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 7: {
                                // It's a SW vector.
                                px = getX() + 2;
                                py = getY() + 7;
                                vfx = -1000 + LevelLoader.nextRandom(mpower);
                                vfy = 1000 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 8: {
                                // It's a S vector.
                                px = getX() + 10;
                                py = getY() + 24;
                                vfx = 0 + LevelLoader.nextRandom(mpower);
                                vfy = 1000 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            case 9: {
                                // It's a SE vector.
                                px = getX() + 24;
                                py = getY() + 24;
                                vfx = 1000 + LevelLoader.nextRandom(mpower);
                                vfy = 1000 + LevelLoader.nextRandom(mpower);
                                break;
                            }
                            default: {
                                continue;
                            }
                        }

                        LevelLoader.addProjectileEx(
                            px, py,
                            vfx, vfy, damage, ptype, true, explosive
                        );
                    }
                }
                // The delay restarts even when no projectile was added.
                attackCooldown = attackTimer;
            }

            // LevelLoader.ammo is checked every aiming frame, so once it runs out any weapon falls
            // back to type 2, which spends none.
            if (LevelLoader.ammo <= 0) {
                // Reset to the default firearm.
                weaponType = 2;
            }
        } else {
            if (walking) {
                // Animate the walk cycle.
                walkTimer -= delta;
                // Walking cycles frames 0 to 3, one every 150 time units.
                if (walkTimer <= 0) {
                    animFrame++;
                    if (animFrame > 3) { animFrame = 0; }
                    walkTimer = 150;
                }

                // Move the enemy in its current direction.
                moveInDirection(facing, 6);
            } else {
                animFrame = 4;
            }
        }

        // Use the current direction
        // to select the correct image
        // from the enemy's frameset.
        switch(facing) {
            // Each direction owns six consecutive frames: walking 0 to 3, aiming 4 and firing 5. A
            // direction of 0 or 5 leaves the frame unchanged.
            case 1: setFrame(42 + animFrame); break;
            case 2: setFrame(animFrame); break;
            case 3: setFrame(6 + animFrame); break;
            case 4: setFrame(36 + animFrame); break;
            case 6: setFrame(12 + animFrame); break;
            case 7: setFrame(30 + animFrame); break;
            case 8: setFrame(24 + animFrame); break;
            case 9: setFrame(18 + animFrame); break;
        }
    }
}
