/*
 * Returns the roots tree. A fresh answer starts with an empty RootReference labelled "RootsRoot",
 * which the sender fills through rootReference(), and the whole tree is encoded as one object
 * under "rr".
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class RootsAnswer extends Message {
    RootReference rootReference;

    public RootsAnswer() {
        super(1017);
        rootReference = new RootReference("RootsRoot");
    }

    public RootReference rootReference() {
        return rootReference;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.RootsAnswer", 1);
        info.addField("rr", (byte) 18);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeObject("rr", rootReference);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // Decoding replaces the initial tree with the received one, which must be a RootReference
        // or the cast fails.
        rootReference = (RootReference) decoder.decodeObject("rr");
    }
}
