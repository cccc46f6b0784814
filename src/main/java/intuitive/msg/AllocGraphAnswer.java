/*
 * Answers with a graph for one class name. The constructor starts from a PCGraph built with 0, and
 * roots() returns that graph's callees rather than the graph node itself. encode and decode move
 * the class name and the graph object under CLASSNAME_KEY and GRAPH_KEY. decode replaces the graph
 * made in the constructor with the decoded object.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class AllocGraphAnswer extends Message {
    public AllocGraphAnswer() {
        this(null);
    }
    public AllocGraphAnswer(String className) {
        super(1005);
        this.className = className;
        graph = new PCGraph(0);
    }
    PCGraph graph;
    /**
     * If decodeObject returned null for GRAPH_KEY, graph is null here and this call throws
     * NullPointerException.
     */
    public PCGraph[] roots() {
        return graph.callees();
    }
    String className;
    public String className() {
        return className;
    }

    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.AllocGraphAnswer", 1);
        ds.addField(CLASSNAME_KEY, (byte) 16);
        ds.addField(GRAPH_KEY, (byte) 18);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeString(CLASSNAME_KEY, className);
        encoder.encodeObject(GRAPH_KEY, graph);
    }
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        className = decoder.decodeString(CLASSNAME_KEY);
        graph = (PCGraph)decoder.decodeObject(GRAPH_KEY);
    }
    public static final String CLASSNAME_KEY = "cn";
    public static final String GRAPH_KEY = "graph";
}
