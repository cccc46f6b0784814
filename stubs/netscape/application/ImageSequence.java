// Stand-in for Netscape IFC's netscape.application.ImageSequence, written on java.awt.
package netscape.application;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An animation cut from an image strip: frame n is the frameWidth wide slice at x = n *
 * frameWidth. A javax.swing.Timer (so the AWT event thread, the UI thread) moves to the next frame
 * every frame-rate milliseconds and tells the owner. Playback mode 1 loops forever; any other
 * mode plays the frames once and then reports drawingSequenceCompleted.
 */
public class ImageSequence extends DrawingSequence {
    private Bitmap strip;
    private int frameWidth;
    private int frameRate = 100;
    private int playbackMode;
    private boolean resetOnStop;
    private int current;
    private javax.swing.Timer timer;

    public ImageSequence(DrawingSequenceOwner owner) {
        super(owner);
    }

    public void setImageStrip(Bitmap imageStrip) {
        strip = imageStrip;
    }

    public void setFrameWidth(int width) {
        frameWidth = width;
    }

    public void setFrameRate(int millis) {
        frameRate = millis;
        if (timer != null) {
            timer.setDelay(millis);
        }
    }

    public void setPlaybackMode(int mode) {
        playbackMode = mode;
    }

    public void setResetOnStop(boolean flag) {
        resetOnStop = flag;
    }

    public void setCurrentImageNumber(int number) {
        current = number;
    }

    public boolean isAnimating() {
        return timer != null && timer.isRunning();
    }

    public void start() {
        if (isAnimating()) {
            return;
        }
        if (timer == null) {
            timer = new javax.swing.Timer(frameRate, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    nextFrame();
                }
            });
        }
        timer.setDelay(frameRate);
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.stop();
        }
        if (resetOnStop && current != 0) {
            current = 0;
            if (owner != null) {
                owner.drawingSequenceFrameChanged(this);
            }
        }
    }

    private int frameCount() {
        if (strip == null || frameWidth <= 0) {
            return 1;
        }
        return Math.max(1, strip.width() / frameWidth);
    }

    private void nextFrame() {
        if (current + 1 < frameCount()) {
            current++;
        } else if (playbackMode == 1) {
            current = 0;
        } else {
            timer.stop();
            if (owner != null) {
                owner.drawingSequenceCompleted(this);
            }
            return;
        }
        if (owner != null) {
            owner.drawingSequenceFrameChanged(this);
        }
    }

    public void drawAt(Graphics g, int x, int y) {
        if (strip == null) {
            return;
        }
        int w = width();
        int h = height();
        int sx = (current % frameCount()) * w;

        g.awt().drawImage(strip.awtImage(), x, y, x + w, y + h, sx, 0, sx + w, h, null);
    }

    public int width() {
        if (strip == null) {
            return 0;
        }
        return frameWidth > 0 ? Math.min(frameWidth, strip.width()) : strip.width();
    }

    public int height() {
        return strip == null ? 0 : strip.height();
    }
}
