/*
 * Acts as the profiler's client for a profiled or snapshot-reading VM: public request methods send
 * messages through the inherited listener, and processEvent routes incoming answer messages to
 * handlers. Handlers either update local caches (per-class instance counts, backtrace frames,
 * decoded PC locations, pending instance-description sets) or pass the answer straight on through
 * postNotifications with a power-of-two code for listening views. PC-location and
 * instance-description lookups are queued and sent later in one batch through performCommandLater
 * and performCommand, and a Timer polls object counts the same way. Snapshots are either streamed
 * back as create/append/close writer messages into a local file while a modal status window is
 * shown, or loaded by launching a separate SnapAudit process and attaching to it.
 */
package intuitive.optit.profiler;

import intuitive.msg.AllocBacktraceAnswer;
import intuitive.msg.AllocBacktraceRequest;
import intuitive.msg.AllocGraphAnswer;
import intuitive.msg.AllocGraphRequest;
import intuitive.msg.BacktraceInfoAnswer;
import intuitive.msg.ClassInfoAnswer;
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
import intuitive.msg.StartProfilerRequest;
import intuitive.msg.VMInfoAnswer;
import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.SpyEvent;
import intuitive.optit.VMProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Enumeration;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Event;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.application.Timer;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.util.Deserializer;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * Also acts as WindowOwner of its own status window, so windowWillHide can keep that window up
 * while a snapshot file is still open for writing.
 */
public class ProfilerProcess extends VMProcess implements WindowOwner
{

/**
 * Set when a VM info request is sent and cleared by its answer or by stop, so only one such
 * request is outstanding at a time.
 */
boolean expectingVMInfo;
/**
 * True only while the object-count Timer is running.
 */
boolean receivingObjectCountUpdate;
Timer objectCountTimer;
/**
 * Known classes keyed by the decimal string of the class ID, each mapped to an InstanceCountInfo;
 * entries are created by class info answers and updated by count answers.
 */
Hashtable classes;
/**
 * Keyed by Integer backtrace ID; each value is a Vector whose element 0 is returned as the last
 * location.
 */
java.util.Hashtable completeBacktraces;
/**
 * Keyed by Integer backtrace ID; each value holds only the first frame of that backtrace.
 */
java.util.Hashtable backtraces;
/**
 * Keyed by the decimal string of a PC; each value is a Hashtable of location fields ("C", "M",
 * "S", "L", "FL", "LL") that also caches the formatted strings built from them.
 */
java.util.Hashtable pcToString;
/**
 * Growable buffer of PCs waiting to be sent; only the first neededPCSCount entries are valid, and
 * neededPCSMaxCount is its current length.
 */
int[] neededPCS;
int neededPCSCount;
int neededPCSMaxCount;
/**
 * Instance IDs queued for the next batched request, each Integer mapped to itself; null when
 * nothing is queued.
 */
java.util.Hashtable neededInstanceDescriptions;
/**
 * Instance IDs already sent whose descriptions have not come back yet; entries are removed by
 * processInstanceDescriptionAnswer.
 */
java.util.Hashtable requestedInstanceDescriptions;
/**
 * Classes touched by the last count answer or mark; a slot is null when the answer named an
 * unknown class ID.
 */
InstanceCountInfo[] updatedClasses;
boolean memoryProfilerDisabled = false;
int CPUProfilerVersion;
/**
 * Keeps at most one object-count request outstanding, so Timer ticks that fire before the answer
 * arrives send nothing.
 */
boolean waitingForObjectCount = false;
boolean auditSupportsReducedReferenceGraph;
/**
 * Treated as supported until a HiThere answer says otherwise.
 */
boolean auditSupportsHeapDump = true;
/**
 * Path given to generateSnapshot; it is the only file a remote writer request is allowed to
 * create.
 */
String snapshotFilename;
/**
 * Non-null while a snapshot is being received; windowWillHide refuses to hide the status window
 * during that time.
 */
FileOutputStream writerStream;
Window activityWindow;
TextField activityLabel;

public ProfilerProcess () {
	super();
	// Creates the caches, so lookups work before any attach.
	resetProcessInfo();
}

/**
 * Status 0 makes the PC lookups answer "Location unavailable" without queuing a request, and makes
 * startReceivingObjectsCount do nothing. The PC buffer array and its capacity are kept and reused;
 * only the count is reset.
 */
public void resetProcessInfo () {
	status = 0;

	classes = new Hashtable();
	backtraces = new java.util.Hashtable();
	completeBacktraces = new java.util.Hashtable();
	pcToString = new java.util.Hashtable();
	neededPCSCount = 0;
	neededInstanceDescriptions = null;
	requestedInstanceDescriptions = null;
	updatedClasses = null;
}

/**
 * After a successful attach over a connected listener, sets status 1, then sends the startup
 * requests in order: optional GC disable, message 19, string-description limits, and the code
 * filter. Status 2 is set last if the process pauses after launch.
 */
public boolean attach () 
{
	boolean attachOutcome = super.attach();
	if ((attachOutcome == true) && listener.isConnected()) {
		hasRun = true;
		setStatus (1);
 
		// Disable GC ?
		if (((OptIt) Application.application()).preferences().isGCDisabled()) {
			// Sends the same request as disableGarbageCollection(true).
			Message message = new Message (9);
			listener.sendRequest (message);
		}

		Message message = new Message (19);
		listener.sendRequest (message);

		// Sends the user's limits on instance string length and timeout, so descriptions are
		// bounded from the first request on.
		updateInstanceDescriptionPref (((OptIt) Application.application()).preferences().maximumStringRepresentationSize(),
									   ((OptIt) Application.application()).preferences().stringRepresentationTimeout());


		updateCodeFilter();
		if (pausesAfterLaunch) {
			setStatus (2);
		}
	}

	return attachOutcome;
}

/**
 * Only events of type 64250 are handled; they are SpyEvents carrying a Message, and any other
 * event type is dropped without reaching the superclass.
 */
public void processEvent (Event e) {
	int type = e.type();

	switch (type) {
		case 64250:
			Message message = ((SpyEvent) e).message();
			switch (message.type()) {
				/* My messages */
				case 32 :
					processRemoteWriterRequest (message);
					break;
				case 1000 : 
					processClassInfoAnswer ((ClassInfoAnswer) message);
					break;
				// Type 1001 is consumed here with no action, so it never reaches the superclass
				// handler.
				case 1001 : 
					break;
				case 1002 : 
					processInstanceCountAnswer ((InstanceInfoAnswer) message);
					break;
				case 1003 : 
					processBacktraceInfoAnswer ((BacktraceInfoAnswer) message);
					break;
				case 1004 : 
					processAllocBacktraceAnswer ((AllocBacktraceAnswer) message);
					break;	
				case 1005 : 
					processAllocGraphAnswer ((AllocGraphAnswer) message);
					break;	
				case 1006 : 
					processPCSToStringAnswer ((PCSToStringAnswer) message);
					break;
				case 1007 : 
					// The answer to mark() rebaselines every class.
					didMark();
					break;	
				case 1008 : 
					processInstanceAnswer ((InstanceAnswer) message);
					break;	
				case 1009 : 
					processInstanceDescriptionAnswer ((InstanceDescriptionAnswer) message);
					break;	
				case 1010 : 
					processProfiledThreadsReceived ((ProfiledThreadsAnswer) message);
					break;	
				case 1011 : 
					processProfiledPCGraphAnswer ((ProfiledPCGraphAnswer) message);
					break;	
				case 1014 : 
					processRetainedInstanceAnswer ((RetainedInstanceAnswer) message);
					break;
				case 1015 : 
					processObjectsRetainingAnswer ((ObjectsRetainingAnswer) message);
					break;
				case 1017 :	
					processRootsAnswer ((RootsAnswer) message);
					break;
				case 1019 :	
					processProfileAnswer ((ProfileAnswer) message);
					break;
				case 1020 :	
					processPNodeChildrenAnswer ((PNodeChildrenAnswer) message);
					break;
				case 1021 : 
					processMethodAnswer ((MethodAnswer) message);
					break;
				case 1022 : 
					processVMInfoAnswer ((VMInfoAnswer) message);
					break;
				case 1024 :
					processWriteSnapshotFailed (message);
					break;
				// Message types not listed here, such as the HiThere answer, are left to
				// VMProcess.
				default:
					super.processEvent (e);
			}
			break;
			
		default:
			break;
	}
}

protected String auditSystemMainClass () {
	return "intuitive.audit.Audit";
}

protected String oiiDLLOption() {
	return "-Xrunoii";
}

/**
 * When the main class is missing in snapshot mode, the user is alerted and the process stops
 * before the superclass sees the answer.
 */
protected void processHiThereAnswer (HiThereAnswer msg) {
	hiThereAnswerReceived = true;
	if ((msg.mainClassFound() == false) && (msg.isSnapshot())) {
		((OptIt) Application.application()).runAlert ("Error", "Cannot open snapshot.\n" + msg.classNotFoundError(), "OK", null, null);
		stop();
		return; 
	}
	super.processHiThereAnswer (msg);
	
	if (msg.CPUProfilerOptions() != null) {
		((App) Application.application()).setCPUProfilerOptions (msg.CPUProfilerOptions());
	}

	// Profiler versions, memory-profiler state, reference-graph support and toolbar or view
	// refreshes are applied only when the main class was found.
	if (msg.mainClassFound() == true) {
		App app = (App) Application.application();
		app.setCPUProfilerVersion(msg.CPUProfilerVersion());
		CPUProfilerVersion = msg.CPUProfilerVersion();
		setMemoryProfilerDisabled (msg.memoryProfilerDisabled());
		if (memoryProfilerDisabled()) app.removeMemoryProfilerPage();
		auditSupportsReducedReferenceGraph = msg.supportsReducedReferenceGraph();
		app.validateToolbars();
		if (app.currentView() instanceof InstanceCount)
			((InstanceCount) ((App) Application.application()).currentView()).validateDisableGC();
		else if ((app.isOfflineProfiling ()) && (app.currentView() instanceof ProfilerDisplay))
			((ProfilerDisplay) app.currentView()).hiThereAnswerReceived();
	}
	// Heap dump support is taken from every answer that reaches this point, found main class or
	// not.
	auditSupportsHeapDump = msg.supportsHeapDump();
	if (((App) Application.application()).isOfflineProfiling()) {
		// In offline profiling, the signature table gets "memory" set to "t" or "f", plus
		// "heapdump" when the memory profiler is enabled, and is then posted with code 1048576.
		Hashtable hashtable = msg.signature();
		if (hashtable != null) {
			hashtable.put ("memory", memoryProfilerDisabled() ? "f" : "t");
			if (memoryProfilerDisabled() == false)
				hashtable.put ("heapdump", auditSupportsHeapDump ? "t" : "f");
			postNotifications (1048576L, hashtable);
		}
	}
}

public boolean supportsHeapDump() {
	return auditSupportsHeapDump;
}

/**
 * This and the next two queries all report the same reduced-reference-graph flag from the HiThere
 * answer.
 */
public boolean supportsBrowseReferenceFromRoot() {
	return auditSupportsReducedReferenceGraph;
}

public boolean supportsReferenceGraphOptions() {
	return auditSupportsReducedReferenceGraph;
}

public boolean supportsReducedReferenceGraph() {
	return auditSupportsReducedReferenceGraph;
}

/**
 * Does nothing before attach (status 0) or while polling is already on. The Timer is created once
 * and calls requestObjectCount through performCommand every 500 ms. waitingForObjectCount is
 * cleared so the first request sent right away is not skipped.
 */
public void startReceivingObjectsCount () {
	if ((status != 0) && (receivingObjectCountUpdate == false)) {
		if (objectCountTimer == null)
			objectCountTimer = new Timer (this, "requestObjectCount", 500);
		receivingObjectCountUpdate = true;
		waitingForObjectCount = false;
		objectCountTimer.start();
		performCommand ("requestObjectCount", this);
	}
}

/**
 * Clearing waitingForObjectCount lets a later restart send a request at once, even if the last
 * answer never came.
 */
public void stopReceivingObjectsCount () {
	if (receivingObjectCountUpdate == true) {
		objectCountTimer.stop();
		receivingObjectCountUpdate = false;
		waitingForObjectCount = false;
	}
}

/**
 * Returns every known class in table order.
 */
public InstanceCountInfo[] classes () {
	return (InstanceCountInfo[]) classes.elementsArray();
}

public InstanceCountInfo[] updatedClasses () {
	return updatedClasses;
}

/**
 * Receives commands from the Timer and from performCommandLater; unknown command names are
 * ignored.
 */
public void performCommand (String commandName, Object argument) {
	if (commandName.equals("requestObjectCount")) {
		requestObjectCount();
		return;
	}
	if (commandName.equals("requestAllPCToStringRep")) {
		requestAllPCToStringRepresentation();
		return;
	}
	if (commandName.equals("requestNeededInstanceDescriptions")) {
		requestNeededInstanceDescriptions();
		return;
	}
	if (commandName.equals("hideActivityWindow")) {
		if (activityWindow != null) activityWindow.hide();
		return;
	}
}

/**
 * Skips sending while an earlier VM info request is still unanswered; without a listener nothing
 * is sent and the flag stays clear.
 */
public void requestVMInfo() {
	if (expectingVMInfo) return;
	if (listener != null) {
		Message message = new Message (28);
		listener.sendRequest (message);
		expectingVMInfo = true;
	}
}

public void disableGarbageCollection (boolean disable) {
	Message message;
	if (disable)
		message = new Message (9);
	else
		message = new Message (8);
	if (listener != null)
		listener.sendRequest (message);
}

/**
 * Skips while a count answer is pending. When the listener is gone, polling is stopped instead.
 */
void requestObjectCount () {
	if (waitingForObjectCount) return;
	if (listener != null) {
		Message message = new Message (2);
		listener.sendRequest (message);
		waitingForObjectCount = true;
	} else
		stopReceivingObjectsCount();
}

/**
 * Registers each class with its counts at the last mark; a repeated class ID replaces the earlier
 * entry.
 */
void processClassInfoAnswer (ClassInfoAnswer msg) {
	int nbClasses = msg.classCount();
	for (int i = 0; i < nbClasses; i++) {
		int classID = msg.idForClassAtIndex (i);
		String className = msg.nameForClassAtIndex (i);
		int allocCount = msg.allocCountMarkForClassAtIndex(i);
		int allocSize = msg.allocSizeMarkForClassAtIndex(i);
		int freeCount = msg.freeCountMarkForClassAtIndex(i);
		classes.put (String.valueOf(classID), new InstanceCountInfo(className, allocCount, allocSize, freeCount));
	}
}

/**
 * The waiting flag is cleared before the empty check, so an answer with no classes still lets
 * polling continue. Counts are added into the existing entries. Slot i of updatedClasses matches
 * message index i: for IDs 5, 9 and 12 where 9 is unknown, slot 1 stays null.
 */
void processInstanceCountAnswer (InstanceInfoAnswer msg) {
	int nbClasses = msg.classCount();
	
	waitingForObjectCount = false;
	if (nbClasses <= 0) return;
	
	updatedClasses = new InstanceCountInfo[msg.classCount()];
	for (int i = 0; i < nbClasses; i++) {
		int classID = msg.idForClassAtIndex (i);
		InstanceCountInfo classInfo = (InstanceCountInfo) classes.get(String.valueOf(classID));
		if (classInfo != null) {
			classInfo.addAllocCount (msg.allocCountForClassAtIndex (i));
			classInfo.addAllocSize (msg.allocSizesForClassAtIndex (i));
			classInfo.addFreeCount (msg.freeCountForClassAtIndex (i));
			classInfo.addFreeSize (msg.freeSizesForClassAtIndex (i));
			updatedClasses[i] = classInfo;
		} else
			System.out.println ("Inconsistency. Receiving info about unknown class " + classID);
	}
	postNotifications (16L, null); 
}

/**
 * The answer (type 1007) comes back through processEvent and calls didMark.
 */
public void mark () {
	Message message = new Message (7);
	listener.sendRequest (message);
}

/**
 * Marks every known class and lists all of them as updated, then posts code 16, the same code as a
 * count answer.
 */
public void didMark () {
	Vector classesVector = classes.elementsVector();
	updatedClasses = new InstanceCountInfo [classes.count()];
	int nbClasses = classesVector.count();
	for (int i = 0; i < nbClasses; i++) {
		updatedClasses[i] = (InstanceCountInfo) classesVector.elementAt (i);
		updatedClasses[i].mark ();		
	}

	postNotifications (16L, null); 
}

/**
 * Sent only when a listener exists; the answer arrives as type 1005 and is posted with code 64.
 */
public void requestAllocBacktracesForClass (String className, boolean enableAllocationTracking, boolean markAllBacktrace) {
	AllocGraphRequest request = new AllocGraphRequest (className, enableAllocationTracking, markAllBacktrace);
	if (listener != null) listener.sendRequest (request);
}

/**
 * Checks the complete backtraces first and returns their element 0, then falls back to the single
 * stored frame; returns null when the ID is in neither table.
 */
public String lastLocationForBacktrace (int backtraceID) {
	Object backtrace;
	Object backtraceID_s = new Integer (backtraceID);
	
	if ( (backtrace = completeBacktraces.get (backtraceID_s)) != null) 
		return (String) ((Vector) backtrace).elementAt(0);
	if ( (backtrace = backtraces.get (backtraceID_s)) != null) 
		return (String) backtrace;
	return null;
}

/**
 * Only the complete-backtrace table is used, so IDs known only by their first frame give null.
 */
public Vector locationsForBacktrace (int backtraceID) {
	Object backtrace;
	Object backtraceID_s =  new Integer (backtraceID);
	
	if ( (backtrace = completeBacktraces.get (backtraceID_s)) != null) 
		return (Vector) backtrace;
	return null;
}

/**
 * Only frame 0 of each backtrace is kept; a repeated ID overwrites the earlier frame.
 */
void processBacktraceInfoAnswer (BacktraceInfoAnswer msg) {
	int nb = msg.backtraceCount();
	for (int i = 0; i < nb; i++) {
		backtraces.put (new Integer (msg.idForBacktraceAtIndex (i)), msg.framesForBacktraceAtIndex(i).elementAt(0));
	}
}

void processAllocBacktraceAnswer (AllocBacktraceAnswer msg) {
	// Allocation answers are not cached here; listening views read them from the notification.
	postNotifications (32L, msg); 
}

void processAllocGraphAnswer (AllocGraphAnswer msg) {
	postNotifications (64L, msg); 
}

void processRetainedInstanceAnswer (RetainedInstanceAnswer msg) {
	postNotifications (4096L, msg); 
}

/**
 * Appends the PC, growing the buffer to (max + 2) * 2 when full: capacities go 4, 12, 28. The same
 * PC is not filtered out. Several calls end up in one request, because the first deferred run
 * sends all buffered PCs and resets the count, and later runs find it at 0.
 */
public void requestPCStringRepresentation (int PC) {
	if (neededPCSCount == neededPCSMaxCount) {
		neededPCSMaxCount = (neededPCSMaxCount + 2) * 2;
		int [] tmp = new int[neededPCSMaxCount];
		if (neededPCSCount > 0) System.arraycopy (neededPCS, 0, tmp, 0, neededPCSCount);
		neededPCS = tmp;
	}

	neededPCS [neededPCSCount++] = PC;
	Application.application().performCommandLater (this, "requestAllPCToStringRep", null, true);
}

void requestAllPCToStringRepresentation () {
	// Without a listener the buffer is kept, so the PCs are sent by a later run once one exists.
	if ((neededPCSCount <= 0) || (listener == null)) return;
		
	PCSToStringRequest msg = new PCSToStringRequest();
	for (int i = 0; i < neededPCSCount; i++)
		msg.addPC (neededPCS[i]);
	neededPCSCount = 0;
	listener.sendRequest (msg);
}

/**
 * Anything that does not deserialize to a Hashtable is stored as an empty one. The PC then counts
 * as described and is not requested again; it formats as "Native code ()". Code 128 tells views to
 * ask for locations again.
 */
void processPCSToStringAnswer (PCSToStringAnswer msg) {
	int nbPC = msg.count();
	int i;
	
	for (i = 0; i < nbPC; i++) {
		Object rep = Deserializer.deserializeObject (msg.stringRepresentationAtIndex (i));
		if (rep instanceof Hashtable)
			pcToString.put (String.valueOf(msg.pcAtIndex (i)), rep);
		else
			pcToString.put (String.valueOf(msg.pcAtIndex (i)), new Hashtable());
	}
	postNotifications (128L, null);
}

/**
 * "java/lang/String" becomes "java.lang.String".
 */
public static String printableClassName (String className) {
	StringBuffer tmp = new StringBuffer (className);
	int length = tmp.length();
	
	for (int i = 0; i < length; i++) {
		if (tmp.charAt(i) == '/') tmp.setCharAt (i, '.');
	}
	return tmp.toString();
}

/**
 * "java/lang/String" gives "String"; a name without a slash is returned as is.
 */
String classNameWithoutPackage (String className) {
	int lastIndex = className.lastIndexOf ("/");
	if (lastIndex == -1) return className;
	return className.substring (lastIndex + 1);
}

/**
 * The result is built once from the location fields and cached under "ShortLineNumberRep". With C
 * "java/util/Vector", M "addElement", S "Vector.java" and L "120", it is "Vector.addElement()
 * (Vector.java:120)". M "<init>" gives "Vector.Vector()", and "<clinit>" gives "Vector class
 * initialization".
 */
public String shortStringRepresentationForPC (int PC) {
	Hashtable stringrep;
	String shortRep;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((shortRep = (String) stringrep.get ("ShortLineNumberRep")) != null)
			return shortRep;
		StringBuffer tmp = new StringBuffer();
		String aux;
		if ((aux = (String) stringrep.get("C")) != null) tmp.append (classNameWithoutPackage(aux));
		else tmp.append ("Native code");

		if ((aux = (String) stringrep.get ("M")) != null) {
			if (aux.equals ("<init>")) {
				if ((aux = (String) stringrep.get("C")) != null) tmp.append ("." + classNameWithoutPackage(aux) + "()");
				else tmp.append (" constructor");
			} else if (aux.equals ("<clinit>")) {
				tmp.append (" class initialization");
			} else if (aux != null) tmp.append ("." + aux + "()");
		}

		tmp.append (" (");
		if ((aux = (String) stringrep.get("S")) != null) tmp.append (aux);
		if ((aux = (String) stringrep.get("L")) != null) tmp.append (":" + aux);
		tmp.append (")");
		stringrep.put ("ShortLineNumberRep", shortRep = tmp.toString());
		return shortRep;
	} else {
		// An unknown PC is queued only while attached; callers get a placeholder and should ask
		// again after notification 128.
		if (status != 0) {
			requestPCStringRepresentation(PC);
			return "(Expecting location...)";
		}
		return "Location unavailable";
	}	
}

/**
 * Same as the short form but with a package-qualified class, cached under "LineNumberRep"; a
 * constructor still uses the bare class name, as in "java.util.Vector.Vector() (Vector.java:120)".
 */
public String stringRepresentationForPC (int PC) {
	Hashtable stringrep;
	String longRep;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((longRep = (String) stringrep.get ("LineNumberRep")) != null)
			return longRep;
		StringBuffer tmp = new StringBuffer();
		String aux;
		if ((aux = (String) stringrep.get ("C")) != null) tmp.append (printableClassName(aux));
		else tmp.append ("Native code");

		if ((aux = (String) stringrep.get ("M")) != null) {
			if (aux.equals ("<init>")) {
				if ((aux = (String) stringrep.get("C")) != null) tmp.append ("." + classNameWithoutPackage(aux) + "()");
				else tmp.append (" constructor");
			} else if (aux.equals ("<clinit>")) {
				tmp.append (" class initialization");
			} else if (aux != null) tmp.append ("." + aux + "()");
		}

		tmp.append (" (");
		if ((aux = (String) stringrep.get("S")) != null) tmp.append (aux);
		if ((aux = (String) stringrep.get("L")) != null) tmp.append (":" + aux);
		tmp.append (")");
		stringrep.put ("LineNumberRep", longRep = tmp.toString());
		return longRep;
	} else {
		if (status != 0) {
			requestPCStringRepresentation(PC);
			return "(Expecting location...)";
		}
		return "Location unavailable";
	}
}

/**
 * Class and method only, with no source part, cached under "ShortMethodRep"; an unknown PC is
 * queued just as in the location forms.
 */
public String shortStringRepresentationForMethod (int PC) {
	Hashtable stringrep;
	String shortRep;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((shortRep = (String) stringrep.get ("ShortMethodRep")) != null)
			return shortRep;
		StringBuffer tmp = new StringBuffer();
		String aux;
		if ((aux = (String) stringrep.get("C")) != null) tmp.append (classNameWithoutPackage(aux));
		else tmp.append ("Native code");

		if ((aux = (String) stringrep.get("M")) != null) {
			if (aux.equals ("<init>")) {
				if ((aux = (String) stringrep.get("C")) != null) tmp.append ("." + classNameWithoutPackage(aux) + "()");
				else tmp.append (" constructor");
			} else if (aux.equals ("<clinit>")) {
				tmp.append (" class initialization");
			} else if (aux != null) tmp.append ("." + aux + "()");
		}
		stringrep.put ("ShortMethodRep", shortRep = tmp.toString());

		return shortRep;
	} else {
		if (status != 0) {
			requestPCStringRepresentation(PC);
			return "(Expecting location...)";
		}
		return "Location unavailable";
	}	
}

/**
 * Adds " (starting in Vector.java:120)" when both S and L exist, or " (implemented in
 * Vector.java)" when only S does, and nothing otherwise; the result is cached under "MethodRep".
 */
public String stringRepresentationForMethod (int PC) {
	Hashtable stringrep;
	String longRep;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((longRep = (String) stringrep.get ("MethodRep")) != null)
			return longRep;
		StringBuffer tmp = new StringBuffer();
		String aux;
		if ((aux = (String) stringrep.get("C")) != null) tmp.append (printableClassName(aux));
		else tmp.append ("Native code");

		if ((aux = (String) stringrep.get("M")) != null) {
			if (aux.equals ("<init>")) {
				if ((aux = (String) stringrep.get("C")) != null) tmp.append ("." + classNameWithoutPackage(aux) + "()");
				else tmp.append (" constructor");
			} else if (aux.equals ("<clinit>")) {
				tmp.append (" class initialization");
			} else if (aux != null) tmp.append ("." + aux + "()");
		}

		if (stringrep.get("S") != null && stringrep.get("L") != null) {
			tmp.append (" (starting in ");
			if ((aux = (String) stringrep.get("S")) != null) tmp.append (aux);
			if ((aux = (String) stringrep.get("L")) != null) tmp.append (":" + aux);
			tmp.append (")");
		} else if (stringrep.get("S") != null) {
			tmp.append (" (implemented in ");
			if ((aux = (String) stringrep.get("S")) != null) tmp.append (aux);
			tmp.append (")");
		}
		
		stringrep.put ("MethodRep", longRep = tmp.toString());
		return longRep;
	} else {
		if (status != 0) {
			requestPCStringRepresentation(PC);
			return "(Expecting location...)";
		}
		return "Location unavailable";
	}
}

/**
 * True also for PCs whose answer could not be deserialized, since these get an empty table.
 */
public boolean hasDescriptionForPC (int PC) {
	if (pcToString.get (String.valueOf(PC)) != null) return true;
	else return false;
}

/**
 * Unlike the string forms, this and the following field lookups never queue a request for an
 * unknown PC.
 */
public String classNameForPC (int PC) {
	Hashtable stringrep;
	String aux;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((aux = (String) stringrep.get("C")) != null) return printableClassName(aux);
	} 
	return null;
}

public String sourceFileForPC (int PC) {
	Hashtable stringrep;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		return (String) stringrep.get("S");
	} 
	return null;
}

/**
 * Returns -1 when the PC or its "L" field is missing; a non-numeric value makes Integer.parseInt
 * throw NumberFormatException.
 */
public int lineNumberForPC (int PC) {
	Hashtable stringrep;
	String lineNumber_s;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((lineNumber_s = (String) stringrep.get("L")) != null) {
			return Integer.parseInt (lineNumber_s);
		}
	} 
	return -1;
}

/**
 * Same as lineNumberForPC, but reads the "FL" field.
 */
public int firstMethodLineNumberForPC (int PC) {
	Hashtable stringrep;
	String lineNumber_s;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((lineNumber_s = (String) stringrep.get("FL")) != null) {
			return Integer.parseInt (lineNumber_s);
		}
	} 
	return -1;
}

/**
 * Same as lineNumberForPC, but reads the "LL" field.
 */
public int lastMethodLineNumberForPC (int PC) {
	Hashtable stringrep;
	String lineNumber_s;
	
	if ((stringrep = (Hashtable) pcToString.get (String.valueOf(PC))) != null) {
		if ((lineNumber_s = (String) stringrep.get("LL")) != null) {
			return Integer.parseInt (lineNumber_s);
		}
	} 
	return -1;
}

public void requestRoots () {
	// The answer arrives as type 1017 and is posted with code 262144.
	Message message = new Message (23);
	listener.sendRequest (message);
}

public void requestInstancesForClass (String className, boolean isID) {
	// The answer arrives as type 1008 and is posted with code 256.
	InstanceRequest request = new InstanceRequest (className, isID);
	listener.sendRequest (request);
}

public void requestInstancesForClass (String className, boolean isID, int[] ids) {
	InstanceRequest request = new InstanceRequest (className, ids, isID);
	listener.sendRequest (request);
}

public void requestRetainedInstancesForInstances (int[] ids) {
	// The answer arrives as type 1014 and is posted with code 4096.
	RetainedInstanceRequest request = new RetainedInstanceRequest (ids);
	listener.sendRequest (request);
}

public void requestObjectsRetaining (int[] ids, boolean withMultiplicity) {
	// The answer arrives as type 1015 and is posted with code 8192.
	ObjectsRetainingRequest request = new ObjectsRetainingRequest (ids, withMultiplicity);
	listener.sendRequest (request);
}

void processInstanceAnswer (InstanceAnswer msg) {
	postNotifications (256L, msg);
}

void processObjectsRetainingAnswer (ObjectsRetainingAnswer msg) {
	postNotifications (8192L, msg); 
}

/**
 * Removes duplicates at two levels: IDs already sent and not yet answered are skipped, and so are
 * IDs already queued in the current batch. The first new ID of a batch schedules the deferred
 * send.
 */
void requestInstanceDescription (int instance) {
	Integer key = new Integer (instance);

	if ((requestedInstanceDescriptions != null) && (requestedInstanceDescriptions.get(key) != null))
		return; // Already requested
	
	if (neededInstanceDescriptions == null) neededInstanceDescriptions = new java.util.Hashtable();
	
	if (neededInstanceDescriptions.get (key) != null)
		return; // Already asked this turn
	
	neededInstanceDescriptions.put (key, key);
	Application.application().performCommandLater (this, "requestNeededInstanceDescriptions", null, true);
}

/**
 * Moves every queued ID into the sent set and sends them all in one request. It then drops the
 * queue so the next call starts a new batch. Without a listener the queue is kept.
 */
void requestNeededInstanceDescriptions () {
	if ((neededInstanceDescriptions == null) || (listener == null)) return;
		
	int[] instances = new int[neededInstanceDescriptions.size()];
	Enumeration enumeration = neededInstanceDescriptions.keys();
	Integer key;
	int index = 0;
	
	if (requestedInstanceDescriptions == null) requestedInstanceDescriptions = new java.util.Hashtable();
	
	while (enumeration.hasMoreElements()) {
		key = (Integer) enumeration.nextElement();
		requestedInstanceDescriptions.put (key, key);
		// Unboxes the Integer key.
		instances[index++] = (int) key;
	} 

	InstanceDescriptionRequest request = new InstanceDescriptionRequest (instances);
	listener.sendRequest (request);
	neededInstanceDescriptions = null;
}

/**
 * Answered IDs are removed from the sent set so they can be asked for again later; the answer is
 * posted with code 512 either way.
 */
void processInstanceDescriptionAnswer (InstanceDescriptionAnswer msg) {
	if (requestedInstanceDescriptions != null) {
		int nbDescriptions = msg.instanceCount();

		for (int i = 0; i < nbDescriptions; i++) {
			Integer key = new Integer (msg.instanceAtIndex(i));
			requestedInstanceDescriptions.remove (key);
		}
	}
	postNotifications (512L, msg);
}

/* Profiling !! */

public void requestAllocBacktraceForClass (String className, int refreshTime) {
	// The answer arrives as type 1004 and is posted with code 32.
	AllocBacktraceRequest request = new AllocBacktraceRequest (className, refreshTime);
	listener.sendRequest (request);
}

public void startProfiler (int backtraceLimit, boolean followDescendants, boolean branchOfShame, int samplingFrequency, int CPURefresh, boolean stopOnGC, int memRefresh) {
	// The full-option start; the one-argument overload below sends only a sampling frequency.
	StartProfilerRequest request = new StartProfilerRequest (backtraceLimit, followDescendants, branchOfShame, samplingFrequency, CPURefresh, stopOnGC, memRefresh);
	listener.sendRequest (request);
}

public void requestProfile (Vector threadGroupPath, String requestedThread, boolean invert, boolean byPrimitiveLeaf) {
	// The answer arrives as type 1019 and is posted with code 16384.
	ProfileRequest request = new ProfileRequest ();
	request.setRequestedThreadGroupPath (threadGroupPath);
	request.setRequestedThread (requestedThread);
	request.setInverted (invert);
	request.setIncludesHotSpots (byPrimitiveLeaf);
	listener.sendRequest (request);
}

public void requestPNode (int[] pnodeID) {
	// The answer arrives as type 1020 and is posted with code 32768.
	PNodeChildrenRequest request = new PNodeChildrenRequest (pnodeID);
	listener.sendRequest (request);
}

public void requestMethods (int[] methodID) {
	// The answer arrives as type 1021 and is posted with code 65536.
	MethodRequest request = new MethodRequest (methodID);
	listener.sendRequest (request);
}

public void processProfileAnswer (ProfileAnswer info) {
	postNotifications (16384L, info); 
}

public void processPNodeChildrenAnswer (PNodeChildrenAnswer info) {
	postNotifications (32768L, info); 
}

public void processMethodAnswer (MethodAnswer info) {
	postNotifications (65536L, info);
}

public void processVMInfoAnswer (VMInfoAnswer info) {
	// Clears the guard so requestVMInfo can send again.
	expectingVMInfo = false;
	postNotifications (131072L, info);
}

public void processRootsAnswer (RootsAnswer info) {
	postNotifications (262144L, info); 
}

public void startProfiler (int samplingFrequency) {
	StartProfilerRequest request = new StartProfilerRequest (samplingFrequency);
	listener.sendRequest (request);
}

public void stopProfiler () {
	// Message 13 is sent with no arguments.
	Message message = new Message (13);
	listener.sendRequest (message);
}

public void requestProfiledThreads () {
	// The answer arrives as type 1010 and is posted with code 1024.
	Message message = new Message (14);
	listener.sendRequest (message);
}

void processProfiledThreadsReceived (ProfiledThreadsAnswer msg) {
	postNotifications (1024L, msg);
}

public void requestProfiledGraph (Vector threadGroupPathVector, String requestedThread, boolean useMethodPrecision, boolean includesWaitState) {
	// The answer arrives as type 1011 and is posted with code 2048.
	ProfiledPCGraphRequest request = new ProfiledPCGraphRequest ();
	request.setRequestedThreadGroupPath (threadGroupPathVector);
	request.setRequestedThread (requestedThread);
	request.setShouldUseMethodPrecision (useMethodPrecision);
	request.setShouldIncludeWaitState (includesWaitState);
	listener.sendRequest (request);
}

public void releaseReturnedInstances () {
	if (listener != null) {
		Message message = new Message (21);
		listener.sendRequest (message);
	}
}

public void setReferenceGraphOptions (int options) {
	if (listener != null) {
		// Options are sent only when a listener exists; otherwise the call does nothing.
		ReferenceOptionRequest request = new ReferenceOptionRequest (options);
		listener.sendRequest (request);
	}
}

public void processProfiledPCGraphAnswer (ProfiledPCGraphAnswer answer) {	
	postNotifications (2048L, answer); 
}

public void setMemoryProfilerDisabled (boolean dmp) {
	memoryProfilerDisabled = dmp;
}

public boolean memoryProfilerDisabled () {
	return memoryProfilerDisabled;
}


public void updateInstanceDescriptionPref (int maxLength, int timeOut) {
	// Also sent from attach; without a listener the call does nothing.
	InstanceDescriptionPrefRequest request = new InstanceDescriptionPrefRequest (maxLength, timeOut);
	if (listener != null) listener.sendRequest (request);
}

/**
 * "-wait " is added only when the process does not pause after launch and a global filter affects
 * the CPU profiler, or the memory profiler when that one is enabled. For example, a filter
 * affecting only memory, with the memory profiler disabled, yields just "-dmp ".
 */
protected void appendStartOptions (StringBuffer buffer) {
	if ((pausesAfterLaunch == false) && (globalFilter != null)) {
		if (((memoryProfilerDisabled == false) && globalFilter.affectsMemoryProfiler()) ||
			globalFilter.affectsCPUProfiler())
			buffer.append ("-wait ");				
	}
	if (memoryProfilerDisabled) buffer.append ("-dmp ");
}

public void stop () {
	// Polling ends first, then the superclass stops the process. The VM info guard and the
	// application's CPU profiler options are cleared afterwards.
	stopReceivingObjectsCount ();
	super.stop();
	expectingVMInfo = false;

	((App) Application.application()).setCPUProfilerOptions (null);
}

public void generateSnapshot (String path, boolean includesClassPCInfo, boolean includesAllocSites, boolean includesPath, boolean onlyRetainedSize, String tags) {	
	// Code 524288 is posted before the request. The path is recorded because requestedSnapshotFile
	// accepts only this file for remote writes.
	postNotifications (524288L, null); 
	snapshotFilename = path;
	super.generateSnapshot (path, includesClassPCInfo, includesAllocSites, includesPath, onlyRetainedSize, tags);
}

/**
 * Handles message type 1024, reporting the recorded snapshot path.
 */
void processWriteSnapshotFailed (Message msg) {
	((OptIt) Application.application()).runAlert (Bitmap.bitmapNamed ("netscape/application/alertWarning.gif", true, true),
							   "Snapshot", "Cannot open file " + snapshotFilename + " for writing", "OK", null, null);
}

/**
 * Binding port 0 lets the system pick a free port, which is read and released at once. On
 * IOException the current portNumber() is returned instead.
 */
int availablePortNumber () {
	ServerSocket server;
	int tmp;
	
	try {
		server = new ServerSocket (0);
		tmp = server.getLocalPort();
		server.close();
	} catch (IOException e) {
		return portNumber();
	}
	return tmp;
}

/**
 * Returns 1 when the SnapAuditConsole environment variable is "1", "t" or "true" in any case, else
 * 0; the value is passed to Native.executeProcess.
 */
int shouldShowSnapAuditConsole () {
	String snapaudit;
	if (((snapaudit = Native.getenv ("SnapAuditConsole")) != null) && 
		(snapaudit.equalsIgnoreCase("1") || snapaudit.equalsIgnoreCase("t") || snapaudit.equalsIgnoreCase("true")))
		return 1;
	else
		return 0;
}

/**
 * Builds a command running SnapAudit from lib/optit.jar with the VM under VMPath, a fresh port and
 * the snapshot path. The port is stored through setPortNumber before launch so attach connects to
 * it. Returns 0 when attached, 2 when the attach fails and 1 when the launch fails.
 */
protected int loadSnapshot () {
	availablePortNumber();
	StringBuffer command = new StringBuffer();
	OptIt optit = (OptIt) Application.application();
	String optitDirectory = optit.optimizeItDirectory();

	command.append (VMPath + File.separator + "bin" + File.separator + Native.javaExecutableName(false));
		
	command.append (" -classpath \"");
	command.append (optitDirectory + File.separator + "lib" + File.separator + "optit.jar\"");
	command.append (" intuitive.audit.SnapAudit ");
	int port = availablePortNumber();
	command.append (" -port " + port);
	setPortNumber(port);
	command.append (" -dllpath " + optitDirectory + File.separator + "lib");
	command.append (" \"" + snapshotPath + "\"");
	optit.setTemporaryStatus ("Launching...");
	optit.console().appendLog ("Loading snapshot " + snapshotPath);
	// Only after the process starts is the host set and attach tried; the temporary status is
	// cleared on both paths.
	if (Native.executeProcess (command.toString(), shouldShowSnapAuditConsole(), workingDirectory)) {
		setHostname ("localhost");
		// 2: attach failed, 0: success
		int attachOutCome =  (attach() == false ? 2 : 0);
		optit.clearTemporaryStatus();
		return attachOutCome;
	} else {
		((OptIt) Application.application()).clearTemporaryStatus();
		// 1: launch failed
		return 1;
	}
}

void validateActivityWindow () {
	// A new modal window is built for each snapshot being received, with room for a 320 by 50
	// content area. Setting this object as owner routes its hide requests through windowWillHide.
	activityWindow = OptIt.createModalWindow();
	Size contentSize = activityWindow.windowSizeForContentSize (320, 50);
	activityWindow.setBounds (0, 0, contentSize.width, contentSize.height);
	activityWindow.setTitle ("Status");
	activityWindow.setOwner (this);

	Font font = Font.fontNamed ("Helvetica", 0, 12);
	// Derives a size 18 font with style 1 from the Helvetica family.
	Font newfont = new Font (font.name(), 1, 18);

	activityLabel = TextField.createLabel ("", newfont);
	Rect bounds = new Rect ();
	bounds.x = 5;
	bounds.y = 5;
	bounds.width = 310;
	bounds.height = 30;
	activityLabel.setBounds (bounds);
	activityWindow.addSubview (activityLabel);
}
/* 
 * Window method - Used in validateActivityWindow
 * window will hide receiver -> process will answer yes (fail if snapshot transfer is active)
 */
	public boolean windowWillHide( Window window) {
		// Refuses to hide while a snapshot file is open. The close action clears writerStream
		// before asking for the hide, so the window can then go away.
		if (writerStream != null) return false;
		return true;
	}

	/**
	 * The remaining WindowOwner callbacks need no action and allow every show.
	 */
	public void windowDidHide( Window window) { }

	public void windowDidBecomeMain( Window window) { }

	public void windowDidShow( Window window) { }

	public boolean windowWillShow( Window aWindow)  {
		return true;
	}

	public void windowDidResignMain( Window window) { }

	/*
	 * Is it possible to refuse to complete a move/resize.
	 * size is an instance of Size and you can change the
	 * value of the fields width and height to refuse the resize.
	 */
	public void windowWillSizeBy( Window window, Size size) { }

/**
 * Deferred through performCommandLater; performCommand then hides the window if one exists.
 */
void hideActivityWindow () {
	Application.application().performCommandLater (this, "hideActivityWindow", null, true);
}

/**
 * Accepts the writer's file name only when its canonical path equals that of the recorded snapshot
 * path, so "dir/../snap.snp" matches "snap.snp". Throws IOException when no snapshot was
 * requested, the name is null or the paths differ.
 */
private File requestedSnapshotFile (String filename) throws IOException {
	if ((snapshotFilename == null) || (filename == null))
		throw new IOException ("No snapshot file requested");
	File expected = new File (snapshotFilename);
	if (!new File (filename).getCanonicalFile().equals (expected.getCanonicalFile()))
		throw new IOException ("Unexpected snapshot file " + filename);
	return expected;
}

/**
 * Actions arrive in order: 0 opens the file and shows the status window, 1 appends a data chunk,
 * and 2 closes the file and hides the window. Other values are ignored, and appends or closes with
 * no open stream do nothing.
 */
void processRemoteWriterRequest (Message msg) {
	RemoteWriterRequest writeMsg = (RemoteWriterRequest) msg;
	
	switch (writeMsg.action()) {
		case 0: // create
			try { 
				writerStream = new FileOutputStream (requestedSnapshotFile (writeMsg.filename()));
			} catch (IOException e) {
				System.out.println (e);
				((OptIt) Application.application()).runAlert (Bitmap.bitmapNamed ("netscape/application/alertWarning.gif", true, true),
												   "Snapshot", "Cannot open file " + snapshotFilename + " for writing", "OK", null, null);
				writerStream = null;
			}
			// The status window is shown only when the file was opened.
			if (writerStream != null) {
				validateActivityWindow();
				activityLabel.setStringValue ("Receiving snapshot...");
				activityWindow.center();
				activityWindow.showModally();
				// The label's superview is drawn right after the modal show, so the message
				// appears at once.
				activityLabel.superview().draw();
			}
			break;
		case 1: // append
			if (writerStream != null) {
				try {
					writerStream.write (writeMsg.data());
				} catch (IOException e) {
					System.out.println (e);
					hideActivityWindow();
					((OptIt) Application.application()).runAlert (Bitmap.bitmapNamed ("netscape/application/alertWarning.gif", true, true),
														   "Snapshot", "Cannot open file " + snapshotFilename + " for writing", "OK", null, null);
				}
			}
			break;
		case 2: // close
			if (writerStream != null) {
				try {
					writerStream.close();
					// writerStream is cleared before the hide request, so windowWillHide allows
					// the window to close.
					writerStream = null;
				} catch (IOException e) {
					System.out.println (e);
					((OptIt) Application.application()).runAlert (Bitmap.bitmapNamed ("netscape/application/alertWarning.gif", true, true),
														   "Snapshot", "Cannot open file " + snapshotFilename + " for writing", "OK", null, null);
				}
			}
			// The window is hidden even when no stream was open, as long as one was created.
			if (activityWindow != null) {
				hideActivityWindow();
			}
			break;
	}
}

}
