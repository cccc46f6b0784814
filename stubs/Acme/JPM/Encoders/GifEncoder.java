// Stand-in for Acme's Acme.JPM.Encoders.GifEncoder, handing on to javax.imageio's GIF writer.
package Acme.JPM.Encoders;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes an AWT image to a stream as a GIF. The JDK writer reduces images of more than 256
 * colours to a palette.
 */
public class GifEncoder {
    private final Image image;
    private final OutputStream out;

    public GifEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    public void encode() throws IOException {
        // Images with more than 256 colours are written here after palette reduction, unlike
        // Acme's encoder, which throws an IOException for them.
        if (!ImageIO.write(bufferedImage(), "gif", out)) {
            throw new IOException("no GIF writer for this image");
        }
    }

    private BufferedImage bufferedImage() throws IOException {
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        MediaTracker tracker = new MediaTracker(new Canvas());
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while loading the image");
        }
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (tracker.isErrorID(0) || width <= 0 || height <= 0) {
            throw new IOException("cannot load the image");
        }
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
