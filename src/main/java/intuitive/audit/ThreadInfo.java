/*
 * Keeps per-thread profiling data: four program-counter graphs, counts of samples taken while
 * running or in three kinds of waiting, and a run-length record of which state the thread was in
 * across the sample sequence. compressUsagePattern rewrites that record into at most
 * MAX_GRAPH_DATA_COUNT buckets so it can be drawn. On encode, each graph is written as a snapshot
 * ID. Decoding gives PCGraphProxy placeholders, and validateGraphs swaps these for the real graphs
 * from SnapAudit.oneOnePCGraphs the first time graph() asks for them, so that table must be filled
 * before then.
 */
package intuitive.audit;

import intuitive.msg.PCGraph;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ThreadInfo implements Codable {
    /**
     * The two wait graphs hold samples taken while the thread was waiting, and graph() merges them
     * with the plain graphs only on request.
     */
    public PCGraph          graph;
    public PCGraph          waitGraph;
    public PCGraph          methodGraph;
    public PCGraph          waitMethodGraph;
    public int              CPUCount;
    public int              suspendedCount;
    public int              monitorWaitCount;
    public int              condvarWaitCount;
    public long             lastUserTime;
    /**
     * Flat triples of (state, first sample index, run length). Only the entries up to and
     * including currentUsageSampleIndex are meaningful.
     */
    public int              usagePatterns[];
    /**
     * Offset of the first element of the last valid triple, not a triple count; -1 means no runs
     * have been recorded.
     */
    public int              currentUsageSampleIndex;
    public static final int MAX_GRAPH_DATA_COUNT = 100;
    public long             lastSamplingTime;
    public String           threadName;
    /**
     * Not encoded, so every decoded instance starts false and resolves its proxies once.
     */
    boolean                 graphValidated = false; 
        
    public void setThreadName(String arg) {
        threadName = arg;
    }
    
    public ThreadInfo() {
        graph = new PCGraph(0); 
        waitGraph = new PCGraph(0);
        methodGraph= new PCGraph(0);
        waitMethodGraph = new PCGraph(0);
        currentUsageSampleIndex = -1;
        usagePatterns = new int[12];	// (state,sampleIndex,sampleCount) * 4
    }

    /**
     * Resolves proxies first, then returns a clone of the line or method graph, unioned with its
     * wait counterpart when includeWait is set. The union goes into the clone, not into the stored
     * fields.
     */
    public PCGraph graph(boolean includeWait, boolean inMethodView) {
        PCGraph g;

        validateGraphs();

        if (inMethodView) {
            g = (PCGraph)methodGraph.clone();
            if (includeWait) {
                g.unionWith(waitMethodGraph);
            }
        } else {
            g = (PCGraph)graph.clone();
            if (includeWait) {
                g.unionWith(waitGraph);
            }
        }
        return g;
    }

    /**
     * Without includeWait only CPU samples count; with it, the suspended, monitor-wait and
     * condition-variable-wait samples are added.
     */
    public int sampleCount(boolean includeWait) {
        if (includeWait) {
            return CPUCount+suspendedCount+monitorWaitCount+condvarWaitCount;
        }

        return CPUCount;
    }

    /**
     * Rebuilds usagePatterns as runs over fixed-size buckets of increment samples. Each bucket
     * gets one state from 0 to 3 by majority vote, and adjacent buckets with the same state merge
     * into one run.
     */
    public void compressUsagePattern(long sampleCount) {
        int  counters[] = new int[5];
        int  newPatterns[] = new int[3 * MAX_GRAPH_DATA_COUNT];
        int  newPatternsIndex = -1;
        int  f = 0;
        long i;
        // For 250 samples, increment = ceil(2.5) = 3, giving 84 buckets; in general there are at
        // most 100 buckets, so 3 * MAX_GRAPH_DATA_COUNT ints are enough.
        int  increment = (int)Math.ceil(sampleCount/((double)MAX_GRAPH_DATA_COUNT));

        // At most 100 samples means one sample per bucket, so the record is left unchanged.
        if (increment <= 1) {
            return;
        }

        for (i = 0;i < sampleCount;i += increment) {
            int    j;

            for (j = 0;j < 5;j++) {
                counters[j] = 0;
            }

            for (j = 0;j < increment;j++) {
                long k = i+j;
                int  state = 1000;
                
                // f is not reset between samples, because sample indexes only rise and the runs
                // are in ascending order; a sample in no run keeps state 1000 and counts as a gap
                // in counters[4].
                for (;f <= currentUsageSampleIndex && 
                      k >= usagePatterns[f+1];f+=3) {
                    if (k >= usagePatterns[f+1] &&
                        k < usagePatterns[f+1]+usagePatterns[f+2]) {
                        state = usagePatterns[f];
                        break;
                    }
                }
                if (state >= 0 && state <= 3) {
                    counters[state]++;
                } else {
                    counters[4]++;
                }
            }
                
            // last is the state of the previous new run when that run ends exactly at i, 4 when a
            // gap precedes i, and -1 before any run exists.
            int last = -1;

            if (newPatternsIndex >= 0) {
                if (newPatterns[newPatternsIndex+1]+
                    newPatterns[newPatternsIndex+2] == i) {
                    last = newPatterns[newPatternsIndex];			
                } else {
                    last = 4;
                }
            }

            // A gap wins a bucket only when none of its samples has a real state.
            if (counters[0] > 0 || counters[1] > 0 ||
                counters[2] > 0 || counters[3] > 0) {
                counters[4] = 0;
            }

            int  maxIndex = -1;
            int  maxCount = -1;
                
            // The previous run's state is left out of the vote, so a bucket with states 0,0,1
            // after a state-0 run starts a state-1 run, which keeps short changes visible.
            for (j = 0;j < 5;j++) {
                if (j != last && counters[j] > maxCount) {
                    maxIndex = j;
                    maxCount = counters[j];
                }
            }
  
            // If every other state is absent, the bucket continues the previous state, or becomes
            // a gap when that state is absent too.
            if (maxCount == 0) {
                if (last == -1 || counters[last] == 0) {
                    maxIndex = 4;
                } else {
                    maxIndex = last;                  
                }
            }

            // Gap buckets add no triple; the break in contiguity then stands for the gap.
            if (maxIndex < 4) {
                if (newPatternsIndex >= 0 &&
                    newPatterns[newPatternsIndex] == maxIndex &&
                    newPatterns[newPatternsIndex+1]+
                    newPatterns[newPatternsIndex+2] == i) {
                    newPatterns[newPatternsIndex+2] += increment;
                } else {
                    if (newPatternsIndex >= 0) {
                        newPatternsIndex += 3;
                    } else {
                        newPatternsIndex = 0;
                    }
                    newPatterns[newPatternsIndex] = maxIndex;
                    newPatterns[newPatternsIndex+1] = (int)i;
                    newPatterns[newPatternsIndex+2] = increment;
                }
            }
        }

        // With no runs at all, a single zero-length triple with the out-of-range state 1000 is
        // stored so that index 0 is valid.
        if (newPatternsIndex == -1) {
            newPatternsIndex = 0;
            newPatterns[0] = 1000;
            newPatterns[1] = 0;
            newPatterns[2] = 0;
        }

        usagePatterns = newPatterns;
        currentUsageSampleIndex = newPatternsIndex;
        return;
    }
       
        
    /**
     **** Serialization support
     **/
    public void describeClassInfo(ClassInfo ci) {
        // Version 2 added the "cwc" field, and decode checks the stream version before reading it.
        ci.addClass("intuitive.audit.ThreadInfo", 2);
        ci.addField("g", (byte)8 /* Integer */);
        ci.addField("wg", (byte)8 /* Integer */);
        ci.addField("mg", (byte)8 /* Integer */);
        ci.addField("wmg", (byte)8 /* Integer */);
        ci.addField("cpuc", (byte)8 /* Integer */);
        ci.addField("sc", (byte)8 /* Integer */);
        ci.addField("mwc", (byte)8 /* Integer */);
        ci.addField("up", (byte)9 /* int[] */);
        ci.addField("cusi", (byte)8 /* int */);
        ci.addField("tn", (byte)16);
        ci.addField("cwc", (byte)8 /* Integer */);
    }

    public void encode(Encoder enc) throws CodingException {
        // Graphs are written as snapshot IDs rather than inline, and decode turns them back into
        // placeholders.
        enc.encodeInt("g", Snapshot.snapshotIDForPCGraph(graph));
        enc.encodeInt("wg", Snapshot.snapshotIDForPCGraph(waitGraph));
        enc.encodeInt("mg", Snapshot.snapshotIDForPCGraph(methodGraph));
        enc.encodeInt("wmg", Snapshot.snapshotIDForPCGraph(waitMethodGraph));
        
        enc.encodeInt("cpuc", CPUCount);
        enc.encodeInt("sc", suspendedCount);
        enc.encodeInt("mwc", monitorWaitCount);
        enc.encodeIntArray("up", usagePatterns, 0, usagePatterns.length);
        enc.encodeInt("cusi", currentUsageSampleIndex);
        enc.encodeString("tn", threadName);
        enc.encodeInt("cwc", condvarWaitCount);
    }

    public void decode(Decoder dec) throws CodingException {
        // These proxies only carry the ID; validateGraphs replaces each one with the graph at that
        // index.
        graph = new PCGraphProxy(dec.decodeInt("g"));
        waitGraph = new PCGraphProxy(dec.decodeInt("wg"));
        methodGraph = new PCGraphProxy(dec.decodeInt("mg"));
        waitMethodGraph = new PCGraphProxy(dec.decodeInt("wmg"));
        
        CPUCount = dec.decodeInt("cpuc");
        suspendedCount = dec.decodeInt("sc");
        monitorWaitCount = dec.decodeInt("mwc");
        usagePatterns = dec.decodeIntArray("up");
        currentUsageSampleIndex = dec.decodeInt("cusi");
        threadName = dec.decodeString("tn");

		// Streams from version 1 have no condition-variable count, so it defaults to zero.
		if (dec.versionForClassName("intuitive.audit.ThreadInfo") > 1) {
	        condvarWaitCount = dec.decodeInt("cwc");
		} else {
			condvarWaitCount = 0;
		}
    }

    public void finishDecoding() throws CodingException {
    }

    /**
     * Each proxy field is replaced with the entry in SnapAudit.oneOnePCGraphs at the index its
     * pc() returns. The flag makes the swap happen once per instance.
     */
    public void validateGraphs() {
        if (!graphValidated) {
            int i;
            if (graph instanceof PCGraphProxy) {
                i = graph.pc();
                graph = (PCGraph)SnapAudit.oneOnePCGraphs.elementAt(i);
            }
            if (waitGraph instanceof PCGraphProxy) {
                i = waitGraph.pc();
                waitGraph = (PCGraph)SnapAudit.oneOnePCGraphs.elementAt(i);
            }
            if (methodGraph instanceof PCGraphProxy) {
                i = methodGraph.pc();
                methodGraph = (PCGraph)SnapAudit.oneOnePCGraphs.elementAt(i);
            }
            if (waitMethodGraph instanceof PCGraphProxy) {
                i = waitMethodGraph.pc();
                waitMethodGraph = (PCGraph)SnapAudit.oneOnePCGraphs.elementAt(i);
            }
            graphValidated = true;
        }
    }
}
