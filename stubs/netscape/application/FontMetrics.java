// Stand-in for Netscape IFC's netscape.application.FontMetrics, written on java.awt.
package netscape.application;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Measures a Font with the AWT metrics of an offscreen image. A string's height is the ascent
 * plus the descent, so text centred on that height sits centred.
 */
public class FontMetrics {
    private static Graphics2D probe;

    private final java.awt.FontMetrics awtMetrics;

    FontMetrics(Font font) {
        synchronized (FontMetrics.class) {
            if (probe == null) {
                probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            }
            awtMetrics = probe.getFontMetrics(font.awtFont());
        }
    }

    int ascent() {
        return awtMetrics.getAscent();
    }

    public int descent() {
        return awtMetrics.getDescent();
    }

    public int stringHeight() {
        return awtMetrics.getAscent() + awtMetrics.getDescent();
    }

    public int stringWidth(String string) {
        return string == null ? 0 : awtMetrics.stringWidth(string);
    }

    public Size stringSize(String string) {
        return new Size(stringWidth(string), stringHeight());
    }
}
