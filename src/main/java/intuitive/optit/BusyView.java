/*
 * Animated busy indicator that plays 32-pixel-wide frames from the "busyanim" image strip. running
 * counts outstanding starts: each start adds one and each stop subtracts one. The animation stops
 * only when the count reaches zero, so nested start and stop pairs keep it going until the
 * outermost stop. cancelAllBusyFeedback resets the count and stops the animation at once.
 */
package intuitive.optit;

import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.Graphics;
import netscape.application.ImageSequence;
import netscape.application.Target;
import netscape.application.View;

public class BusyView extends View implements DrawingSequenceOwner, Target {

ImageSequence sequence;
int running;

public BusyView() {
	super();
	sequence = new ImageSequence(this);
	sequence.setImageStrip(OptIt.loadBitmap("busyanim"));
	sequence.setFrameWidth(32);
	sequence.setCurrentImageNumber(0);
	sequence.setFrameRate(200);
	sequence.setPlaybackMode(1);
	sequence.setResetOnStop(true);
}

public void performCommand(String command, Object source) {
	if (command.equals("start")) {
		// can get re-entered with new call for starting....
		running++;
		if (!sequence.isAnimating()) {
			sequence.start();
		}
	} else if (command.equals("stop")) {
		running--;
		// Clamping keeps extra stops from driving the count negative, which would make a later
		// start leave it at zero.
		if (running < 0) running = 0;
		if (running == 0 && sequence.isAnimating()) {
			sequence.stop();
		}
	}
}
	
public void startAnimation() {
	performCommand("start", null);
}

public void stopAnimation() {
	performCommand("stop", null);
}

public void cancelAllBusyFeedback(){
	running = 0;	
	stopAnimation();
}

/**
 * Redraws the view on each frame change, so the new frame appears.
 */
public void drawingSequenceFrameChanged(DrawingSequence s) {
	draw();
}

public void drawingSequenceCompleted(DrawingSequence s) {
}

public void drawView(Graphics g) {
	sequence.drawAt(g, 0, 0);
}

}
