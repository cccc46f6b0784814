/*
 * Asks for a PCGraph of one thread, chosen by thread group path and thread name, with two flags
 * for method precision and for including wait state. Setters fill the fields before sending.
 * encode writes the base Message fields, then the path as one object, the thread name and both
 * flags, and decode restores them under the same keys.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Vector;

public class ProfiledPCGraphRequest extends Message {
    Vector threadGroupPath;
    String thread;
    boolean methodPrecision;
    boolean includeWaitState;

    /**
     * keys
     */
    public static final String THREAD_GROUP_KEY     = "tgk";
    public static final String THREAD_KEY           = "tk";
    /**
     * These two key strings are the same as ProfileAnswer's METHOD_PREC_KEY and
     * INCLUDES_WAIT_STATE_KEY.
     */
    public static final String METHOD_PRECISION_KEY = "mpk";
    public static final String INCLUDE_WAIT_STATE_KEY= "iwsk";

    /**
     * Constructors 
     */
    public ProfiledPCGraphRequest() {
        super(15);
    }

    /** 
     * set / get
     */
    public void setRequestedThreadGroupPath(Vector threadGroupPath) {
        // The Vector is kept by reference, not copied.
        this.threadGroupPath = threadGroupPath;
    }

    public Vector requestedThreadGroupPath() {
        return threadGroupPath;
    }

    public void setRequestedThread(String thread) {
        this.thread = thread;
    }

    public String requestedThread() {
        return thread;
    }

    public void setShouldUseMethodPrecision(boolean methodPrecision) {
        this.methodPrecision = methodPrecision;
    }

    public boolean shouldUseMethodPrecision() {
        return methodPrecision;
    }

    /**
     * Only sets the flag; it takes effect once the request is encoded and read on the other side.
     */
    public void setShouldIncludeWaitState(boolean includeWaitState) {
        this.includeWaitState = includeWaitState;
    }

    public boolean shouldIncludeWaitState() {
        return includeWaitState;
    }

    /** 
     * codable methods
     */
    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.ProfiledPCGraphRequest", 1);
        ci.addField(THREAD_GROUP_KEY, (byte) 18);
        ci.addField(THREAD_KEY, (byte) 16);
        ci.addField(METHOD_PRECISION_KEY, (byte) 0);
        ci.addField(INCLUDE_WAIT_STATE_KEY, (byte) 0);
    }
    
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // The path and the thread name are written even when they are null.
        encoder.encodeObject(THREAD_GROUP_KEY, threadGroupPath);
        encoder.encodeString(THREAD_KEY, thread);
        encoder.encodeBoolean(METHOD_PRECISION_KEY, methodPrecision);
        encoder.encodeBoolean(INCLUDE_WAIT_STATE_KEY, includeWaitState);
    }
    
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // The decoded object is cast to Vector, so any other type stored under this key throws
        // ClassCastException.
        threadGroupPath = (Vector) decoder.decodeObject(THREAD_GROUP_KEY);
        thread          =  decoder.decodeString(THREAD_KEY);
        methodPrecision =  decoder.decodeBoolean(METHOD_PRECISION_KEY);
        includeWaitState=  decoder.decodeBoolean(INCLUDE_WAIT_STATE_KEY);
    }

    /**
     * Nothing is left to resolve after decode, so this does no work.
     */
    public void finishDecoding() throws CodingException {
    }        
}
