/*
 * Holds several backtraces packed into two arrays. ints stores one triple per backtrace, and
 * frames stores every frame string back to back, so each triple's start and end pick out a slice
 * of frames. backtraceCount divides the ints length by three, and framesForBacktraceAtIndex copies
 * one slice into a new Vector.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Vector;

public class BacktraceInfoAnswer extends Message {
    public BacktraceInfoAnswer() {
        super(1003);
    }
    // Each backtrace takes three ints: its id, the index of its first frame and the index past its last frame.
    int[] ints;
    public int backtraceCount() {
        return ints == null ? 0 : ints.length/3;
    }
    public int idForBacktraceAtIndex(int index) {
        return ints[index*3];
    }
    String[] frames;
    /**
     * Example: with ints {7, 0, 2, 9, 2, 2}, backtrace 0 (id 7) yields frames[0] and frames[1].
     * Backtrace 1 (id 9) has start equal to end, so it comes back as the single entry "Unknown".
     */
    public Vector framesForBacktraceAtIndex(int index) {
        Vector v = new Vector();
        int start = ints[index*3+1];
        int end = ints[index*3+2];
        for ( ; start<end; start++) {
            v.addElement(frames[start]);
        }
        if (v.count()==0) {
            v.addElement("Unknown");
        }
        return v;
    }
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.BacktraceInfoAnswer", 1);
        ds.addField(INTS_KEY, (byte) 9);    
        ds.addField(FRAMES_KEY, (byte) 17);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // frames is written only alongside ints and must be non-null whenever ints is, or
        // frames.length throws NullPointerException.
        if (ints != null) {
            encoder.encodeIntArray(INTS_KEY, ints, 0, ints.length);
            encoder.encodeStringArray(FRAMES_KEY, frames, 0, frames.length);
        }
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        ints = decoder.decodeIntArray(INTS_KEY);
        frames = decoder.decodeStringArray(FRAMES_KEY);
    }
    static final String INTS_KEY = "ints";
    static final String FRAMES_KEY = "frames";
;
}
