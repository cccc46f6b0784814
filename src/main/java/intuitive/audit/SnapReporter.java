/*
 * Serves client requests against a loaded snapshot on a dedicated thread. Callers hand requests to
 * processRequest, which appends them to a shared queue and notifies; run takes them one at a time
 * in arrival order and dispatches on the message type to a handler that builds an answer, fills it
 * through SnapAudit or the CPU profiler, and writes it to the request's own output stream. The
 * hi-there request triggers loading of the snapshot body, and instance counts asked for before it
 * are deferred until loading ends. start must return before processRequest is used, since run
 * creates the queue.
 */
package intuitive.audit;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.AllocBacktraceRequest;
import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.AllocGraphRequest;
import intuitive.msg.ClassInfoAnswer;
import intuitive.msg.ErrorAnswer;
import intuitive.msg.HiThereAnswer;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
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
import intuitive.msg.ProgressUpdateRequest;
import intuitive.msg.ReferenceOptionRequest;
import intuitive.msg.RetainedInstanceAnswer;
import intuitive.msg.RetainedInstanceRequest;
import intuitive.msg.RootsAnswer;

import java.io.IOException;
import java.io.OutputStream;

import netscape.util.Vector;

public class SnapReporter implements Runnable, RequestProcessor {

    /**
     * Built on the first ping and reused for all later ones.
     */
    static Message pingMsg = null;
    /**
     * Created by run, not the constructor; its monitor guards every access and carries the
     * wait/notify between producers and the run loop.
     */
    Vector      requestQueue;
    /**
     * Together with shouldSendInstanceCount and instanceCountSent, makes the instance count go out
     * once, and only after the hi-there answer.
     */
    boolean     gotHiThereReq = false;
    OutputStream  currentOutput;
    static final boolean verboseProcessing = false;
    Thread      thread;
    /**
     * Null until validateCPUProfiler copies SnapAudit.profiler into it.
     */
    Profiler    cpuProfiler; // We reuse the cpu profiler processing stuff.
    boolean     openWorked;
    boolean     shouldSendInstanceCount;
    boolean     instanceCountSent = false;

    /**
     * The thread is created in the given group but not started; openWorked is reported to the
     * client and decides whether the snapshot body is loaded.
     */
    public SnapReporter(ThreadGroup group, boolean openWorked) {
        thread = new Thread(group,this);
        thread.setPriority(Main.SPY_THREAD_PRI);
        this.openWorked = openWorked;

    }

    /**
     * Blocks until run has created requestQueue and notified. Because start holds this object's
     * monitor from before thread.start() until wait releases it, run cannot notify first and have
     * the signal lost.
     */
    public void start() {
        synchronized(this) {
            thread.start();
            while (true) {
                try{wait();break;}catch(InterruptedException e){}
            }
        }
    }

    /**
     * Called from other threads; notify wakes the run loop if it is waiting on an empty queue.
     */
    public void processRequest(ReporterRequest req) {
        synchronized(requestQueue) {
            requestQueue.addElement(req);
            requestQueue.notify();
        }
    }

    /**
     * Removes and returns the oldest request, or null when the queue is empty; callers must
     * already hold the requestQueue lock.
     */
    public ReporterRequest nextRequestNoLocking() {
        ReporterRequest r;

        if (requestQueue.count() > 0) {
            r = (ReporterRequest)requestQueue.elementAt(0);
            requestQueue.removeElementAt(0);
            return r;
        } else {
            return null;
        }
    }

    public void run() {
        ReporterRequest request;


        // The queue must exist before start is released, which happens through the notify just
        // below.
        requestQueue = new Vector();
        synchronized (this) {
            notify();
        }

        while (true) {
            try {
                // Only dequeuing happens under the lock; the request is handled after the lock is
                // released so producers can keep adding meanwhile.
                synchronized(requestQueue) {
                    request = nextRequestNoLocking();
                    // Loops on wait because a wakeup can come with nothing queued, and an
                    // interrupt just resumes waiting.
                    while(request == null) {
                        try {
                            requestQueue.wait();
                            request = nextRequestNoLocking();
                        } catch (InterruptedException e) {}
                    }

                }

                long start = 0;

                // Process a request
                if (request != null) {
                // Each request reaches at most one handler; the first group of types is accepted
                // and dropped with no reply, and unlisted types are only printed.
                switch(request.message().type()) {
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 17:
                    case 18:
                    case 21:
                    case 24:
                    case 28:
                    case 29:
                    case 30:
                        break;
                    case 5:
                        sendAllocGraphAnswerForRequest(request);
                        break;
                    case 4:
                        sendAllocBacktraceForInstance(request);
                        break;
                    case 10:
                        processInstanceRequest(request);
                        break;
                    case 11:
                        processInstanceDescriptionRequest(request);
                        break;
                    // Before hi-there this only sets shouldSendInstanceCount so
                    // processHiThereRequest sends the count after loading; afterwards the count is
                    // sent once and repeats are ignored.
                    case 1:
                        if (gotHiThereReq) {
                            if (!instanceCountSent) {
                                instanceCountSent = true;
                                sendInstanceCount(request);
                            }
                        } else {
                            shouldSendInstanceCount = true;
                        }
                        break;
                    case 2:
                        if (gotHiThereReq) {
                            if (!instanceCountSent) {
                                instanceCountSent = true;
                                sendInstanceCount(request);
                            }
                        } else {
                            shouldSendInstanceCount = true;
                        }
                        break;
                    case 19:
                        processHiThereRequest(request);
                        break;
                    case 16:
                        // Ends the whole process with no reply.
                        System.exit(0);
                        break;
                    case 0:
                        processPingRequest(request);
                        break;
                    case 6:
                        processPCToStringRequest(request);
                        break;
                    case 14:
                        processProfiledThreadsReq(request);
                        break;
                   case 15:
                        processProfiledPCGraphReq(request);
                        break;
                    case 34:
                        processReferenceOptionRequest(request);
                        break;
                    case 22:
                        processObjectsRetainingRequest(request);
                        break;
                    case 23:
                        processRootsRequest(request);
                        break;
                    case 20:
                        processRetainedInstanceRequest(request);
                        break;
                    case 25:
                        processProfileRequest(request);
                        break;
                    case 26:
                        processPNodeChildrenRequest(request);
                        break;
                    case 27:
                        processMethodRequest(request);
                        break;
                    default:
                        System.out.println("Unknown request "+ request);
                }
            }
        } catch (Throwable e) {
            System.err.println("An exception occured while processing a request:");
            e.printStackTrace();
        }
        }

    }

    /**
     * Does nothing when the snapshot has no memory profiler data. The class info is written
     * unflushed and the instance info flushed, so both go out together in that order.
     */
    void sendInstanceCount(ReporterRequest request) {
        if (SnapAudit.hasMemoryProfilerData()) {
            Object fcg = null;

            OutputStream stream = request.outputStream();
            InstanceInfoAnswer answer = new InstanceInfoAnswer(1002,0);
            ClassInfoAnswer cAnswer;

            SnapAudit.fillClassInfoAnswer(cAnswer = new ClassInfoAnswer());
            SnapAudit.fillInstanceInfoAnswer(answer);

            writeToStream(cAnswer, stream, false);
            writeToStream(answer, stream, true);

        }
    }

    /**
     * The request's marked-instances and method-precision flags pass straight to SnapAudit for the
     * named class.
     */
    public void sendAllocGraphAnswerForRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();

        AllocGraphRequest r = (AllocGraphRequest)request.message();
        String className = r.className();

        AllocGraphAnswer answer = new AllocGraphAnswer(className);

        SnapAudit.fillAllocGraphAnswer(className, answer, r.forMarkedInstances(), r.methodPrecision());

        writeToStream(answer, stream, true);
    }

    /**
     * The requested pcs are copied into the answer, which SnapAudit fills in place before it is
     * sent.
     */
    public void processPCToStringRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        PCSToStringRequest r = (PCSToStringRequest)request.message();
        PCSToStringAnswer a = new PCSToStringAnswer();

        a.pcs = r.pcs;

        SnapAudit.processPCSToStringRequest(a);

        writeToStream(a, stream, true);

    }

    public void processPingRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        if (SnapReporter.pingMsg == null) {
            SnapReporter.pingMsg = new Message(1016);
        }
        writeToStream(pingMsg, stream, true);
    }

    /**
     * Replies with capabilities first, then loads the snapshot body. The API version stays 0
     * unless CPU profiler data exists, and the second answer flag is true exactly when there is no
     * memory profiler data.
     */
    public void processHiThereRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        HiThereAnswer answer;
        int    apiVersion = 0; // Default

        if (SnapAudit.hasCPUProfilerData()) {
            apiVersion = SnapAudit.CPUProfilerVersion();
        }

        answer = new HiThereAnswer(
            false,
            SnapAudit.hasMemoryProfilerData() ? false : true,
            openWorked,
            SnapAudit.lastError(),
            apiVersion,
            true,
            true,
            false,
            null,
            "localhost"
            );
        answer.setSignature(SnapAudit.snapshotSignature());
        answer.setSupportsHeapDump(SnapAudit.includesHeapDump());

        writeToStream(answer, stream, true);

        currentOutput = stream;
        // Set before loading, so instance-count requests handled from now on reply directly
        // instead of deferring.
        gotHiThereReq = true;

        if (openWorked) {
            // Loading is bracketed by progress messages; a false result from readSnapshotBody
            // closes progress, reports an end-of-file error and ends the process with status 1.
            sendProgressBeginning(request,"Loading snapshot...");

            if (!SnapAudit.readSnapshotBody(this, request)) {
                sendProgressDone(request);

                writeToStream(new ErrorAnswer(
                        0,
                        "Unexpected end of file while reading snapshot."),
                        stream,
                        true);

                System.exit(1);
                return;
            }

            sendProgressDone(request);

            // A count requested before hi-there arrived is sent now that the body is loaded.
            if (shouldSendInstanceCount) {
                sendInstanceCount(request);
                instanceCountSent = true;
            }
        }
    }

    /**
     * Waits on this object's monitor for up to howlong milliseconds; an interrupt only cuts the
     * pause short.
     */
    void suspend(int howlong) {
        synchronized(this) {
            try{wait(howlong);} catch(InterruptedException e){}
        }
    }

    /**
     * Sends the opening progress message with its label, then pauses 250 ms; each update pauses 50
     * ms.
     */
    public void sendProgressBeginning(ReporterRequest request, String lbl) {
        writeToStream(
            new ProgressUpdateRequest(0, lbl, 0),
            request.outputStream(),
            true
        );
        suspend(250);
    }

    public void sendProgressUpdate(ReporterRequest request,int percent) {
        writeToStream(
            new ProgressUpdateRequest(1, "", percent),
            request.outputStream(),
            true
        );
        suspend(50);
    }

    /**
     * Sends a 100 percent update before the closing message, so the client always sees completion.
     */
    public void sendProgressDone(ReporterRequest request) {
        sendProgressUpdate(request,100);
        writeToStream(new ProgressUpdateRequest(2, "", 0),request.outputStream(),true);
    }

    public void processReferenceOptionRequest(ReporterRequest request) {
        Main.setReferenceGraphOptions(((ReferenceOptionRequest)request.message()).referenceOptions());
    }

    public void processInstanceRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        intuitive.msg.InstanceRequest req = (intuitive.msg.InstanceRequest)request.message();
        intuitive.msg.InstanceAnswer answer = new intuitive.msg.InstanceAnswer();

        SnapAudit.fillInstanceRequest(req,answer);
        writeToStream(answer, stream, true);
    }

    public void processInstanceDescriptionRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        intuitive.msg.InstanceDescriptionRequest ids = (intuitive.msg.InstanceDescriptionRequest)request.message();
        intuitive.msg.InstanceDescriptionAnswer a = new intuitive.msg.InstanceDescriptionAnswer(ids.instanceIds());

        SnapAudit.processInstanceDescriptionAnswer(a);
        writeToStream(a, stream, true);
    }

    public void sendAllocBacktraceForInstance(ReporterRequest request) {
        String className = ((AllocBacktraceRequest)request.message()).className();
        int instanceNumber = ((AllocBacktraceRequest)request.message()).instanceId();
        OutputStream stream = request.outputStream();

        AllocBacktraceAnswer answer = new AllocBacktraceAnswer();

        SnapAudit.fillAnswerForAllocBacktrace(className, instanceNumber, answer);

        writeToStream(answer, stream, true);
    }

    /**
     * Fills cpuProfiler lazily from SnapAudit.profiler; later calls keep the first value.
     */
    void validateCPUProfiler() {
        if (cpuProfiler == null) {
            cpuProfiler = SnapAudit.profiler;
        }
    }

    /**
     * The cast requires cpuProfiler to be a DProfiler that is already set, as this handler does
     * not call validateCPUProfiler.
     */
    public void processPNodeChildrenRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        PNodeChildrenRequest req = (PNodeChildrenRequest)request.message();
        PNodeChildrenAnswer a = new PNodeChildrenAnswer(req.ids().length);
        ((DProfiler)cpuProfiler).processPNodeChildrenAnswer(a,req.ids());
        writeToStream(a, stream, true);

    }

    public void processMethodRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        MethodRequest req = (MethodRequest)request.message();
        MethodAnswer a = new MethodAnswer(req.methodIDS());
        ((DProfiler)cpuProfiler).processMethodAnswer(a);
        writeToStream(a, stream, true);
    }

    /**
     * Without CPU profiler data an empty answer is sent. Otherwise version above 0 walks groups
     * through the Profiler group API with duration and delay from a DProfiler, while version 0
     * walks the SnapProfiler's groups by index; both add every thread with its group description,
     * busy coefficient and usage pattern.
     */
    public void processProfiledThreadsReq(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        ProfiledThreadsAnswer answer = new ProfiledThreadsAnswer();

        // Sanity check
        if (!(SnapAudit.hasCPUProfilerData())) {
            writeToStream(answer, stream, true);
            return;
        }

        validateCPUProfiler();

        answer.setTotalSampleCount(cpuProfiler.totalSampleCount());

        if (SnapAudit.CPUProfilerVersion() > 0) {
            answer.setProfileDuration( ((DProfiler)cpuProfiler).profileDuration());
            answer.setSamplePeriod((int)((DProfiler)cpuProfiler).delay());

            Vector groups = cpuProfiler.threadGroups();

            for (int groupIndex = 0, groupCount = groups.count(); groupIndex < groupCount; groupIndex++) {
                Object aGroup = groups.elementAt(groupIndex);
                Vector desc   = cpuProfiler.descriptionForGroup(aGroup);
                Vector tInfos = cpuProfiler.threads(aGroup);

                for (int threadIndex = 0, threadCount = tInfos.count(); threadIndex < threadCount; threadIndex++) {
                    int busyCoef = cpuProfiler.busyCoefForThread(tInfos.elementAt(threadIndex), aGroup);

                    answer.addThreadForGroup(
                        cpuProfiler.getNameForThread(tInfos.elementAt(threadIndex)),
                        desc,
                        busyCoef,
                        cpuProfiler.usagePatternForThread(tInfos.elementAt(threadIndex), aGroup)
                    );
                }
            }
        } else {
            answer.setSamplePeriod((int)cpuProfiler.samplingPeriod());

            SnapProfiler sProfiler = (SnapProfiler)cpuProfiler;

            for (int groupIndex = 0, groupCount = sProfiler.threadGroupCount(); groupIndex < groupCount; groupIndex++) {
                Vector desc = sProfiler.descriptionForThreadGroupAtIndex(groupIndex);

                Vector tInfos = sProfiler.threadsForThreadGroupAtIndex(groupIndex);

                for (int threadIndex = 0, threadCount = tInfos.count(); threadIndex < threadCount; threadIndex++) {
                    ThreadInfo tInfo = (ThreadInfo)tInfos.elementAt(threadIndex);
                    int busyCoef = sProfiler.busyCoefForThread(tInfo);
                    answer.addThreadForGroup(tInfo.threadName, desc, busyCoef, sProfiler.usagePatternForThread(tInfo));
                }
            }
        }
        writeToStream(answer, stream, true);
    }

    /**
     * Uses cpuProfiler without validateCPUProfiler, so it relies on an earlier profiled-threads
     * request having set it.
     */
    public void processProfiledPCGraphReq(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        ProfiledPCGraphRequest req = (ProfiledPCGraphRequest)request.message();
        ProfiledPCGraphAnswer answer = new ProfiledPCGraphAnswer();

        cpuProfiler.fillProfiledPCGraphAnswer(
            answer,
            req.requestedThreadGroupPath(),
            req.requestedThread(),
            req.shouldUseMethodPrecision(),
            req.shouldIncludeWaitState()
        );

        writeToStream(answer, stream, true);
    }

    public void processProfileRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        ProfileRequest r = (ProfileRequest)request.message();
        ProfileAnswer a = new ProfileAnswer();

        ((DProfiler)cpuProfiler).fillProfileAnswer(a,
            r.requestedThreadGroupPath(),
            r.requestedThread(),
            r.isInverted(),
            r.includesHotSpots()
        );

        writeToStream(a, stream, true);
    }

    /**
     * One ObjectNode per requested id, in the same order, is filled by SnapAudit and returned.
     */
    public void processRetainedInstanceRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        ObjectNode[] nodez;
        RetainedInstanceRequest r = (RetainedInstanceRequest)request.message();
        int[] ids = r.ids();

        nodez = new ObjectNode[ids.length];

        for (int i = 0, count = ids.length; i < count; i++) {
            nodez[i] = new ObjectNode(ids[i]);
        }

        SnapAudit.computeObjectRetained(ids,nodez);

        writeToStream(new RetainedInstanceAnswer(nodez),stream,true);
    }

    /**
     * Each node gets loadWithNothing before computeObjectsRetaining fills it; the reduce-graph
     * flag drives the computation and is echoed in the answer.
     */
    public void processObjectsRetainingRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        ObjectsRetainingRequest r = (ObjectsRetainingRequest) request.message();
        ObjectNode[] nodez;
        ObjectsRetainingAnswer answer = new ObjectsRetainingAnswer();

        nodez = new ObjectNode[r.ids().length];

        for (int i = 0, count = r.ids().length; i < count; i++) {
            nodez[i] = new ObjectNode(r.ids()[i]);
            nodez[i].loadWithNothing();
        }

        SnapAudit.computeObjectsRetaining(nodez, r.shouldReduceGraph());
        answer.setContainsReducedReferenceGraph(r.shouldReduceGraph());
        answer.setReferences(nodez);

        writeToStream(answer,stream,true);
    }

    public void processRootsRequest(ReporterRequest request) {
        OutputStream stream = request.outputStream();
        RootsAnswer a = new RootsAnswer();

        SnapAudit.fillRootsAnswer(a);

        writeToStream(a,stream,true);
    }


     /**
      * Locking the stream keeps messages written by different threads from interleaving. An
      * IOException is printed and swallowed, so callers carry on as if the write succeeded.
      */
     void writeToStream(Message m, OutputStream stream, boolean flush) {
         synchronized (stream) {
             try {
                 m.writeToStream(stream);
                 if (flush) {
                     stream.flush();
                 }
             } catch (java.io.IOException e) {
                System.out.println(String.valueOf(e));
             }
         }
     }

    /**
     * Delegates to Main.exitNow instead of ending the worker thread itself.
     */
    public void stop() {
        Main.exitNow();
    }
}
