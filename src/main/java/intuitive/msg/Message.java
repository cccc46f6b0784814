/*
 * Base class for the messages shown here: it holds an integer type code and hands it to the
 * Codable interface under the key t. Each subclass chains describeClassInfo, encode and decode
 * through super before adding its own keys. messageFromStream and writeToStream wrap the
 * netscape.util Unarchiver and Archiver. They turn a CodingException into a printed error with a
 * null or false result, and let IOException pass to the caller. The int constants name the request
 * and answer types that callers pass to the constructor and compare against type().
 */
package intuitive.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import netscape.util.Archiver;
import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Unarchiver;

public class Message implements Codable {
	/**
	 * Set by the typed constructor or by decode; the no-argument constructor leaves it at 0, which
	 * equals PING_REQUEST.
	 */
	int messageType;				// key t
	
	// make type integers look like enums
	public static final int PING_REQUEST = 0;
	/**
	 * Request codes run from 0 to 34, plus REMOTE_COMMAND at 125, and answer codes from 1000 to
	 * 1024 with no constant for 1018, so the two groups never share a value.
	 */
	public static final int INSTANCE_COUNT_REQ = 1;
	public static final int INSTANCE_COUNT_DELTA_REQ = 2;
	public static final int RUN_GC_REQ = 3;
	public static final int ALLOC_BACKTRACE_REQ = 4;
	public static final int ALLOC_GRAPH_REQ = 5;
	public static final int PCS_TO_STRING_REQ = 6;
	public static final int MARK_INSTANCES_REQ = 7;
	public static final int ENABLE_GC_REQ = 8;
	public static final int DISABLE_GC_REQ = 9;
	public static final int INSTANCE_REQ = 10;
	public static final int INSTANCE_DESCRIPTION_REQ = 11;
	public static final int START_PROFILER_REQ = 12;
	public static final int STOP_PROFILER_REQ = 13;
	public static final int PROFILED_THREADS_REQ = 14;
	public static final int PROFILED_PC_GRAPH_REQ = 15;
	public static final int EXIT_REQ = 16;
	public static final int PAUSE_REQ = 17;
	public static final int RESUME_REQ = 18;
	public static final int HI_THERE_REQ = 19;
	public static final int RETAINED_INSTANCE_REQ = 20;
	public static final int RELEASE_RETURNED_INSTANCE_REQ = 21;
	public static final int OBJECTS_RETAINING_REQ = 22;
	public static final int ROOTS_REQ = 23;
	public static final int FILTER_UPDATE_REQUEST = 24;
	public static final int PROFILE_REQ = 25;
	public static final int PNODE_CHILDREN_REQ = 26;
	public static final int METHOD_REQ = 27;
	public static final int VMINFO_REQ = 28;
	public static final int INSTANCE_DESCRIPTION_PREF_REQ = 29;
	public static final int SNAPSHOT_REQ = 30;
	public static final int RESTART_PROFILER_REQ = 31;
	public static final int REMOTE_WRITER_REQUEST = 32;
	public static final int PROGRESS_UPDATE_REQUEST = 33;
	public static final int REFERENCE_OPTION_REQ = 34;
	
	public static final int REMOTE_COMMAND = 125;
	
	public static final int CLASS_INFO_ANSWER = 1000;
	public static final int INSTANCE_INFO_ANSWER = 1001;
	public static final int INSTANCE_INFO_DELTA_ANSWER = 1002;
	public static final int BACKTRACE_INFO_ANSWER = 1003;
	public static final int ALLOC_BACKTRACE_ANSWER = 1004;
	public static final int ALLOC_GRAPH_ANSWER = 1005;
	public static final int PCS_TO_STRING_ANSWER = 1006;
	public static final int MARK_INSTANCES_ANSWER = 1007;
	public static final int INSTANCE_ANSWER = 1008;
	public static final int INSTANCE_DESCRIPTION_ANSWER = 1009;
	public static final int PROFILED_THREADS_ANSWER = 1010;
	public static final int PROFILED_PC_GRAPH_ANSWER = 1011;
	public static final int HI_THERE_ANSWER = 1012;
	public static final int LOG_ANSWER = 1013;
	public static final int RETAINED_INSTANCE_ANSWER = 1014;
	public static final int OBJECTS_RETAINING_ANSWER = 1015;
	public static final int PING_ANSWER = 1016;
	public static final int ROOTS_ANSWER = 1017;
	public static final int PROFILE_ANSWER = 1019;
	public static final int PNODE_CHILDREN_ANSWER = 1020;
	public static final int METHOD_ANSWER = 1021;
	public static final int VMINFO_ANSWER = 1022;
	public static final int ERROR_ANSWER = 1023;
	public static final int WRITE_SNAPSHOT_FAILED = 1024;

	static final String TYPE_KEY = "t";


	public Message() {
	}
	
	public Message(int type) {
		messageType = type;
	}
	
	public int type() {
		return messageType;
	}
	
	/**
	*  Class method to
	*	create a <tt>Message</tt> object from a stream, ie. a socket.
	* @param in <tt>InputStream</tt> to create message object from.
	* @return A message object (or something that inherits from it)
	*		corresponding to the type that was read off the stream.
	*/
	public static Message messageFromStream(InputStream in) throws IOException {
		Object msg = null;
		try {
			// Reads one archived object of whatever Codable class the stream names, which is why
			// the instanceof check below is needed before the cast.
			msg = Unarchiver.readObject(in);
		} catch (CodingException e) {
			System.err.println(e);
			// A coding failure is printed to standard error and reported as null, the same result
			// as a non-Message object, so callers cannot tell the two apart; IOException from the
			// stream is not caught here.
			return null;
		}
		
		if (msg instanceof Message)
			return (Message)msg;
		else
			return null;
	}
	
	/**
	* Streams out <i>this</i> message.
	* @param out <tt>OutputStream</tt> to write to.
	*/
	public boolean writeToStream(OutputStream out) throws IOException {
	
		try {
			// Archiver drives describeClassInfo and encode on this object, so the subclass
			// overrides decide what is written.
			Archiver.writeObject(out, this);
		} catch (CodingException e) {
			System.err.println(e);
			// False means a CodingException was printed; a stream IOException propagates instead.
			return false;
		}
		
		return true;
	}
	
	/* Archiverable methods !!!!!!!!!!!!!!!!!!!!!!!!!!! */
	public void describeClassInfo(ClassInfo cinfo) {
		cinfo.addClass("intuitive.msg.Message", 1);
		cinfo.addField(TYPE_KEY, (byte) 8);
	}
	
	public void encode(Encoder encoder) throws CodingException {
		encoder.encodeInt(TYPE_KEY, messageType);
	}
	
	public void decode(Decoder decoder) throws CodingException {
		messageType = decoder.decodeInt(TYPE_KEY);
	}
	
	/**
	 * Empty hook run after decode; InstanceInfoAnswer overrides it to derive its count from the
	 * decoded array.
	 */
	public void finishDecoding() throws CodingException {
	}
}
