// Stand-in for Netscape IFC's netscape.application.Point, written on java.awt.
package netscape.application;

public class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point point) {
        this(point.x, point.y);
    }

    public boolean equals(Object other) {
        return other instanceof Point && ((Point)other).x == x && ((Point)other).y == y;
    }

    public int hashCode() {
        return x * 31 + y;
    }

    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
