// Stand-in for the phone maker's vendor canvas, which no registry serves: a plain GameCanvas
// with the one constructor MetalCommandoCanvas calls. Everything else it uses is GameCanvas's own.
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public class JavaMagicGameCanvas extends GameCanvas {

	protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}
}
