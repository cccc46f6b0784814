/*
 * Declares native entry points: generateSnapshot writes a snapshot with chosen sections to a
 * stream, and the others write a value or byte range, or look up a PCGraph's snapshot id.
 */
package intuitive.audit;

import intuitive.msg.PCGraph;

import java.io.OutputStream;

public class Snapshot {
    public native static boolean generateSnapshot(
            String  fileName,
            Profiler    profiler,
            Reporter    reporter,
            OutputStream    out,
            boolean includeMethodData,
            boolean includeHeapDump,
            boolean includeProfileData,
            boolean includeInstanceReferenceGraphs,
            String  comment
        );

    public native static void write0(int v);
    public native static void writeBytes0(byte[] b, int start, int howMuch);
    public native static int snapshotIDForPCGraph(PCGraph graph);
}
