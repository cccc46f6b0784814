/*
 * Holds one node of a profile call tree and writes it to, or reads it from, the netscape.util
 * coding framework by string keys. Each node carries invocation and timing totals, source location
 * data and an array of child nodes. The child count is kept apart from the array, so a node can
 * report how many children it has before they arrive. Until loadWithPNode copies in the children
 * of a fully loaded node, isLoaded is false and childAtIndex returns null. describeClassInfo,
 * encode and decode must all use the same key set.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class PNode implements Codable {
    int                     id;
    String                  label;
    String                  sourceName;
    String                  className;
    int                     invocationCount;
    long                    totalTime;
    long                    innerTime;
    int                     firstLineNumber;
    int                     lastLineNumber;
    /**
     * May hold repeated values as decoded; lineNumbers() removes them once, and lineNumbersUnique
     * records that this pass has already run.
     */
    int                     lineNumbers[];
    boolean                 lineNumbersUnique = false;

    /**
     * Can be nonzero while children is still null, for a node whose children are loaded later;
     * encode writes only the first childrenCount entries of children.
     */
    int                     childrenCount;
    PNode                   children[];

    boolean                 loaded;

    /**
     * Keys
     */ 
    public static final String ID_KEY                   = "idk";
    public static final String LABEL_KEY                = "lk";
    public static final String INVOCATION_COUNT_KEY     = "ick";
    public static final String TOTAL_TIME_KEY           = "ttk";
    public static final String INNER_TIME_KEY           = "itk";
    public static final String CHILDREN_COUNT_KEY       = "cck";
    public static final String CHILDREN_KEY             = "ck";
    public static final String LOADED_KEY               = "loadk";
    public static final String FIRST_LINE_NUMBER_KEY    = "flnk";
    public static final String LAST_LINE_NUMBER_KEY     = "llnk";
    public static final String SOURCE_NAME_KEY          = "srcnk";
    public static final String CLASS_NAME_KEY           = "clsnk";
    public static final String LINE_NUMBERS_KEY         = "lnok";

    /**
     * Starts with an empty label; decode replaces it with the encoded one.
     */
    public PNode() {
        this("");
    }

    public PNode(String label) {
        this.label = label;
    }

    /**
     * set / get methods
     */ 
    public String label() {
        return label;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int ID() {
        return id;
    }

    public void setInvocationCount(int invocationCount) {
        this.invocationCount = invocationCount;
    }

    public int invocationCount() {
        return invocationCount;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long totalTime() {
        return totalTime;
    }

    public void setInnerTime(long innerTime) {
        this.innerTime = innerTime;
    }

    public long innerTime() {
        return innerTime;
    }

    public void setLoaded() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public int childrenCount() {
        return childrenCount;
    }

    /**
     * Returns null for every index while children are unloaded; once loaded, an index outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    public PNode childAtIndex(int index) {
        // if lazily loaded, children can be null
        if (children != null)
            return children[index];
        else
            return null;
    }

    /**
     * Takes fullContent's children array by reference, so both nodes share one array afterwards;
     * childrenCount is not touched and must already match.
     */
    public void loadWithPNode(PNode fullContent) {
        children = fullContent.children;
        loaded = true;
    }

    public String sourceName() {
        return sourceName;
    }

    public String className() {
        return className;
    }

    public int firstLineNumber() {
        return firstLineNumber;
    }

    public int lastLineNumber() {
        return lastLineNumber;
    }

    /**
     * Removes duplicates only on the first call, keeping each value at its first position, and
     * stores the result back in the field. For example, {5, 7, 5, 9, 7} becomes {5, 7, 9}, and
     * later calls return that same array.
     */
    public int[] lineNumbers() {
        // remove dups from array
        int i, k, n;

        if (!lineNumbersUnique) {
            // Set before the work is done, so a null or empty array is also treated as already
            // handled.
            lineNumbersUnique = true;

            if (lineNumbers != null && lineNumbers.length > 0) {
                n = lineNumbers.length;
                int lineNumbersCopy[] = new int[lineNumbers.length];

                int k2 = 0;

                // Quadratic scan: each value is compared with the k2 unique values kept so far,
                // and it is appended only if none matches.
                for (i = 0; i < n; i++) {
                    int matchesSeen = 0;

                    for (k = 0; k < k2; k++) {
                        if (lineNumbersCopy[k] == lineNumbers[i]) {
                            matchesSeen = 1;
                            break;
                        }
                    }

                    if (matchesSeen == 0)
                        lineNumbersCopy[k2++] = lineNumbers[i];
                }

                // When no value repeated, k2 equals the length and the original array is kept
                // unchanged.
                if (k2 < lineNumbers.length) {
                    lineNumbers = new int[k2];
                    System.arraycopy(lineNumbersCopy, 0, lineNumbers, 0, k2);
                }
            }
        }
        return lineNumbers;
    }    

    /**
     * Registers the class name and every key that encode may write, each with its type code; keys
     * added or removed here must match encode and decode.
     */
    public void describeClassInfo(ClassInfo ci) {
        ci.addClass("intuitive.msg.PNode", 1);
        ci.addField(ID_KEY,               (byte) 8);
        ci.addField(LABEL_KEY,            (byte) 16);
        ci.addField(INVOCATION_COUNT_KEY, (byte) 8);
        ci.addField(TOTAL_TIME_KEY,       (byte) 10);
        ci.addField(INNER_TIME_KEY,       (byte) 10);
        ci.addField(CHILDREN_COUNT_KEY,   (byte) 8);
        ci.addField(LOADED_KEY,           (byte) 0);
        ci.addField(CHILDREN_KEY,         (byte) 19);
        ci.addField(FIRST_LINE_NUMBER_KEY, (byte) 8);
        ci.addField(LAST_LINE_NUMBER_KEY, (byte) 8);
        ci.addField(SOURCE_NAME_KEY, (byte) 16);
        ci.addField(CLASS_NAME_KEY, (byte) 16);
        ci.addField(LINE_NUMBERS_KEY, (byte) 9);
    }

    /**
     * The scalar fields are always written. Children, sourceName, className and lineNumbers are
     * written only when non-null, and children only up to childrenCount.
     */
    public void encode(Encoder encoder) throws CodingException {
        encoder.encodeInt(ID_KEY, id);
        encoder.encodeString(LABEL_KEY, label);
        encoder.encodeInt(INVOCATION_COUNT_KEY, invocationCount);
        encoder.encodeLong(TOTAL_TIME_KEY, totalTime);
        encoder.encodeLong(INNER_TIME_KEY, innerTime);
        encoder.encodeInt(CHILDREN_COUNT_KEY, childrenCount);
        encoder.encodeBoolean(LOADED_KEY, loaded);
        encoder.encodeInt(FIRST_LINE_NUMBER_KEY, firstLineNumber);
        encoder.encodeInt(LAST_LINE_NUMBER_KEY, lastLineNumber);

        if (children != null)
            encoder.encodeObjectArray(CHILDREN_KEY, children, 0, childrenCount);

        if (sourceName != null)
            encoder.encodeString(SOURCE_NAME_KEY, sourceName);
        if (className != null)
            encoder.encodeString(CLASS_NAME_KEY, className);
        if (lineNumbers != null)
            encoder.encodeIntArray(LINE_NUMBERS_KEY, lineNumbers, 0, lineNumbers.length);
    }

    /**
     * Children are read only when childrenCount is positive and the node was marked loaded when
     * encoded. Otherwise children stays null, which is how a node whose children come later
     * arrives.
     */
    public void decode(Decoder decoder) throws CodingException {
        id                   = decoder.decodeInt(ID_KEY);
        label                = decoder.decodeString(LABEL_KEY);
        invocationCount      = decoder.decodeInt(INVOCATION_COUNT_KEY);
        totalTime            = decoder.decodeLong(TOTAL_TIME_KEY);
        innerTime            = decoder.decodeLong(INNER_TIME_KEY);
        childrenCount        = decoder.decodeInt(CHILDREN_COUNT_KEY);
        loaded               = decoder.decodeBoolean(LOADED_KEY);
        if (childrenCount > 0 && loaded) {
            Object o[] = decoder.decodeObjectArray(CHILDREN_KEY);
            // The array is sized from the decoded length but filled only up to childrenCount, so
            // any slots past that count remain null.
            children = new PNode[o.length];
            for (int i = 0, n = childrenCount; i < n; i++)
                children[i] = (PNode) o[i]; 
        }
        sourceName           = decoder.decodeString(SOURCE_NAME_KEY);
        firstLineNumber      = decoder.decodeInt(FIRST_LINE_NUMBER_KEY);
        lastLineNumber       = decoder.decodeInt(LAST_LINE_NUMBER_KEY);
        className            = decoder.decodeString(CLASS_NAME_KEY);
        lineNumbers = decoder.decodeIntArray(LINE_NUMBERS_KEY);
    }

    /**
     * Nothing is left to resolve after decode, so this does no work.
     */
    public void finishDecoding() {
    }
}
