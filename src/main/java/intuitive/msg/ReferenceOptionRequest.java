/*
 * Carries a single int of reference options inside a Message, written and read under the key
 * "ropt", so describeClassInfo, encode and decode must all agree on that key.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ReferenceOptionRequest extends Message {
    int referenceOptions;

    public ReferenceOptionRequest() {
    }

    public ReferenceOptionRequest(int referenceOptions) {
        super(34);
        this.referenceOptions = referenceOptions;
    }

    public int referenceOptions() {
        return referenceOptions;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.ReferenceOptionRequest", 1);
        info.addField("ropt", (byte) 8);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt("ropt", referenceOptions);
    }

    /**
     * Reads back the same key encode wrote, after the superclass has restored the Message fields.
     */
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        referenceOptions = decoder.decodeInt("ropt");
    }
}
