/**
 * Loops a three-frame flicker animation at a fixed spot, stepping one frame every 100 ms. It
 * ignores damage.
 */
public final class Flicker extends Actor {

    public Flicker(int x, int y) {

        super(ImageCache.loadImage(1),16,32);
        
        this.setPosition(x,y);
        this.setFrameSequence(new int[] {0,1,2});
        // The first delay is offset by nextRandom(50) to stagger instances; every later delay is a
        // flat 100.
        animTimer = 100+LevelLoader.nextRandom(50);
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
