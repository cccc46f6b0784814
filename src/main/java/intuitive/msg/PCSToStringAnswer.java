/*
 * Reply message that pairs each program counter in pcs with the text at the same index in
 * stringReps, built with code 1006 and encoded as the inherited Message fields plus two array
 * keys.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class PCSToStringAnswer extends Message {
    public int[] pcs;
    public String[] stringReps;

    static final String PCS_KEY = "pcs";
    static final String STRING_REPS_KEY = "srk";

    public PCSToStringAnswer() {
	super(1006);
	}

    /**
     * Size comes from pcs alone, so stringReps must be at least as long for
     * stringRepresentationAtIndex to succeed.
     */
    public int count() {
	if (pcs != null)
	    return pcs.length;
	else
	    return 0;
	}

    public int pcAtIndex(int idx) {
	return pcs[idx];
	}

    public String stringRepresentationAtIndex(int idx) {
	return stringReps[idx];
	}

    public void describeClassInfo(ClassInfo info)
	{
	super.describeClassInfo(info);
	
	info.addClass("intuitive.msg.PCSToStringAnswer", 1);
	info.addField(PCS_KEY, (byte) 9);
	info.addField(STRING_REPS_KEY, (byte) 17);
	}
	
    public void encode(Encoder encoder) throws CodingException
	{
	super.encode(encoder);
	// Both array lengths are read here, so pcs and stringReps must be set before encoding.
	encoder.encodeIntArray(PCS_KEY, pcs, 0, pcs.length);
	encoder.encodeStringArray(STRING_REPS_KEY, stringReps, 0, stringReps.length);
	}

    public void decode(Decoder decoder) throws CodingException
	{
	super.decode(decoder);
	pcs = decoder.decodeIntArray(PCS_KEY);
	stringReps = decoder.decodeStringArray(STRING_REPS_KEY);
	}
	

}
