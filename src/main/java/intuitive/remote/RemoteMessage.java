/*
 * A Message carrying a command id and an arbitrary argument object. Controller builds these to
 * send commands, and CommandListener posts a QUIT when its stream ends. describeClassInfo, encode
 * and decode must use the same field names, "cmdType" and "argument", so an encoded message
 * decodes back into the same fields.
 */
package intuitive.remote;

import intuitive.msg.Message;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class RemoteMessage extends Message implements Codable {

    // message ID
    public static final int START_PROFILING = 0;
    public static final int STOP_PROFILING = 1;
    public static final int PAUSE_PROFILING = 2;
    public static final int QUIT = 3;
    public static final int SET_PARAMS = 4;
    public static final int SET_PRJ_NAME = 5;
    public static final int ATTACH = 6;
    public static final int TO_FRONT = 7;

    // slots
    int cmdType;
    Object argument;

    public RemoteMessage() {
        super(125);
    }

    /**
     * The argument may be null, a string, or a Hashtable for SET_PARAMS, depending on the command.
     */
    public RemoteMessage(int cmdType, Object argument) {
        this();
        this.cmdType = cmdType;
        this.argument = argument;
    }

    public int cmdType() {
        return cmdType;
    }

    public Object argument() {
        return argument;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.remote.RemoteMessage", 1);
        info.addField("cmdType", (byte) 8);
        info.addField("argument", (byte) 18);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // The superclass fields come first, in both encode and decode, so the two stay in matching
        // order.
        encoder.encodeInt("cmdType", cmdType);
        encoder.encodeObject("argument", argument);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        cmdType = decoder.decodeInt("cmdType");
        argument = decoder.decodeObject("argument");
    }

    /**
     * No post-decode fix-up is needed, because both fields are set directly in decode.
     */
    public void finishDecoding() throws CodingException {
    }
}
