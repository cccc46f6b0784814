/*
 * Carries two integer preferences, a maximum size and a timeout for string representations, in a
 * message of type INSTANCE_DESCRIPTION_PREF_REQ. Each Codable method calls the Message version
 * first, so the type key is handled before srms and srto. The same two key constants tie
 * describeClassInfo, encode and decode together.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class InstanceDescriptionPrefRequest extends Message {

	public static final String STRING_REPRESENTATION_MAX_SIZE = "srms";
	public static final String STRING_REPRESENTATION_TIMEOUT = "srto";
	int stringRepresentationMaxSize;
	int stringRepresentationTimeout;
	
	/**
	 * Used for decoding: the type and both ints stay zero until decode reads them from the stream.
	 */
	public InstanceDescriptionPrefRequest() {
		super();
	}
	
	public InstanceDescriptionPrefRequest(int maxSize, int timeout) {
		super(Message.INSTANCE_DESCRIPTION_PREF_REQ);
		stringRepresentationMaxSize = maxSize;
		stringRepresentationTimeout = timeout;
	}

	public int stringRepresentationMaxSize() {
		return stringRepresentationMaxSize;
	}
	
	public int stringRepresentationTimeout() {
		return stringRepresentationTimeout;
	}
	
	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.InstanceDescriptionPrefRequest", 
			1);
		cinfo.addField(STRING_REPRESENTATION_MAX_SIZE, (byte) 8);
		cinfo.addField(STRING_REPRESENTATION_TIMEOUT, (byte) 8);
	}

	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);
		// Both ints are written unconditionally, unlike the optional arrays in the other requests.
		encoder.encodeInt(STRING_REPRESENTATION_MAX_SIZE, 
			stringRepresentationMaxSize);
		encoder.encodeInt(STRING_REPRESENTATION_TIMEOUT, 
			stringRepresentationTimeout);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);
		stringRepresentationMaxSize = decoder.decodeInt(
			STRING_REPRESENTATION_MAX_SIZE);
		stringRepresentationTimeout = decoder.decodeInt(
			STRING_REPRESENTATION_TIMEOUT);
	}
}
