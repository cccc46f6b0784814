/*
 * Requests instances of a named class, optionally narrowed by an int backtrace and by whether
 * marked instances are wanted. The two constructors differ only in the backtrace: the two-argument
 * form stores null and clears useBacktrace, while the three-argument form stores the given array
 * and sets the flag. Both flags are written on every encode. The class name and backtrace are
 * written only when non-null, so after decode they hold whatever the decoder yields for a missing
 * key.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class InstanceRequest extends Message {

	public static final String SHOULD_USE_BACKTRACE_KEY = "subk";
	public static final String FOR_MARKED_INSTANCE_KEY = "fmi";
	public static final String CLASSNAME_KEY = "cn";
	public static final String BACKTRACE_KEY = "bt";
	
	boolean useBacktrace;
	boolean forMarkedInstances;
	String className;
	int[] backtrace;
	
	
	/**
	 * Used for decoding; the type stays zero until decode reads it.
	 */
	public InstanceRequest() {
	}
	
	public InstanceRequest(String klass, boolean marked) {
		super(INSTANCE_REQ);
		
		className = klass;
		backtrace = null;
		useBacktrace = false;
		forMarkedInstances = marked;
	}
	
	public InstanceRequest(String klass, int[] inst, boolean marked) {
		super(INSTANCE_REQ);
		
		className = klass;
		backtrace = inst;
		useBacktrace = true;
		forMarkedInstances = marked;
	}
	
	public boolean shouldUseBacktrace() {
		return useBacktrace;
	}
	
	public boolean requestForMarkedInstances() {
		return forMarkedInstances;
	}
	
	public String className() {
		return className;
	}
	
	public int[] backtrace() {
		return backtrace;
	}
	
	public void describeClassInfo(ClassInfo cinfo) {
		super.describeClassInfo(cinfo);
		cinfo.addClass("intuitive.msg.InstanceRequest", 1);
		cinfo.addField(SHOULD_USE_BACKTRACE_KEY, (byte) 0);
		cinfo.addField(FOR_MARKED_INSTANCE_KEY, (byte) 0);
		cinfo.addField(CLASSNAME_KEY, (byte) 16);
		cinfo.addField(BACKTRACE_KEY, (byte) 9);
	}
	
	public void encode(Encoder encoder) throws CodingException {
		super.encode(encoder);
		
		encoder.encodeBoolean(SHOULD_USE_BACKTRACE_KEY, useBacktrace);
		encoder.encodeBoolean(FOR_MARKED_INSTANCE_KEY, forMarkedInstances);
		
		if (className != null)
			encoder.encodeString(CLASSNAME_KEY, className);
			
		// useBacktrace travels separately, so a receiver can see the flag set with no bt key when
		// the three-argument constructor was given null.
		if (backtrace != null)
			encoder.encodeIntArray(BACKTRACE_KEY, backtrace, 0, backtrace.length);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		super.decode(decoder);
		
		useBacktrace = decoder.decodeBoolean(SHOULD_USE_BACKTRACE_KEY);
		forMarkedInstances = decoder.decodeBoolean(FOR_MARKED_INSTANCE_KEY);
		className = decoder.decodeString(CLASSNAME_KEY);
		backtrace = decoder.decodeIntArray(BACKTRACE_KEY); 
	}
}
