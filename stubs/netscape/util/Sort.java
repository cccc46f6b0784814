// Stand-in for Netscape IFC's netscape.util.Sort, a stable sort of array ranges.
package netscape.util;

/**
 * Elements are ordered by netscape.util.Comparable.compareTo, Strings by String.compareTo, other
 * java.lang.Comparable objects by their own compareTo and anything else by toString. Nulls come
 * first. Equal elements keep their order in both directions.
 */
public class Sort {
    Sort() {
    }

    /** Sorts array[start..start+count) and moves the same entries of parallelArray (if any). */
    public static void sort(Object[] array, Object[] parallelArray, int start, int count,
                            boolean ascending) {
        sortRange(array, parallelArray, start, count, ascending, false);
    }

    public static void sortStrings(Object[] stringArray, int start, int count, boolean ascending,
                                   boolean ignoreCase) {
        sortRange(stringArray, null, start, count, ascending, ignoreCase);
    }

    static void sortRange(Object[] array, Object[] parallel, int start, int count,
                          boolean ascending, boolean ignoreCase) {
        if (count < 2) {
            return;
        }
        Object[] keys = new Object[count];
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            keys[i] = array[start + i];
            order[i] = i;
        }
        mergeSort(keys, order, new int[count], 0, count, ascending ? 1 : -1, ignoreCase);
        Object[] others = null;
        if (parallel != null) {
            others = new Object[count];
            System.arraycopy(parallel, start, others, 0, count);
        }
        for (int i = 0; i < count; i++) {
            array[start + i] = keys[order[i]];
            if (others != null) {
                parallel[start + i] = others[order[i]];
            }
        }
    }

    static void mergeSort(Object[] keys, int[] order, int[] tmp, int from, int to, int sign,
                          boolean ignoreCase) {
        if (to - from < 2) {
            return;
        }
        int middle = (from + to) >>> 1;
        mergeSort(keys, order, tmp, from, middle, sign, ignoreCase);
        mergeSort(keys, order, tmp, middle, to, sign, ignoreCase);
        int i = from, j = middle, k = from;
        while (i < middle && j < to) {
            if (sign * compare(keys[order[j]], keys[order[i]], ignoreCase) < 0) {
                tmp[k++] = order[j++];
            } else {
                tmp[k++] = order[i++];
            }
        }
        while (i < middle) {
            tmp[k++] = order[i++];
        }
        while (j < to) {
            tmp[k++] = order[j++];
        }
        System.arraycopy(tmp, from, order, from, to - from);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof String && b instanceof String) {
            return ignoreCase ? ((String) a).compareToIgnoreCase((String) b)
                              : ((String) a).compareTo((String) b);
        }
        if (a instanceof java.lang.Comparable && a.getClass() == b.getClass()) {
            return ((java.lang.Comparable<Object>) a).compareTo(b);
        }
        String sa = a.toString(), sb = b.toString();
        return ignoreCase ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
    }
}
