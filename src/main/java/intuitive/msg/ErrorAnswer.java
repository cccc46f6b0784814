/*
 * Reports an error to the other side as an int type code and a message string, moved under
 * ERRORTYPE_KEY and ERRORMSG_KEY. errorTypeString maps the three type constants to short labels.
 * The no-argument constructor calls the superclass's no-argument constructor and leaves both
 * fields for decode to fill.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ErrorAnswer extends Message {
    public ErrorAnswer() {
    }
    public ErrorAnswer(int errorType, String errorMessage) {
        super(1023);
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }
    int errorType;
    String errorMessage;
    public int errorType() {
        return errorType;
    }
    
    /**
     * These are the codes errorTypeString recognises. FATAL_ERROR equals the int default, so an
     * ErrorAnswer whose type was never set reads as fatal.
     */
    static public final int FATAL_ERROR = 0;
    static public final int ERROR = 1;
    static public final int WARNING = 2;

    public String errorTypeString() {
        switch (errorType) {
        case FATAL_ERROR:
            return "Fatal error!";
        case ERROR:
            return "Error!";
        case WARNING:
            return "Warning!";
        // Any code other than 0, 1 or 2 yields an empty label rather than an exception.
        default:
            return "";
        }
    }

    public String errorMessage() {
        return errorMessage;
    }
    
    /**
     * Attaching to the offline profiling process
     */

    public final static String ATTACH_OFFLINE_PROFILING = 
        "You cannot attach to an offline profiling process.";
    
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.ErrorAnswer", 1);
        ds.addField(ERRORTYPE_KEY, (byte) 8);    
        ds.addField(ERRORMSG_KEY, (byte) 16);
    }
    /**
     * Both fields are always written, including a null message. decode reads them back in the same
     * order.
     */
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt(ERRORTYPE_KEY, errorType);
        encoder.encodeString(ERRORMSG_KEY, errorMessage);
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);       
        errorType = decoder.decodeInt(ERRORTYPE_KEY);
        errorMessage = decoder.decodeString(ERRORMSG_KEY);
    }
    static final String ERRORTYPE_KEY = "etype";
    static final String ERRORMSG_KEY = "emsg";
;
}
