/*
 * Returns instance ids paired index by index with backtrace ids, each coded as an int array under
 * its own key. instanceCount looks only at instanceIds, so backtraceIdAtIndex expects backtraceIds
 * to be at least as long for every index below that count.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class InstanceAnswer extends Message {
    public InstanceAnswer() {
        super(1008);
    }
    int[] instanceIds;
    public int instanceCount() {
        return instanceIds != null ? instanceIds.length : 0;
    }
    public int instanceIdAtIndex(int index) {
        return instanceIds[index];
    }
    int[] backtraceIds;
    /**
     * Throws NullPointerException when backtraceIds was never set or was not decoded.
     */
    public int backtraceIdAtIndex(int index) {
        return backtraceIds[index];
    }
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.InstanceAnswer", 1);
        ds.addField(INSTANCE_IDS_KEY, (byte) 9);    
        ds.addField(BACKTRACE_IDS_KEY, (byte) 9);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // A null or empty array leaves its key out of the encoding, so an answer with no instances
        // carries neither array.
        if (instanceIds != null && instanceIds.length > 0) {
            encoder.encodeIntArray(INSTANCE_IDS_KEY, instanceIds, 0, instanceIds.length);
        }
        if (backtraceIds != null && backtraceIds.length > 0) {
            encoder.encodeIntArray(BACKTRACE_IDS_KEY, backtraceIds, 0, backtraceIds.length);
        }
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        instanceIds = decoder.decodeIntArray(INSTANCE_IDS_KEY);
        backtraceIds = decoder.decodeIntArray(BACKTRACE_IDS_KEY);
    }
    static final String INSTANCE_IDS_KEY = "iids";
    static final String BACKTRACE_IDS_KEY = "btids";
;
}
