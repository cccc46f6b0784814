/*
 * Asks for the children of profile tree nodes by sending their integer ids under the key "idsk",
 * after the base Message fields.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class PNodeChildrenRequest extends Message {
    int ids[];

    public PNodeChildrenRequest() {
    }

    public PNodeChildrenRequest(int ids[]) {
        super(26);
        // The array is stored by reference, not copied.
        this.ids = ids;
    }

    public int[] ids() {
        return ids;
    }

    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.PNodeChildrenRequest", 1);
        ci.addField("idsk", (byte) 9);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // An empty id array writes nothing under "idsk".
        if (ids.length > 0)
            encoder.encodeIntArray("idsk", ids, 0, ids.length);
    }
    
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        ids = decoder.decodeIntArray("idsk");
    }
}
