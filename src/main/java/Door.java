/**
 * Runs a door actor that registers itself under its id in LevelLoader.doors and animates between
 * closed (solid, frame 0) and open (frame 2), one frame every 150 ms. Type 4 plays a one-way
 * opening once it is no longer solid. Types 0 to 3 open while the player is within 64 pixels;
 * types 1 to 3 also need the matching key, and show a missing-key overlay within 32 pixels. Moving
 * away closes these doors again.
 */
public final class Door extends Actor {

	public int centerX,centerY;   
	/**
	 * Stays 4 only until the constructor copies in its type argument.
	 */
	public int type = 4;
	
    public Door(int x, int y, int type, int id) {


        super(ImageCache.loadImage(5),64,32);
                
        this.setPosition(x,y);
        // The first animation step waits a full 150 ms.
        animTimer = 150;
        targetable = false;
        active = false;
		LevelLoader.doors.put(new Integer(id), this);
		
		// Frame centre minus 16 on each axis; for a door at (100,200), centerX = 100+32-16 = 116
		// and centerY = 200+16-16 = 200.
		centerX = getX() + (frameWidth/2) - 16;
		centerY = getY() + (this.getHeight()/2) - 16;
		this.type = type;

    }
    
    public final void takeDamage(int amount) {        
    }
        
    public final void update(int elapsed) {
       
        int sprite;
        int dx,dy;
        
        // Runs only while the door is not solid. Reaching frame 2 sets targetable, which stops
        // this branch from running again.
        if(type==4 && !solid && !targetable) {
            
            animTimer-=elapsed;

            if(animTimer<=0) {
                
                sprite = getFrame();
                
                if(sprite<2)
                    nextFrame();
                else
                    targetable = true;
                    
                animTimer = 150;
                
             }
            
        }           
        else if(type != 4) {
                           
        boolean open = false;
                                        
                // test for distance
        
        dx = (centerX - LevelLoader.player.getX());
        dy = (centerY - LevelLoader.player.getY());	
                                    
        // allow activation
        
        boolean nearBy = (dx*dx+dy*dy) < 64*64;
                                                
        switch(type) {
                           
            case 0:
                open = nearBy;
                break;

            case 1:
                open = nearBy && LevelLoader.player.hasKeyOne;
                break;

            case 2:
                open = nearBy && LevelLoader.player.hasKeyTwo;
                break;

            case 3:
                open = nearBy && LevelLoader.player.hasKeyThree;
                break;                  
            
        }
					
			// Inside 32 pixels, a keyed door whose key is missing shows key frame type−1 with
			// popup kind 0. KeyPickup uses kind 1 when a key is collected.
			if((dx*dx+dy*dy)< 32*32) {
			
				switch(type) {
        
            case 1:
                if(!LevelLoader.player.hasKeyOne)
									LevelLoader.showOverlay(ImageCache.loadImage(42),16,16,0,0);
                break;
                
            case 2:
							if(!LevelLoader.player.hasKeyTwo)
                LevelLoader.showOverlay(ImageCache.loadImage(42),16,16,1,0);
                break;
            
            case 3:
								if(!LevelLoader.player.hasKeyThree)
                LevelLoader.showOverlay(ImageCache.loadImage(42),16,16,2,0);
                break;
                                                                                            
				}
		}
            
                    
            // test if open needed
                    
        if(solid) {
                
                if(open) {
                    
                    // A frame step happens only once the timer has expired. The timer is then
                    // reset to 150 and reduced by elapsed in the same call.
                    if(animTimer<=0) {
						
						if(this.getFrame() < 2)
                        	this.nextFrame();
                    	else {
                        
                        	this.solid = false;
                        
						}
						animTimer = 150;
						
					}
					animTimer-=elapsed;
					// The door becomes targetable as soon as opening starts, before it stops being
					// solid.
					this.targetable = true;
                    
            	}
                
        }
        else {
                            
            // Closing mirrors opening: frames step back to 0, and only then does the door turn
            // solid and untargetable again.
            if(!open) {

                    
                if(animTimer<=0) {
						
						if(this.getFrame() > 0)
                        	this.prevFrame();
                    	else {
                        	this.solid = true;
                        	this.targetable = false;
						}
                    
						animTimer = 150;
						
				}
						animTimer-=elapsed;                        
            }
                
        }
                
    }
            
    }

}
