/*
 * Returns a PCGraph together with its sample count, encoded under "sck" and "pcgk" after the base
 * Message fields.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ProfiledPCGraphAnswer extends Message {
    int sampleCount;
    PCGraph graph;

    /** 
     * keys
     */
    public static final String SAMPLE_COUNT_KEY = "sck";
    public static final String PC_GRAPH_KEY     = "pcgk";

    /**
     * Constructors
     */
    public ProfiledPCGraphAnswer() {
        super(1011);
    }

    /** 
     * set / get
     */
    public void setSampleCount(int aSampleCount) {
        sampleCount = aSampleCount;
    }

    public int sampleCount() {
        return sampleCount;
    }

    /** 
     * Public methods
     */
    public void setPCGraph(PCGraph graph) {
        this.graph = graph;
    }

    /**
     * Never returns null: a missing graph is replaced by new PCGraph(0), which is kept for later
     * calls and for encode.
     */
    public PCGraph PCGraph() {
        if (graph == null)
            graph = new PCGraph(0);
        return graph;
    }

    /** 
     * Codable methods
     */
    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.ProfiledPCGraphAnswer", 1);
        // The literal keys equal SAMPLE_COUNT_KEY and PC_GRAPH_KEY, which encode and decode use,
        // so all three stay in step only while these strings match.
        ci.addField("sck",  (byte) 8);
        ci.addField("pcgk", (byte) 18);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt(SAMPLE_COUNT_KEY, sampleCount);
        // Writes the field as it stands, so a graph that was never set or fetched through
        // PCGraph() is passed as null.
        encoder.encodeObject(PC_GRAPH_KEY, graph);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        sampleCount = decoder.decodeInt(SAMPLE_COUNT_KEY);
        graph = (PCGraph) decoder.decodeObject(PC_GRAPH_KEY);
    }

    public void finishDecoding() throws CodingException {
    }
}
