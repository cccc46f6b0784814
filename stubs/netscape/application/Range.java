// Stand-in for Netscape IFC's netscape.application.Range, written on java.awt.
package netscape.application;

/**
 * The indexes index to index + length - 1. new Range() is the null range (index -1, length 0),
 * which callers get back when nothing matches.
 */
public class Range {
    public int index;
    public int length;

    public Range() {
        index = -1;
        length = 0;
    }

    public Range(int index, int length) {
        this.index = index;
        this.length = length;
    }

    public boolean isNullRange() {
        return index < 0;
    }

    public int lastIndex() {
        return index + length - 1;
    }

    public boolean contains(int index) {
        return index >= this.index && index < this.index + length;
    }

    /** Keeps the common indexes; with none this becomes the null range. */
    public void intersectWith(Range range) {
        int start = Math.max(index, range.index);
        int end = Math.min(index + length, range.index + range.length);

        if (isNullRange() || range.isNullRange() || end <= start) {
            index = -1;
            length = 0;
        } else {
            index = start;
            length = end - start;
        }
    }

    /** Grows this range to span range too. A null range adds nothing. */
    public void unionWith(Range range) {
        if (range.isNullRange()) {
            return;
        }
        if (isNullRange()) {
            index = range.index;
            length = range.length;
            return;
        }
        int start = Math.min(index, range.index);
        int end = Math.max(index + length, range.index + range.length);

        index = start;
        length = end - start;
    }

    public boolean equals(Object other) {
        return other instanceof Range && ((Range)other).index == index
            && ((Range)other).length == length;
    }

    public int hashCode() {
        return index * 31 + length;
    }

    public String toString() {
        return "Range(" + index + ", " + length + ")";
    }
}
