/**
 * A collectible key that, when the player comes within 24 pixels, sets the matching key flag on
 * the player, shows a key overlay and removes itself. Variants 1 to 3 select both the key and
 * sprite frame 0 to 2.
 */
public final class KeyPickup extends Actor {

  public int variant;

  public KeyPickup(int x, int y, int variant) {

      super(ImageCache.loadImage(42),16,16);
      
      this.setPosition(x,y);
      this.variant = variant;      
      
      switch(variant) {
      
      		case 1:
      				this.setFrame(0);
      			break;
      
      		case 2:
      				this.setFrame(1);
      			break;
      
      		case 3:
      				this.setFrame(2);
      			break;
      		
      }
      
      active = false;
          
  }

  public final void takeDamage(int amount) {} 

  public final void update(int elapsed) {
    
    int dx = this.getX() - LevelLoader.player.getX();
    int dy = this.getY() - LevelLoader.player.getY();
    
    // Squared distance is compared against 24 squared. Any other variant is still removed, but
    // grants no key.
    if((dx*dx+dy*dy)<24*24) {
	
    		switch(variant) {

  				case 1:
  					LevelLoader.player.hasKeyOne = true;
					LevelLoader.showOverlay(ImageCache.loadImage(42),16,16,0,1);
					break;
					
  				case 2:
  					LevelLoader.player.hasKeyTwo = true;
					LevelLoader.showOverlay(ImageCache.loadImage(42),16,16,1,1);
					break;
					
  				case 3:
  					LevelLoader.player.hasKeyThree = true;
					LevelLoader.showOverlay(ImageCache.loadImage(42),16,16,2,1);
  					break;
  					
  		}
  		    				
 			LevelLoader.removeActor(this);
  		
    }
        
  }

}
