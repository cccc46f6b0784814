/*
 * Carries an array of profile tree nodes back in a message, encoded under the key "nk" after the
 * base Message fields.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class PNodeChildrenAnswer extends Message {
    /**
     * public vars
     */
    public PNode nodes[];

    /**
     * Constructors
     */
    public PNodeChildrenAnswer() {
    }

    /**
     * Makes count empty slots that the caller fills before encoding; with count 0, encode writes
     * no node array at all.
     */
    public PNodeChildrenAnswer (int count) {
        super(1020);
        nodes = new PNode[count];
    }

    /** 
     * Codable methods
     */
    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.PNodeChildrenAnswer", 1);
        ci.addField("nk", (byte) 19);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        if (nodes.length > 0)
            encoder.encodeObjectArray("nk", nodes, 0, nodes.length);
    }
    
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);

        // When the key is absent, nodes keeps its prior value, which is null for an instance built
        // with the no-argument constructor.
        Object o[] = decoder.decodeObjectArray("nk");
        if (o != null) {
            nodes = new PNode[o.length];
            for (int i = 0, n = o.length; i < n; i++)
                nodes[i] = (PNode) o[i];
        }
    }
}
