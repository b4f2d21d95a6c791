/**
 * An enemy that idles on frames 9–11 until the player fires within 80 pixels, then turns toward
 * the player and moves 2 pixels every update. Its three-frame cycle advances every 80 ms in both
 * states. Health is not set here; when damage takes it to zero or below, the walker is removed and
 * a flash is added.
 */
public final class Walker extends Actor {

    private int animFrame;
    /**
     * Never cleared, so once woken the walker keeps chasing.
     */
    private boolean activated = false;
    
    public Walker(int x, int y) {

        super(ImageCache.loadImage(47),32,32);
        
        this.setPosition(x,y);
        animTimer = 80;
        active = false;
        
    }
    
    public final void takeDamage(int amount) {
        
        health -= amount;
        if(health<=0)
            onDeath();      

    }
    
    private void onDeath() {
        
        LevelLoader.removeActor(this);
    
        LevelLoader.addFlash(this.getX()+16,this.getY()+24);
        
    }

    public final void update(int elapsed) {
        
        // The timer runs even while idle, so the idle loop keeps animating.
        animTimer-=elapsed;

        int dx = this.getX() - LevelLoader.player.getX();
        int dy = this.getY() - LevelLoader.player.getY();

        if(LevelLoader.player.firing && (dx*dx+dy*dy)<80*80)
            activated = true;
        
        if(animTimer<=0) {
        
            animFrame++;
            
            if(animFrame>2)
                animFrame=0;
            
            animTimer = 80;
                       
        }
        
        if(!activated) {
                        
            setFrame(animFrame + 9);
            return;
            
        }
            
        // The previous direction is saved so the mirror shift below knows whether facing 4 was
        // entered or left.
        short nearestSectorDirection = directionToSprite(LevelLoader.player);
        short previousDirection = direction;

        // A switch straight to the opposite code is replaced: from 2 a target of 8 becomes 4, from
        // 8 a 2 becomes 6, from 6 a 4 becomes 2, and from 4 a 6 becomes 8. Any other current
        // direction is left as it is.
        switch(direction) {
            
            case 2:
                if(nearestSectorDirection!=8)
                    direction = nearestSectorDirection;
                else
                    direction = 4;
                break;
            
            case 8:
                if(nearestSectorDirection!=2)
                    direction = nearestSectorDirection;
                else
                    direction = 6;
                break;
            
            case 6:
                if(nearestSectorDirection!=4)
                    direction = nearestSectorDirection;
                else
                    direction = 2;
                break;
            
            case 4:
                if(nearestSectorDirection!=6)
                    direction = nearestSectorDirection;
                else
                    direction = 8;
                break;
            
        }
        
        // Facing 4 uses the mirrored facing-6 frames, so entering 4 moves the walker 32 pixels
        // right and leaving it moves the walker back.
        if(direction==4) {
        
            if(previousDirection != 4)
                this.setPosition(this.getX()+32,this.getY());
        
        }
        else
        if(previousDirection == 4)
            this.setPosition(this.getX()-32,this.getY());
        
       
        // Each facing passes the opposite code to moveInDirection. The step is a fixed 2 pixels
        // per update whatever elapsed is.
        switch(direction) {
        
            case 2:
                setFrame(animFrame);
                setTransform(TRANS_NONE);
                this.moveInDirection(8,2);
                break;
            
            case 8:
                setFrame(animFrame+3);
                setTransform(TRANS_NONE);
                this.moveInDirection(2,2);
                break;
            
            case 6:
                setFrame(animFrame+6);
                setTransform(TRANS_NONE);
                this.moveInDirection(4,2);
                break;
                    
            case 4:
                setFrame(animFrame+6);
                setTransform(TRANS_MIRROR);
                this.moveInDirection(6,2);
                break;
        
        }
        
    }   

}
