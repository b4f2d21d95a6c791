/*
 * Timed overlay that draws an icon centred on the screen with a framed sprite placed on top of it.
 * tick counts 1000 ms down and then asks LevelLoader to hide the overlay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Popup {

	private Sprite sprite;
	private Image  icon;
	private int    iconX,iconY;
	private int     timeLeft = 1000;
	
	/**
	 * frameWidth and frameHeight are the frame size of image. type must be 0 or 1, otherwise icon stays
	 * null and the centring below throws.
	 */
	public Popup(Image image, int frameWidth, int frameHeight, int variant, int type) {
			
			sprite = new Sprite(image,frameWidth, frameHeight);
			sprite.setFrame(variant);
			
    	switch(type) {

  				case 0:
  					icon = ImageCache.loadImage(56);
  					break;

  				case 1:
  					icon = ImageCache.loadImage(57);
  					break;

		}
		
		iconX = (LevelLoader.screen.screenWidth/2) - (icon.getWidth()/2);
		iconY = (LevelLoader.screen.getHeight()/2) - (icon.getHeight()/2);
		
		// Centres the sprite at icon offset (68,41); for example, a 16×16 frame is placed at
		// iconX+60, iconY+33.
		sprite.setPosition(18+50-frameWidth/2+iconX, iconY+41-frameHeight/2);
			
	}

	public final void tick(int elapsed) {

			timeLeft -= elapsed;

			if(timeLeft<=0)
				LevelLoader.hideOverlay();
		
	}

	public final void paint(Graphics graphics) {
		
			graphics.drawImage(icon, iconX, iconY, 0);		
			sprite.paint(graphics);
			
	}

}
