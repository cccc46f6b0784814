// Stand-in for Netscape IFC's netscape.application.Bitmap, written on java.awt.
package netscape.application;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import javax.imageio.ImageIO;

/**
 * An image held in a BufferedImage. Named bitmaps are read from the class path at once, so
 * loadData has nothing left to wait for.
 */
public class Bitmap extends Image {
    private static final HashMap named = new HashMap();

    private final BufferedImage image;

    Bitmap(BufferedImage image) {
        this.image = image;
    }

    /** A transparent bitmap to draw into through createGraphics. */
    public Bitmap(int width, int height) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    BufferedImage awtImage() {
        return image;
    }

    /**
     * Reads the class path resource bitmapName, for example
     * "netscape/application/alertWarning.gif". Returns null when it is missing or unreadable.
     */
    public static Bitmap bitmapNamed(String bitmapName, boolean startLoading, boolean cache) {
        String name = bitmapName.startsWith("/") ? bitmapName.substring(1) : bitmapName;
        Bitmap bitmap;

        synchronized (named) {
            bitmap = (Bitmap)named.get(name);
        }
        if (bitmap != null) {
            return bitmap;
        }
        ClassLoader loader = Bitmap.class.getClassLoader();
        URL url = loader == null ? ClassLoader.getSystemResource(name) : loader.getResource(name);
        if (url == null) {
            url = Thread.currentThread().getContextClassLoader() == null ? null
                : Thread.currentThread().getContextClassLoader().getResource(name);
        }
        if (url == null) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(url);
            if (image == null) {
                return null;
            }
            bitmap = new Bitmap(image);
        } catch (IOException e) {
            return null;
        }
        if (cache) {
            synchronized (named) {
                named.put(name, bitmap);
            }
        }
        return bitmap;
    }

    /** A Graphics drawing into this bitmap, its clip the whole bitmap. */
    public Graphics createGraphics() {
        java.awt.Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        return new Graphics(g);
    }

    public void loadData() {
    }

    public void drawAt(Graphics g, int x, int y) {
        g.awt().drawImage(image, x, y, null);
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }
}
