// Stand-in for Netscape IFC's netscape.util.Vector, a growable array of objects.
package netscape.util;

/**
 * Not synchronized. Elements may be null. A bad index throws ArrayIndexOutOfBoundsException;
 * lastElement and removeLastElement give null on an empty vector.
 */
public class Vector {
    Object[] array;
    int count;

    public Vector() {
        this(10);
    }

    public Vector(int initialCapacity) {
        array = new Object[Math.max(initialCapacity, 0)];
    }

    /** A new vector holding the same elements (the elements are not copied). */
    public Object clone() {
        Vector copy = new Vector(count);
        System.arraycopy(array, 0, copy.array, 0, count);
        copy.count = count;
        return copy;
    }

    public int count() {
        return count;
    }

    public int size() {
        return count;
    }

    public int capacity() {
        return array.length;
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > array.length) {
            Object[] bigger = new Object[Math.max(minCapacity, array.length * 2 + 1)];
            System.arraycopy(array, 0, bigger, 0, count);
            array = bigger;
        }
    }

    void checkIndex(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index + " not in 0.." + (count - 1));
        }
    }

    public Object elementAt(int index) {
        checkIndex(index);
        return array[index];
    }

    public Object lastElement() {
        return count == 0 ? null : array[count - 1];
    }

    public void addElement(Object element) {
        ensureCapacity(count + 1);
        array[count++] = element;
    }

    /** Adds the element unless an equal one is already there. */
    public void addElementIfAbsent(Object element) {
        if (indexOf(element) < 0) {
            addElement(element);
        }
    }

    public void insertElementAt(Object element, int index) {
        if (index < 0 || index > count) {
            throw new ArrayIndexOutOfBoundsException(index + " not in 0.." + count);
        }
        ensureCapacity(count + 1);
        System.arraycopy(array, index, array, index + 1, count - index);
        array[index] = element;
        count++;
    }

    public void setElementAt(Object element, int index) {
        checkIndex(index);
        array[index] = element;
    }

    /** Returns the element that was at index. */
    public Object replaceElementAt(int index, Object element) {
        checkIndex(index);
        Object old = array[index];
        array[index] = element;
        return old;
    }

    /** Returns the element removed. */
    public Object removeElementAt(int index) {
        checkIndex(index);
        Object old = array[index];
        System.arraycopy(array, index + 1, array, index, count - index - 1);
        array[--count] = null;
        return old;
    }

    /** Removes the first element equal to the argument and returns it, or null if none. */
    public Object removeElement(Object element) {
        int index = indexOf(element);
        return index < 0 ? null : removeElementAt(index);
    }

    public Object removeLastElement() {
        return count == 0 ? null : removeElementAt(count - 1);
    }

    public void removeAllElements() {
        for (int i = 0; i < count; i++) {
            array[i] = null;
        }
        count = 0;
    }

    /** The index of the first element equal to the argument (by equals), or -1. */
    public int indexOf(Object element) {
        for (int i = 0; i < count; i++) {
            if (element == null ? array[i] == null : element.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the argument itself (by ==), or -1. */
    public int indexOfIdentical(Object element) {
        for (int i = 0; i < count; i++) {
            if (array[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /** Sorts netscape.util.Comparable elements or Strings, keeping equal elements in order. */
    public void sort(boolean ascending) {
        Sort.sort(array, null, 0, count, ascending);
    }

    /** Walks a copy, so the vector may change meanwhile. */
    public Enumeration elements() {
        Object[] copy = new Object[count];
        System.arraycopy(array, 0, copy, 0, count);
        return new ArrayEnumeration(copy);
    }

    public void copyInto(Object[] anArray) {
        System.arraycopy(array, 0, anArray, 0, count);
    }

    public String toString() {
        return Serializer.serializeObject(this);
    }

    static class ArrayEnumeration implements Enumeration {
        Object[] items;
        int next;

        ArrayEnumeration(Object[] items) {
            this.items = items;
        }

        public boolean hasMoreElements() {
            return next < items.length;
        }

        public Object nextElement() {
            if (next >= items.length) {
                throw new java.util.NoSuchElementException();
            }
            return items[next++];
        }
    }
}
