/*
 * Answers with an array of ObjectNode roots, sent as an object array under the key "root". Encode
 * skips the key when roots is null, and decode rebuilds a typed array.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class RetainedInstanceAnswer extends Message {
    ObjectNode[] roots;

    public RetainedInstanceAnswer() {
        super(1014);
    }

    public RetainedInstanceAnswer(ObjectNode[] roots) {
        this();
        this.roots = roots;
    }

    public ObjectNode[] roots() {
        return roots;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.RetainedInstanceAnswer", 1);
        info.addField("root", (byte) 19);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        if (roots != null)
            encoder.encodeObjectArray("root", roots, 0, roots.length);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // The decoder hands back Object[], so each element is cast into a fresh ObjectNode[]; an
        // element of any other type would throw ClassCastException here.
        Object o[] = decoder.decodeObjectArray("root");
        if (o != null) {
            roots = new ObjectNode[o.length];
            for (int i = 0; i < o.length; i++)
                roots[i] = (ObjectNode) o[i];
        } else
            roots = null;
    }

    /**
     * Overrides with an empty body, so nothing further runs after decoding.
     */
    public void finishDecoding() throws CodingException {
    }
}
