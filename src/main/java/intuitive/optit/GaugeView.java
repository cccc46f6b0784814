/*
 * Draws a vertical bar gauge on a black background: value out of max (100) lights a number of
 * 2-pixel slices from the bottom up, coloured along a green-to-yellow-to-red gradient, with the
 * percentage drawn underneath and a lowered bezel around the edge. setValue stores the value and
 * schedules a redraw.
 */
package intuitive.optit;

import netscape.application.BezelBorder;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.View;

public class GaugeView extends View {
    int value;
    int max = 100;
    Color backgroundColor = Color.black;
    Color lineColor = Color.green.darkerColor().darkerColor();
    Color textColor = Color.green;
    Color[] colors;

    public GaugeView() {
        this(0, 0, 0, 0);
    }

    public GaugeView(int x, int y, int width, int height) {
        super(x, y, width, height);
        setHorizResizeInstruction(2);
        setVertResizeInstruction(16);


        // Three green-to-yellow steps followed by eight yellow-to-red steps give an eleven-colour
        // table, indexed by how high a slice sits.
        Color[] c1 = computeGradient(Color.green, Color.yellow, 3);
        Color[] c2 = computeGradient(Color.yellow, Color.red, 8);


        colors = new Color[c1.length + c2.length];
        System.arraycopy(c1, 0, colors, 0, c1.length);
        System.arraycopy(c2, 0, colors, c1.length, c2.length);
    }

    /**
     * Steps each channel by an integer delta, so the last colour falls short of c2. For example, a
     * channel going from 0 to 255 in 3 steps uses a delta of 85 and produces 0, 85 and 170. nSteps
     * must be positive, because zero divides by zero.
     */
    public Color[] computeGradient(Color c1, Color c2, int nSteps) {
    	Color[] ret = new Color[nSteps];
    	int r = c1.red(), g = c1.green(), b = c1.blue();
    	int targetR = c2.red(), targetG = c2.green(), targetB = c2.blue();
    	
    	int deltaR = (targetR - r) / nSteps;
    	int deltaG = (targetG - g) / nSteps;
    	int deltaB = (targetB - b) / nSteps;
    	
     	for (int i = 0; i < nSteps; i++ ) {
     		ret[i] = new Color(r, g, b);
     		r += deltaR;
     		g += deltaG;
     		b += deltaB;
     	}
     	return ret;
    }

    public void setColors(Color[] theColors) {
        colors = theColors;
    }

    public void setLineColor(Color theColor) {
        lineColor = theColor;
    }

    public void drawView(Graphics g) {
        if (g.font() == null) {
            g.setFont(Font.fontNamed("Helvetica", Font.PLAIN, 12));
        }
        final int width = width();
        final int height = height();

        final FontMetrics fontMetrics = g.font().fontMetrics();
        double ratio = ((double)value/max);

        int top = 5;
        int bottom = top;
        int slices = 3;
        // Leaves room for the percentage text, 5-pixel top and bottom margins and 5 more pixels,
        // so the bars live in realHeight pixels.
        int realHeight = height - fontMetrics.stringHeight() - top - bottom - 5;
        int realValue = (int)(ratio * realHeight);

        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        // Slices are 3 pixels apart, and slice i is lit when i <= realValue/3. For example, with
        // realHeight 85 and value 50, realValue is 42, slices 1 to 14 are lit, and slice 14 uses
        // colour 11*14*3/85 = 5. Because i*3 stays below realHeight, the index stays below
        // colors.length. Values above max light every slice.
        for (int i = 1; i < realHeight/slices; i++) {
        	if (i <= realValue/slices) {
        		g.setColor(colors[colors.length * i * slices / realHeight]);
        	} else {
        		g.setColor(lineColor);
        	}
            g.fillRect(7, realHeight - (i*slices) + top, width-12, 2);
        }

        g.setColor(textColor);
        g.drawString((int)(ratio*100) + "%", (width - fontMetrics.stringWidth((int)(ratio*100) + "%"))/2, height - 5);
        BezelBorder.drawLoweredButtonBezel(g, 0, 0, width, height);
    }

    /**
     * Negative values are clamped to zero, but values above max are kept, so the text can read
     * above 100%.
     */
    public void setValue(int theValue) {
        value = theValue > 0 ? theValue : 0;
        setDirty(true);
    }
}
