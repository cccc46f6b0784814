/*
 * Carries one int array of backtrace frames as a coded message. describeClassInfo declares the
 * array under BACKTRACE_KEY, encode writes it after the superclass's fields, and decode reads it
 * back under the same key. frameCount and frameAtIndex expose the array, and a null array counts
 * as zero frames.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class AllocBacktraceAnswer extends Message {
    public AllocBacktraceAnswer() {
        super(1004);
    }
    int[] pcs;
    public int frameCount() {
        return pcs != null ? pcs.length : 0;
    }
    public int frameAtIndex(int index) {
        return pcs[index];
    }
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.AllocBacktraceAnswer", 1);
        ds.addField(BACKTRACE_KEY, (byte) 9);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // The array is written only when present, so an answer built without frames encodes
        // nothing under BACKTRACE_KEY.
        if (pcs != null)
            encoder.encodeIntArray(BACKTRACE_KEY, pcs, 0, pcs.length);
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        pcs = decoder.decodeIntArray(BACKTRACE_KEY);
    }
    static final String BACKTRACE_KEY = "btk";
;
}
