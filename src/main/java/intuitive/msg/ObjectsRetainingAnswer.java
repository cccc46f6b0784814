/*
 * Carries a reply message, created with code 1015, holding an array of reference objects and a
 * flag saying whether the graph was reduced. Encoding writes the Message part first and then these
 * two fields, and decoding reads them in the same order.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ObjectsRetainingAnswer extends Message implements Codable {
    Object[] references;
    boolean reduced = false; 
    
    public ObjectsRetainingAnswer() {
	super(1015);
    }
    
    public void setContainsReducedReferenceGraph (boolean flag) { 
	reduced = flag; 
    }
    public boolean containsReducedReferenceGraph () { return reduced; }
    
    public void setReferences (Object[] refs) { references = refs; }
    public Object[] references () { return references; }
    
    
    // Codable
    
    public void describeClassInfo (ClassInfo classInfo) {
	super.describeClassInfo(classInfo);
	classInfo.addClass("intuitive.msg.ObjectsRetainingAnswer", 1);
	classInfo.addField("references", (byte) 19);
	classInfo.addField("reduced", (byte) 0);
    }
    
    public void encode (Encoder encoder) throws CodingException {
	super.encode(encoder);
	if (references != null) {
	    // When references is null the field is left out of the encoding, and decoding assigns
	    // whatever the decoder returns for it.
	    encoder.encodeObjectArray("references", references, 
				      0, references.length);
	}
	encoder.encodeBoolean("reduced", reduced);
    }
    
    public void decode (Decoder decoder) throws CodingException {
	super.decode(decoder);
	references  = decoder.decodeObjectArray("references");
	reduced     = decoder.decodeBoolean("reduced");
    }
    
    /**
     * No work remains after decode, since both fields are assigned there directly.
     */
    public void finishDecoding () throws CodingException {}
}
