/**
 * Drives an enemy tank that rechecks line of sight every 500 ms and picks a new facing toward the
 * player each second. With sight it drives toward the player, or stops and fires once close. A
 * ping-pong counter 0,1,2,1,0 animates both driving and firing, running twice as fast while
 * firing, and combines with direction to choose the frame and mirroring. Death removes the tank,
 * adds a flash and score, and may drop a health pickup.
 */
public final class Tank extends Actor {

    private boolean engaged = false;
    private boolean reverse = false;
    /**
     * Holds the last hasLineOfSight result; it is refreshed only when thinkTimer expires.
     */
    private boolean sighted = false;
    
    private int thinkTimer = 500;
    /**
     * Counts consecutive blocked moves; above 2, the next facing choice is random.
     */
    private int stuckCount = 0;
    /**
     * Records whether the sprite is currently mirrored, so the position shift below happens once
     * per switch.
     */
    private boolean facingRight = false;
    
    private int moveTimer = 0;

    private int animFrame;
    
    public Tank(int x, int y) {

        super(ImageCache.loadImage(48),32,32);
                
        this.setPosition(x,y);
        // Health grows with difficulty: 40 at difficulty 0, 80 at difficulty 2.
        health = 40+LevelLoader.screen.difficulty*20;
        attackable = true;   
    }
    
    public final void takeDamage(int amount) {
        
        health -= amount;
        if(health<=0)
            onDeath();      

    }
    
    private void onDeath() {

        LevelLoader.removeActor(this);
    
        // The offset (16,24) is the horizontal centre of the 32-pixel frame, low in the frame.
        LevelLoader.addFlash(this.getX()+16,this.getY()+24);
        
        // Awards 4 points. The following lines reset the player's retargetTimer and drop a pickup
        // when 50 plus a random value divides evenly by 10+5×difficulty; at difficulty 0, a sum of
        // 60 drops and 61 does not.
        LevelLoader.score+=4;
        
        // break any potential combos
        LevelLoader.player.retargetTimer=0;
         
        // Drop curative
        if((50+LevelLoader.nextRandom(50))%(10+LevelLoader.screen.difficulty*5)==0)
            LevelLoader.addActor(new HealthPickup(this.getX(),this.getY()));

    }

    public final void update(int elapsed) {

        // update LOS state
        
        thinkTimer-=elapsed;
        // Between samples, the tank acts on the cached sight value.
        if(thinkTimer<=0) {
            sighted = hasLineOfSight();
            thinkTimer = 500;
        } 
        
        moveTimer+=elapsed;
        
        // A new facing is chosen only once more than 999 ms have built up.
        if(moveTimer>999) {

            short actualDirection = directionToSprite(LevelLoader.player);
        
            // After three or more blocked moves, a random code replaces the chase direction.
            // Math.abs folds negative results onto the cases, and a value outside 0–3 keeps the
            // chase direction.
            if(stuckCount>2) {

                switch(Math.abs(LevelLoader.nextRandom(4))) {
                
                    case 0:
                        actualDirection = 8;
                        break;
                
                    case 1:
                        actualDirection = 2;
                        break;
                    
                    case 2:
                        actualDirection = 6;
                        break;
                    
                    case 3:
                        actualDirection = 4;
                        break;
                    
                }
        
            // Resetting here allows one random turn for every three failed moves.
            stuckCount=0;
        
            }

            // mirror if needed
                    
            if(actualDirection == 6) {
                // Facing 6 uses the mirrored frame, so the position moves 32 pixels right on
                // switching to it and 32 back on leaving it.
                if(!facingRight) {
                        setPosition(getX()+32,getY());
                    facingRight = true;
                }
            }
            else
            if(facingRight) {
                    setPosition(getX()-32,getY());
                facingRight = false;
            }
           
            // This inherited direction drives both the movement and the frame choice below.
            direction = actualDirection;
            moveTimer = 0;
        }
        
        int vDx = getX() - LevelLoader.player.getX();
        int vDy = getY() - LevelLoader.player.getY();
        // Squared pixels; 800 is a radius of about 28 pixels.
        int distance = vDx * vDx + vDy * vDy; 
        
        if(sighted) {
            
            // Damage of difficulty+1 lands only on an update where animTimer still holds the 150
            // set at the last frame step, so at most once per step.
            if(distance <= 800) {    
                engaged=true;
                if(animTimer==150)
                    LevelLoader.player.takeDamage(LevelLoader.screen.difficulty+1);
            }
            else {
                    
           // test against obstacles    
                    
                if(moveInDirection(direction,4))    
                    stuckCount=0;
                else
                    stuckCount++;
                    
                // moving is set even when the move was blocked, so the tread animation keeps
                // running.
                moving = true;          
                engaged=false;
            }
            
            
        }           
        else {

            // Without sight the tank stands still and its frame counter freezes.
            moving = false;
            engaged=false;

        }   
        
        // Ready to shoot?
        
        if(engaged) {
                    
            // Halves the frame time to 75 ms while firing.
            animTimer-=(2*elapsed);
            
            if(animTimer<=0) {
                
                animTimer=150;    
                
                // reverse flips at the ends, giving the sequence 0,1,2,1,0,1.
                switch(animFrame) {
                                                
                    case 0:
                    
                        reverse=false;
                        break;
                                                        
                    case 2:

                        reverse=true;
                        break;

                }

                if(reverse)
                    animFrame--;
                else
                    animFrame++;
                                                            
            }
            
        // movin'
        
        }
        else
        if(moving)
        {
            
            animTimer-=elapsed;
            
            if(animTimer<=0) {
                
                animTimer=150;    
                
                switch(animFrame) {
                                                
                    case 0:
                    
                        reverse=false;
                        break;
                                                        
                    case 2:
                    
                        reverse=true;
                        break;
                        
                }
                    
                if(reverse)
                    animFrame--;
                else
                    animFrame++;
                                    
            }
                
        }
                    
        // update frame accordingly
        
        if(engaged) {

            // Firing frames start at 9 for direction 8, 12 for 4 and 6 (mirrored for 6) and 15 for
            // 2. Driving frames use 0, 3 and 6 in the same pattern.
            switch(direction) {

                case 2:
                    setFrame(15+animFrame);
                    setTransform(TRANS_NONE);
                    break;

                case 8:
                    setFrame(9+animFrame);
                    setTransform(TRANS_NONE);
                    break;
                    
                case 4:
                    setFrame(12+animFrame); 
                    setTransform(TRANS_NONE);
                    break;
                
                case 6:
                    setFrame(12+animFrame); 
                    setTransform(TRANS_MIRROR);
                    break;
                                                                                                    
            }
        
        }
        else {
            
            switch(direction) {

                case 2:
                    setFrame(6+animFrame);
                    setTransform(TRANS_NONE);
                    break;

                case 8:
                    setFrame(animFrame);
                    setTransform(TRANS_NONE);
                    break;
                    
                case 4:
                    setFrame(3+animFrame); 
                    setTransform(TRANS_NONE);
                    break;
                
                case 6:
                    setFrame(3+animFrame); 
                    setTransform(TRANS_MIRROR);
                    break;
                    
            }

        }
        
    }   

}
