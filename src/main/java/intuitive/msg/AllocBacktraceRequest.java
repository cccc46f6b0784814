/*
 * Asks for the backtrace of one instance, given as a class name plus an int instance id. The two
 * values move through the coder under CLASSNAME_KEY and INSTANCE_ID_KEY, and describeClassInfo,
 * encode and decode all handle them in the same order. The no-argument constructor calls the
 * superclass's no-argument constructor and leaves both fields at their defaults until decode fills
 * them.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class AllocBacktraceRequest extends Message {
    public AllocBacktraceRequest() {
        super();
    }
    public AllocBacktraceRequest(String className, int instanceId) {
        super(4);
        this.className = className;
        this.instanceId = instanceId;
    }
    String className;
    public String className() {
        return className;
    }
    int instanceId;
    public int instanceId() {
        return instanceId;
    }

    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.AllocBacktraceRequest", 1);
        ds.addField(CLASSNAME_KEY, (byte) 16);    
        ds.addField(INSTANCE_ID_KEY, (byte) 8);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // A null class name is skipped rather than written, but the instance id is always written,
        // even when it is 0.
        if (className != null)
            encoder.encodeString(CLASSNAME_KEY, className);
        encoder.encodeInt(INSTANCE_ID_KEY, instanceId);
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        className = decoder.decodeString(CLASSNAME_KEY);
        instanceId = decoder.decodeInt(INSTANCE_ID_KEY);
    }
    static final String CLASSNAME_KEY = "cnk";
    static final String INSTANCE_ID_KEY = "iidk";
;
}
