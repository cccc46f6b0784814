// Stand-in for Netscape IFC's netscape.application.Graphics, written on java.awt.
package netscape.application;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Drawing through a java.awt.Graphics2D. Strings are drawn with their baseline at y.
 */
public class Graphics {
    private final Graphics2D awt;
    private Font font;

    Graphics(java.awt.Graphics awtGraphics) {
        awt = (Graphics2D)awtGraphics;
    }

    Graphics2D awt() {
        return awt;
    }

    /** A graphics translated to (x, y) and clipped to width x height, for drawing a subview. */
    Graphics createChild(int x, int y, int width, int height) {
        Graphics child = new Graphics(awt.create(x, y, width, height));
        child.font = font;
        return child;
    }

    void dispose() {
        awt.dispose();
    }

    /**
     * The clip in the current coordinates. Without one (AWT paint and bitmap graphics always have
     * one), the drawing device's bounds, at most 32767 pixels each way.
     */
    public Rect clipRect() {
        Rectangle r = awt.getClipBounds();

        if (r == null) {
            r = awt.getDeviceConfiguration().getBounds();
            AffineTransform t = awt.getTransform();
            r.setBounds(r.x - (int)t.getTranslateX(), r.y - (int)t.getTranslateY(),
                Math.min(r.width, 32767), Math.min(r.height, 32767));
        }
        return new Rect(r.x, r.y, r.width, r.height);
    }

    public void setColor(Color color) {
        awt.setColor(color.awtColor());
    }

    public void setFont(Font font) {
        this.font = font;
        awt.setFont(font.awtFont());
    }

    /** The font set on this graphics (or on the one it was made from), null if none. */
    public Font font() {
        return font;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        awt.drawLine(x1, y1, x2, y2);
    }

    /** Outlines the rect on its inner edge pixels. */
    public void drawRect(Rect rect) {
        if (rect.width > 0 && rect.height > 0) {
            awt.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        awt.fillRect(x, y, width, height);
    }

    public void fillRect(Rect rect) {
        awt.fillRect(rect.x, rect.y, rect.width, rect.height);
    }

    public void drawString(String string, int x, int y) {
        if (string != null) {
            awt.drawString(string, x, y);
        }
    }
}
