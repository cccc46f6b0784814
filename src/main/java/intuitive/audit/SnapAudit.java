/*
 * Command-line server that opens a saved profiling snapshot and answers queries on it. main parses
 * the options, loads the native library once, reads the snapshot header natively, then starts a
 * SnapReporter and a Listener in the caller's thread group. The static profiler and oneOnePCGraphs
 * hold CPU profiler data read back from the snapshot, and the native methods fill answer objects
 * from it. portNumber() blocks until the Listener accepts, and stop() resets the statics so that
 * main can run again.
 */
package intuitive.audit;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.ClassInfoAnswer;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.InstanceInfoAnswer;
import intuitive.msg.InstanceRequest;
import intuitive.msg.ObjectNode;
import intuitive.msg.PCGraph;
import intuitive.msg.PCSToStringAnswer;
import intuitive.msg.RootsAnswer;

import java.io.IOException;

import netscape.util.CodingException;
import netscape.util.Hashtable;
import netscape.util.Unarchiver;
import netscape.util.Vector;

public class SnapAudit{

    static boolean nativeCodeLoaded;

    /**
     * CPU profiler graphs kept in insertion order and fetched back by that index; created lazily
     * on the first add and dropped by stop.
     */
    static Vector oneOnePCGraphs;

    static Profiler profiler;

    /**
     * Only reset by stop; main uses a local of the same name for the port it parses.
     */
    static int portNumber;

    static Listener listener;
    /**
     * Guards listener so that portNumber() sees the instance main creates.
     */
    static Object lock = new Object();

    /**
     * Rechecks at least every 100 ms until a listener exists and is accepting, so it blocks for as
     * long as main has not started one.
     */
    public static int portNumber() {
        int rVal = 0;
        synchronized( lock ) {
            while ( listener == null || !listener.accepting() ) {
                try {
                    lock.wait( 100 );
                } catch ( InterruptedException ex ) {
                }
            }
            rVal = listener.portNumber();
        }
        return rVal;
    }

    public static void main(String args[]) { 
        // Defaults to 1470 when -port is absent; a value of 0 skips the port message below.
        int portNumber = 1470;
        String snapshotName = null;
        int count = args.length;
        String dllDirectory = null;

        for ( int i = 0; i < count; i++) {
            String thisArg = args[i];

            // Every argument that does not start with '-' is taken as the snapshot file; if
            // several are given, the last one wins.
            if (thisArg.charAt(0) == '-' ) {
                if ( thisArg.equals("-port") ) {
                    if ( (i + 1) < count ) {
                        i++;
                        portNumber = Integer.parseInt(args[i]);
                    } else {
                        usage();
                        System.exit(1);
                    }
                } else if ( thisArg.equals("-dllpath") && (i + 1) < count ) {
                    i++;
                    dllDirectory = args[i];
                } else {
                    usage();
                    System.exit(1);
                }
            } else {
                snapshotName = thisArg;
            }
        }
        if ( snapshotName == null ) {
            usage();
            System.exit(1);
        }
        // nativeCodeLoaded stays true after stop(), so main loads the library at most once per
        // JVM.
        if (!nativeCodeLoaded) {
            Machine.loadNativeCode(dllDirectory, "snapaudit");
            nativeCodeLoaded = true;
        }
        // A failed header read is reported but not fatal; the result flag is passed on to
        // SnapReporter.
        boolean succ = readSnapshotHeader(snapshotName);
        if (!succ) {
            System.err.println(lastError());
        }
        System.out.println("ProfileKit 4.02 SnapAudit System. (c) 2000 Example Corp.");
        if (portNumber != 0) {
            System.out.println("Port is " + portNumber);
        }
        
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        SnapReporter reporter = new SnapReporter(threadGroup, succ);

        // Assigned under lock so that a thread waiting in portNumber() reads the new listener.
        synchronized( lock ) {
            listener = new Listener(threadGroup, reporter, portNumber);
        }

        reporter.start();
        listener.start();
    }

    static void usage() {
        System.out.println("Options: [-port <portNumber>] [-dllpath <dir>] SnapshotFileName");
    }

    public static void setProfiler(Profiler profiler) {
        SnapAudit.profiler = profiler;
    }

    public static Profiler profiler() {
        return profiler;
    }

    /**
     * Reads an archived DProfiler from an AuditInputStream; on an I/O or coding error the message
     * is printed and profiler becomes null.
     */
    public static void readOneTwoCPUProfiler() {
        DProfiler prof = null;
        AuditInputStream in = new AuditInputStream();

        try {
            prof = (DProfiler) Unarchiver.readObject(in);
        } catch ( IOException ex ) {
            System.out.println(ex+"");

        } catch ( CodingException ex ) {
            System.out.println(ex+"");
        }
        profiler = prof;
    }

    /**
     * Reads an archived Profiler and wraps it in a SnapProfiler; a decoded Profiler holds its
     * group data only in codableGraphs, not in graphs. On error profiler is set to null.
     */
    public static void readOneOneCPUProfiler() {
        Profiler prof = null;
        SnapProfiler snapProf = null;
        AuditInputStream in = new AuditInputStream();

        try {
            prof = (Profiler) Unarchiver.readObject(in);
            snapProf = new SnapProfiler(prof);
        } catch ( IOException ex ) {
            System.out.println(ex+"");
            ex.printStackTrace();
        } catch ( CodingException ex ) {
            System.out.println(ex+"");
            ex.printStackTrace();
        }
        profiler = snapProf;
    }

    public static void addOneOneCPUProfilerGraph(PCGraph theGraph) {
        if ( oneOnePCGraphs == null ) {
            oneOnePCGraphs = new Vector();
        }
        oneOnePCGraphs.addElement(theGraph);
    }


    /**
     * Throws if no graph has been added, since oneOnePCGraphs is then null.
     */
    public static PCGraph oneOneCPUProfilerGraphAtIndex(int index) {
        return (PCGraph) oneOnePCGraphs.elementAt(index);
    }

    /**
     * freeSnapshot runs only when a listener was created, but the statics are reset either way, so
     * a later main starts from fresh state.
     */
    public static void stop() {
        if ( listener != null ) {
            listener.stopRunning();
            freeSnapshot();
        }
        oneOnePCGraphs = null;
        profiler = null;
        portNumber = -1;
        listener = null;
    }

    public static native void freeSnapshot();

    public static native boolean readSnapshotHeader(String fileName);

    public static native boolean readSnapshotBody(SnapReporter reporter,
                                                  Object memoryProfiler);

    public static native String lastError();

    public static native void fillInstanceInfoAnswer(InstanceInfoAnswer answer);

    public static native void fillClassInfoAnswer(ClassInfoAnswer answer);

    public static native void processInstanceDescriptionAnswer(InstanceDescriptionAnswer answer);

    public static native void fillAllocGraphAnswer(String mumbleStr, 
                                                   AllocGraphAnswer answer, 
                                                   boolean flattenGraph, 
                                                   boolean includeGraphForEachClassName);

    public static native void processPCSToStringRequest(PCSToStringAnswer answer);

    public static native void fillAnswerForAllocBacktrace(String mumbleStr,
                                                      int index,
                                                      AllocBacktraceAnswer answer); 

    public static native void fillInstanceRequest(InstanceRequest request,
                                                  InstanceAnswer answer);

    public static native void computeObjectsRetaining(ObjectNode[] nodes,
                                                      boolean addToExisting);

    public static native void computeObjectRetained(int[] objectIds,
                                                    ObjectNode[] answer);

    public static native void fillRootsAnswer(RootsAnswer answer);

    public static native boolean hasMemoryProfilerData();

    public static native boolean hasCPUProfilerData();

    public static native int CPUProfilerVersion();

    public static native Hashtable snapshotSignature();

    public static native boolean includesHeapDump();
}
