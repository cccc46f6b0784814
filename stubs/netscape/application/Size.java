// Stand-in for Netscape IFC's netscape.application.Size, written on java.awt.
package netscape.application;

public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean equals(Object other) {
        return other instanceof Size && ((Size)other).width == width
            && ((Size)other).height == height;
    }

    public int hashCode() {
        return width * 31 + height;
    }

    public String toString() {
        return "Size(" + width + ", " + height + ")";
    }
}
