/*
 * Collects classes in parallel arrays: names, ids and three per-class mark counts. setIDForClass
 * fills them one entry at a time, grow enlarges all five together, and count tracks the slots in
 * use. encode writes only the first count entries of each array. After decode, finishDecoding sets
 * count from the decoded names array, so a decoded message reports classCount 0 until
 * finishDecoding has run. The three mark accessors return 0 when their array is null.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ClassInfoAnswer extends Message {
    public ClassInfoAnswer() {
        super(1000);
    }
    String[] names;
    int[] ids;
    int[] allocCountMark;
    int[] allocSizeMark;
    int[] freeCountMark;
    /**
     * Only ids and names are set here, so the three mark arrays hold 0 for every entry added this
     * way.
     */
    public void setIDForClass(int id, String className) {
        // The first call finds names null and grows to size 2. After decoding, count equals
        // names.length, so the next call finds the arrays full and grows them.
        if (names==null || count >= names.length) {
            grow();
        }
        ids[count] = id;
        names[count] = className;
        count++;
    }
    int count;
    public int classCount() {
        return count;
    }    
    public int idForClassAtIndex(int index) {
        return ids[index];
    }
    public String nameForClassAtIndex(int index) {
        return names[index];
    }
    public int allocCountMarkForClassAtIndex(int index) {
        return allocCountMark!=null ? allocCountMark[index] : 0;
    }
    public int allocSizeMarkForClassAtIndex(int index) {
        return allocSizeMark!=null ? allocSizeMark[index] : 0;
    }
    public int freeCountMarkForClassAtIndex(int index) {
        return freeCountMark!=null ? freeCountMark[index] : 0;
    }

    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.ClassInfoAnswer", 1);
        ds.addField(NAMES_KEY, (byte) 17);
        ds.addField(IDS_KEY, (byte) 9);
        ds.addField(ACM_KEY, (byte) 9);
        ds.addField(ASM_KEY, (byte) 9);
        ds.addField(FCM_KEY, (byte) 9);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);       
        encoder.encodeStringArray(NAMES_KEY, names, 0, count);
        encoder.encodeIntArray(IDS_KEY, ids, 0, count);
        encoder.encodeIntArray(ACM_KEY, allocCountMark, 0, count);
        encoder.encodeIntArray(ASM_KEY, allocSizeMark, 0, count);
        encoder.encodeIntArray(FCM_KEY, freeCountMark, 0, count);
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        names = decoder.decodeStringArray(NAMES_KEY);
        ids = decoder.decodeIntArray(IDS_KEY);
        allocCountMark = decoder.decodeIntArray(ACM_KEY);
        allocSizeMark = decoder.decodeIntArray(ASM_KEY);
        freeCountMark = decoder.decodeIntArray(FCM_KEY);
    }
    /**
     * count is taken from names alone, and the other four arrays are read at the same indexes, so
     * they are expected to be at least that long.
     */
    public void finishDecoding() throws CodingException {
        super.finishDecoding();
        if (names != null) {
            count = names.length;
        } else {
            count = 0;
        }
    }
    private void grow() {
        // The new size is count doubled plus two. Successive grows at count 0, 2, 6 and 14 give
        // sizes 2, 6, 14 and 30.
        int newSize = count*2 + 2;
        String[] newNames = new String[newSize];
        int[] newIds = new int[newSize];
        int[] newAllocCountMark = new int[newSize];
        int[] newAllocSizeMark = new int[newSize];
        int[] newFreeCountMark = new int[newSize];
        // With count 0 the old arrays may still be null, so the copy is skipped and only fresh
        // zeroed arrays are installed.
        if (count > 0) {
            System.arraycopy(names, 0, newNames, 0, count);
            System.arraycopy(ids, 0, newIds, 0, count);
            System.arraycopy(allocCountMark, 0, newAllocCountMark, 0, count);
            System.arraycopy(allocSizeMark, 0, newAllocSizeMark, 0, count);
            System.arraycopy(freeCountMark, 0, newFreeCountMark, 0, count);
        }
        names = newNames;
        ids = newIds;
        allocCountMark = newAllocCountMark;
        allocSizeMark = newAllocSizeMark;
        freeCountMark = newFreeCountMark;
    }
    static final String NAMES_KEY = "n";
    static final String IDS_KEY = "i";
    static final String ACM_KEY = "acm";
    static final String ASM_KEY = "asm";
    static final String FCM_KEY = "fcm";
;
}
