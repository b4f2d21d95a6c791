/**
 * A stationary turret that wakes once the player fires within 80 pixels, then steps through stages
 * 0 to 2, 120 ms apart. Each update shows frame stage plus 0, 3, 6 or 9, depending on where
 * directionToSprite places the player. With health 1, any damage removes it and adds a flash.
 */
public final class Turret extends Actor {

	private boolean activated = false;
	private int stage = 0;
	
	public Turret(int x, int y) {

		super(ImageCache.loadImage(45),16,32);
				
		this.setPosition(x,y);
		
		health = 1;
    animTimer = 120;
						
		active = false;
			
	}
	
	public final void takeDamage(int amount) {
		
		health -= amount;
		if(health<=0)
			die();		

	}
	
	private void die() {

    LevelLoader.removeActor(this);
    
    // The flash is shown at offset (8,24), centred on the 16-pixel-wide turret and
    // near its base.
    LevelLoader.addFlash(getX()+8,getY()+24);
  
	}

	public final void update(int elapsed) {

  // check activation
		
		int dx = getX() - LevelLoader.player.getX();
		int dy = getY() - LevelLoader.player.getY();

		if(LevelLoader.player.firing && (dx*dx+dy*dy)<80*80)
			activated = true;
		
  // count down ms 
  
  if(activated) {		
  		
  		animTimer-=elapsed;
  		// Capping stage at 2 keeps each frame inside its three-frame group.
  		if(animTimer<=0 && stage<2) {
  		
  			stage++;
  			animTimer = 120;
  		
  		}
  		
  }
    
    // Any other direction code leaves the previous frame in place.
    switch(directionToSprite(LevelLoader.player)) {
    
    		case 2:
    			setFrame(stage);
    			break;
    		case 6:
    			setFrame(stage+3);
    			break;
    		case 8:
    			setFrame(stage+6);
    			break;
    		case 4:
    			setFrame(stage+9);
    			break;
    
    }
	
	}
	    
}
