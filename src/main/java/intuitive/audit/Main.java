package intuitive.audit;

import intuitive.filter.Filter;
import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.ClassInfoAnswer;
import intuitive.msg.FilterUpdateRequest;
import intuitive.msg.InstanceAnswer;
import intuitive.msg.InstanceDescriptionAnswer;
import intuitive.msg.InstanceInfoAnswer;
import intuitive.msg.InstanceRequest;
import intuitive.msg.Message;
import intuitive.msg.ObjectNode;
import intuitive.msg.PCSToStringAnswer;
import intuitive.msg.RootsAnswer;
import intuitive.msg.SnapshotRequest;
import intuitive.msg.StartProfilerRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * The audit engine.
 * Boots the audit threads and gives access to the native side.
 */
class Main {

    /** The application's main threadgroup.   */
    private static ThreadGroup mainThreadGroup;

    /** The system ThreadGroup (root of all thread groups).
	 */
    private static ThreadGroup systemThreadGroup = null;

    /** Viewer's thread group.   */
    static ThreadGroup spyThreadGroup;

    /** Reporter thread.   */
    private static Reporter reporter;

    /** Listener thread.   */
    private static Listener listener;

    /** True when the application is waiting for the reporter.  */
    static boolean waitingForReporter;

    /** Object used for sync on waiting for the reporter.  */
    static Object waitingForReporterLock = new Object();

    /** Object used for sync on waiting for the filter.  */
    static Object waitingForFilterLock = new Object();

    /** True so long viewer waits on the filter to be updated.
     */
    static boolean waitingForFilter = true;

    /** Object used for sync on waiting for the cpu profiler.   */
    static Object waitingForCPUProfilerLock = new Object();

    /** True so long viewer waits for cpu profiler to be started.  */
    static boolean waitingForCPUProfiler;

    /** If the profiling requested is offline.   */
    static boolean offLineProfiling;

    /** A buffer to retain the stdout when stdio is disabled.   */
    private static ByteArrayOutputStream outputBuffer; 

    /** A buffer to retain the stderr when stdio is disabled.   */
    private static ByteArrayOutputStream errorBuffer; 

    /** Array used to store instances that should be retained
     * for the UI. It grows as needed and is cleared
     * by calling releaseObjectsForUI().
     */
    private static Object[] tmpInstanceRetainer;

    /** Number of elements in tmpInstanceRetainer.   */
    private static int tmpInstanceRetainerCount;

    /** Retainer handed to the native side through setDisableGCRetainer().
     */
    private static Object[] disableGCRetainer;

    /** Implementation of toString() fetching.
     * This is done with a separate thread so that a hanging
     * toString() can be abandoned after a timeout.
     */
    private static ToStringFetcher toStringFetcher = null;

    static Object toStringFetcherSource;
    static String toStringFetcherResult;

    /** Max size of array to print out.  */
    private static final int MAX_ARRAY_TO_STRING_SIZE = 128;

    /** Global filter object.   */
    private static Filter globalFilter = null;

    /** Max size of a string representation.   */
    private static int stringRepresentationMaxSize = MAX_ARRAY_TO_STRING_SIZE + 2;

    /** The maximum time to wait when getting the string
     * representation of an object (passed to Object.wait()).
     */
    private static int stringRepresentationTimeout = 5;

    /** The audit thread priority.  */
    public static int SPY_THREAD_PRI = Thread.NORM_PRIORITY + 1;
    
    /** Snapshot options.   */
    private static SnapshotOptions snapshotOptions = null;

    /** Timer that generates snapshots as set in the snapshot options.
     */
    private static AuditTimer snapshotTimer = null;

    /** Start up filter.   */
    private static Filter filter = null;

    /** True once audit has been initialized.
     */
    static boolean auditInitDone;

    /** Caches the version of the vm run.   */
    private static int vmVersion = -1;

    /** Application requesting that we run the garbage collector.   */
    public static void runGarbageCollector() {
	// Request sent with no output stream, unlike the other requests built here.
	ReporterRequest request =
	    new ReporterRequest(null, new Message(3));
	reporter.processRequest(request);
    }

    /** Called for local run.   
     */
    public static void vmSpyBoot(int port,
				 boolean waitConnection,
				 boolean waitForConfiguraton,
				 boolean enableMemoryProfiler,
				 boolean enableCPUProfiler,
				 CPUProfilerOptions profilerOptions,
				 boolean disableStdio,
				 boolean verbose, String verboseLogFile,
				 boolean terminateWithVMExit,
				 boolean enableGCFlag,
				 boolean offLineProfiling) {
	// Save the main threadgroup.
	mainThreadGroup = Thread.currentThread().getThreadGroup();
	// Must run after mainThreadGroup is set, because the walk to the root starts from it.
	validateSystemThreadGroup();
	
	// Create the spy ThreadGroup.
	spyThreadGroup = new ThreadGroup("__OIAudit__");

	// The reporter is told the opposite flag. Group daemon status only governs automatic
	// destruction of the group once its last thread ends.
	if (terminateWithVMExit) {
	    spyThreadGroup.setDaemon(false);
	} else {
	    spyThreadGroup.setDaemon(true);
	}

	reporter = new Reporter(spyThreadGroup,
				waitConnection, enableMemoryProfiler, enableCPUProfiler, profilerOptions,
				verbose, verboseLogFile, !terminateWithVMExit);

	reporter.setOffLineProfiling(offLineProfiling);
	listener = new Listener(spyThreadGroup, reporter, port);
	listener.setShouldDisableStdio(disableStdio);
	listener.setOffLineProfiling(offLineProfiling);

	// Hand the retainer to the native side.
	disableGCRetainer = new Object[1];
	// The retainer is handed over before the native start below, so the native side already holds
	// it when it starts.
	setDisableGCRetainer(disableGCRetainer);

	// Start the native side.
	start(spyThreadGroup, enableMemoryProfiler, disableStdio, terminateWithVMExit, enableGCFlag, port);

	// Start the reporter and listener threads.
	if (waitConnection) {
	    waitingForReporter = true;
	}
	reporter.start();
	listener.start();
	// With waitConnection the reporter wait wins and waitForConfiguraton is ignored. Either wait
	// blocks the booting thread.
	if (waitConnection) {
	    waitForReporter();
	} else if (waitForConfiguraton) {
	    waitForFilter();
	}

	// This must go after reporter start to install the filter.
	if (filter != null) {
	    if (filter.conditionCount() > 0) {
		FilterUpdateRequest fur = new FilterUpdateRequest(filter);
		waitingForFilter = true;
		reporter.processRequest(new ReporterRequest(listener.output(), fur));
		// Will resume when filter updated.   
		waitForFilter();
	    } else {
		filter = null;
	    }
	}

	// Run the CPU profiler if asked for.
	if (enableCPUProfiler && ! reporter.profiler().isRunning()) {
	    CPUProfilerOptions opt = profilerOptions;

	    // Use default options if none given.
	    if (opt == null) {
		opt = new CPUProfilerOptions();
	    }
	    StartProfilerRequest spr = 
		new StartProfilerRequest(opt.type(),
					 opt.methodPrecision(),
					 opt.includeWaitState(),
					 opt.samplingPeriod(),
					 opt.precision(),
					 opt.filterEnabled(),
					 opt.filterDelay());
	    waitingForCPUProfiler = true;
	    reporter.processRequest(new ReporterRequest(listener.output(), spr));
	    // Will resume when cpu profiler gets started.   
	    waitForCPUProfiler();
	}

	// Create timer that generates snapshots as set in the snapshot options.
	if (snapshotOptions != null) {	
	    int first, delay, count;
	    // -1 passes through unchanged, as every other value does.
	    if (snapshotOptions.initialDelay() == -1) {
		first = -1;
	    } else {
		first = snapshotOptions.initialDelay();
	    }

	    delay = snapshotOptions.delay();
	    count = snapshotOptions.counter();
            
	    Object[] params = new Object[2];
	    params[0] = listener;
	    params[1] = snapshotOptions;

	    snapshotTimer = new AuditTimer(spyThreadGroup, reporter, first, delay, count, params);
	    snapshotTimer.start();
	}	
    }
    
    /** sync call to wait for CPU profiler to be started.   */
    public static void waitForCPUProfiler() {
	synchronized(waitingForCPUProfilerLock) {
	    while (waitingForCPUProfiler) {
		try {
		    // Timed wait: the flag is rechecked at least every 99999 ms even without a notify. The
		    // loop only ends when the flag is false.
		    waitingForCPUProfilerLock.wait(99999);
		}
		catch (InterruptedException exc) {
		}
	    }
	}
    }

    /** Called when the CPU profiler has started.   */
    public static void CPUProfilerStarted() {
	synchronized(waitingForCPUProfilerLock) {
	    // A notify is sent only if someone is waiting, so a late call does nothing.
	    if (waitingForCPUProfiler) {
		waitingForCPUProfiler = false;
		waitingForCPUProfilerLock.notify();
	    }
	}
    }

    /** sync call to wait for the filter to be updated.   */
    public static void waitForFilter() {
	synchronized(waitingForFilterLock) {
	    // The flag starts out true and only filterUpdated clears it; vmSpyBoot sets it again
	    // before it installs the command line's filter.
	    while (waitingForFilter) {
		try {
		    waitingForFilterLock.wait();
		}
		catch (InterruptedException exc) {
		}
	    }
	}
    }

    /** Called when the filter has been updated.   */
    static void filterUpdated() {
	synchronized(waitingForFilterLock) {
	    waitingForFilter = false;
	    waitingForFilterLock.notify();
	}
    }

    /** sync call to wait for the reporter.   */
    public static void waitForReporter() {
	synchronized(waitingForReporterLock) {
	    // The flag is set before the reporter starts, so a startApplication call that happens
	    // before this point is not lost.
	    while (waitingForReporter) {
		try {
		    waitingForReporterLock.wait();
		}
		catch (InterruptedException exc) {
		}
	    }
	}
    }

    /** true if such is the case.   */
    public static boolean isWaitingForReporter() {
	return waitingForReporter;
    }

    /** called to stop waiting for the reporter.   */
    public static void startApplication() {
	synchronized(waitingForReporterLock) {
	    waitingForReporter = false;
	    // notify wakes one waiter, and the boot thread is the only expected one.
	    waitingForReporterLock.notify();
	}
    }

    /** To dump a snapshot to loc/pref.snp.
     * Option bits: 8 appends a time stamp to the name, 2 runs a gc first.
     */
    public static void generateSnapshot(String loc, String pref, int options) {

	// With null loc and pref and options 0 the file is "." + separator + "snapshot.snp".
	if (loc == null) {
	    loc = ".";
	}
	if (pref == null) {
	    pref = "snapshot";
	}

	if ((options & 8) == 8) {
	    // Append the time of day to the snapshot file name.
	    String date = new Date().toLocaleString();
	    // Spaces and colons from the locale date are swapped out so that the date can sit in a
	    // file name.
	    date = date.replace(' ', '_');
	    date = date.replace(':', '-');
	    pref = pref + "_" + date;
	}

	// Bit 2 sends a separate request first and also sets makeGC in the snapshot request.
	if ((options & 2) == 2) {
	    ReporterRequest rq = new ReporterRequest(listener.output(), new Message(13));
	    reporter.processRequest(rq);
	}
	
	SnapshotRequest request =
	    new SnapshotRequest(loc + File.separator + pref + ".snp", //For file store
				true,
				(options & 2) == 2,     // makeGC

				(options & 1) == 1,
				(options & 4) == 4,
				null);

	ReporterRequest rq = new ReporterRequest(listener.output(), request);

	reporter.processRequest(rq);
    }

    /** Used to retrieve the buffer where stdout is
     * stored when stdio is disabled.   
     */
    static ByteArrayOutputStream outputBuffer() {
	return outputBuffer;
    }

    /** Used to retrieve the buffer where stderr is
     * stored when stdio is disabled.   
     */
    static ByteArrayOutputStream errorBuffer() {
	return errorBuffer;
    }

    /** Used by boot to set the options of a snapshot.   */
    public static void setSnapshotOptions(SnapshotOptions snapshotOptions) {
	Main.snapshotOptions = snapshotOptions;
    }

    /**
     * Used to set a filter that is automatically applied after
     * audit is properly started.   
     */

    public static void setFilter(Filter f) {
	filter = f;
    }

    /** The version number of the vm being run:
     * 0 for 1.0.2, 1 for 1.1, 2 for 1.2, 3 for 1.3 and later.
     * The result is cached after the first call.
     */
    public static int vmVersion() {
	// -1 means not computed yet. Every path below stores its result, so the detection runs once.
	if (vmVersion != -1) {
	    return vmVersion;
	}
	// Determine the version of the vm running us
	if (runningOneOhTwo()) {
	    vmVersion =  0;
	    return vmVersion;
	}

	Hashtable hs = System.getProperties();
	String vs = (String)hs.get("java.version");
	if (vs == null) {
	    vs = (String)hs.get("java.vm.version");
	}
	// With no version property, 2 is returned only when the 1.2 probe class loads and reports
	// true. Any failure while loading it gives 1.
	if (vs == null) {
	    // No version property: probe for 1.2 through a class loaded by name.
	    try {
		Class JDK12TesterImplClass = Class.forName("intuitive.audit.JDK12TesterImpl");
		JDK12Tester jdk12Tester = (JDK12Tester)JDK12TesterImplClass.newInstance();
		if (jdk12Tester.isRunningJDK12()) {
	    	    vmVersion = 2;
		    return vmVersion;
		}
		vmVersion = 1;
		return vmVersion;
	    }
	    catch(Throwable exc) {
		vmVersion = 1;
		return vmVersion;
	    }
	}

	vs = vs.trim();

	if (vs.startsWith("1.1")) {
	    vmVersion =  1;
	    return vmVersion;
	}
	if (vs.startsWith("1.2")) {
	    vmVersion = 2;  
	    return vmVersion;
	}
	if (vs.startsWith("1.3")) {
	    vmVersion = 3;
	    return vmVersion;
	}

	// Any version string not matched above, for example "1.4.2", is treated as 3.
	vmVersion = 3;
	return vmVersion;
    }

    /** Used to see if we run on 1.0.2: true when
     * java.awt.event.KeyEvent cannot be loaded.
     */
    public static boolean runningOneOhTwo() {
	boolean isOneTwo;
	try {
	    Class.forName("java.awt.event.KeyEvent");
	    isOneTwo = false;
	} catch (Throwable exc) {
	    isOneTwo = true;
	}
	return isOneTwo;
    }

    /** Returns true if this vm runs a 1.1 vm (1.1.x).
     */
    public static boolean runningOneOne() {
        return (vmVersion() != 1) ? false : true;
    }

    /** Returns true if this vm runs a 1.2 vm (1.2.x).
     */
    public static boolean runningOneTwo() {
        return (vmVersion() != 2) ? false : true;
    }

    public static boolean runningSun() {
	Hashtable hs = System.getProperties();
	String value = (String)hs.get("java.vendor");
	if (value == null) {
	    value = (String)hs.get("java.vm.vendor");
	}
	// Substring match on java.vendor, or on java.vm.vendor when that is absent. No property at all
	// gives false.
	if (value != null) {
	    if (value.indexOf("Sun Microsystems") != -1) {
		return true;
	    }
	}
	return false;
    }

    public static boolean runningIBM() {
	Hashtable hs = System.getProperties();
	String value = (String)hs.get("java.vendor");
	if (value == null) {
	    value = (String)hs.get("java.vm.vendor");
	}
	if (value != null) {
	    if (value.indexOf("IBM Corporation") != -1) {
		return true;
	    }
	}
	return false;
    }

    public static boolean runningSymantec() {
	Hashtable hs = System.getProperties();
	String value = (String)hs.get("java.vendor");
	if (value == null) {
	    value = (String)hs.get("java.vm.vendor");
	}
	if (value != null) {
	    if (value.indexOf("Symantec Corporation") != -1) {
		return true;
	    }
	}
	return false;	
    }

    /** system thread group init.   */
    public static void validateSystemThreadGroup() {
	// Runs only once; after that the cached root is reused.
	if (systemThreadGroup == null) {
	    systemThreadGroup = mainThreadGroup;
	    while (true) {
		ThreadGroup tg = systemThreadGroup.getParent();
		if (tg == null) {
		    break;
		}
		systemThreadGroup = tg;
	    }
	}
    }

    /** Returns number of thread in the application.   */  
    public static int threadCount() {
	// The spy threads are ignored.
	return systemThreadGroup.activeCount() - spyThreadGroup.activeCount();
    }

    /** Returns all application threads.   */
    public static Thread[] threads() {
	validateSystemThreadGroup();
	// Threads that end between the count and the enumerate leave trailing null entries; threads
	// started in between are not listed.
	Thread[] result = new Thread[systemThreadGroup.activeCount()];
	systemThreadGroup.enumerate(result);
	return result;
    }

    public static native void pauseAllThreads(Thread[] provided);

    public static native void resumeAllThreads(Thread[] provided);

    /**
     * Turns dots into slashes, e.g. "java.lang.String" becomes "java/lang/String".
     */
    public static String javaClassNameFormat(String jniStyleClassName) {
	// Replace '.' by '/'.
	StringBuffer sb = new StringBuffer(jniStyleClassName);
	int len = sb.length();
	for (int i = 0; i < len; i++) {
	    if (sb.charAt(i) == '.') {
		sb.setCharAt(i, '/');
	    }
	}
	return new String(sb);
    }

    /** Sets the char, timeout preferences.   */
    public static void setStringRepresentationPref(int charCount, int timeOut) {
	stringRepresentationMaxSize = charCount;
	stringRepresentationTimeout = timeOut;
    }

    /** Returns the string representation of an object.
     * When it is a primitive array, print it.
     * Object and multidimensional arrays get a default text.
     */
    public static String objectOrArrayToString(Object o) {
	String repr;
	if (o != null) {
	    String name = o.getClass().getName();

	    // Array class names start with '['; the second character is the element type code.
	    if (name != null &&
		name.length() > 1 &&
		name.charAt(0) == '[') {
		switch(name.charAt(1)) {
		case 'B':
		    // This is a byte[].
		    repr = byteArrayToString(o);
		    break;
		case 'C':
		    // This is a character[].
		    repr = charArrayToString(o);
		    break;
		case 'D':
		    // This is a double[].
		    repr = doubleArrayToString(o);
		    break;
		case 'F':
		    // This is a float[].
		    repr = floatArrayToString(o);
		    break;
		case 'I':
		    // This is a int[].
		    repr = intArrayToString(o);
		    break;
		case 'J':
		    // This is a long[].
		    repr = longArrayToString(o);
		    break;
		case 'S':
		    // This is a short[].
		    repr = shortArrayToString(o);
		    break;
		case 'Z':
		    // This is a boolean[].
		    repr = booleanArrayToString(o);
		    break;
		// '[' as the second character means an array of arrays.
		case 'L':
		case '[':
		    // This is a object [] or multiple array: generate a default.
		    repr = objectArrayToString(o); 
		    break;
		default:
		    repr = objectToString(o);  
		    break;
		}		
	    } else {
		repr = objectToString(o);
	    }
	} else {
	    // Null is passed on too; the fetcher reports it as "Null description".
	    repr = objectToString(o);
	}

	return repr;
    }

    /** Returns the toString() of an object, fetched by a separate
     * thread and abandoned after the timeout.
     */
    public static String objectToString(Object o) {
	Object source = o;

	String repr;
	if (toStringFetcher == null) {
	    toStringFetcher = new ToStringFetcher();
	    toStringFetcher.start();  // this returns only when started.
	}

	// The source is published under inputLock and the previous result cleared. The fetcher takes a
	// source only while the result is null.
	synchronized (toStringFetcher.inputLock) {
	    toStringFetcherSource = source;
	    toStringFetcherResult = null;
	    toStringFetcher.inputLock.notify();   // wakeup the thread who makes the call.
	}

	synchronized (toStringFetcher.outputLock) {
	    // The timeout is used as milliseconds for Object.wait(long); the default of 5 gives 5 ms.
	    // A timeout of zero or less skips the wait and takes the timeout branch unless a result is
	    // already there.
	    long toLeft = stringRepresentationTimeout;
	    while (toStringFetcherResult == null && toLeft > 0) {
		long t1 = System.currentTimeMillis();
		try {
		    toStringFetcher.outputLock.wait(toLeft);
		    // Only one wait is made. A wake-up that brings no result also ends the loop and counts
		    // as a timeout.
		    toLeft = 0;
		} catch (InterruptedException exc) {
		    long t2 = System.currentTimeMillis();
		    // After an interrupt only the remaining time is waited, e.g. 5 ms with 2 ms spent
		    // leaves 3 ms.
		    toLeft -= t2 - t1;
		    // Loop will eventually exit
		}
	    }
	    if (toStringFetcherResult != null) {
		repr = toStringFetcherResult;
		// Cleared so the fetcher can accept the next source.
		toStringFetcherResult = null;
		repr = cutStringRepresentation(repr);
	    } else {
		// Kill the thread; a new one is created on the next call.
		toStringFetcher.stop();
		toStringFetcher = null;
		repr = "<Timeout while calling toString() on object>"; 
	    }
	}

	return repr;
    }

    public static String objectArrayToString(Object o) {
	String repr = "Object Array";
	return repr;
    }

    public static String booleanArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	boolean[] array = (boolean[])o;
	sb.append("boolean["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    if (array[i]) {
		sb.append("true");
	    } else {
		sb.append("false");
	    }
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    // The cut keeps the total at the maximum: with 130, the text is cut to 126, "..." makes
	    // 129, and the closing "]" makes 130.
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String charArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	char[] array = (char[])o;
	sb.append("char["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String floatArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	float[] array = (float[])o;
	sb.append("float["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String doubleArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	double[] array = (double[])o;
	sb.append("double["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String byteArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	byte[] array = (byte[])o;
	sb.append("byte["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String shortArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	short[] array = (short[])o;
	sb.append("short["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String intArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	int[] array = (int[])o;
	sb.append("int["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }

    public static String longArrayToString(Object o) {
	StringBuffer sb = new StringBuffer();
	long[] array = (long[])o;
	sb.append("long["+array.length+"]=[");
	int l = array.length;
	for (int i = 0; i < l; i++) {
	    sb.append(array[i]);
	    if (i < l - 1) {
		sb.append(", ");
	    }
	    if (stringRepresentationMaxSize >= 0 && sb.length() >= stringRepresentationMaxSize) {
		sb.setLength(Math.max(0, stringRepresentationMaxSize - 4));
		sb.append("...");
		break;
	    }
	}
	sb.append("]");

	return sb.toString();
    }


    /** Cuts the string according to the user preferences.
     * The size includes the dots appended to the string!
     */
    public static String cutStringRepresentation(String s) {
	// A negative maximum means no limit. It is stored back, so later calls see Integer.MAX_VALUE.
	if (stringRepresentationMaxSize < 0) {
	    stringRepresentationMaxSize = Integer.MAX_VALUE;
	}
	// With a maximum of 130, a 200 character string keeps 127 characters plus "...", for 130 in
	// all.
	if (s.length() > stringRepresentationMaxSize) {
	    s = s.substring(0, stringRepresentationMaxSize - 3);
	    s += "...";
	}
	return s;
    }

    /** Called when an object was "collected" for the UI.
     */
    public static void retainObjectForUI(Object o) {
	if (tmpInstanceRetainer == null ||
	    tmpInstanceRetainerCount == tmpInstanceRetainer.length) {
	    // Growth is 32 + twice the count: 0 gives 32 slots, 32 gives 96, 96 gives 224.
	    Object[] tmp = new Object[32 + tmpInstanceRetainerCount * 2];
	    if (tmpInstanceRetainerCount > 0) {
		System.arraycopy(tmpInstanceRetainer, 0, tmp, 0, tmpInstanceRetainerCount);
	    }
	    // The old array is cleared after the copy, so it no longer holds references to the
	    // objects.
	    for (int i = 0; i < tmpInstanceRetainerCount; i++) {
		tmpInstanceRetainer[i] = null;
	    }
	    tmpInstanceRetainer = tmp;
	}
	tmpInstanceRetainer[tmpInstanceRetainerCount++] = o;
    }

    /** Clears the retainer and releases the heap.
     */
    public static void releaseObjectsForUI() {
	// Slots are nulled rather than the array dropped, so the objects can be collected and the
	// array is reused.
	for (int i = 0; i < tmpInstanceRetainerCount; i++) {
	    tmpInstanceRetainer[i] = null;
	}
	tmpInstanceRetainerCount = 0;
	releaseHeap();
    }

    /** Called when command line stdio is to be disabled.   */
    static void disableStdio() {
	Service service = Service.defaultService();
	// Both buffers are created before the redirect, so outputBuffer() and errorBuffer() return
	// them once output can reach them.
	outputBuffer = new ByteArrayOutputStream();
	errorBuffer = new ByteArrayOutputStream();
	service.redirectStdoutAndStderr(new PrintStream(outputBuffer), new PrintStream(errorBuffer));		
    }

    /** Called to notify audit that an application wants to exit.
     * The exit is ignored.
     */
    public static void exitCalled(int code) {
	// The request to exit is only reported on stdout, which itself goes to outputBuffer when stdio
	// is disabled.
	System.out.println("System.exit("+code+") invoked. Ignored\n");
    }

    public static native void start(ThreadGroup group,
				    boolean enableMemoryProfiler,
				    boolean disableStdio,
				    boolean terminateWithVMExit,
				    boolean enableGC,
				    int port);
	
    public static native void runProgramWithClass(String className, String[] argv);

    public static native boolean hasNewClasses(); 
	
    public static native void fillInstanceInfoAnswer(InstanceInfoAnswer answer, boolean withReflist);

    public static native void setReferenceGraphOptions(int options);

    public static native void fillClassInfoAnswer(ClassInfoAnswer answer);

    public static native void fillAnswerForAllocBacktrace(String cs,
							  int mask,
							  AllocBacktraceAnswer answer);

    public static native void fillAllocGraphAnswer(String cs,
						   AllocGraphAnswer answer,
						   boolean enforceTemp,
						   boolean enforceWeak);

    public static native void processPCSToStringRequest(PCSToStringAnswer answer);

    public static native void markInstances();

    public static native void fillInstanceRequest(InstanceRequest req, InstanceAnswer answer);

    public static native void processInstanceDescriptionAnswer(InstanceDescriptionAnswer answer);

    public static native void dumpThreadsForProfiler(Profiler profiler, Thread[] provided);
    
    public static native void exitNow();    

    public static native void setGCEnabled(boolean enabled);

    public static native boolean isGCEnabled();

    public static native void computeObjectRetained(int[] list, ObjectNode[] result);

    public static native void computeObjectsRetaining(ObjectNode[] result, Thread[] provided, boolean allObjects);

    public static native void enableMemoryProfilerForThread(Thread thread, boolean enable);

    public static native void enableMemoryProfilerForThreadGroup(ThreadGroup th, boolean enable);

    public static native void enableCPUProfilerForThread(Thread th, boolean enable);

    public static native void enableCPUProfilerForThreadGroup(ThreadGroup th, boolean enable);

    public static native void releaseHeap();

    public static native int CPUProfilerVersion();

    public static native int minSamplingRate();

    public static native int getGCTime();

    public static native int getGCGeneration();

    public static native int getGCLoadFactor();

    public static native void setDisableGCRetainer(Object[] disableGCRetainer); 

    public static native boolean canRunGC();

    public static native void runGC();

    public static native void fillRootsAnswer(RootsAnswer answer);

    public static native int loadedClassCount();

    /** Sets the size of the gc operation buffer.
     */

    public static native void setGCOperationBufferSize(int size);

    /** Passes the global filter to the native side.  */
    public static native void setGlobalFilter0(Filter f);

    /** Registers an audit thread with the native side.  */
    public static native void registerAuditThread();
 
    /** Returns machine id.  */
    public static native String machineID();

    /** signals the native side audit is properly initialized.   */
    public static native void auditInitDone0();

    public static void main(String[] args) {
	Audit.main(args);
    }

    /** Sets the global filter and signals that the filter was updated.  */
    public static void setGlobalFilter(Filter f) {
	globalFilter = f;  
	// The native side gets the filter before waiters in waitForFilter are released.
	setGlobalFilter0(globalFilter);
	filterUpdated();
    }

    /** init done.    */
    public static void auditInitDone() {
	auditInitDone = true;
	// The Java flag is set before the native side is signalled.
	auditInitDone0();
    }

    /** Class implementing asynchroneous toString fetches.
     * Uses 2 sync objects for input and output.
     */
    static class ToStringFetcher implements Runnable {

	/** The thread that fetches the strings.   */
	Thread thread;

	/** The lock used on input by the fetcher to know there is something to call.   */
	public Object inputLock;

	/** The lock used on output to know it is the time to consume the response.   */
	public Object outputLock;

	/** true so long the thread is supposed to live.   */
	public boolean running = false;

	/** CTOR.   **/
	public ToStringFetcher() {
	    thread = new Thread(Main.spyThreadGroup, this);
	    thread.setPriority(Main.SPY_THREAD_PRI);
	    inputLock = new Object();
	    outputLock = new Object();
	}

	/** Starts the fetcher.   */
	public void start() {
	    thread.start();
	    // Spins until run() sets running, so start() returns only once the fetcher loop is live.
	    while (!running) {
		Thread.currentThread();
		Thread.yield();
	    }
	}

	/** Stops the fetcher.   */
	public void stop() {
	    // We wipe it out!
	    running = false;
	    thread.stop();
	}

	/** Main loop.   */
	public void run() {
	    running = true;
	    while (running) {
		boolean dataFailure = true;
		String str = null; 
		Object source = null;
		while (dataFailure == true) {
		    synchronized(inputLock) {
			try {
			    // Waits only when no source is pending, so a source posted before this thread
			    // reached the wait is not missed.
			    if (toStringFetcherSource == null) {
				inputLock.wait();
			    }   
			}
			catch (InterruptedException exc) {
			    // We dont care.
			}
			// A source is taken only after the previous result has been consumed. It is cleared so
			// that it is not processed twice.
			if (toStringFetcherResult == null && toStringFetcherSource != null) {
			    source = toStringFetcherSource;
			    toStringFetcherSource = null;
			    dataFailure = false;
			}
		    }
		}
		if (source != null) {

		    String msg = source.getClass().getName();

		    // Object arrays are described by toString() alone.
		    if (msg.startsWith("[L")) {
			msg = null;
		    }

		    try {
			if (msg != null) {
			    str = msg + " " + source.toString();
			} else {
			    // This may be dangerous, but we accept to take the risk!
			    str = source.toString();
			}
		    }
		    catch (Throwable exc) {
			str = "Cannot get object description:" + exc.toString();
			// ThreadDeath comes from stop() after a timeout. Returning ends the thread without
			// posting a result.
			if (exc instanceof ThreadDeath) {
			    // Time to end!
			    return;
			}
		    }
		}
		synchronized (outputLock) {
		    // A null from toString() still produces a non-null result, because a null result is
		    // what the caller treats as "no result yet".
		    if (str == null) {
			str = "Null description";
		    }
		    toStringFetcherResult = str;
		    outputLock.notify();
		}
	    }
	}
    }

}
