/*
 * Builds the request message, created with code 22, that asks for the objects retaining a set of
 * object ids and says whether the graph should be reduced. Message state is encoded first, then
 * ids and the flag.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ObjectsRetainingRequest extends Message implements Codable {
    int[] ids;
    boolean reduce;
    
    public ObjectsRetainingRequest() {
	super(22);
    }
    
    public ObjectsRetainingRequest(int[] objectIds, boolean reduceGraph) {
	super(22);
	ids = objectIds;
	reduce = reduceGraph;
    }
    
    public int[] ids() { return ids; }
    public boolean shouldReduceGraph () { return reduce; }
    
    
    // Codable
    
    public void describeClassInfo (ClassInfo classInfo) { 
	super.describeClassInfo(classInfo);
	classInfo.addClass("intuitive.msg.ObjectsRetainingRequest", 1);
	classInfo.addField("ids", (byte) 9);
	// The flag is stored under the key "red"; encode and decode must use the same key.
	classInfo.addField("red", (byte) 0);
    }

    public void encode (Encoder encoder) throws CodingException {
	super.encode(encoder);
	// A null ids array is left out of the encoding, and decode assigns whatever the decoder
	// returns for it.
	if (ids != null) encoder.encodeIntArray("ids", ids, 0, ids.length);
	encoder.encodeBoolean("red", reduce);
    }

    public void decode (Decoder decoder) throws CodingException {
	super.decode(decoder);
	ids    = decoder.decodeIntArray("ids");
	reduce = decoder.decodeBoolean("red");
    }

    public void finishDecoding () throws CodingException {}
}
