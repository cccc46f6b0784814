/*
 * Draws a sunken progress bar: a light gray interior filled from the left with dark blue blocks,
 * each 10 pixels wide with a 2-pixel gap, for the percentage set by setProgress.
 */
package intuitive.optit;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

public class ProgressView extends View {
    static final int blockWidth = 10;

    int progress;
    Border border = BezelBorder.loweredBezel();

    static Color barColor = new Color(0, 0, 128);

    public ProgressView() {
        this(0, 0, 0, 0);
    }

    public ProgressView(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public void drawView(Graphics g) {
        Rect area = new Rect();
        border.drawInRect(g, 0, 0, width(), height());
        area.x = border.leftMargin();
        area.y = border.topMargin();
        area.width = width() - (border.leftMargin() + border.rightMargin());
        area.height = height() - (border.topMargin() + border.bottomMargin());
        g.setColor(Color.lightGray);
        g.fillRect(area.x, area.y, area.width, area.height);

        // Only whole blocks are drawn: if the border leaves 196 pixels, 196 / 12 = 16 blocks fit,
        // and progress 50 shows floor(0.5 * 16) = 8.
        int nBlocks = area.width / (blockWidth+2);
        int showBlocks = (int)Math.floor((float)progress/100.0 * nBlocks);

        g.setColor(barColor);
        int x = area.x;
        for (int i=0; i < showBlocks; i++) {
            g.fillRect(x, area.y, blockWidth, area.height);
            x += blockWidth + 2;
        }
    }

    /**
     * A value of 0 to 100 maps onto the bar; marking the view dirty makes it redraw with the new
     * value.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        setDirty(true);
    }
}
