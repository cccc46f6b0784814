/*
 * Requests instances by a list of int ids, sent under the key "instanceIds"; a null ids array is
 * simply not written.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class RetainedInstanceRequest extends Message {
    int ids[];

    public RetainedInstanceRequest() {
        super(20);
    }

    public RetainedInstanceRequest(int ids[]) {
        this();
        this.ids = ids;
    }

    public int[] ids() {
        return ids;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.RetainedInstanceRequest", 1);
        info.addField("instanceIds", (byte) 9);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        if (ids != null)
            encoder.encodeIntArray("instanceIds", ids, 0, ids.length);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // The decoded array replaces ids directly, with no copy or check, and finishDecoding below
        // has nothing further to do.
        ids = decoder.decodeIntArray("instanceIds");
    }

    public void finishDecoding() throws CodingException {
    }
}
