// Stand-in for Netscape IFC's netscape.application.Color, written on java.awt.
package netscape.application;

/**
 * An RGB colour held as a java.awt.Color.
 */
public class Color {
    /**
     * Wraps a java.awt.Color; the channel getters, darkerColor, equals and hashCode all delegate
     * to it, so two instances holding equal AWT colours compare equal.
     */
    public static final Color black = new Color(java.awt.Color.black);
    public static final Color blue = new Color(java.awt.Color.blue);
    public static final Color darkGray = new Color(java.awt.Color.darkGray);
    public static final Color gray = new Color(java.awt.Color.gray);
    public static final Color green = new Color(java.awt.Color.green);
    public static final Color lightGray = new Color(java.awt.Color.lightGray);
    public static final Color red = new Color(java.awt.Color.red);
    public static final Color white = new Color(java.awt.Color.white);
    public static final Color yellow = new Color(java.awt.Color.yellow);

    private final java.awt.Color awtColor;

    public Color(int red, int green, int blue) {
        this(new java.awt.Color(red, green, blue));
    }

    Color(java.awt.Color awtColor) {
        this.awtColor = awtColor;
    }

    java.awt.Color awtColor() {
        return awtColor;
    }

    public int red() {
        return awtColor.getRed();
    }

    public int green() {
        return awtColor.getGreen();
    }

    public int blue() {
        return awtColor.getBlue();
    }

    public Color darkerColor() {
        return new Color(awtColor.darker());
    }

    public boolean equals(Object other) {
        return other instanceof Color && ((Color)other).awtColor.equals(awtColor);
    }

    public int hashCode() {
        return awtColor.hashCode();
    }

    public String toString() {
        return "Color(" + red() + ", " + green() + ", " + blue() + ")";
    }
}
