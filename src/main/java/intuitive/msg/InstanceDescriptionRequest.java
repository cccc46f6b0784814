/*
 * Asks for descriptions of a list of instance ids, sent as one int array under the iid key after
 * the inherited type field.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class InstanceDescriptionRequest extends Message {

	public static final String INSTANCE_IDS_KEY = "iid";
	int[] instanceIds;

	public InstanceDescriptionRequest() {
		super();
	}
	
	public InstanceDescriptionRequest(int[] instances) {
		super(Message.INSTANCE_DESCRIPTION_REQ);
		instanceIds = instances;
	}

	public int[] instanceIds() {
		return instanceIds;
	}
	
	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.InstanceDescriptionRequest", 1);
		cinfo.addField(INSTANCE_IDS_KEY, (byte) 9);
	}

	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);
		
		// A null or empty array is skipped rather than written, so the iid key may be absent on
		// the receiving side.
		if (instanceIds != null && instanceIds.length > 0)
			encoder.encodeIntArray(INSTANCE_IDS_KEY, instanceIds, 0, 
				instanceIds.length);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);
		
		// A null result is replaced by an empty array, so instanceIds() gives callers a non-null
		// array after decoding even when the sender skipped the key.
		instanceIds = decoder.decodeIntArray(INSTANCE_IDS_KEY);
		if (instanceIds == null)
			instanceIds = new int[0];
	}
}
