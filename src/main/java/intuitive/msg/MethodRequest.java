/*
 * Asks for details of a set of method ids, sent as an int array under midsk, the same key
 * MethodAnswer uses for its ids. Both constructors set the METHOD_REQ type.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class MethodRequest extends Message{

	int[] methodIDS;
	
	public MethodRequest() {
		super(Message.METHOD_REQ);
	}

	public MethodRequest(int[] methodIDsArray) {
		super(Message.METHOD_REQ);
		methodIDS = methodIDsArray;
	}
	
	public int[] methodIDS() {
		return methodIDS;
	}
	
	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.MethodRequest", 1);
		cinfo.addField("midsk", (byte) 9);
	}
	
	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);
		
		// encode reads methodIDS.length, so the array must be set first; an empty array is not
		// written at all.
		if (methodIDS.length > 0)
			encoder.encodeIntArray("midsk", methodIDS, 0, methodIDS.length);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);
		
		methodIDS = decoder.decodeIntArray("midsk");
	}

}
