/*
 * Wraps a path string so it can be compared by path: equals accepts another Volume or a plain
 * String with the same text, and hashCode is the path's own hash.
 */
package intuitive.optit;

class Volume {
    String p;

    public Volume(String path) {
        p = path;
    }

    public String toString() {
        return p;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof String && p.equals((String) obj))
            return true;
        if (obj instanceof Volume && ((Volume) obj).p.equals(p))
            return true;
        return false;
    }

    public int hashCode() {
        return p.hashCode();
    }

}
