/*
 * Requests a profile for one thread, chosen by its thread group path and thread name, with flags
 * for an inverted view and for hot spots. encode writes the base Message fields, then the path as
 * a single object, the thread name and the two flags. decode reads the same keys back.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Vector;

public class ProfileRequest extends Message {
    /**
     * vars
     */
    Vector threadGroupPath;
    String thread;
    boolean inverted;
    boolean includeWaitState;
    boolean includesHotSpots;

    /**
     * Keys
     */ 
    public static final String THREAD_GROUP_KEY     = "tgk";
    public static final String THREAD_KEY           = "tk";
    public static final String INVERTED_KEY         = "ik";
    public static final String INCLUDES_HOTSPOTS_KEY= "ihsk";

    public ProfileRequest() {
        super(25);
    }

    /**
     * The Vector is kept by reference, so changes the caller makes to it before encoding show up
     * in what is written.
     */
    public void setRequestedThreadGroupPath(Vector threadGroupPath) {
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

    public void setInverted(boolean flag) {
        this.inverted = flag;
    }
    
    public boolean isInverted() {
        return inverted;
    }

    public void setIncludesHotSpots(boolean flag) {
        this.includesHotSpots = flag;
    }
    
    public boolean includesHotSpots() {
        return includesHotSpots;
    }

    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.ProfileRequest", 1);
        ci.addField(THREAD_GROUP_KEY, (byte) 18);
        ci.addField(THREAD_KEY, (byte) 16);
        ci.addField(INVERTED_KEY, (byte) 0);
        ci.addField(INCLUDES_HOTSPOTS_KEY, (byte) 0);
    }
    
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // The path and the thread name are written even when they are null, unlike the null checks
        // in other messages here.
        encoder.encodeObject(THREAD_GROUP_KEY, threadGroupPath);
        encoder.encodeString(THREAD_KEY, thread);
        encoder.encodeBoolean(INVERTED_KEY, inverted);
        encoder.encodeBoolean(INCLUDES_HOTSPOTS_KEY, includesHotSpots);
    }
    
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // The decoded object is cast to Vector, so any other type stored under this key throws
        // ClassCastException.
        threadGroupPath = (Vector) decoder.decodeObject(THREAD_GROUP_KEY);
        thread          = decoder.decodeString(THREAD_KEY);
        inverted        = decoder.decodeBoolean(INVERTED_KEY);
        includesHotSpots= decoder.decodeBoolean(INCLUDES_HOTSPOTS_KEY);
    }

    /**
     * Nothing is left to resolve after decode, so this does no work.
     */
    public void finishDecoding() throws CodingException {
    }
}
