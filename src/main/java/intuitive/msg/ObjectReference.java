/*
 * Pairs a text label with a target ObjectNode, serving as one labelled entry in a node's reference
 * list. Entries order by label and encode both parts.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ObjectReference implements Codable, netscape.util.Comparable {
    String label;
    ObjectNode object;
    
    public int compareTo (Object object) {
	// Comparison with anything that is not an ObjectReference yields 0.
	if (object instanceof ObjectReference) {
	    return label.compareTo(((ObjectReference)object).label);
	} 
	return 0;
    }

    public void setLabel (String labelString)   { label = labelString; }
    public String label ()                      { return label; }
    
    public void setObject (ObjectNode theObject) { object = theObject; }
    public ObjectNode objectNode () { return object; }
    
    
    // Codable
    
    public void describeClassInfo (ClassInfo classInfo) {
	classInfo.addClass("intuitive.msg.ObjectReference", 1);
	classInfo.addField("label", (byte) 16);
	classInfo.addField("object", (byte) 18);
    }
    
    public void encode (Encoder encoder) throws CodingException {
	encoder.encodeString("label", label);
	encoder.encodeObject("object", object);
	
    }
    
    public void decode (Decoder decoder) throws CodingException {
	label  = decoder.decodeString("label");
	// The decoded object must be an ObjectNode, or the cast throws ClassCastException.
	object = (ObjectNode) decoder.decodeObject("object");
    }
    
    public void finishDecoding () {}
    
    
    public String toString() {
	// Label and node text are joined with no separator, for example "Busy monitor reference0
	// references:{unloaded}".
	return  label + object; // ObjectNode.toString();
    }
}
