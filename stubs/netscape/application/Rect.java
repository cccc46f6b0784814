// Stand-in for Netscape IFC's netscape.application.Rect, written on java.awt.
package netscape.application;

/**
 * A rectangle with public fields. Empty when width or height is not positive.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public Rect(Rect rect) {
        setBounds(rect);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setBounds(Rect rect) {
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public void sizeTo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public boolean contains(int x, int y) {
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }

    public boolean contains(Point point) {
        return contains(point.x, point.y);
    }

    /** True when rect lies wholly inside this rect. */
    public boolean contains(Rect rect) {
        return rect.x >= x && rect.y >= y
            && rect.x + rect.width <= x + width && rect.y + rect.height <= y + height;
    }

    public boolean intersects(Rect rect) {
        return rect.x < x + width && x < rect.x + rect.width
            && rect.y < y + height && y < rect.y + rect.height
            && !isEmpty() && !rect.isEmpty();
    }

    /** Shrinks this rect to the common part; without one it becomes 0, 0, 0, 0. */
    public void intersectWith(Rect rect) {
        int left = Math.max(x, rect.x);
        int top = Math.max(y, rect.y);
        int right = Math.min(x + width, rect.x + rect.width);
        int bottom = Math.min(y + height, rect.y + rect.height);

        if (right <= left || bottom <= top) {
            setBounds(0, 0, 0, 0);
        } else {
            setBounds(left, top, right - left, bottom - top);
        }
    }

    /** Grows this rect to hold rect too. An empty rect adds nothing. */
    public void unionWith(Rect rect) {
        if (rect.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            setBounds(rect);
            return;
        }
        int left = Math.min(x, rect.x);
        int top = Math.min(y, rect.y);
        int right = Math.max(x + width, rect.x + rect.width);
        int bottom = Math.max(y + height, rect.y + rect.height);

        setBounds(left, top, right - left, bottom - top);
    }

    public boolean equals(Object other) {
        if (!(other instanceof Rect)) {
            return false;
        }
        Rect r = (Rect)other;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    public String toString() {
        return "Rect(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
