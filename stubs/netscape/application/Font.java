// Stand-in for Netscape IFC's netscape.application.Font, written on java.awt.
package netscape.application;

import java.util.HashMap;

/**
 * A font by name, style and size. The classic names map to AWT's logical fonts: "Helvetica" to
 * SansSerif, "Courier" to Monospaced, "TimesRoman" to Serif, "" to Dialog.
 */
public class Font {
    /**
     * Holds a name, style and size, and builds the java.awt.Font and FontMetrics lazily on first
     * use; fontNamed caches one instance per "name/style/size" key in a map it locks during
     * lookup, and awtName maps classic family names to AWT logical fonts.
     */
    public static final int PLAIN = 0;
    public static final int BOLD = 1;

    private static final HashMap fonts = new HashMap();

    private final String name;
    private final int style;
    private final int size;
    private java.awt.Font awtFont;
    private FontMetrics metrics;

    public Font(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    /** The shared Font for these values. */
    public static Font fontNamed(String name, int style, int size) {
        String key = name + "/" + style + "/" + size;

        synchronized (fonts) {
            Font font = (Font)fonts.get(key);
            if (font == null) {
                font = new Font(name, style, size);
                fonts.put(key, font);
            }
            return font;
        }
    }

    public String name() {
        return name;
    }

    public int size() {
        return size;
    }

    public FontMetrics fontMetrics() {
        if (metrics == null) {
            metrics = new FontMetrics(this);
        }
        return metrics;
    }

    java.awt.Font awtFont() {
        if (awtFont == null) {
            awtFont = new java.awt.Font(awtName(name), style, size);
        }
        return awtFont;
    }

    private static String awtName(String name) {
        String n = name == null ? "" : name.toLowerCase();

        if (n.equals("helvetica") || n.equals("arial")) {
            return java.awt.Font.SANS_SERIF;
        } else if (n.equals("courier")) {
            return java.awt.Font.MONOSPACED;
        } else if (n.equals("timesroman") || n.equals("times")) {
            return java.awt.Font.SERIF;
        } else if (n.length() == 0) {
            return java.awt.Font.DIALOG;
        }
        return name;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Font)) {
            return false;
        }
        Font f = (Font)other;
        return f.style == style && f.size == size
            && (name == null ? f.name == null : name.equals(f.name));
    }

    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + style * 7 + size;
    }

    public String toString() {
        return "Font(" + name + ", " + style + ", " + size + ")";
    }
}
