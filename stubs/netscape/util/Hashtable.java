// Stand-in for Netscape IFC's netscape.util.Hashtable, written on java.util.LinkedHashMap.
package netscape.util;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;

/**
 * Not synchronized. Keys come back in the order they were first put. Putting a null value
 * removes the key, so get answers null for it as for any missing key.
 */
public class Hashtable {
    LinkedHashMap<Object, Object> map;

    public Hashtable() {
        map = new LinkedHashMap<Object, Object>();
    }

    public Hashtable(int initialCapacity) {
        map = new LinkedHashMap<Object, Object>(Math.max(initialCapacity, 1));
    }

    /** A new table with the same keys and values (which are not copied). */
    public Object clone() {
        Hashtable copy = new Hashtable(map.size());
        copy.map.putAll(map);
        return copy;
    }

    public int count() {
        return map.size();
    }

    public Object get(Object key) {
        return map.get(key);
    }

    /** Returns the previous value for the key, or null. */
    public Object put(Object key, Object value) {
        if (value == null) {
            return map.remove(key);
        }
        return map.put(key, value);
    }

    /** Returns the value removed, or null. */
    public Object remove(Object key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    /** Walks a copy of the keys, so the table may change meanwhile. */
    public Enumeration keys() {
        return new Vector.ArrayEnumeration(map.keySet().toArray());
    }

    public Enumeration elements() {
        return new Vector.ArrayEnumeration(map.values().toArray());
    }

    public Vector keysVector() {
        return vectorOf(map.keySet().toArray());
    }

    public Vector elementsVector() {
        return vectorOf(map.values().toArray());
    }

    static Vector vectorOf(Object[] items) {
        Vector vector = new Vector(0);
        vector.array = items;
        vector.count = items.length;
        return vector;
    }

    /**
     * The values in an array whose element type is the most specific class they all share, so
     * the caller may cast it to, for example, a Foo[] when every value is a Foo.
     */
    public Object[] elementsArray() {
        Object[] values = map.values().toArray();
        if (values.length == 0) {
            return values;
        }
        Class<?> type = values[0].getClass();
        for (Object value : values) {
            while (!type.isInstance(value)) {
                type = type.getSuperclass();
            }
        }
        Object[] result = (Object[]) Array.newInstance(type, values.length);
        System.arraycopy(values, 0, result, 0, values.length);
        return result;
    }

    public String toString() {
        return Serializer.serializeObject(this);
    }
}
