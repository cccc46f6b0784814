/*
 * Runs a dedicated reporter thread that serves profiling requests one at a time. Callers enqueue
 * ReporterRequest objects through processRequest, and run() takes them off a shared first-in
 * first-out queue, switches on the message type and calls a handler. A handler usually fills an
 * answer through static Main or profiler methods, then writes it back on the request's own output
 * stream via writeToStream. Pause state lives in allThreadSuspended and suspendedThreads, and is
 * shared by explicit pause and resume requests and by heap queries that pause the VM themselves.
 * In offline mode most message types are ignored, and the audit timer drives snapshots by
 * enqueuing, in order, a CPU stop, the snapshot, a mark and a restart.
 */
package intuitive.audit;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.AllocBacktraceRequest;
import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.AllocGraphRequest;
import intuitive.msg.ClassInfoAnswer;
import intuitive.msg.ErrorAnswer;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.InstanceDescriptionPrefRequest;
import intuitive.msg.InstanceDescriptionRequest;
import intuitive.msg.InstanceInfoAnswer;
import intuitive.msg.InstanceRequest;
import intuitive.msg.Message;
import intuitive.msg.MethodAnswer;
import intuitive.msg.MethodRequest;
import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectsRetainingAnswer;
import intuitive.msg.ObjectsRetainingRequest;
import intuitive.msg.PCSToStringAnswer;
import intuitive.msg.PCSToStringRequest;
import intuitive.msg.PNodeChildrenAnswer;
import intuitive.msg.PNodeChildrenRequest;
import intuitive.msg.ProfileAnswer;
import intuitive.msg.ProfileRequest;
import intuitive.msg.ProfiledPCGraphAnswer;
import intuitive.msg.ProfiledPCGraphRequest;
import intuitive.msg.ProfiledThreadsAnswer;
import intuitive.msg.ReferenceOptionRequest;
import intuitive.msg.RemoteWriterRequest;
import intuitive.msg.RetainedInstanceAnswer;
import intuitive.msg.RetainedInstanceRequest;
import intuitive.msg.RootsAnswer;
import intuitive.msg.SnapshotRequest;
import intuitive.msg.StartProfilerRequest;
import intuitive.msg.VMInfoAnswer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import netscape.util.Vector;

/**
 * This is where all profiling requests are processed.
 */

public class Reporter implements Runnable, RequestProcessor, AuditTimerInterface {

    /**
     * A thread
     */
    
    Thread thread;
    
    /**
     * The Request Queue
     */
     
    Vector requestQueue;
    
    /**
     * Shared by every Reporter; processVMInfoRequest reads free and total memory from it.
     */
    static Runtime runtime = Runtime.getRuntime();
    /**
     * Holds the raw free-memory reading from the latest VM info request, which is then raised by
     * the per-request increment before it is sent.
     */
    static long freeMemory;
    static long totalMemory;
    
    /**
     * The profiler.
     */
    
    Profiler profiler;

    /**
     * Static, so the reused ping reply is shared across all Reporter instances.
     */
    static Message pingMsg = null;
    
    /**
     * true if the process starts paused.
     */
    
    boolean isPaused;
    
    /**
     * Has the memory profiler been disabled?
     */
    
    boolean memoryProfilerDisabled;

    /**
     * Has the CPU profiler been started?
     */
        
    boolean CPUProfilerStarted;
    
    /**
     * Contains some options for the cpu profiler
     */
    
    CPUProfilerOptions CPUProfOptions;

    /**
     * To handle garbage collection
     */
    
    GCTrigger gcTrigger;

    /**
     * Set once an online hello request has been answered; nothing in this class resets it.
     */
    boolean gotHiThereReq = false;    
    /**
     * Free memory seen by the previous VM info request. It starts at zero, so the first request
     * always resets vmInfoReqCount to 1.
     */
    long lastFreeMemory;
    /**
     * Length of the current run of VM info requests with falling free memory; it multiplies the
     * per-request increment.
     */
    int vmInfoReqCount;
    
    static final boolean verboseProcessing = false;
    /**
     * Names of system-group threads that a pause skips. The list is built lazily on the first
     * pause and handed once to Machine.updateDoNotSuspendList.
     */
    static Vector doNotSuspend = null;

    /**
     * Threads frozen by the last pause, kept so that the matching resume releases exactly that
     * set; null when none are held.
     */
    Thread[] suspendedThreads;
    /**
     * One VMInfoAnswer reused for every VM info reply; init refreshes its fields instead of
     * allocating a new answer.
     */
    static VMInfoAnswer sharedVMInfoAnswer;

    // for snapshots...
    int snapshotNumber;
    /**
     * Read and written only under generatingSnapshotLock, because the timer thread and stop()
     * check it while the reporter thread changes it.
     */
    boolean generatingSnapshot = false;
    /**
     * Guards generatingSnapshot together with the exit decision in stop().
     */
    Object generatingSnapshotLock = new Object();
    /**
     * Set on each timer tick in performAuditTimerAction and read later in generateSnapshot to name
     * the files inside a directory in offline mode.
     */
    SnapshotOptions snapshotOptions;
    /**
     * Set by stop() while a snapshot is running; generateSnapshot then exits the process in its
     * finally block.
     */
    boolean stopWhenSnapshotDone = false;
        
    // information for HiThere answer.
    
    boolean mainClassFound = false;
    /**
     * Passed unchanged into the HiThereAnswer.
     */
    String classNotFoundError;
    
    // for offline profiling
    boolean offLineProfiling = false;
    
    // the current output stream...
    
    OutputStream currentOutput;
    /**
     * True while the reporter holds the threads suspended. It starts equal to the paused flag, so
     * a process launched paused is released through processResumeRequest.
     */
    boolean allThreadSuspended = false;
    
    /**
     * Builds the reporter thread in the given group but does not start it. The profiler is created
     * here, before start(), so the handlers always find one. The flags are copied as given and are
     * echoed to clients in processHiThereRequest.
     */
    public Reporter(ThreadGroup tg, boolean paused, boolean disabled, boolean started, CPUProfilerOptions options, boolean mfound, String error, boolean daemon) {
        thread = new Thread(tg, this);
        thread.setDaemon(daemon);
        // Runs at the priority Main defines for spy threads.
        thread.setPriority(Main.SPY_THREAD_PRI);
        isPaused = paused;
        memoryProfilerDisabled = disabled;
        CPUProfilerStarted = started;
        CPUProfOptions = options;
        mainClassFound = mfound;
        classNotFoundError = error;
        // A paused launch counts as suspended, so the first resume request takes the resume branch
        // rather than being ignored.
        allThreadSuspended = paused;
        validateProfiler();
    }
    
    /**
     * returns the profiler
     */
    
    Profiler profiler() {
        // Creates the profiler on demand, so callers never get null.
        validateProfiler();
        return profiler;
    }

    /**
     * Picks the profiler class once from Main.CPUProfilerVersion(): 0 yields a plain Profiler and
     * any other value a DProfiler, both bound to the reporter thread's group. Later calls return
     * at once, so the choice made at construction is kept.
     */
    void validateProfiler() {
        if (profiler != null) return;
        if (Main.CPUProfilerVersion() == 0) {
            profiler = new Profiler(thread.getThreadGroup());
        } else {
            profiler = new DProfiler(thread.getThreadGroup());
        }
        // A process started paused must be reported as paused by the profiler from the start.
        if (isPaused) {
            profiler.setProcessPaused(true);
        }
    }
    
    /**
     * Starts the reporter.
     * This method returns only when the reporter thread has been created and started.
     */
     
    public void start() {
        // Holds the monitor before starting the thread, so the notify in run() cannot happen until
        // this thread is inside wait(). An interrupted wait just retries.
        synchronized (this) {
            thread.start();
            for (;;) {
                try {
                    wait();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     *  Queues a request for the reporter thread.
     */
     
    public void processRequest(ReporterRequest request) {
        // Appends under the queue's own monitor and wakes the reporter thread. Requests are
        // handled in submission order. This is usable only after start() has returned, because
        // run() creates requestQueue.
        synchronized (requestQueue) {
            requestQueue.addElement(request);
            requestQueue.notify();
        }
    }

    /**
     * This method returns the next "unprocessed" request, or null
     */

    public ReporterRequest nextRequestNoLocking() {
        // The caller must already hold the requestQueue monitor. The oldest element is taken from
        // index 0 and removed.
        if (requestQueue.count() > 0) {
            ReporterRequest req = (ReporterRequest)requestQueue.elementAt(0);
            requestQueue.removeElementAt(0);
            return req;
        } else {
            return null;
        }
    }
    
    /**
     * This is the method executed by the Reporter thread.
     */
     
    public void run() {
        ReporterRequest request;
        // Created on the reporter thread before the notify below, so the queue exists by the time
        // start() returns.
        requestQueue = new Vector();
        synchronized (this) {
            notify();
        }

        for (;;) {
            synchronized (requestQueue) {
                request = nextRequestNoLocking();
                // Waits on the queue monitor until processRequest adds an element; an interrupt
                // simply retries.
                while (request == null) {
                    try {
                        requestQueue.wait();
                        request = nextRequestNoLocking();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (request != null) {
                long timeStamp = 0;

                // Each request is handled outside the queue lock, so producers can add while one
                // runs. Any Throwable is printed, and the loop moves on to the next request.
                try {
                
                // Dispatches on the numeric message type. Types guarded by offLineProfiling are
                // dropped silently in offline mode, with no reply. The snapshot, ping, reference
                // option, mark, start, stop, restart, hello and filter types are served in both
                // modes.
                switch (request.message().type()) {

                    case 30: {
                        generateSnapshot(request); 
                        break;
                    }

                    case 0: {
                        processPingRequest(request); 
                        break;
                    }

                    case 34: {
                        processReferenceOptionRequest(request); 
                        break;
                    }
                    
                    case 1: {
                        // Passing false selects the basic instance count answer; case 2 passes
                        // true for the extended one.
                        if (!offLineProfiling) sendInstanceCount(request, false); 
                        break;
                    }

                    case 2: {
                        if (!offLineProfiling) sendInstanceCount(request, true); 
                        break;
                    }
                    
                    case 3: {
                        if (!offLineProfiling) runGarbageCollector();
                        break;
                    }
                    
                    case 4: {
                        if (!offLineProfiling) sendAllocBacktraceForInstance(request);
                        break; 
                    }
                    
                    case 5: {
                        if (!offLineProfiling) sendAllocGraphAnswerForRequest(request);
                        break;
                    }

                    case 6: {
                        if (!offLineProfiling) processPCToStringRequest(request);
                        break; 
                    }

                    case 7: {
                        processMarkInstancesRequest(request);
                        break; 
                    }

                    case 8: {
                        if (!offLineProfiling) enableGC();
                        break; 
                    }

                    case 9: {
                        if (!offLineProfiling) disableGC(); 
                        break;
                    }

                    case 10: {
                        if (!offLineProfiling) processInstanceRequest(request);
                        break;
                    }
                    
                    case 11: {
                        if (!offLineProfiling) processInstanceDescriptionRequest(request);
                        break;
                    }

                    case 12: {
                        processStartProfilerRequest(request);
                        break;
                    }

                    case 13: {
                        processStopProfilerReq(request);
                        break;
                    }
                                        
                    case 14: {
                        if (!offLineProfiling) processProfiledThreadsReq(request);
                        break;
                    }
                    
                    case 15: {
                        if (!offLineProfiling) processProfiledPCGraphReq(request);
                        break;
                    }
                    
                    case 16: {
                        // Exits directly from the reporter thread; no reply is written here.
                        if (!offLineProfiling) Main.exitNow(); 
                        break;
                    }

                    case 17: {
                        if (!offLineProfiling) processPauseRequest(request); 
                        break;
                    }

                    case 18: {
                        if (!offLineProfiling) processResumeRequest(request); 
                        break;
                    }
                    
                    case 19: {
                        // Handled even offline, where it answers with an error instead of the
                        // hello answer.
                        processHiThereRequest(request);
                        break;
                    }

                    case 20: {
                        if (!offLineProfiling) processRetainedInstanceRequest(request);
                        break;
                    }

                    case 21: {
                        if (!offLineProfiling) processReleaseReturnedInstance(request);
                        break;
                    }

                    case 22: {
                        if (!offLineProfiling) processObjectsRetaingRequest(request);
                        break;
                    }

                    case 23: {
                        if (!offLineProfiling) processRootsRequest(request);
                        break;
                    }

                    case 24: {
                        processFilterUpdateRequest(request);
                        break;
                    }

                    case 25: {
                        if (!offLineProfiling) processProfileRequest(request);
                        break;
                    }

                    case 26: {
                        if (!offLineProfiling) processPNodeChildrenRequest(request);
                        break;
                    }

                    case 27: {
                        if (!offLineProfiling) processMethodRequest(request);
                        break;
                    }

                    case 28: {
                        if (!offLineProfiling) processVMInfoRequest(request);
                        break;
                    }
                    
                    case 29: {
                        if (!offLineProfiling) processInstanceDescriptionPrefRequest(request);
                        break;
                    }

                    case 31: {
                        processRestartProfilerRequest(request);
                        break;
                    }

                    
                    // An unknown type is only printed, so the client gets no answer.
                    default: {
                        System.out.println("Unknown request " + request);
                    }
                }
                } catch (Throwable e) {
                    System.err.println("An exception occured while processing a request:");
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Answers message from client
     */
    
    public void enableGC() {
        // Turns collection back on, then triggers a collection at once.
        Main.setGCEnabled(true);
        runGarbageCollector();
    }
    
    public void disableGC() {
        Main.setGCEnabled(false);
    }
    
    /**
     * To run the Garbage Collector
     */
    
    void runGarbageCollector() {
        // One GCTrigger is created lazily and reused. If it is still running from an earlier
        // request, the call returns, so collections never overlap.
        if (gcTrigger == null) {
            gcTrigger = new GCTrigger();
        }
        if (gcTrigger.isRunning()) return;
        gcTrigger.start();
    }
    
    /**
     * Uses answer code 1002 for the extended form and 1001 otherwise. When Main reports new
     * classes, a ClassInfoAnswer is written first without a flush, and the instance answer is then
     * written and flushed, so both reach the client in one flush with the class data first.
     */
    void sendInstanceCount(ReporterRequest request, boolean isExtended) {
        OutputStream out = request.outputStream();
        ClassInfoAnswer classAnswer = null;
        InstanceInfoAnswer infoAnswer;
        
        if (isExtended) {
            infoAnswer = new InstanceInfoAnswer(1002, 0);
        } else {
            infoAnswer = new InstanceInfoAnswer(1001, 0);
        }
        if (Main.hasNewClasses()) {
            classAnswer = new ClassInfoAnswer();
            Main.fillClassInfoAnswer(classAnswer);
        } 
        Main.fillInstanceInfoAnswer(infoAnswer, isExtended);
            
        if (classAnswer != null) {
            writeToStream(classAnswer, out, false);
        }

        writeToStream(infoAnswer, out, true);
    }
    
    public void processPingRequest(ReporterRequest request) {
        // a single ping answer is created once and reused
        OutputStream out = request.outputStream();
        if (pingMsg == null) {
            pingMsg = new Message(1016);
        }
        writeToStream(pingMsg, out, true);
    }
    
    /**
     * Reads the class name and instance id from the request, lets Main fill a fresh backtrace
     * answer, and writes it flushed.
     */
    public void sendAllocBacktraceForInstance(ReporterRequest request) {
        String instanceType = ((AllocBacktraceRequest)request.message()).className();
        int instanceId = ((AllocBacktraceRequest)request.message()).instanceId();
        OutputStream out = request.outputStream();
        AllocBacktraceAnswer theAnswer = new AllocBacktraceAnswer();

        Main.fillAnswerForAllocBacktrace(instanceType, instanceId, theAnswer);
        writeToStream(theAnswer, out, true);
    }
    
    public void sendAllocGraphAnswerForRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        AllocGraphRequest graphRequest = (AllocGraphRequest)request.message();
        String className = graphRequest.className(); 
        AllocGraphAnswer theAnswer = new AllocGraphAnswer(className);
        
        // Forwards the marked-instances flag and the method precision flag from the request
        // unchanged.
        Main.fillAllocGraphAnswer(className, theAnswer, graphRequest.forMarkedInstances(), graphRequest.methodPrecision());
        writeToStream(theAnswer, out, true);
    }    
    
    public void processPCToStringRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        PCSToStringRequest req = (PCSToStringRequest)request.message();
        PCSToStringAnswer theAnswer = new PCSToStringAnswer();

        // The answer holds the request's pcs array itself, not a copy, and Main fills in the
        // strings for it.
        theAnswer.pcs = req.pcs;
        Main.processPCSToStringRequest(theAnswer);
        writeToStream(theAnswer, out, true);
    }

    /**
     * Main.markInstances runs in both modes; performAuditTimerAction queues this as type 7 between
     * snapshots.
     */
    public void processMarkInstancesRequest(ReporterRequest request) {
        Main.markInstances();
        if (!offLineProfiling) {
            // in offline mode, you don't send the ACK.
            writeToStream(new Message(1007), request.outputStream(), true);
        }
    }
    
    /**
     * Stores the options in Main and sends no reply.
     */
    public void processReferenceOptionRequest(ReporterRequest request) {
        Main.setReferenceGraphOptions(((ReferenceOptionRequest)request.message()).referenceOptions());
    }

    public void processInstanceRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        InstanceRequest req = (InstanceRequest)request.message();
        InstanceAnswer theAnswer = new InstanceAnswer();
        Main.fillInstanceRequest(req, theAnswer);
        writeToStream(theAnswer, out, true);
    }

    /**
     * On vmVersion 1 the description is built with all threads paused. Unless a client pause is
     * already in effect, this handler pauses them itself, and the finally resumes only what it
     * paused. If Main throws, the resume still happens, but no answer is written and run() prints
     * the error.
     */
    public void processInstanceDescriptionRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        InstanceDescriptionRequest req = (InstanceDescriptionRequest)request.message();
        InstanceDescriptionAnswer theAnswer = new InstanceDescriptionAnswer(req.instanceIds());
        boolean wasPaused = false;
        
        if (Main.vmVersion() == 1 && !allThreadSuspended) {
            processPauseRequest(null);
            wasPaused = true;
        }
        try {
            Main.processInstanceDescriptionAnswer(theAnswer);
        } finally {
            if (Main.vmVersion() == 1 && wasPaused) {
                processResumeRequest(null);
            }
        }

        writeToStream(theAnswer, out, true);
    }

    /**
     * Applies the sampling period to either profiler; only a DProfiler gets the type, precision,
     * wait-state and filter settings. A plain Profiler given profiler type 1 prints a notice and
     * still starts as a sampler. Main is told the profiler started only after start() returns.
     */
    public void processStartProfilerRequest(ReporterRequest request) {
        StartProfilerRequest req = (StartProfilerRequest)request.message();
        profiler.setSamplingPeriod(req.samplingPeriod());
        if (profiler instanceof DProfiler) {
            DProfiler dProfiler = ((DProfiler)profiler);
            dProfiler.setProfilerType(req.profilerType());
            dProfiler.setMethodPrecision(req.methodPrecision());
            dProfiler.setIncludesWaitState(req.includeWaitState());
            dProfiler.setPrecision(req.precision());
            dProfiler.setFilterEnabled(req.filterEnabled());
            dProfiler.setFilterDelay(req.filterDelay());
        } else if (req.profilerType() == 1) {
            System.out.println("Instrumentation not available with this virtual machine.\n" + 
                               "Switching to sampler.");
        }
        profiler.start();
        Main.CPUProfilerStarted();
    }
    
    /**
     * Restarts with the settings left by the last start request. It is served in both modes;
     * performAuditTimerAction queues it as type 31 after a snapshot.
     */
    public void processRestartProfilerRequest(ReporterRequest request) {
        profiler.start();
    }
    
    /**
     * Served in both modes; performAuditTimerAction queues it as type 13 before a snapshot that
     * includes CPU data.
     */
    public void processStopProfilerReq(ReporterRequest request) {
        profiler.stop();
    }
    
    /**
     * Walks each thread group the profiler knows and, for each thread, adds its name, the group's
     * description, its busy coefficient and its usage pattern. When CPUProfilerVersion is above 0,
     * the same test that validateProfiler uses, the DProfiler's duration and delay are sent;
     * otherwise the sampling period is sent. The int cast truncates the period.
     */
    public void processProfiledThreadsReq(ReporterRequest request) {
        OutputStream out = request.outputStream();
        ProfiledThreadsAnswer answer = new ProfiledThreadsAnswer();
        Vector threadGroups = profiler.threadGroups();

        answer.setTotalSampleCount(profiler.totalSampleCount());
        if (Main.CPUProfilerVersion() > 0) {
            answer.setProfileDuration(((DProfiler)profiler).profileDuration());
            answer.setSamplePeriod((int)((DProfiler)profiler).delay());
        } else {
            answer.setSamplePeriod((int)profiler.samplingPeriod());
        }
        
        // Each count is read once before its loop.
        for (int i = 0, iCount = threadGroups.count(); i < iCount; i++) {
            Object threadGroup = threadGroups.elementAt(i);
            Vector descRingSet = profiler.descriptionForGroup(threadGroup);
            Vector threads = profiler.threads(threadGroup);
            for (int j = 0, jCount = threads.count(); j < jCount; j++) {
                int busyCoefficient = profiler.busyCoefForThread(threads.elementAt(j), threadGroup);
                answer.addThreadForGroup(profiler.getNameForThread(threads.elementAt(j)),
                                         descRingSet,
                                         busyCoefficient,
                                         profiler.usagePatternForThread(threads.elementAt(j), threadGroup));                                 
            }    
        }

        writeToStream(answer, out, true);
    }
    
    /**
     * Requires a DProfiler. With a plain Profiler the cast throws ClassCastException, which run()
     * catches and prints, and no answer is sent.
     */
    public void processProfileRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        ProfileRequest profileRequest = (ProfileRequest)request.message();
        ProfileAnswer answer = new ProfileAnswer();

        ((DProfiler)profiler).fillProfileAnswer(answer, 
                                               profileRequest.requestedThreadGroupPath(), 
                                               profileRequest.requestedThread(), 
                                               profileRequest.isInverted(), 
                                               profileRequest.includesHotSpots());                                                        
        writeToStream(answer, out, true);
    }

    public void processPNodeChildrenRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        PNodeChildrenRequest pnodeChildrenRequest = (PNodeChildrenRequest)request.message();
        // The answer is sized to the number of requested node ids before the DProfiler fills it;
        // this handler has the same DProfiler requirement.
        PNodeChildrenAnswer answer = new PNodeChildrenAnswer(pnodeChildrenRequest.ids().length);

        ((DProfiler)profiler).processPNodeChildrenAnswer(answer, pnodeChildrenRequest.ids());
        writeToStream(answer, out, true);
    }

    public void processMethodRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        MethodRequest methodRequest = (MethodRequest)request.message();
        // The MethodAnswer is built from the requested method ids, and the DProfiler then fills it
        // in place.
        MethodAnswer answer = new MethodAnswer(methodRequest.methodIDS());

        ((DProfiler)profiler).processMethodAnswer(answer);
        writeToStream(answer, out, true);
    }
    
    /**
     * Works with either profiler class, unlike the profile, node-children and method handlers.
     */
    public void processProfiledPCGraphReq(ReporterRequest request) {
        OutputStream out = request.outputStream();
        ProfiledPCGraphRequest profiledRequest = (ProfiledPCGraphRequest)request.message();
        ProfiledPCGraphAnswer answer = new ProfiledPCGraphAnswer();

        profiler.fillProfiledPCGraphAnswer(answer, 
                                         profiledRequest.requestedThreadGroupPath(), 
                                         profiledRequest.requestedThread(), 
                                         profiledRequest.shouldUseMethodPrecision(), 
                                         profiledRequest.shouldIncludeWaitState());
        writeToStream(answer, out, true);
    }
    
    /**
     * Pauses every listed thread except the named system-group threads, and records the set. A
     * repeat call while already paused does nothing, so nested pauses from heap queries never
     * suspend twice. The request argument is never read, which lets other handlers pass null.
     */
    public void processPauseRequest(ReporterRequest request) {
        // threads of the "system" group that are never suspended
        if (doNotSuspend == null) {
            doNotSuspend = new Vector();
            doNotSuspend.addElement("Clock");
            doNotSuspend.addElement("Idle thread");
            doNotSuspend.addElement("Async Garbage Collector");
            doNotSuspend.addElement("AWT-Finalizer");
            doNotSuspend.addElement("Finalizer thread");
            doNotSuspend.addElement("Reference Handler");
            doNotSuspend.addElement("Finalizer");
            doNotSuspend.addElement("JVMPI CPU profiler");
            doNotSuspend.addElement("Signal dispatcher");
            Machine.updateDoNotSuspendList(doNotSuspend);
        }
        
        if (!allThreadSuspended) {
            // Null entries and threads without a group or group name are dropped, so theThreads
            // may fill fewer than originalTab.length slots.
            Thread[] originalTab = Main.threads();
            Thread[] theThreads = new Thread[originalTab.length];

            int count = 0;
            for (int i = 0, iCount = originalTab.length; i < iCount; i++) {
                if ((originalTab[i] != null) && (originalTab[i].getThreadGroup() != null) && 
                    (originalTab[i].getThreadGroup().getName() != null)) {
                    // A thread is skipped only when its group is named system and its name is in
                    // doNotSuspend. A thread named Finalizer in any other group is still paused.
                    if (originalTab[i].getThreadGroup().getName().equals("system") &&
                        (doNotSuspend.indexOf(originalTab[i].getName()) != -1)) {
                        continue;               
                    }
                    theThreads[count++] = originalTab[i];
                }
            }

            // Trimmed to the count actually kept; for example, 12 slots with 9 threads kept gives
            // a 9-element array.
            suspendedThreads = new Thread[count];
            System.arraycopy(theThreads, 0, suspendedThreads, 0, count);
            // The profiler is marked paused only after the threads have been paused.
            Main.pauseAllThreads(suspendedThreads);
            profiler.setProcessPaused(true);
            allThreadSuspended = true;
        }
    }

    /**
     * Does nothing unless a pause is in effect. If Main is still waiting for the reporter, the
     * application is started instead of resuming threads; otherwise exactly the threads saved by
     * the last pause are resumed and the saved set is dropped. In either case the flag and the
     * profiler's paused state are cleared.
     */
    public void processResumeRequest(ReporterRequest request) {
        if (allThreadSuspended) {
            if (Main.waitingForReporter) {
                Main.startApplication();
            } else if (suspendedThreads != null) {
                Main.resumeAllThreads(suspendedThreads);
                suspendedThreads = null;
            }
            profiler.setProcessPaused(false);
            allThreadSuspended = false;
        }
    }
    
    /**
     * Offline, it replies with an error and changes no state. Online, it echoes the startup flags,
     * Main's CPU profiler version, whether vmVersion differs from 1, and the machine id, then
     * keeps this stream as currentOutput.
     */
    public void processHiThereRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        
        if (offLineProfiling) {
            writeToStream(new ErrorAnswer(0, "You cannot attach to an offline profiling process."), out, true);
            return;
        }
        writeToStream(new HiThereAnswer(isPaused, 
                                        memoryProfilerDisabled, 
                                        mainClassFound, 
                                        classNotFoundError,
                                        Main.CPUProfilerVersion(), 
                                        (Main.vmVersion() != 1),
                                        false,
                                        CPUProfilerStarted,
                                        CPUProfOptions,
                                        Main.machineID()), out, true);
        currentOutput = out;
        gotHiThereReq =true;
    }

    
    public void processRetainedInstanceRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        int[] theIds = ((RetainedInstanceRequest)request.message()).ids();
        ObjectNode[] nodes = new ObjectNode[theIds.length];
        boolean wasPaused = false;
        
        // Wraps each id in an ObjectNode in the same order, so nodes[i] matches theIds[i]. Main
        // computes retention into these nodes under the same vmVersion 1 pause rule as instance
        // descriptions.
        for (int i = 0, iCount = theIds.length; i < iCount; i++) {
            nodes[i] = new ObjectNode(theIds[i]);
        }

        if (Main.vmVersion() == 1 && !allThreadSuspended) {
            processPauseRequest(null);
            wasPaused = true;
        }

        try {
            Main.computeObjectRetained(theIds, nodes);
        } finally {
            if (Main.vmVersion() == 1 && wasPaused) {
                processResumeRequest(null);
            }
        }
        
        writeToStream(new RetainedInstanceAnswer(nodes), out, true);
    }

    public void processObjectsRetaingRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        ObjectsRetainingRequest req = (ObjectsRetainingRequest)request.message();
        ObjectsRetainingAnswer theAnswer = new ObjectsRetainingAnswer();
        ObjectNode[] nodes = new ObjectNode[req.ids().length];
        boolean wasPaused = false;
        
        // Calls req.ids() on each use. Each node gets loadWithNothing before Main computes the
        // objects retaining it from the current thread list.
        for (int i = 0, iCount = req.ids().length; i < iCount; i++) {
            nodes[i] = new ObjectNode(req.ids()[i]);
            nodes[i].loadWithNothing();
        }

        if (Main.vmVersion() == 1 && !allThreadSuspended) {
            processPauseRequest(null);
            wasPaused = true;
        }
        
        try {
            // The reduced-graph flag is set in the answer only if the computation succeeds. On an
            // exception the finally still resumes the threads, and nothing is written.
            Main.computeObjectsRetaining(nodes, Main.threads(), req.shouldReduceGraph());

            theAnswer.setContainsReducedReferenceGraph(req.shouldReduceGraph());
        } finally {
            if (Main.vmVersion() == 1 && wasPaused) {
                processResumeRequest(null);
            }
        }
        
        theAnswer.setReferences(nodes);
        writeToStream(theAnswer, out, true);
    }

    public void processReleaseReturnedInstance(ReporterRequest request) {
        Main.releaseObjectsForUI();
    }
    
    /**
     * Reads free and total memory, then adds 6336 times the length of the current falling run to
     * the free figure. For example, free readings of 500000, 480000, 470000 and 490000 give counts
     * 1, 2, 3 and 1, and the values sent are 506336, 492672, 489008 and 496336.
     */
    public void processVMInfoRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();

        // Makes sure the profiler is non-null before its thread counts are read.
        validateProfiler();
        freeMemory = runtime.freeMemory();
        totalMemory = runtime.totalMemory();

        // adds a fixed amount per consecutive request while free memory keeps decreasing
        if (freeMemory < lastFreeMemory) {
            vmInfoReqCount++;
        } else {
            vmInfoReqCount = 1;
        }
        lastFreeMemory = freeMemory;
        freeMemory += vmInfoReqCount * 6336;
        
        if (sharedVMInfoAnswer == null) {
            // The long memory sizes are narrowed to int here, and values above Integer.MAX_VALUE
            // do not fit and wrap.
            sharedVMInfoAnswer = new VMInfoAnswer((int)totalMemory, (int)freeMemory, 
                Main.loadedClassCount(), profiler.activeThreadCount(), 
                profiler.threadCount(), Main.getGCTime(), 
                Main.getGCGeneration(), Main.getGCLoadFactor());
        } else {
            sharedVMInfoAnswer.init((int)totalMemory, (int)freeMemory, 
                Main.loadedClassCount(), profiler.activeThreadCount(), 
                profiler.threadCount(), Main.getGCTime(), 
                Main.getGCGeneration(), Main.getGCLoadFactor());
        }
        
        // Sends the shared instance, which the next VM info request overwrites.
        writeToStream(sharedVMInfoAnswer, out, true);
    }

    /**
     * to compute the current roots, and send it...
     */
     
    public void processRootsRequest(ReporterRequest request) {
        OutputStream out = request.outputStream();
        RootsAnswer theAnswer = new RootsAnswer();

        Main.fillRootsAnswer(theAnswer);
        writeToStream(theAnswer, out, true);
    }
    
    /**
     * when the user change the filter
     */
    
    public void processFilterUpdateRequest(ReporterRequest request) {
        // The filter's flags are validated before Main adopts it as the global filter; no reply is
        // sent.
        FilterUpdateRequest filterReq = (FilterUpdateRequest)request.message();
        
        filterReq.filter().validateAffectationFlags();
        Main.setGlobalFilter(filterReq.filter());
    }

    public void processInstanceDescriptionPrefRequest(ReporterRequest request) {
        InstanceDescriptionPrefRequest req = (InstanceDescriptionPrefRequest)request.message();
        
        // Passes the maximum size and the timeout to Main; no reply is sent.
        Main.setStringRepresentationPref(req.stringRepresentationMaxSize(), req.stringRepresentationTimeout());
    }

    /**
     * Defaults the file name when the request has none, marks a snapshot as in progress, and calls
     * Snapshot.generateSnapshot. Online, a failure is reported on the stream as Message(1024).
     * Offline, or with no stream, a failure line is printed instead, and the offline progress line
     * ends with Done only on success. The finally clears the flag and exits if stop() was called
     * during the snapshot.
     */
    public void generateSnapshot(ReporterRequest request) {
        OutputStream out = request.outputStream();
        SnapshotRequest req = (SnapshotRequest)request.message();
        String filename = req.filename();
        boolean ok;
        boolean printMsg = false;
        
        if (filename == null) {
            filename = "Snapshot.snp";
        }
        // change the state...
        
        synchronized (generatingSnapshotLock) {
            generatingSnapshot = true;
        }
        try {
        
        if (offLineProfiling) {
            // here we put the date...
            System.out.print("Generating a snapshot on " + new Date() + "... ");
            System.out.flush();
            printMsg = true;
            // the timer names a directory, a snapshot of the Audit API a file
            if (new File(filename).isDirectory()) filename += File.separator + snapshotOptions.snapshotFilename(snapshotNumber++);
        }
                
        ok = Snapshot.generateSnapshot(filename, profiler, this, 
                    out, req.canSaveDirectly(), 
                    req.includesCPUData(), req.includesMemoryData(),
                    req.includesRefGraph(), req.comment());

        // Snapshot.generateSnapshot returns false on failure.
        if (ok == false) {
            if (!offLineProfiling && out != null) {
                writeToStream(new Message(1024), out, true);
            } else {
                System.out.println("Generation of snapshot " + filename + " failed.");
                printMsg = false;
            }
        } 

        if (printMsg) {
            System.out.println("Done.");
        }
        } finally {
            synchronized (generatingSnapshotLock) {
                generatingSnapshot = false;
            }
        
            // Checked after the flag is cleared, so the exit happens only once the snapshot has
            // finished or failed.
            if (stopWhenSnapshotDone) {
                Main.exitNow();
            }
        }
    }

    /**
     * This method sends an open request to the remote file writer.
     */

    public void openRemotly(String filename, OutputStream out) {
        // Sends a RemoteWriterRequest built with 0 that carries the file name, flushed at once.
        RemoteWriterRequest req = new RemoteWriterRequest(0);
        req.setFilename(filename);
        writeToStream(req, out, true);
    }

    /**
     * This method sends an write request to the remote file writer.
     */

    public void writeRemotly(byte[] buffer, int size, int progress, OutputStream out) {
        RemoteWriterRequest req = new RemoteWriterRequest(1);
        // A fresh private monitor, so wait(1) only pauses about one millisecond; nothing else can
        // notify it, and an interrupt only ends the pause early.
        Object monitor = new Object();

        // Only size bytes of buffer are attached; progress is attached unchanged.
        req.setData(buffer, size);
        req.setProgress(progress);

        // short pause before sending each block
        synchronized (monitor) {
            try {
                monitor.wait(1);
            } catch (InterruptedException e) {
            }
        }

        writeToStream(req, out, true);
    }

    /**
     * This method sends a close request to the remote file writer.
     */

    public void closeRemotly(OutputStream out) {
        // Sends a RemoteWriterRequest built with 2, flushed at once.
        RemoteWriterRequest req = new RemoteWriterRequest(2);
        writeToStream(req, out, true);
    }

    // === GENERAL UTILITY METHODS ===
    
    /**
     * Writes a message in a stream, flushing the stream if asked.
     */
     
    void writeToStream(Message message, OutputStream out, boolean flush) {
        // Locks the stream itself, so messages that different threads write to the same stream do
        // not interleave. A null stream throws NullPointerException here. An IOException is only
        // printed, so callers never see a write failure, and the request still counts as handled.
        synchronized (out) {
            try {
                message.writeToStream(out);
                if (flush) out.flush();
            } catch (IOException e) {
                System.out.println(e + "");
            }
        }
    }

    // to process command from audit mode.
    
    public void performCommand(String cmd, Object source) {
        // Only prints the command.
        System.out.println(cmd);
    }
    
    public void setOffLineProfiling(boolean value) {
        // Changes which message types run() serves from the next request on.
        offLineProfiling = value;
    }

    public boolean offLineProfiling() {
        return offLineProfiling;
    }
    
    /**
     * Called by the audit timer with source as a two-element array: the Listener first, then the
     * SnapshotOptions. If a snapshot is still being generated, the tick is dropped with a warning.
     * Otherwise it queues, in order, a CPU stop when the profiler runs and CPU data is wanted,
     * then the snapshot, then, unless this is the last tick, a mark and a restart. Because the
     * queue is first-in first-out, the snapshot sees stopped CPU data and the marking follows it.
     */
    public void performAuditTimerAction(Object source, boolean lastOne) {
        Object[] sources = (Object[])source;
        Listener listener = (Listener)sources[0];
        // Stored in the field before anything is queued, because generateSnapshot reads it later
        // on the reporter thread.
        snapshotOptions = (SnapshotOptions)sources[1];

        synchronized (generatingSnapshotLock) {
            if (generatingSnapshot) {
                System.out.println("\nWarning: trying to generate a snapshot before the end of the current snapshot generation. Snapshot generation ignored.");
                return;
            }
        }

        // if the CPU profiler is running, we stop it...
        boolean cpuProfRunning = profiler.isRunning();
        // The profiler is stopped only when CPU data goes into the snapshot, and only then is it
        // restarted afterwards.
        if (cpuProfRunning && snapshotOptions.includeCPU()) {
            processRequest(new ReporterRequest(listener.output(), new Message(13)));
        }
            
        // we need to check if the directory exists.
        File file = new File(snapshotOptions.directory());
        // A missing directory is replaced by the current directory in the options themselves, so
        // later ticks use it too.
        if (!file.exists()) {
            System.out.println("The directory " + snapshotOptions.directory() + " does not exists, using current directory...");
            snapshotOptions.setDirectory(".");
        }
        
        // generate the snapshot
        SnapshotRequest req = new SnapshotRequest(snapshotOptions.directory(), 
            true, snapshotOptions.includeCPU(), snapshotOptions.includeMemory(),
            snapshotOptions.includeRefGraph(), snapshotOptions.comment());
            
        // The directory goes in as the file name and canSaveDirectly is true; offline,
        // generateSnapshot appends a numbered file name to it.
        processRequest(new ReporterRequest(listener.output(), req));
        
        // mark the current instances.
        if (!lastOne) {
            // Skipped on the last tick.
            processRequest(new ReporterRequest(listener.output(), new Message(7)));
        }
        
        // then run the CPU profiler if it was running...
        if (cpuProfRunning && snapshotOptions.includeCPU() && !lastOne) {
            // Restarted only if this tick stopped the profiler and more ticks follow; after the
            // last tick it stays stopped.
            processRequest(new ReporterRequest(listener.output(), new Message(31)));
        }
    }

    public void stop() {
        // Exits at once when idle. During a snapshot it only sets stopWhenSnapshotDone, so
        // generateSnapshot exits in its finally. Checking and setting under the lock keeps this
        // from racing with the flag being cleared.
        synchronized (generatingSnapshotLock) {
            if (generatingSnapshot) {
                System.out.println("Waiting for snapshot to be done before exiting...");
                stopWhenSnapshotDone = true;
            } else {
                Main.exitNow();
            }
        }
    }
}
