// Stand-in for Netscape IFC's netscape.util.Comparable, the ordering used by Sort and Vector.sort.
package netscape.util;

public interface Comparable {
    /** Negative, zero or positive as this object sorts before, with or after other. */
    public abstract int compareTo(Object other);
}
