// Stand-in for Netscape IFC's netscape.application.AWTCompatibility, written on java.awt.
package netscape.application;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Conversions between the IFC types and AWT.
 */
public class AWTCompatibility {
    private AWTCompatibility() {
    }

    /**
     * The Frame that holds the root view of rootView, or that owns the window holding it; null
     * when the root view is not shown.
     */
    public static Frame awtFrameForRootView(View rootView) {
        if (rootView == null) {
            return null;
        }
        RootView root = rootView instanceof RootView ? (RootView)rootView : rootView.rootView();
        Component c = root == null ? null : root.awtComponent();

        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        Window w = (Window)c;
        while (w != null && !(w instanceof Frame)) {
            w = w.getOwner();
        }
        return (Frame)w;
    }

    public static java.awt.Image awtImageForBitmap(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.awtImage();
    }

    /**
     * A Bitmap with the pixels of awtImage, waiting for them to load. Null when the image cannot
     * be loaded.
     */
    public static Bitmap bitmapForAWTImage(java.awt.Image awtImage) {
        if (awtImage == null) {
            return null;
        }
        if (awtImage instanceof BufferedImage) {
            return new Bitmap((BufferedImage)awtImage);
        }
        MediaTracker tracker = new MediaTracker(new Canvas());
        tracker.addImage(awtImage, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        int width = awtImage.getWidth(null);
        int height = awtImage.getHeight(null);
        if (tracker.isErrorID(0) || width <= 0 || height <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(awtImage, 0, 0, null);
        g.dispose();
        return new Bitmap(image);
    }
}
