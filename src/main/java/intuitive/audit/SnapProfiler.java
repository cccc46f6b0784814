/*
 * Answers CPU-profile queries from profiler data copied out of another Profiler. codableGraphs is
 * a Vector of Hashtables, one per thread group: "desc" holds the group's description Vector and
 * "threads" holds its Vector of ThreadInfo. The index accessors read those entries directly, busy
 * and usage figures are worked out per ThreadInfo, and fillProfiledPCGraphAnswer merges the call
 * graphs of the selected threads into one answer.
 */
package intuitive.audit;

import intuitive.msg.PCGraph;
import intuitive.msg.ProfiledPCGraphAnswer;

import netscape.util.Hashtable;
import netscape.util.Vector;

public class SnapProfiler extends Profiler {

    /**
     * Assigns references, so codableGraphs is the very Vector object held by p.
     */
    public SnapProfiler(Profiler p) {
        delay           = p.delay;
        totalSampleCount    = p.totalSampleCount;
        codableGraphs   = p.codableGraphs;
    }

    // The codableGraphs instance var comes from the superclass.

    public int threadGroupCount() {
        return codableGraphs.count();
    }

    public Vector descriptionForThreadGroupAtIndex(int groupIndex) {
        Hashtable groupData = (Hashtable)codableGraphs.elementAt(groupIndex);

        return (Vector)groupData.get("desc");
    }

    public Vector threadsForThreadGroupAtIndex(int threadGroupIndex) {
        Hashtable   groupData = (Hashtable)codableGraphs.elementAt(threadGroupIndex);

        return (Vector)groupData.get("threads");
    }

    /**
     * Percentage of CPU samples among CPU, suspended, monitor-wait and condvar-wait samples,
     * rounded down: 30 CPU with 10, 5 and 5 others gives floor(30 / 50 * 100) = 60. A null thread
     * or zero CPU samples yields 0 without dividing.
     */
    public int busyCoefForThread(ThreadInfo v) {
        int busyCoef = 0;

        if (v != null) {
            if (v.CPUCount > 0) {
                int totalCPUSamples = v.CPUCount + v.suspendedCount + v.monitorWaitCount + v.condvarWaitCount;
                int percentage = (int)Math.floor( (double)(v.CPUCount) / (double)(totalCPUSamples) * 100.0);

                busyCoef = percentage;
            }
        }

        return busyCoef;
    }

    /**
     * Returns a copy of usagePatterns up to and including the three ints that start at
     * currentUsageSampleIndex, or null when the thread is null or the index is -1.
     */
    public int[] usagePatternForThread(ThreadInfo v) {
        int[] pattern = null;

        if (v != null) {
            if (v.currentUsageSampleIndex != -1) {

                //
                // Compress the usage pattern when it holds more than 100 segments.
                //
                if ((v.currentUsageSampleIndex / 3) > 100) {
                    v.compressUsagePattern(totalSampleCount);
                }

                // The length is read after any compression call, so it uses whatever index that
                // call leaves.
                pattern = new int[v.currentUsageSampleIndex + 3];
                System.arraycopy(v.usagePatterns,0,pattern,0, v.currentUsageSampleIndex + 3);
            }
        }
        return pattern;
    }

    /**
     * With a null thread, every thread of every group matching the path is unioned and its samples
     * summed. With a name, only the first matching group is searched, its first thread of that
     * name is taken, and the method returns after that group even if none matched there. Whenever
     * nothing is selected, the answer gets a null graph and a count of 0.
     */
    public void fillProfiledPCGraphAnswer(
        ProfiledPCGraphAnswer answer,
        Vector threadGroupPath,
        String thread,
        boolean useMethodPrecision,
        boolean includeWaitState)
    {
        PCGraph target = null;
        int theSampleCount = 0;
        boolean matchThread = true;
        int threadUnionCount = 0;

        if (thread == null) {
            matchThread = false;
        }

        for (int groupIndex = 0, groupCount = codableGraphs.count() ; groupIndex < groupCount; groupIndex++) {
            Hashtable groupData = (Hashtable)codableGraphs.elementAt(groupIndex);

            if (threadGroupMatchesPath((Vector)groupData.get("desc"), threadGroupPath, matchThread)) {
                Vector tInfos = (Vector)groupData.get("threads");

                for (int threadIndex = 0, threadCount = tInfos.count(); threadIndex < threadCount; threadIndex++) {
                    ThreadInfo tInfo = (ThreadInfo)tInfos.elementAt(threadIndex);

                    if (matchThread) {
                        if (!tInfo.threadName.equals(thread)) {
                            continue;
                        }
                    }
                    // The first selected thread's graph becomes the target; later ones are unioned
                    // into it.
                    if (target == null) {
                        target = tInfo.graph(includeWaitState, useMethodPrecision);
                        theSampleCount = tInfo.sampleCount(includeWaitState);
                        threadUnionCount++;
                    } else {
                        target.unionWith(tInfo.graph(includeWaitState, useMethodPrecision));
                        threadUnionCount++;
                        theSampleCount += tInfo.sampleCount(includeWaitState);
                    }
                    if (matchThread) break;
                }

                if (matchThread) {
                    answer.setSampleCount(theSampleCount);
                    answer.setPCGraph(target);
                    return;
                }
            }
        }
        answer.setSampleCount(theSampleCount);
        answer.setPCGraph(target);
    }
}
