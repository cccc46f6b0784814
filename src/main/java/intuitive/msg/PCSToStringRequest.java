/*
 * Request message that collects program counters in a growable array and encodes only its used
 * part, built with code 6. After decode, finishDecoding resets the counts from the decoded array,
 * so later addPC calls append after the decoded values.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class PCSToStringRequest extends Message {
    public int[] pcs;
    int pcCount;
    int pcMaxCount;

    static final String PCS_KEY = "pcs";

    public PCSToStringRequest() {
	super(6);
	}

    /**
     * Appends at pcCount, growing first when full; capacity runs 0, 2, 6, 14.
     */
    public void addPC(int pc) {
	if (pcCount == pcMaxCount)
	    grow();
	pcs[pcCount++] = pc;
    }

    public void describeClassInfo(ClassInfo info)
	{
	super.describeClassInfo(info);
	
	info.addClass("intuitive.msg.PCSToStringRequest", 1);
	info.addField(PCS_KEY, (byte) 9);
	}
	
    public void encode(Encoder encoder) throws CodingException
	{
	super.encode(encoder);
	// Only the used part is written, and nothing at all when no pc was added.
	if (pcCount > 0)
	    encoder.encodeIntArray(PCS_KEY, pcs, 0, pcCount);
	}

    public void decode(Decoder decoder) throws CodingException
	{
	super.decode(decoder);
	pcs = decoder.decodeIntArray(PCS_KEY);
	}

    public void finishDecoding() throws CodingException {
	super.finishDecoding();
	if (pcs != null)
	    pcMaxCount = pcCount = pcs.length;
	else
	    pcMaxCount = pcCount = 0;
    }

    private void grow() {
	pcMaxCount = pcMaxCount * 2 + 2;
	int[] newPcs = new int[pcMaxCount];
	if (pcCount > 0)
	    System.arraycopy(pcs, 0, newPcs, 0, pcCount);
	pcs = newPcs;
    }

}
