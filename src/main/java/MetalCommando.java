/*
 * MIDlet lifecycle entry: it creates the game canvas and starts its thread on the first start,
 * switches worldRunning on when starting and off when paused, and stops the loop on destroy.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MetalCommando extends MIDlet {

	private MetalCommandoCanvas   canvas;


	
	public void startApp() {
		try {
			// The canvas is created once, so resuming after pauseApp reuses the same canvas and
			// thread.
			if(canvas==null) {
				canvas = new MetalCommandoCanvas(this);
				canvas.startGameThread();
			}		   
     	canvas.worldRunning = true;
		} catch(IOException ex) {
			System.out.println(ex);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
		canvas.worldRunning=false;
	}

	public void destroyApp(boolean unconditional) {
		if(canvas!=null)
			canvas.stopLoop();
	}

}
