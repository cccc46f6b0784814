// Stand-in for Netscape IFC's netscape.util.Enumeration, the walk over a Vector or Hashtable.
package netscape.util;

public interface Enumeration {
    public abstract boolean hasMoreElements();
    public abstract Object nextElement();
}
