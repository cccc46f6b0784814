/*
 * Batches lookups sent to the profiled VM process. Callers register an object node, PNode or hot
 * spot with a target and action, and the request is queued under its integer id. A deferred
 * command sends all queued ids in one call. When the process later notifies this observer with an
 * answer, each matching entry is filled in and removed, and its target's action is posted. Object
 * and retaining lookups pass through two maps each, from queued to sent, while PNode and hot spot
 * entries sit in one map until answered. Each fetch first calls validateVMProcess so vmp follows
 * the application's current process.
 */
package intuitive.optit.profiler;

import intuitive.msg.MethodAnswer;
import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectsRetainingAnswer;
import intuitive.msg.PNode;
import intuitive.msg.PNodeChildrenAnswer;
import intuitive.msg.RetainedInstanceAnswer;
import intuitive.optit.OptIt;
import intuitive.optit.VMProcess;
import intuitive.optit.VMProcessObserver;

import java.util.Enumeration;
import java.util.Hashtable;

import netscape.application.Application;
import netscape.application.Target;
import netscape.util.Vector;

public class ObjectFetcher implements VMProcessObserver, Target {

    /**
     * Process this observer is registered with; validateVMProcess replaces it, and it is set to
     * null when the idle notification clears the maps.
     */
    ProfilerProcess vmp;

    /**
     * Object requests already sent and awaiting a retained-instance answer, keyed by Integer id;
     * pendingReq holds those queued but not yet sent.
     */
    Hashtable pending;
    Hashtable pendingReq = new Hashtable();
    /**
     * The same two stages for retaining requests: pendingRetainingReq holds queued ids, and
     * pendingRetaining holds ids that were sent and await an answer.
     */
    Hashtable pendingRetainingReq;
    Hashtable pendingRetaining;
    /**
     * PNode and hot spot entries have one stage: they stay here from fetch until their answer
     * arrives, so each deferred send includes every id still unanswered.
     */
    Hashtable pendingPNode;
    Hashtable pendingHotSpot;

    /**
     * Lazily creates one fetcher and keeps it on the application object, so all callers share the
     * same pending maps.
     */
    static public ObjectFetcher sharedInstance() {
        App app=(App)Application.application();
        if(app.sharedObjectFetcher == null)
            app.sharedObjectFetcher = new ObjectFetcher();
        return app.sharedObjectFetcher;
    }

    public ObjectFetcher() {
        pending = new Hashtable();
        pendingRetainingReq = new Hashtable();
        pendingRetaining = new Hashtable();
        pendingPNode = new Hashtable();
        pendingHotSpot = new Hashtable();
    }

    /**
     * Re-registers only when the application's current process differs from vmp, removing itself
     * from the old process first.
     */
    void validateVMProcess() {
        OptIt app = (OptIt)Application.application();
        if(vmp != app.VMProcess()) {
            if(vmp != null) {
                vmp.removeObserver(this);
                vmp = null;
            }
            vmp = (ProfilerProcess)app.VMProcess();
            vmp.addObserver(this);
        }
    }

    /**
     * True while any object request is queued, or sent but not yet answered.
     */
    public boolean waitingForRetainedInstance() {
        if(pending.size() > 0 || pendingReq.size() > 0)
            return true;
        else
            return false;
    }

    public boolean waitingForObjectsRetaining() {
        if(pendingRetainingReq.size() > 0 || pendingRetaining.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Queues a lookup of name and line range for the hot spot's method id. A second request for an
     * id already pending is dropped, so only the first caller's target and action are notified.
     */
    public void fetchHotSpotName(HotSpot HSObject, Target target, String action) {
        validateVMProcess();
        // status 0: no live process to ask
        if(vmp.status() == VMProcess.STATUS_IDLE) return;
        Integer key;
        FetchedObject fo;

        key = new Integer(HSObject.methodID);
        fo = (FetchedObject)pendingHotSpot.get(key);
        if(fo != null) return;
        
        fo = new FetchedObject();
        fo.object = HSObject;
        fo.target = target;
        fo.action = action;
        pendingHotSpot.put(key, fo);
        // Sending is deferred so that several fetches made before the command runs go out in one
        // requestMethods call.
        Application.application().performCommandLater(this, "doFetchHotSpots",
                                                       (Object)null, true);
    }
        
    public void fetchPNode(PNode PNodeObect, Target target, String action) {
        validateVMProcess();
        if(vmp.status() == VMProcess.STATUS_IDLE) return;

        Integer key;
        FetchedObject fo;

        key = new Integer(PNodeObect.ID());
        fo = (FetchedObject)pendingPNode.get(key);
        if(fo != null) return;
        
        fo = new FetchedObject();
        fo.object = PNodeObect;
        fo.target = target;
        fo.action = action;
        pendingPNode.put(key, fo);
        Application.application().performCommandLater(this, "doFetchPNode",
                                                       (Object)null, true);
    }
    
    /**
     * Nodes with id 0 are never sent; they are loaded with nothing at once, and already loaded
     * nodes return without a request. Neither case posts the caller's action.
     */
    public void fetchObject(ObjectNode object, Target target, String action) {
        validateVMProcess();
        if(vmp.status() == VMProcess.STATUS_IDLE) return;

        if(object.isLoaded() || object.id() == 0) {
            if(object.id() == 0)
                object.loadWithNothing();
            return;
        }

        Integer key = new Integer(((ObjectNode)object).id);
        FetchedObject fo;

        // An id already queued or already sent is not requested again, and the new target and
        // action are discarded.
        fo = (FetchedObject)pendingReq.get(key);
        if(fo != null)
            return;
        fo = (FetchedObject)pending.get(key);
        if(fo != null)
            return;
        fo = new FetchedObject();
        fo.object = object;
        fo.target = target;
        fo.action = action;
	pendingReq.put(key, fo);

	Application.application().performCommandLater(this, "sendRetainedInstanceRequest",
                                                          (Object)null, true);
        return;
    }

    /**
     * Unlike fetchObject, the loaded check runs before validateVMProcess, so a loaded node returns
     * without touching the process.
     */
    public void fetchObjectsRetaining(ObjectNode object, Target target, String action) {
        if(object.isLoaded())
            return;

        validateVMProcess();
        if(vmp.status() == VMProcess.STATUS_IDLE) return;

        Integer key = new Integer(((ObjectNode)object).id);
        FetchedObject fo;
        
        fo = (FetchedObject)pendingRetainingReq.get(key);
        if(fo != null)
            return;
        fo = (FetchedObject)pendingRetaining.get(key);
        if(fo != null)
            return;
        fo = new FetchedObject();
        fo.object = object;
        fo.target = target;
        fo.action = action;
        pendingRetainingReq.put(key, fo);

        Application.application().performCommandLater(this, "sendRetainingRequest",
                                                       (Object)null, true);
        return;
    }

    /**
     * Moves every queued id into pending and sends them in one call. Example: fetches for ids 7
     * and 9 before this runs fill ids with 7 and 9 in Hashtable order. Later deferred runs find
     * pendingReq empty and return at the size check.
     */
    public void sendRetainedInstanceRequest() {
        validateVMProcess();
        if(pendingReq.size() <= 0 || vmp.status() == VMProcess.STATUS_IDLE)
            return;

        int[] ids = new int[pendingReq.size()];
        Enumeration e = pendingReq.keys();
        int i=0;
        while(e.hasMoreElements()) {
            Integer key = (Integer)e.nextElement();
            ids[i++] = key.intValue();
            // Entries move to pending before the request is sent, so the answer handler finds them
            // there.
            pending.put(key, pendingReq.get(key));
        }
        vmp.requestRetainedInstancesForInstances(ids);
        // Clearing after the loop leaves each id in exactly one of the two maps.
        pendingReq.clear();
    }

    public void sendRetainingRequest() {
        validateVMProcess();
        if(pendingRetainingReq.size() <= 0 || vmp.status() == VMProcess.STATUS_IDLE)
            return;

        int[] ids = new int[pendingRetainingReq.size()];
        Enumeration e = pendingRetainingReq.keys();
        int i=0;
        while(e.hasMoreElements()) {
            Integer key = (Integer)e.nextElement();
            ids[i++] = key.intValue();
            pendingRetaining.put(key, pendingRetainingReq.get(key));
        }
        vmp.requestObjectsRetaining(ids, false);
        pendingRetainingReq.clear();
    }

    /**
     * Sends every hot spot id in pendingHotSpot. Entries are not removed here; each stays until a
     * methods answer names its id.
     */
    public void doFetchHotSpots() {
        if(pendingHotSpot.size() <= 0)
            return;
        
        int[] ids = new int[pendingHotSpot.size()];
        int i = 0;
        Integer key;

        key = null;
        Enumeration e = pendingHotSpot.keys();
        while(e.hasMoreElements()) {
            key = (Integer)e.nextElement();
            ids[i++] = key.intValue();
        }
        vmp.requestMethods(ids);
    }
    
    /**
     * Same pattern for PNodes: all ids still in pendingPNode are sent, and entries stay until a
     * PNode children answer arrives.
     */
    public void doFetchPNode() {
        if(pendingPNode.size() <= 0)
            return;
        
        int[] ids = new int[pendingPNode.size()];
        int i = 0;
        Integer key;

        key = null;
        Enumeration e = pendingPNode.keys();
        while(e.hasMoreElements()) {
            key = (Integer)e.nextElement();
            ids[i++] = key.intValue();
        }
        vmp.requestPNode(ids);
    }
    
    /**
     * Receives the deferred commands posted by the fetch methods; unknown commands are ignored.
     */
    public void performCommand(String command, Object arg) {
        if(command.equals("sendRetainingRequest")) {
            sendRetainingRequest();
        } else if(command.equals("sendRetainedInstanceRequest")) {
            sendRetainedInstanceRequest();
        } else if(command.equals("doFetchPNode")) {
            doFetchPNode();
        } else if(command.equals("doFetchHotSpots")) {
            doFetchHotSpots();
        }
    }

    /**
     * These bits must match the values computeVMProcessNotification tests.
     */
    public long VMProcessNotificationInterest() {
	// detach, retained instances, objects retaining, pnode children, methods
	return 0x1L
            | 0x1000L
            | 0x2000L
            | 0x8000L
            | 0x10000L;
    }

    /**
     * Handles one notification per call: the mask bits are tested in order and only the first set
     * bit is acted on. In every answer, ids with no entry in the matching pending map are skipped,
     * so answers meant for other requesters leave this fetcher unchanged.
     */
    public void computeVMProcessNotification(VMProcess process, long mask,
					      Object arg) {
	ObjectNode[] objs;
	int len, i, id;
	FetchedObject fetchedObject;
	Integer key;

        // Bit 0x1 clears all six maps only when the process is idle; the next fetch's
        // validateVMProcess then attaches to whichever process is current.
        if((mask & 0x1L) == 0x1L) {
            if(vmp.status() == VMProcess.STATUS_IDLE) {
                pending.clear();
                pendingReq.clear();
                pendingRetainingReq.clear();
                pendingRetaining.clear();
                pendingPNode.clear();
                pendingHotSpot.clear();
                vmp.removeObserver(this);
                vmp = null;
            }
        } else
	if((mask & 0x1000L) == 0x1000L) {
	    // Each matching root has its entry removed before its node is loaded, and the caller's
	    // action is posted to run later rather than here.
	    objs = ((RetainedInstanceAnswer)arg).roots();
	    for(len=objs.length, i=0; i<len; i++) {
                id = objs[i].id();
		key = new Integer(id);
		fetchedObject = (FetchedObject)pending.get(key);
		if(fetchedObject != null) {
                    pending.remove(key);
                    ((ObjectNode)fetchedObject.object).loadWithNodeContents(objs[i]);
                    if((fetchedObject.target != null) &&
                       (fetchedObject.action != null)) {
                        Application.application().performCommandLater(fetchedObject.target,
                                                                       fetchedObject.action, (Object)null, true);
                    }
		}
	    }
	} else if((mask & 0x2000L) == 0x2000L) {
	    ObjectsRetainingAnswer answer;
            Object[] objects;

	    answer = (ObjectsRetainingAnswer)arg;
            // Answers carrying a reduced reference graph are ignored, leaving their ids in
            // pendingRetaining.
            if(answer.containsReducedReferenceGraph()) return;

            objects = answer.references();
	    new Vector();
	    for(len=objects.length, i=0; i<len; i++) {
                id = ((ObjectNode)objects[i]).id();
		key = new Integer(id);
		fetchedObject = (FetchedObject)pendingRetaining.get(key);
		if(fetchedObject != null) {
                    pendingRetaining.remove(key);
                    ((ObjectNode)fetchedObject.object).loadWithNodeContents((ObjectNode)objects[i]);
                    if((fetchedObject.target != null) &&
                       (fetchedObject.action != null)) {
                        Application.application().performCommandLater(fetchedObject.target,
                                                                       fetchedObject.action, (Object)null, true);
                    }
		}
	    }
	} else
	if((mask & 0x8000L) == 0x8000L) {
	    PNode[] nodes;

	    // The answered PNode's contents are loaded into the node the caller originally passed,
	    // found by matching ID.
	    nodes = ((PNodeChildrenAnswer)arg).nodes;
	    for(len=nodes.length, i=0; i<len; i++) {
		key = new Integer(nodes[i].ID());
		fetchedObject = (FetchedObject)pendingPNode.get(key);
		if(fetchedObject != null) {
                    pendingPNode.remove(key);
                    ((PNode)fetchedObject.object).loadWithPNode(nodes[i]);
                    if((fetchedObject.target != null) &&
                       (fetchedObject.action != null)) {
                        Application.application().performCommandLater(fetchedObject.target,
                                                                       fetchedObject.action, (Object)null, true);
                    }
		}
	    }
	} else
	if((mask & 0x10000L) == 0x10000L) {
	    // A matching answer copies the method's name, first and last line numbers, class name and
	    // source name onto the waiting HotSpot.
	    MethodAnswer answ = (MethodAnswer)arg;
	    int count;
	    count = answ.count();
	    for(i=0; i<count; i++) {
		key = new Integer(answ.methodAtIndex(i));
		
		fetchedObject = (FetchedObject)pendingHotSpot.get(key);
		if(fetchedObject != null) {
                    pendingHotSpot.remove(key);
                    ((HotSpot)fetchedObject.object).methodName = answ.nameForMethodAtIndex(i);
                    ((HotSpot)fetchedObject.object).firstLineNumber = answ.firstLineNumberForMethodAtIndex(i);
                    ((HotSpot)fetchedObject.object).lastLineNumber = answ.lastLineNumberForMethodAtIndex(i);
                    ((HotSpot)fetchedObject.object).className = answ.classNameForMethodAtIndex(i);
                    ((HotSpot)fetchedObject.object).sourceName = answ.sourceNameForMethodAtIndex(i);
                    if((fetchedObject.target != null) &&
                       (fetchedObject.action != null)) {
                        Application.application().performCommandLater(fetchedObject.target,
                                                                       fetchedObject.action, (Object)null, true);
                    }
		}
	    }
	}
    }
}
