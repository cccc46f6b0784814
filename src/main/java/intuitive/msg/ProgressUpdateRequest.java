/*
 * Reports the progress of a long task as a message. It holds an action code, a text message and an
 * integer progress value, encoded under the keys "a", "m" and "p" after the base Message fields.
 * The class defines the action codes BEGINNING, UPDATE and DONE.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ProgressUpdateRequest extends Message {
    int action;
    String message;
    int progress;

    /**
     * actions
     */
    public static final int BEGINNING = 0;
    public static final int UPDATE = 1;
    public static final int DONE = 2;

    /**
     * Constructors 
     */
    public ProgressUpdateRequest() {
        super(33);
    }

    /**
     * The action is stored as given; nothing checks it against the three constants.
     */
    public ProgressUpdateRequest(int action, String message, int progress) {
        super(33);
        this.action = action;
        this.message = message;
        this.progress = progress;
    }

    /** 
     * set / get
     */
    public int action() {
        return action;
    }

    /**
     * Only progress and message have setters; the action is fixed by the constructor or by decode.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int progress() {
        return progress;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    /** 
     * codable methods
     */
    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.ProgressUpdateRequest", 1);
        ci.addField("a", (byte) 8);
        ci.addField("m", (byte) 16);
        ci.addField("p", (byte) 8);
    }
    
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt("a", action);
        // A null message skips the "m" key, while the action and progress are always written.
        if (message != null)
            encoder.encodeString("m", message);
        encoder.encodeInt("p", progress);
    }
    
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        action  = decoder.decodeInt("a");
        message = decoder.decodeString("m");
        progress= decoder.decodeInt("p");
    }
}
