/*
 * Wraps a chunk of log output and an error flag in a LOG_ANSWER message. It copies the first
 * length bytes of the buffer, so the caller can reuse that buffer afterwards.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class LogAnswer extends Message {

	public static final String BODY_KEY = "bk";
	public static final String IS_ERROR_KEY = "ie";
	
	byte[] body;
	boolean isError;
	
	public LogAnswer() {
	}
	
	public LogAnswer(byte[] buf, int length, boolean error) {
		super(LOG_ANSWER);
		
		// The copy makes body exactly length bytes long; a length beyond buf's size or a null buf
		// makes System.arraycopy throw.
		body = new byte[length];
		System.arraycopy(buf, 0, body, 0, length);
		isError = error;
	}
	
	public boolean isError() {
		return isError;
	}
	
	public byte[] body() {
		return body;
	}
	
	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.LogAnswer", 1);
		cinfo.addField(BODY_KEY, (byte) 5);
		cinfo.addField(IS_ERROR_KEY, (byte) 0);
	}
	
	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);
		
		// encode needs body to be set, either by the three-argument constructor or by decode.
		encoder.encodeByteArray(BODY_KEY, body, 0, body.length);
		encoder.encodeBoolean(IS_ERROR_KEY, isError);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);
		
		body = decoder.decodeByteArray(BODY_KEY);
		isError = decoder.decodeBoolean(IS_ERROR_KEY);
	}

}
