/*
 * Asks for a snapshot to be taken. It carries a target file name, whether the snapshot can be
 * saved directly, which kinds of data to include (CPU, memory, reference graph) and a free-text
 * comment. describeClassInfo, encode and decode all use the same key constants, so they have to
 * stay in step.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class SnapshotRequest extends Message {
    /**
     * These public key constants are the field names in the encoded form; changing one changes
     * what earlier encodings are read under.
     */
    public static final String FILENAME_KEY = "fn";
    public static final String CAN_SAVE_DIRECT_KEY = "csd";
    public static final String INCL_CPU_DATA_KEY = "icd";
    public static final String INCL_MEMORY_DATA_KEY = "imd";
    public static final String INCL_REF_GRAPH_KEY = "irg";
    public static final String COMMENT_KEY = "com";

    String filename;
    boolean canSaveDirectly;
    boolean includesCPUData;
    boolean includesMemoryData;
    boolean includesRefGraph;
    String comment;

    public SnapshotRequest() {
    }

    /**
     * All six values are stored as given with no checks; filename may be null, since encode then
     * omits it.
     */
    public SnapshotRequest(String filename, boolean canSaveDirectly, boolean includesCPUData, boolean includesMemoryData, boolean includesRefGraph, String comment) {
        super(30);
        this.filename = filename;
        this.canSaveDirectly = canSaveDirectly;
        this.includesCPUData = includesCPUData;
        this.includesMemoryData = includesMemoryData;
        this.includesRefGraph = includesRefGraph;
        this.comment = comment;
    }

    public String filename() {
        return filename;
    }

    public boolean canSaveDirectly() {
        return canSaveDirectly;
    }

    public boolean includesCPUData() {
        return includesCPUData;
    }

    public boolean includesMemoryData() {
        return includesMemoryData;
    }

    public boolean includesRefGraph() {
        return includesRefGraph;
    }

    public String comment() {
        return comment;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.SnapshotRequest", 1);
        info.addField(FILENAME_KEY, (byte) 16);
        info.addField(CAN_SAVE_DIRECT_KEY, (byte) 0);
        info.addField(INCL_CPU_DATA_KEY, (byte) 0);
        info.addField(INCL_MEMORY_DATA_KEY, (byte) 0);
        info.addField(INCL_REF_GRAPH_KEY, (byte) 0);
        info.addField(COMMENT_KEY, (byte) 16);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        // Only the file name is optional here; the four flags and the comment are always written.
        if (filename != null)
            encoder.encodeString(FILENAME_KEY, filename);
        encoder.encodeBoolean(CAN_SAVE_DIRECT_KEY, canSaveDirectly);
        encoder.encodeBoolean(INCL_CPU_DATA_KEY, includesCPUData);
        encoder.encodeBoolean(INCL_MEMORY_DATA_KEY, includesMemoryData);
        encoder.encodeBoolean(INCL_REF_GRAPH_KEY, includesRefGraph);
        encoder.encodeString(COMMENT_KEY, comment);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // Reads the fields in the same order and under the same keys that encode writes them.
        filename = decoder.decodeString(FILENAME_KEY);
        canSaveDirectly = decoder.decodeBoolean(CAN_SAVE_DIRECT_KEY);
        includesCPUData = decoder.decodeBoolean(INCL_CPU_DATA_KEY);
        includesMemoryData = decoder.decodeBoolean(INCL_MEMORY_DATA_KEY);
        includesRefGraph = decoder.decodeBoolean(INCL_REF_GRAPH_KEY);
        comment = decoder.decodeString(COMMENT_KEY);
    }
}
