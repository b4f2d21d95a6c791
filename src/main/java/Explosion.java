/**
 * Plays a five-frame explosion by advancing one frame every 100 ms. It is neither solid nor
 * active, and damage does nothing to it.
 */
public final class Explosion extends Actor {

    public Explosion(int x, int y) {

        super(ImageCache.loadImage(0),32,32);
        
        this.setPosition(x,y);
        this.setFrameSequence(new int[] {0,1,2,3,4});
        animTimer = 100;
        active = false;
        solid = false;
        
    }
    
    public final void takeDamage(int amount) {}

    public final void update(int elapsed) {
        
        animTimer-=elapsed;
        if(animTimer<=0) {
        
            nextFrame();
            animTimer = 100;
            
        }
        
    }

}
