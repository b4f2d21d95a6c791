/**
 * Builds a fixed piece of breakable scenery whose frame size and starting health are chosen by a
 * numeric type. widthOf and heightOf supply the frame size to the Actor constructor, and the
 * constructor then sets health for each type. takeDamage subtracts each hit; once health reaches
 * zero or below, it removes the actor and spawns a puff at the frame centre.
 */
public final class Destructible extends Actor {

		/**
		 * Types not listed return 0. Type 28 is listed with the 32-wide group here but gets its
		 * height from its own case in heightOf.
		 */
		private static int widthOf(int type) {

				switch(type) {	
		
						case 7:
								return 64;	
								
						case 14:
						case 15:
						case 16:
						case 28:		
								return 32;
						
			  		case 17:		
			  		case 18:		
								return 64;	
		
			  		case 19:		
			    	case 20:
			    	case 21:
			    	case 22:
			    	case 23:
			    	case 24:
			    	case 25:
			    	case 26:
								return 16;	
				
				}		
				
				return 0;
							
		}
		
		private static int heightOf(int type) {

				switch(type) {	
		
						case 7:
								return 32;	
								
						case 14:
						case 15:
						case 16:
								return 32;
						
			  		case 17:		
			  		case 18:		
								return 64;	
		
			  		case 19:		
			    	case 20:
			    	case 21:
			    	case 22:
			    	case 23:
			    	case 24:
			    	case 25:
			    	case 26:
								return 16;	

									
						case 28:		
								return 32;
				
				}		
				
				return 0;
							
		}		
		
    public Destructible(int type, int x, int y) {

        // The size helpers are static because they must run before the Actor superclass exists.
        super(ImageCache.loadImage(type),Destructible.widthOf(type),Destructible.heightOf(type));
                
        this.setPosition(x,y);
        
        switch(type) {
								 
  			 		case 14:
  			 		case 15:
  			 		case 16:
    					health = 15;
    					break;
 
        		case 17:		
        		case 18:		
        		case 19:		
          	case 20:
          	case 21:
          	case 22:
          	case 23:
          	case 24:
          	case 25:
          	case 26:
        		case 7:
    					// Health of Integer.MAX_VALUE means damage would have to add up past the
    					// largest int before these types are removed.
    					health = Integer.MAX_VALUE;
    					break;
    					
    				case 28:
    					health = 5;
    					break;
    					
  				}
  				
        // Types not in the switch keep whatever health Actor starts with. All types begin inactive
        // and untargetable.
        active = false;
        targetable = false;   
    }
    
    public final void takeDamage(int amount) {
        
        health -= amount;
        if(health<=0) {
        	LevelLoader.removeActor(this);  
    			// The puff appears at the frame centre; for example, type 7 (64×32) at offset
    			// (32,16).
    			LevelLoader.addPuff(this.getX()+(frameWidth/2),this.getY()+(this.getHeight()/2));
    		}

    }
    
    public final void update(int elapsed) {
        
    }

}
