/*
 * Draws a 15-pixel square that bounces around inside its parent container. A Swing timer calls
 * actionPerformed every millisecond to move it. When the square reaches an edge, it is clamped
 * inside the parent and given a new random speed of 0 to 5 pixels per tick, away from that edge.
 * stop() ends the timer.
 */
package intuitive.quicktour;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

class QTShape extends JComponent implements ActionListener {

    Color baseColor;
    Timer timer;
    /**
     * Per-tick movement in pixels. Both start at 1, so a new shape moves diagonally down and right
     * until it first reaches an edge.
     */
    double xWay;
    double yWay;

    public QTShape(Color color, int x, int y) {

        setBounds(x, y, 15, 15);
        baseColor = color;

        // Init variables
        xWay = 1;
        yWay = 1;
        timer = new Timer(1, this);
        timer.setRepeats(true);
        timer.start();
    }

    public void actionPerformed(ActionEvent e) {

        Component parent = getParent();
        // These are the largest x and y that keep the whole square inside the parent. For example,
        // a parent 300 pixels wide gives 300 - 15 = 285.
        int pw = parent.getWidth() - getWidth();
        int ph = parent.getHeight() - getHeight();
        int x = getX();
        int y = getY();

        // No movement happens while the parent is not larger than the shape, for example before
        // the parent has been given a size.
        if (pw > 0 && ph > 0) {
            if (x >= pw) {
                x = pw;
                // A step small enough to round back onto the edge leaves the square there, so the
                // next tick draws a new speed.
                xWay = -1 * (5 * Math.random());
            } else if (x <= 0) {
                x = 0;
                xWay = 5 * Math.random();
            }

            if (y >= ph) {
                y = ph;
                yWay = -1 * (5 * Math.random());
            } else if (y <= 0) {
                y = 0;
                yWay = 5 * Math.random();
            }

            // The location is stored as an int, so the fractional speed is rounded on every tick.
            x = (int) Math.rint(x + xWay);
            y = (int) Math.rint(y + yWay);

            setLocation(x, y);
        }
    }

    public boolean isOpaque() {
        return true;
    }

    public void paintComponent(Graphics g) {
        g.setColor(baseColor);
        g.fill3DRect(0, 0, (int) getWidth(), (int) getHeight(), true);
    }

    /**
     * This must be called before the shape leaves its parent, because actionPerformed reads the
     * parent's size.
     */
    protected void stop() {
        timer.stop();
    }

}
