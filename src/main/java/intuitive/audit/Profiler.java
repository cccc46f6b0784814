/*
 * Samples thread stacks on a background thread and accumulates them per ThreadGroup and Thread
 * into call graphs, state counters and run-length usage patterns. graphs maps each group to a
 * table of Thread to ThreadInfo; addPCS writes to it and the query methods read or merge it, all
 * under this object's monitor. The sampler thread made by the ThreadGroup constructor sleeps in
 * wait() until start() sets isRunning and notifies. After that, every delay milliseconds it passes
 * the thread list to Main.dumpThreadsForProfiler and bumps totalSampleCount. Encoding flattens
 * graphs into Vectors and string-keyed Hashtables; decoding stores that form in codableGraphs and
 * leaves graphs untouched.
 */
package intuitive.audit;

import intuitive.msg.PCGraph;
import intuitive.msg.ProfiledPCGraphAnswer;

import java.io.IOException;

import netscape.util.Archive;
import netscape.util.Archiver;
import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Enumeration;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class Profiler implements Runnable, Codable{
    /**
     * Sampling period in milliseconds. It is the sleep between samples and also the divisor that
     * turns elapsed time into a sample weight; setSamplingPeriod keeps it at or above
     * Main.minSamplingRate().
     */
    int delay = 100;
    Thread thread;

    /**
     * Maps ThreadGroup to a Hashtable of Thread to ThreadInfo. It is null until resetGraphs or the
     * first addPCS, and resetGraphs replaces it wholesale.
     */
    Hashtable graphs;
    boolean isRunning = false;
    boolean processPaused = false;
    /**
     * Counts sweeps over all threads, not per-thread samples; addPCS uses it as the sample number
     * in the usage patterns.
     */
    long totalSampleCount = 0;

    /**
     * Set only by decode, which stores the Vector form written by encode instead of rebuilding
     * graphs.
     */
    Vector codableGraphs;

    /**
     * Status codes that addPCS receives in stat; THREAD_UNKNOWN_STATUS is resolved to runnable or
     * suspended from the thread's user time.
     */
    final static int THREAD_RUNNABLE = 0;
    final static int THREAD_MONITOR_WAIT = 1;
    final static int THREAD_CONDVAR_WAIT = 2;
    final static int THREAD_SUSPENDED = 3;
    final static int THREAD_UNKNOWN_STATUS = 1000;

    /**
     * Creates no sampler thread, so run() only executes if a caller starts one.
     */
    public Profiler() {
    }

    /**
     * Starts the sampler at once as a daemon with maximum priority; it idles in wait() until
     * start() is called.
     */
    public Profiler(ThreadGroup threadGroup) {
        thread = new Thread(threadGroup, this);
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public void resetGraphs() {
        synchronized(this) {
            graphs = new Hashtable();
        }
    }

    /**
     * Clears earlier data before setting isRunning, then notifies so that a run loop parked in
     * wait() resumes sampling.
     */
    public void start() {
        resetGraphs();
        totalSampleCount = 0;

        synchronized(this) {
            isRunning = true;
            notify();
        }
    }

    public void stop() {
        synchronized(this) {
            isRunning = false;
        }
    }

    public boolean isRunning() {
        boolean b;
        synchronized(this) {
            b = isRunning;
        }
        return b;
    }

    /**
     * Values below Main.minSamplingRate() are raised to it: if that minimum were 10, a request of
     * 5 would store 10.
     */
    public void setSamplingPeriod(int inP) {
        synchronized(this) {
            delay = inP;
            if ( delay < Main.minSamplingRate() ) {
                delay = Main.minSamplingRate();
            }
        }
    }

    public long samplingPeriod() {
        return delay;
    }

    public synchronized void setProcessPaused(boolean inPaused) {
        processPaused = inPaused;
    }

    /**
     * Sleeps the calling thread for delay milliseconds; an interrupt just ends the sleep early.
     */
    public void waitForDelay() {
        try {
            Thread.currentThread().sleep(delay);
        } catch (InterruptedException ex) {
        }
    }

    native int activeThreadCount0(Thread[] allThreads);

    public int activeThreadCount() {
        return activeThreadCount0( Main.threads() );
    }

    public int threadCount() {
        return Main.threadCount();
    }

    /**
     * The flags are copied under the lock and the sample is taken outside it, so the monitor is
     * not held during Main.dumpThreadsForProfiler or the sleep.
     */
    public void run() {
        while (true) {
            boolean isRunning2;
            boolean processPaused2;
            synchronized(this) {
                isRunning2 = isRunning;
                processPaused2 = processPaused;
            }
            if (isRunning2) {
                // Only sample while the process runs and the audit code is initialized.
                if ( !processPaused2 && Main.auditInitDone ) {
                    Main.dumpThreadsForProfiler(this, Main.threads());
                    // Incremented after the sweep, so the sweep runs with the count still at its
                    // prior value.
                    totalSampleCount++;
                }
                try {
                    Thread.currentThread().sleep(delay);
                } catch (InterruptedException ex) {
                }
            } else {
                synchronized(this) {
                    try {
                        // isRunning is read again under the lock so that a start() which ran after
                        // the unlocked copy is not missed; otherwise wait() could block while
                        // sampling has already been requested.
                        if ( !isRunning ) {
                            wait();
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

        
    /**
     * Records one stack sample for a thread. pcs1 and pcs2 feed the pc and method graphs up to
     * depth frames, stat picks which graphs and counter get the weight, and the thread's usage
     * pattern is extended. Threads without a group are ignored, and the whole update runs under
     * the monitor.
     */
    public void addPCS(Thread thread, int[] pcs1, int[] pcs2, int depth,
    int[] stackDeltas, int stat, long lastUserTime)
    {
        ThreadInfo threadInfo;
        Hashtable theGraphsForThreadGroup;
        int weight;
        ThreadGroup threadGroup;
        long time;

        threadGroup = thread.getThreadGroup();
        if ( threadGroup == null ) {
            return;
        }
        synchronized( this ) {
            // Created here too, so samples that arrive before start() or resetGraphs() are kept.
            if ( graphs == null ) {
                graphs = new Hashtable();
            }
            theGraphsForThreadGroup = (Hashtable) graphs.get(threadGroup);
            if (theGraphsForThreadGroup == null) {
                theGraphsForThreadGroup = new Hashtable();
                graphs.put(threadGroup, theGraphsForThreadGroup);
            }
            threadInfo = (ThreadInfo) theGraphsForThreadGroup.get(thread);
            if (threadInfo == null) {
                threadInfo = new ThreadInfo();
                theGraphsForThreadGroup.put(thread, threadInfo);
            }
            // Unknown status: runnable if the user time advanced, otherwise suspended.
            if ( stat == THREAD_UNKNOWN_STATUS ) {
                if ( threadInfo.lastUserTime != lastUserTime ) {
                    stat = THREAD_RUNNABLE;
                } else {
                    stat = THREAD_SUSPENDED;
                }
            }
            // Stored after the status check so the next sample compares against this sample's user
            // time.
            threadInfo.lastUserTime = lastUserTime;

            time = System.currentTimeMillis();
            // Weight is the elapsed time in whole periods, truncated. With delay 100 and 250 ms
            // since the last sample the weight is 2, and under 100 ms it is 0. A thread's first
            // sample gets weight delay.
            if (threadInfo.lastSamplingTime > 0) {
                weight = (int) (time - threadInfo.lastSamplingTime) / delay;  // NOT rounded!
            } else {
                weight = delay;
            }

            threadInfo.lastSamplingTime = time;

            // Every non-runnable status goes into the wait graphs; only the three listed statuses
            // also add to a counter.
            if ( stat != THREAD_RUNNABLE ) {
                threadInfo.waitGraph.addInvertedPath(pcs1, 0, depth, weight, null);
                threadInfo.waitMethodGraph.addInvertedPath(pcs2, 0, depth, weight,
                null, stackDeltas);
                switch ( stat ) {
                    case THREAD_MONITOR_WAIT:
                        threadInfo.monitorWaitCount += weight;
                        break;
                    case THREAD_CONDVAR_WAIT:
                        threadInfo.condvarWaitCount += weight;
                        break;
                    case THREAD_SUSPENDED:
                        threadInfo.suspendedCount += weight;
                        break;
                }
            } else {
                threadInfo.graph.addInvertedPath(pcs1, 0, depth, weight, null);
                threadInfo.methodGraph.addInvertedPath(pcs2, 0, depth, weight,
                null, stackDeltas);
                threadInfo.CPUCount += weight;
            }

            // usagePatterns is a list of triples (status, first sample number, run length), and
            // currentUsageSampleIndex points at the last triple or is -1 when there is none. The
            // current run is extended when the status matches and the run ends just before this
            // sample. For example, (0, 10, 3) covers samples 10 to 12, so at totalSampleCount 13
            // with status 0 it becomes (0, 10, 4).
            if ( threadInfo.currentUsageSampleIndex >= 0 &&
            threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex] == stat &&
            threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex + 1] +
            threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex + 2] ==
            totalSampleCount ) {
                threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex + 2]++;
            } else {
                // Past 200 triples the pattern is compressed before a new triple is added.
                if ( (threadInfo.currentUsageSampleIndex/3) > 200 ) {
                    threadInfo.compressUsagePattern(totalSampleCount);
                }
                if ( threadInfo.currentUsageSampleIndex >= 0 ) {
                    threadInfo.currentUsageSampleIndex = threadInfo.currentUsageSampleIndex + 3;
                } else {
                    threadInfo.currentUsageSampleIndex = 0;
                }
                // A new triple that starts at the array's length means the array is full, so its
                // size doubles; doubling keeps a length that is a multiple of three a multiple of
                // three.
                if ( threadInfo.currentUsageSampleIndex == threadInfo.usagePatterns.length ) {
                    int[] newUsagePatterns = new int[2*threadInfo.usagePatterns.length];
                    System.arraycopy(threadInfo.usagePatterns, 0, newUsagePatterns, 0, threadInfo.usagePatterns.length);
                    threadInfo.usagePatterns = newUsagePatterns;
                }
                threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex] = stat;
                // The long sample count is narrowed to int here.
                threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex + 1] = (int) totalSampleCount;
                threadInfo.usagePatterns[threadInfo.currentUsageSampleIndex + 2] = 1;
            }
        }
    }

    /**
     * Never returns null: an empty Vector means no data yet.
     */
    public Vector threadGroups() {
        Vector v = null;
        synchronized( this ) {
            if ( graphs != null ) {
                v = graphs.keysVector();
            }
        }
        if ( v == null ) {
            return new Vector();
        } else {
            return v;
        }
    }

    /**
     * Returns the thread name plus its hex identity hash, so name worker with hash 255 gives
     * "worker 0xff". fillProfiledPCGraphAnswer matches thread names against this form, and a null
     * name becomes the text null.
     */
    public String getNameForThread(Object threadObj) {
        Thread thread = (Thread)threadObj;
        StringBuffer b = new StringBuffer(String.valueOf(thread.getName()));
        b.append(" 0x" + Integer.toHexString(threadObj.hashCode()));
        return b.toString();
    }

    /**
     * Returns the percentage of a thread's weight that was runnable, rounded down: CPU 30,
     * suspended 50, monitor 10 and condvar 10 give 30. Returns 0 for an unknown thread or one with
     * no CPU weight, which also avoids dividing by zero.
     */
    public int busyCoefForThread(Object threadObj, Object tgObj) {
        Thread thread = (Thread)threadObj;
        ThreadGroup tg = (ThreadGroup)tgObj;
        int rval = 0;

        synchronized(this) {
            Hashtable threadsForTG;
            ThreadInfo ti;

            if ( graphs != null ) {
                threadsForTG = (Hashtable) graphs.get(tg);
                if ( threadsForTG != null ) {
                    ti = (ThreadInfo) threadsForTG.get(thread);
                    if ( ti != null && ti.CPUCount > 0 ) {
                        rval = (int)
                        Math.floor((ti.CPUCount/(double)
                            (ti.CPUCount +
                            ti.suspendedCount +
                            ti.monitorWaitCount +
                            ti.condvarWaitCount))*100.0);
                    }
                }
            }
        }
        return rval;
    }


    /**
     * Returns a copy of the used triples (currentUsageSampleIndex + 3 ints), or null when the
     * thread is unknown or has no triples. The pattern is compressed here above 100 triples, a
     * lower limit than the 200 used while sampling, and this compression changes the stored
     * pattern.
     */
    public int[] usagePatternForThread(Object threadObj, Object tgObj) {
        Thread thread = (Thread)threadObj;
        ThreadGroup tg = (ThreadGroup)tgObj;
        int[] thePat = null;

        synchronized(this) {
            Hashtable threadsForTG;
            ThreadInfo ti;

            if ( graphs != null ) {
                threadsForTG = (Hashtable) graphs.get(tg);
                if ( threadsForTG != null ) {
                    ti = (ThreadInfo) threadsForTG.get(thread);
                    if ( ti != null && ti.currentUsageSampleIndex != -1 ) {
                        if ( (ti.currentUsageSampleIndex/3) > 100 ) {
                            ti.compressUsagePattern(totalSampleCount);
                        }

                        thePat = new int[ti.currentUsageSampleIndex+3];
                        System.arraycopy(ti.usagePatterns,
                                         0,
                                         thePat,
                                         0,
                                         ti.currentUsageSampleIndex+3);
                    }
                }
            }
        }
        return thePat;
    }

    /**
     * Returns the thread keys of one group, or an empty Vector when the group or graphs is
     * missing.
     */
    public Vector threads(Object tgObj) {
        ThreadGroup tg = (ThreadGroup)tgObj;
        Hashtable threadsForTG = null;
        Vector v = null;
        synchronized(this) {
            if ( graphs != null ) {
                threadsForTG = (Hashtable) graphs.get(tg);
            }
            if (threadsForTG != null) {
                v = threadsForTG.keysVector();
            }
        }
        if ( v == null ) {
            return new Vector();
        } else {
            return v;
        }
    }

    /**
     * Null arguments widen the scope: both null merges every thread, and a null thread merges one
     * group. With both given it returns the thread's stored CPU graph itself, not a copy, or null
     * when the group or thread is unknown.
     */
    public PCGraph graphForThread(ThreadGroup threadGroup, Thread thread) {
        Object o = null;
        PCGraph result = null;

        if ( threadGroup == null && thread == null ) {
            return unionOfAllGraph();
        } else if ( thread == null ) {
            return unionOfAllGraphForThreadGroup( threadGroup );
        } else {
            synchronized(this) {
                Hashtable  threadsForTG = null;

                if ( graphs != null ) {
                    threadsForTG = (Hashtable) graphs.get(threadGroup);
                    if ( threadsForTG != null ) {
                        ThreadInfo ti = (ThreadInfo) threadsForTG.get( thread );
                        return ti == null ? null : (PCGraph) ti.graph;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clones the first thread's CPU graph and unions the rest into that clone, so the stored
     * graphs are not changed. Wait graphs are not included, and the result is null when the group
     * has no entry.
     */
    public PCGraph unionOfAllGraphForThreadGroup(ThreadGroup tg) {
        PCGraph result = null;
        synchronized(this) {
            Hashtable threadsForTG = null;
            Enumeration keys;

            if ( graphs != null ) {
                threadsForTG = (Hashtable) graphs.get( tg );
            }
            if ( threadsForTG != null ) {
                keys = threadsForTG.keys();
                while ( keys.hasMoreElements() ) {
                    Object key2 = keys.nextElement();
                    PCGraph thisGraph2 = (PCGraph) ((ThreadInfo) threadsForTG.get(key2)).graph;
                    if ( result == null ) {
                        result = (PCGraph) thisGraph2.clone();
                    } else {
                        result.unionWith( thisGraph2 );
                    }
                }
            }
        }
        return result;
    }


    /**
     * Uses the same clone-then-union merge across every group; the result is null when nothing was
     * sampled.
     */
    public PCGraph unionOfAllGraph() {
        PCGraph result = null;
        synchronized(this) {
            Hashtable threadsForTG = null;
            Enumeration tgKeys;
            ThreadGroup key;

            if ( graphs != null ) {
                tgKeys = graphs.keys();
                while ( tgKeys.hasMoreElements() ) {
                    key = (ThreadGroup) tgKeys.nextElement();
                    threadsForTG = (Hashtable) graphs.get( key );
                    Enumeration threadKeys = threadsForTG.keys();
                    while ( threadKeys.hasMoreElements() ) {
                        Object key2 = threadKeys.nextElement();
                        PCGraph thisGraph2 = (PCGraph) ((ThreadInfo) threadsForTG.get(key2)).graph;
                        if ( result == null ) {
                            result = (PCGraph) thisGraph2.clone();
                        } else {
                            result.unionWith( thisGraph2 );
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * With includeLast the two paths must be equal element by element. Without it, names must be a
     * prefix of threadGroupPath2, so an empty names matches any path.
     */
    boolean threadGroupMatchesPath(Vector threadGroupPath2,
        Vector names, boolean includeLast ) {
        if ( includeLast ) {
            if ( threadGroupPath2.count() == names.count() ) {
                for ( int i = 0, count = threadGroupPath2.count(); i < count; i++ ) {
                    if ( !threadGroupPath2.elementAt(i).equals(names.elementAt(i)) ) {
                        return false;
                    }
                }
                return true;
            } else return false;
        } else if ( threadGroupPath2.count() >= names.count() ) {
            for ( int j = 0, count = names.count(); j < count; j++ ) {
                if ( !threadGroupPath2.elementAt(j).equals(names.elementAt(j)) ) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * With includeLast the group's names are compared, from the group up to the root, against
     * names read from its end backwards; running out of names before the root means no match.
     * Without it the root-first path is built and names must be its prefix.
     */
    boolean threadGroupMatchesPath(ThreadGroup threadGroup, Vector names,
        boolean includeLast )
    {
        if ( includeLast ) {
            int i = names.count() - 1;
            do {
                if ( i < 0 || !names.elementAt(i).equals(threadGroup.getName()) ) {
                    return false;
                }
                threadGroup = threadGroup.getParent();
                i--;
            } while ( threadGroup != null );
        } else {
            Vector threadGroupPath = new Vector();

            do {
                threadGroupPath.insertElementAt( threadGroup.getName(), 0 );
                threadGroup = threadGroup.getParent();
            } while ( threadGroup != null );

            for (int i = 0, numNamesCount = names.count(), descCount=threadGroupPath.count();
                i < numNamesCount;
                i++ )
            {
                if ( i >= descCount ) {
                    return false;
                } else if ( !names.elementAt(i).equals(threadGroupPath.elementAt(i)) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a root-first list of group names: a group B whose parent is A gives [A, B].
     */
    public Vector descriptionForGroup(Object tgObj) {
        ThreadGroup tg = (ThreadGroup)tgObj;
        Vector tgPath = new Vector();
        do {
            tgPath.insertElementAt(tg.getName(), 0);
            tg = tg.getParent();
        } while ( tg != null );
        return tgPath;
    }


    /**
     * Merges the graphs of matching threads into inAnswer. With no thread name, every thread in
     * every group whose path starts with includeThreadGroupPath is merged. With a name, the group
     * path must match exactly, only the first such group is searched, and at most one thread is
     * taken. If nothing matches, the answer gets a null graph and sample count 0. graphs must be
     * non-null.
     */
    public void fillProfiledPCGraphAnswer(ProfiledPCGraphAnswer inAnswer,
        Vector includeThreadGroupPath,
        String matchThreadName,
        boolean showClassInfo,
        boolean inWaitCount) {
        PCGraph pcGraph;
        int sampleCount;
        int threadCount;
        boolean checkThreadName;
        Vector threadGroups;
        ThreadGroup threadGroup;
        Vector threads;
        Thread thread;
        Hashtable hashTable;

        pcGraph = null;
        sampleCount = 0;
        threadCount = 0;
        checkThreadName = true;
        if ( matchThreadName == null ) {
            checkThreadName = false;
        }
        synchronized( this ) {
            threadGroups = graphs.keysVector();
            for ( int i = 0, groupCount = threadGroups.count();
                  i < groupCount;
                  i++ ) {
                threadGroup = (ThreadGroup)threadGroups.elementAt(i);
                if ( threadGroupMatchesPath(threadGroup,
                                            includeThreadGroupPath,
                                            checkThreadName) ) {
                    hashTable = (Hashtable)graphs.get(threadGroup);
                    threads = hashTable.keysVector();
                    for ( int j = 0, threadCount2 = threads.count();
                          j < threadCount2;
                          j++ ) {
                        thread = (Thread)threads.elementAt(j);
                        if ( checkThreadName ) {
                            if ( !matchThreadName.equals(getNameForThread(thread)) ) {
                                continue;
                            }
                        }
                        ThreadInfo ti = (ThreadInfo)hashTable.get(thread);
                        if ( pcGraph == null ) {
                            // Both flags are passed to ThreadInfo.graph and the wait flag to
                            // sampleCount; the counts are summed over the merged threads.
                            pcGraph = ti.graph(inWaitCount, showClassInfo);
                            sampleCount = ti.sampleCount(inWaitCount);
                            threadCount++;
                        } else {
                            pcGraph.unionWith(ti.graph(inWaitCount, showClassInfo));
                            threadCount++;
                            sampleCount += ti.sampleCount(inWaitCount);
                        }
                        if ( checkThreadName ) {
                            break;
                        }
                    }
                    if ( checkThreadName ) {
                        break;
                    }

                }
            }
        }
        inAnswer.setSampleCount(sampleCount);
        inAnswer.setPCGraph(pcGraph);
    }


    public void dump() {
        synchronized(this) {
            graphs.toString();
        }
    }

    /**
     * Narrowed to int from the long counter.
     */
    public int totalSampleCount() {
        return (int)totalSampleCount;
    }

    /**
     * Builds a Vector with one Hashtable per group: "desc" holds its path and "threads" its
     * ThreadInfos, each named via getNameForThread. Thread and ThreadGroup keys do not go into the
     * result. Runs under the lock, which dumpSnapshot holds, and graphs must be non-null.
     */
    Object codableGraphs() {
        Enumeration threadGroupIterator;
        Enumeration threadInfoIterator;
        Vector threadGroups;
        ThreadGroup threadGroup;
        Vector threads;
        ThreadInfo threadInfo;
        Thread thread;
        Hashtable aThreadGroup;
        Hashtable otherThreadGroups = graphs;

        threadGroupIterator = otherThreadGroups.keys();
        threadGroups = new Vector();
        while (threadGroupIterator.hasMoreElements()) {
            threadGroup = (ThreadGroup) threadGroupIterator.nextElement();
            aThreadGroup = new Hashtable();
            aThreadGroup.put("desc", descriptionForGroup(threadGroup));

            threads = new Vector();

            Hashtable otherThreads =
                (Hashtable) otherThreadGroups.get(threadGroup);
            threadInfoIterator = otherThreads.keys();
            while ( threadInfoIterator.hasMoreElements() ) {
                thread = (Thread) threadInfoIterator.nextElement();
                threadInfo = (ThreadInfo) otherThreads.get(thread);
                // Sets the name on the live ThreadInfo, so the archived record carries the
                // readable thread name.
                threadInfo.setThreadName(getNameForThread(thread));
                threads.addElement(threadInfo);
            }
            aThreadGroup.put("threads", threads);

            threadGroups.addElement(aThreadGroup);
        }

        return threadGroups;
    }

    /**
     * The field names here must match the keys used by encode and decode.
     */
    public void describeClassInfo(ClassInfo info) {
        info.addClass("intuitive.audit.Profiler", 1);
        info.addField("d", (byte) 8);
        info.addField("g", (byte) 18);
        info.addField("sc", (byte) 10);
    }

    /**
     * Writes the flattened Vector from codableGraphs() instead of graphs itself.
     */
    public void encode(Encoder enc)
    throws CodingException {
        enc.encodeInt("d", delay);
        enc.encodeObject("g", codableGraphs());
        enc.encodeLong("sc", totalSampleCount);
    }

    /**
     * Restores delay and the count but leaves graphs untouched; the group data ends up only in
     * codableGraphs.
     */
    public void decode(Decoder dec)
        throws CodingException {
        delay = dec.decodeInt("d");
        totalSampleCount = dec.decodeLong("sc");
        codableGraphs = (Vector) dec.decodeObject("g");
    }

    public void finishDecoding() 
        throws CodingException {
    }

    /**
     * Archives this profiler to an AuditOutputStream. Coding and I/O errors are printed to stderr,
     * not thrown. The lock keeps the sampler from changing the graphs while they are archived.
     */
    public synchronized void dumpSnapshot() {
        AuditOutputStream out = new AuditOutputStream();
        Archiver archiver;
        Archive archive;
        
        archive = new Archive();
        archiver = new Archiver(archive);
        try {
            archiver.archiveRootObject(this);
            archive.write(out);
        } catch ( CodingException e ) {
            System.err.println( e + "");
        } catch ( IOException e2 ) {
            System.err.println( e2 + "");
        }
    }
}
