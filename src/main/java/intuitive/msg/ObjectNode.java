/*
 * Keeps one node of an object reference graph, keyed by an integer id; its references array holds
 * either bare ObjectNode children or ObjectReference entries that pair a label with a child node.
 * Root kinds such as stacks, JNI handles and static fields become labelled references to a node
 * with id 0 through addNamedReference, which funnels into addReference. The load methods replace
 * the whole reference list and set loaded. markCycles walks the graph depth first and cuts off any
 * node whose id already appears among its ancestors. Encoding writes id, the used part of
 * references, and loaded.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Vector;

public class ObjectNode implements Codable, netscape.util.Comparable {
    public int id;
    /**
     * Only the first referencesCount slots are in use; addReference leaves spare capacity, so the
     * array can be longer than the count.
     */
    Object[] references;
    int referencesCount;
    boolean loaded = false;
    boolean isCycle = false;
    /**
     * Makes the ancestor check in markCycles0 run once per node object, even when the node is
     * reached again along another path.
     */
    boolean isTestedForCycle = false;
    
    public int cache;
    
    public ObjectNode () {}
    
    public ObjectNode (int objectId) { id = objectId; }
    
    /**
     * Every pair of nodes compares as equal, so sorting leaves their order unchanged.
     */
    public int compareTo (Object object) {
	return 0;
    }

    /**
     * Keeps the caller's array itself, and later addReference calls append into its unused slots.
     */
    public void setReferences (Object[] theReferences, int theReferencesCount) {
	references = theReferences;
	referencesCount = theReferencesCount;
    }
    
    public void resetReferences () {
	loaded = false;
	isCycle = false;
	referencesCount = 0;
	cache = 0;
    }
    
    public void addNativeStackReference (String name) {
	addNamedReference("Native stack of " + name);
    }
    
    public void addNativeStackReference (Thread t) {
	addNamedReference("Native stack of " + t);
    }
    
    public void addJavaStackReference (String name) {
	addNamedReference("Java stack of " + name);
    }
    
    public void addJavaStackReference (Thread t) {
	// A null thread stands for the calling thread.
	if (t == null) {
	    t = Thread.currentThread();
	}
	addNamedReference("Java stack of " + t);
    }
    
    public void addJNIReference (String name) {
	addNamedReference("JNI reference (thread " + name + ")");
    }
    
    public void addJNIReference (Thread t) {
	addNamedReference("JNI reference (thread " + t + ")");
    }
    
    public void addGlobalJNIReference () {
	addNamedReference("JNI global reference");
    }
    
    public void addStaticReference (String className) {
	addNamedReference(className + " static variable");
    }
    
    public void addUnknownRootReference () {
	addNamedReference("Unknown root reference");
    }
    
    public void addStickyClassReference () {
	addNamedReference("Sticky class reference");
    }
    
    public void addMonitorReference () {
	addNamedReference("Busy monitor reference");
    }
    
    public void addStaticReference (String className, 
				    String fieldName) { 
	addNamedReference(className + "." + fieldName + " static variable");
    }
    
    public void addConstantReference (String className) {
	addNamedReference("Constant of " + className);
    }
    
    /**
     * Skips any labelled entry with the same label, whatever its target id, whereas addReference
     * below also matches the id. A null label is stored as "Unknown", and the new entry targets id
     * 0.
     */
    public void addNamedReference (String label) {
	if (label == null) {
	    label = "Unknown";
	}
	for (int i = 0; i < referencesCount; i++) {
	    Object o = references[i];
	    if ((o instanceof ObjectReference) && 
		((ObjectReference)o).label().equals(label))
		return;
	}
	addReference (label, 0);
    }
    
    /**
     * A null label stores a bare ObjectNode and a non-null label stores an ObjectReference; in
     * both cases a duplicate of the same label and id is ignored.
     */
    public void addReference (String label, int objectId) {
	if (referencesCount > 0) {
	    int count = referencesCount;
	    for (int i = 0; i < count; i++) { // remove redundancy
		if (label != null) {
		    if (references[i] instanceof ObjectReference) {
			ObjectReference r = (ObjectReference) references[i];
			if (r.label().equals(label) && 
			    (r.objectNode().id == objectId)) {
			    return;
			}
		    }
		} else {
		    if ((references[i] instanceof ObjectNode) && 
			((ObjectNode)references[i]).id == objectId)
			return;
		}
	    }
	}
	if ((references == null) || (referencesCount == references.length)) {
	    // Growth example: an empty node gets (0+2)*2 = 4 slots, and a full 4-slot array becomes
	    // (4+2)*2 = 12.
	    Object[] array = new Object[(referencesCount + 2) * 2];
	    if (referencesCount > 0) {
		System.arraycopy(references, 0, array, 0, referencesCount);
	    }
	    references = array;
	}
	if (label != null) {
	    ObjectReference r = new ObjectReference();
	    r.setLabel(label);
	    r.setObject(new ObjectNode(objectId));
	    references[referencesCount++] = r;
	} else {
	    references[referencesCount++] = new ObjectNode(objectId);
	}
	loaded = true;
    }
    
    public void loadWithReferences(String[] refLabels, int[] objIds) {
	// Expects objIds to be at least as long as refLabels. The array is sized exactly, so the next
	// addReference must grow it.
	references = new Object[refLabels.length];
	referencesCount = refLabels.length;
	for (int i = 0, count = refLabels.length; i < count; i++) {
	    references[i] = new ObjectReference();
	    ((ObjectReference)references[i]).setLabel(refLabels[i]);
	    ((ObjectReference)references[i]).
		setObject(new ObjectNode(objIds[i]));
	}
	loaded = true;
    }

    public void loadWithObjects(int[] objIds) {
	references = new Object[objIds.length];
	referencesCount = objIds.length;
	for (int i = 0, count = objIds.length; i < count; i++) {
	    references[i] = new ObjectNode(objIds[i]);
	}
	loaded = true;
    }

    public void loadWithNodeContents(ObjectNode node) {
	// Shares the other node's array. If that node is a cycle, its referencesCount() is 0, so this
	// node ends up with no usable references.
	references = node.references;
	referencesCount = node.referencesCount();
	loaded = true;
    }

    public void loadWithNothing() {
	loaded = true;
    }
    
    public boolean isLoaded() { return loaded; }
    public boolean isCycle () { return isCycle; }
    public int id ()          { return id; }
    
    /**
     * Cycle nodes report no references, so loops that use this count stop at them.
     */
    public int referencesCount () { 
	if (isCycle) return 0; else return referencesCount;
    }

    public Object referenceAtIndex (int index) { return references[index]; }
    
    public void markCycles () {
	markCycles0(new Vector());
    }
    
    /**
     * nodes holds the current path from the root, pushed before recursing and popped after.
     * Example: A(1) to B(2) to C(1); when C is reached the path holds ids 1 and 2, so C is marked
     * as a cycle and its references are dropped.
     */
    public void markCycles0 (Vector nodes) {
	if (isCycle) return;
	if (!isTestedForCycle) {
	    for (int i = 0, count = nodes.count(); i < count; i++) {
		if (((ObjectNode)nodes.elementAt(i)).id() == id) { // cycle
		    isCycle = true;
		    loaded = true;
		    referencesCount = 0;
		    references = null;
		    break;
		}
	    }
	    isTestedForCycle = true;
	}
	nodes.addElement(this);
	// The count is read after the check above, so a node that was just marked as a cycle has
	// nothing to visit.
	for (int i = 0, count = referencesCount(); i < count; i++) {
	    Object o = references[i];
	    ObjectNode node;
	    if (o instanceof ObjectNode) {
		node = (ObjectNode) o;
	    } else if (o instanceof ObjectReference) {
		node = ((ObjectReference)o).objectNode();
	    } else {
		continue;
	    }
	    node.markCycles0(nodes);
	}
	// Popping this node restores the path for the caller's next sibling.
	nodes.removeLastElement();
    }
    
 
    // Codable
    
    public void describeClassInfo (ClassInfo classInfo) {
	classInfo.addClass("intuitive.msg.ObjectNode", 1);
	classInfo.addField("id", (byte) 8);
	classInfo.addField("references", (byte) 19);
	classInfo.addField("loaded", (byte) 0);
    }
    
    public void encode (Encoder encoder) throws CodingException {
	encoder.encodeInt("id", id);
	// Nothing is written when there are no references; decode then reads a null array and sets the
	// count to 0.
	if (referencesCount > 0) {
	    encoder.encodeObjectArray("references", references, 
				      0, referencesCount);
	}
	encoder.encodeBoolean("loaded", loaded);
    }
    
    /**
     * isCycle and isTestedForCycle are not encoded, so a decoded node starts unmarked.
     */
    public void decode (Decoder decoder) throws CodingException {
	id         = decoder.decodeInt("id");
	references = decoder.decodeObjectArray("references");
	if (references != null) {
	    referencesCount = references.length;
	} else {
	    referencesCount = 0;
	}
	loaded = decoder.decodeBoolean("loaded");
    }
    
    public void finishDecoding () {}
    
    /**
     * For example, a fresh node 0 prints "0 references:{unloaded}", and a node cut as a cycle
     * prints "none}(cycle)", because its array is null and loaded is true.
     */
    public String toString () {
	StringBuffer buffer = new StringBuffer();
	buffer.append(id + " references:{");
	if (references != null) {
	    for (int i = 0; i < referencesCount; i++) {
		buffer.append(references[i].toString() + " ");
	    }
	    buffer.append("}");
	} else if (!loaded){
	    buffer.append("unloaded}");
	} else {
	    buffer.append("none}");
	}
	if (isCycle) buffer.append("(cycle)");
	return buffer.toString();
    }
}
