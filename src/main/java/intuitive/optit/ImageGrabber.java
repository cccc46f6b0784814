/*
 * Renders a view into an offscreen Bitmap, converts it to an AWT Image and writes that image as a
 * GIF file. Writing goes through the single shared instance. saveImageToDisk packs the image and
 * the path into a two-element array and hands it to the application's performCommandAndWait, which
 * blocks until performCommand has encoded the file.
 */
package intuitive.optit;

import Acme.JPM.Encoders.GifEncoder;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.application.Target;
import netscape.application.View;

public class ImageGrabber implements Target {

    private static ImageGrabber theInstance = new ImageGrabber();

    /**
     * The bitmap matches the view's size and receives the view's own drawing.
     */
    public static Image imageByGrabbingView(View view) {
        Bitmap       bitmap     = new Bitmap(view.width(), view.height());
        Graphics     gc         = bitmap.createGraphics();

        view.drawView(gc);
        return AWTCompatibility.awtImageForBitmap(bitmap);
    }

    public void saveImageToDisk(Image image, String path) {
        Object[]        pair = new Object[2];

        pair[0] = image;
        pair[1] = path;
        Application.application().performCommandAndWait(this, "grab", pair);
    }

    public static void viewToDisk(View view, String path) {
        Image image;

        image = imageByGrabbingView(view);
        sharedInstance().saveImageToDisk(image, path);
    }

    public static ImageGrabber sharedInstance() {
        return theInstance;
    }

    // Runs on the application thread through performCommandAndWait
    public void performCommand(String command, Object info) {
        Object[]            pair = (Object[])info;

        try {
            FileOutputStream     fileStream = new FileOutputStream((String)pair[1]);
            try {
                BufferedOutputStream os = new BufferedOutputStream(fileStream);
                new GifEncoder((Image)pair[0], os).encode();
                os.flush();
                os.close();
                fileStream.flush();
            } finally {
                fileStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
