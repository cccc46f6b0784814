/*
 * Requests a graph for one class name, qualified by two flags: forMarkedInstances and
 * methodPrecision. The three values travel in the order name, marked-instances flag, precision
 * flag in describeClassInfo, encode and decode. The no-argument constructor delegates to the full
 * one with a null name, false and true. A fresh instance therefore asks for all instances at
 * method precision until decode overwrites all three fields.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class AllocGraphRequest extends Message {
    public AllocGraphRequest() {
        this(null, false, true);
    }
    public AllocGraphRequest(String className, 
                             boolean forMarkedInstances,
                             boolean methodPrecision) 
    {
        super(5);
        this.className = className;
        this.forMarkedInstances = forMarkedInstances;
        this.methodPrecision = methodPrecision;
    }
    String className;
    public String className() {
        return className;
    }
    boolean forMarkedInstances;
    public boolean forMarkedInstances() {
        return forMarkedInstances;
    }
    boolean methodPrecision;
    public boolean methodPrecision() {
        return methodPrecision;
    }

    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.AllocGraphRequest", 1);
        ds.addField(CLASSNAME_KEY, (byte) 16);
        ds.addField(FOR_MARKED_INSTANCES_KEY, (byte) 0);
        ds.addField(METHOD_PRECISION_KEY, (byte) 0);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // Unlike AllocBacktraceRequest, the class name is passed to the encoder even when it is
        // null.
        encoder.encodeString(CLASSNAME_KEY, className);
        encoder.encodeBoolean(FOR_MARKED_INSTANCES_KEY, forMarkedInstances);
        encoder.encodeBoolean(METHOD_PRECISION_KEY, methodPrecision);
    }
    /**
     * Every field is overwritten here, so the defaults from the no-argument constructor do not
     * survive decoding.
     */
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        className = decoder.decodeString(CLASSNAME_KEY);
        forMarkedInstances = decoder.decodeBoolean(FOR_MARKED_INSTANCES_KEY);
        methodPrecision = decoder.decodeBoolean(METHOD_PRECISION_KEY);
    }
    static final String CLASSNAME_KEY = "cn";
    static final String FOR_MARKED_INSTANCES_KEY = "mik";
    static final String METHOD_PRECISION_KEY = "mp";
;
}
