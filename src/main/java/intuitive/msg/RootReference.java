/*
 * Builds a tree of labelled root groups in which each RootReference keeps its children in the
 * inherited references array; a child may be a nested RootReference or another node entry.
 * addRootReference finds or appends a child by label, sort orders children recursively, and
 * markCycles0 forwards cycle marking to the object nodes below.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Sort;
import netscape.util.Vector;

public class RootReference extends ObjectNode {
    String label;

    public RootReference() {
    }

    public RootReference(String label) {
        super(0);
        this.label = label;
    }

    /**
     * Orders RootReferences by their label strings; any other kind of object compares as equal
     * (0).
     */
    public int compareTo(Object o) {
        if (o instanceof RootReference)
            return label.compareTo(((RootReference) o).label);
        return 0;
    }

    public void sort() {
        sortChildren();
        int referencesCount = this.referencesCount;
        for (int i = 0; i < referencesCount; i++)
            if (references[i] instanceof RootReference)
                ((RootReference) references[i]).sort();
    }

    /**
     * Only the first referencesCount slots are passed, so the unused null capacity at the end of
     * the array is left out.
     */
    public void sortChildren() {
        Sort.sort(references, null, 0, referencesCount, true);
    }

    /**
     * Children with the same label are merged: the existing child is returned and a nonzero
     * classId is added to it, instead of a duplicate being created.
     */
    public RootReference addRootReference(String label, int classId) {
        int referencesCount = this.referencesCount;
        for (int i = 0; i < referencesCount; i++) {
            if (references[i] instanceof RootReference) {
                RootReference child = (RootReference) references[i];
                if (child.label().equals(label)) {
                    if (classId != 0)
                        child.addReference(null, classId);
                    return child;
                }
            }
        }
        if (references == null || this.referencesCount == references.length) {
            // Grows the array to (count+2)*2 slots; for example, 0 entries gives 4 slots and 4
            // full entries give 12, so repeated appends rarely reallocate.
            Object a[] = new Object[(this.referencesCount + 2) * 2];
            if (this.referencesCount > 0)
                System.arraycopy(references, 0, a, 0, this.referencesCount);
            references = a;
        }
        RootReference rootRef = new RootReference(label);
        if (classId != 0)
            rootRef.addReference(null, classId);
        references[this.referencesCount++] = rootRef;
        loaded = true;
        return rootRef;
    }

    public String label() {
        return label;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.RootReference", 1);
        info.addField("label", (byte) 16);
    }

    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeString("label", label);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        label = decoder.decodeString("label");
    }

    public void finishDecoding() {
    }

    /**
     * Each child that is an ObjectNode, or an ObjectReference resolved to its node, receives the
     * same path; any other entry is skipped.
     */
    public void markCycles0(Vector path) {
        int size = referencesCount();
        for (int i = 0; i < size; i++) {
            ObjectNode objectNode;
            Object o = references[i];
            if (o instanceof ObjectNode)
                objectNode = (ObjectNode) o;
            else if (o instanceof ObjectReference)
                objectNode = ((ObjectReference) o).objectNode();
            else
                continue;
            objectNode.markCycles0(path);
        }
    }
}
