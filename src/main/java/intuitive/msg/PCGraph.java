/*
 * Builds a tree of program counters from recorded call paths. Each addPath call walks or extends
 * one branch below this node and adds the path's weight to usedCount on every node it passes. It
 * also flags the nodes where paths end and attaches line numbers, whose top bit marks a line where
 * a path ended. Trees can be merged with unionWith, deep-copied with clone, turned inside out with
 * computeInvertedGraph, ordered with sort, or collapsed into one node per pc with flaten. A
 * decoded node is usable only after finishDecoding has rebuilt the counts from the array lengths.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Hashtable;
import netscape.util.Sort;
import netscape.util.Vector;

public class PCGraph implements Codable, Cloneable, netscape.util.Comparable {

    int pc;
    /**
     * Sum of every step added through this node, so a node's count minus its children's counts is
     * the weight of paths that end exactly here.
     */
    int usedCount;
    /**
     * Only the first calleesCount slots of callees hold children; maxCalleesCount is the array's
     * capacity, kept in step by grow, setCallees and finishDecoding.
     */
    int calleesCount;
    int maxCalleesCount;
    PCGraph callees[];
    /**
     * Set when an added path ends on this node or is flagged there; the add and union methods only
     * ever set it, never clear it.
     */
    boolean isTerminator;

    /**
     * Each entry is a line number whose top bit, when set, marks a line where a path ended. Only
     * the first lineNumberCount entries are valid, and they may hold duplicates until
     * uniqueLineNumbers runs.
     */
    int lineNumbers[];
    int lineNumberCount;
    int lineNumberMaxCount;

    public PCGraph() {
        this(0);
    }

    public PCGraph(int pc) {
        this.pc = pc;
        calleesCount         = 0;
        maxCalleesCount      = 0;
        isTerminator         = false;
    }

    /**
     * Overloads without a start index treat the whole array as one path of weight 1 with no
     * terminator flags, so the path's last node is marked as an end.
     */
    public void addPath(int path[], int length)
	{
	addPath(path, 0, length, 1, (boolean[])null,(int[]) null);
	}
	
    public void addPath(int path[], int lineNums[], int length)
	{
	addPath(path, 0, length, 1, (boolean[])null, lineNums);
	}

    public void addInvertedPath(int path[], int start,int length,int step, boolean[] terminators)
	{
	addInvertedPath(path,start,length,step,terminators, (int[])null);
	}

    public void addPath(int path[],int start,int length,int step,boolean terminators[])
	{
	addPath(path,start,length,step,terminators,(int[]) null);
	}

    /**
     * Same as the forward addPath but walks path from its last element back to start, so here
     * length is a count, not an end index: path {3,5,8}, start 0, length 3 follows or creates 8,
     * then 5 under it, then 3, adding step to each and to this node.
     */
    public void addInvertedPath(int path[],int start,int length,int step,boolean terminators[],int lineNums[])
	{
	usedCount += step;
	int i = start + length - 1;
	// try to find the last pc in the route amongst existing callees
	for (int calleeIdx=0; calleeIdx<calleesCount; calleeIdx++) {
	    // wasTerminator only decides the flag bit on the stored line number; isTerminator itself
	    // comes from the terminators array, or from reaching the end of the range when terminators
	    // is null.
	    boolean wasTerminator = false;
	    if (callees[calleeIdx].pc == path[i]) { // existing callee
		if (terminators != null && terminators[i]){
		    callees[calleeIdx].isTerminator = true;
		    wasTerminator = true;
		} else if (i-1 < start) // built the path leading to it, mark it as a terminator
		    wasTerminator = true; 
		if (lineNums != null && lineNums[i] != 0)
		    callees[calleeIdx].addLineNumber(lineNums[i],wasTerminator);
		i--; // decrement i, and continue down this route if there is more to add
		if (i >= start)
		    callees[calleeIdx].addInvertedPath(path,start,i-start+1,step,terminators,lineNums);
		else {
		    // At the end of the range there is no recursive call to add step, so it is added here;
		    // every node on the route thus gains step exactly once.
		    callees[calleeIdx].usedCount += step;
		    if (terminators == null)
			callees[calleeIdx].isTerminator = true;
		}
		// Matching stops at the first child with that pc, which keeps one child per pc as long as
		// only these methods add children.
		return;
	    }
	}

	// must have a new callee, add it to self and return
	if (calleesCount == maxCalleesCount)
	    grow();

	boolean wasTerminator = false;
	callees[calleesCount] = new PCGraph(path[i]);

	if (terminators!= null && terminators[i]){
	    callees[calleesCount].isTerminator = true;
	    wasTerminator = true;
	} else if (i-1 < start) // built the path leading to it, mark it as a terminator
	    wasTerminator = true;
	
	if (lineNums != null && lineNums[i] != 0) 
	    callees[calleesCount].addLineNumber(lineNums[i],wasTerminator);
	
	calleesCount++;
	i--;
	if (i>=start)
	    callees[calleesCount-1].addInvertedPath(path,start,i-start+1,step,terminators,lineNums);
	else {
	    callees[calleesCount-1].usedCount += step;
	    if (terminators == null)
		callees[calleesCount-1].isTerminator = true;
	}
	}

    // the path starts as the root of the graph. Do NOT include it in the 'path' array
    public void addPath(int path[], int start,int length,int step,boolean terminators[],int lineNums[]) {
	// Here length is the exclusive end index: elements start through length-1 are added. Example:
	// path {5,7}, start 0, length 2, step 1, no flags adds 1 to this node, follows or creates
	// child 5 (+1) and its child 7 (+1), and marks 7 as an end because the route stops there.
	usedCount += step;
	// try to find the first pc in the route amongst the callees
	for (int calleeIdx=0; calleeIdx<calleesCount; calleeIdx++) {
	    boolean wasTerminator = false;
	    if (callees[calleeIdx].pc == path[start]) { // existing callee
		// The line number gets the top bit when this element is flagged or is the last one of the
		// path.
		if (terminators != null && terminators[start]) {
		    callees[calleeIdx].isTerminator = true;
		    wasTerminator = true;
		} else if (start + 1 >= length) // reached end without a terminator
		    wasTerminator = true;

		if (lineNums != null && lineNums[start] != 0)
		    callees[calleeIdx].addLineNumber(lineNums[start],wasTerminator);
			
		start++; // increment start, and continue down this route if there is more to add
		if (start < length)
		    callees[calleeIdx].addPath(path,start,length,step,terminators,lineNums);
		else {
		    callees[calleeIdx].usedCount += step;
		    if (terminators == null) // reached end without a terminator
			callees[calleeIdx].isTerminator = true;
		}
		return;
	    }
	}
	// must have a new callee, add it to self and return
	if (calleesCount == maxCalleesCount)
	    grow();

	boolean wasTerminator = false;

	callees[calleesCount] = new PCGraph(path[start]);
	if (terminators != null && terminators[start]) {
	    callees[calleesCount].isTerminator = true;
	    wasTerminator = true;
	} else if (start+1 >= length)
	    wasTerminator = true;

	if (lineNums != null && lineNums[start] != 0)
	    callees[calleesCount].addLineNumber(lineNums[start],wasTerminator);

	calleesCount++;
	start++;
	if (start < length)
	    callees[calleesCount-1].addPath(path,start,length,step,terminators,lineNums);
	else {
	    callees[calleesCount-1].usedCount += step;
	    if (terminators == null) // reached end without a terminator
		callees[calleesCount-1].isTerminator = true;
	}
    }

    // the path starts in the root of the graph. Do NOT include it in the 'path' array
    public void addPath(int path[],int start,int length,int step,boolean terminators[],int lineNums[][]) {
	// Variant used by computeInvertedGraph: each element carries a whole array of raw line
	// numbers, flag bits kept, merged without exact repeats, and wasTerminator is not used, so the
	// flags come only from the source arrays.
	usedCount += step;
	// try to find the first pc in the route amongst the callees
	for (int calleeIdx=0; calleeIdx<calleesCount; calleeIdx++) {
	    if (callees[calleeIdx].pc == path[start]) { // existing pathFragment
		if (terminators != null && terminators[start])
		    callees[calleeIdx].isTerminator = true;

		// Null entries are skipped, as _lineNumbersArray gives null for a node without line
		// numbers.
		if (lineNums != null && lineNums[start] != null)
		    callees[calleeIdx].addLineNumbers(lineNums[start]);
			
		start++; // increment start, and continue down this route if there is more to add
		if (start < length)
		    callees[calleeIdx].addPath(path,start,length,step,terminators,lineNums);
		else {
		    callees[calleeIdx].usedCount += step;
		    if (terminators == null) // reached end without a terminator
			callees[calleeIdx].isTerminator = true;
		}
		return;
	    }
	}
	// must have a new pathFragment, add it to self and return
	if (calleesCount == maxCalleesCount)
	    grow();

	callees[calleesCount] = new PCGraph(path[start]);
	if (terminators != null && terminators[start])
	    callees[calleesCount].isTerminator = true;

	if (lineNums != null && lineNums[start] != null)
	    callees[calleesCount].addLineNumbers(lineNums[start]);

	calleesCount++;
	start++;
	if (start < length)
	    callees[calleesCount-1].addPath(path,start,length,step,terminators,lineNums);
	else {
	    callees[calleesCount-1].usedCount += step;
	    if (terminators == null) // reached end without a terminator
		callees[calleesCount-1].isTerminator = true;
	}
    }

    void grow()
    {
	// Capacity goes 0, 4, 12, 28: the +2 lets the first call work from an empty array, and
	// existing children are copied over.
	maxCalleesCount  = (maxCalleesCount + 2) * 2;
	PCGraph callees2[] = new PCGraph[maxCalleesCount];
	if (calleesCount > 0)
	    System.arraycopy(callees, 0, callees2, 0, calleesCount);
	callees = callees2;
    }

    void addLineNumber(int lineNumber, boolean isTerminators) {
	// When full, duplicates are squeezed out first so the array only grows if compaction freed
	// nothing; capacity then starts at 32 and doubles.
	if (lineNumberCount == lineNumberMaxCount) {
	    // try to reduce the size before growing...
	    uniqueLineNumbers();
	    // if the call above didn't reduce the size, grow...
	    if (lineNumberCount == lineNumberMaxCount) {
		if (lineNumberMaxCount == 0) {
		    lineNumberMaxCount = 32;
		} else {
		    lineNumberMaxCount = lineNumberMaxCount * 2;
		}
		int lineNumbers2[] = new int[lineNumberMaxCount];
		if (lineNumberCount > 0)
		    System.arraycopy(lineNumbers, 0, lineNumbers2, 0, lineNumberCount);
		lineNumbers = lineNumbers2;
	    }
	}

	// The top bit marks a line where a path ended; readers strip it with the 0x7FFFFFFF mask.
	if (isTerminators)
	    lineNumbers[lineNumberCount++] = (lineNumber | 0x80000000);
	else
	    lineNumbers[lineNumberCount++] = lineNumber;
    }

    /**
     * Compares raw values, so a plain 10 and a flagged 10 count as different and both can be
     * stored; uniqueLineNumbers later folds them together.
     */
    boolean knowsLineNumber(int lineNumber) {
	for (int i=0; i<lineNumberCount; i++)
	    if (lineNumbers[i] == lineNumber) return true;
	return false;
    }

    void addLineNumbers(int newLineNumbers[]) {
	// Each value is stored as given, so a flag bit already set in the source array is kept.
	for (int i=0; i<newLineNumbers.length; i++)
	    if (!knowsLineNumber(newLineNumbers[i]))
		addLineNumber(newLineNumbers[i],false);
    }

    public int lineNumberCount() {
	return lineNumberCount;
    }

    public int lineNumberAtIndex(int i) {
	// Returns the line number with its end flag removed; i must be below lineNumberCount.
	return lineNumbers[i] & 0x7FFFFFFF;
    }

    /**
     * Unlike lineNumbersArray, returns raw values with flag bits. When the array is exactly full
     * it returns the internal array itself, so callers must not modify it; null when empty.
     */
    public int[] _lineNumbersArray() {
	int ret [] = null;
	if (lineNumberCount == 0)
	    ret = null;
	else if (lineNumberCount == lineNumberMaxCount)
	    ret = lineNumbers;
	else {
	    ret = new int[lineNumberCount];
	    System.arraycopy(lineNumbers,0,ret,0,lineNumberCount);
	}
	return ret;
    }

    public int[] lineNumbersArray() {
	int ret [] = null;
	if (lineNumberCount != 0) {
	    // A fresh copy with every end flag cleared, or null when there are no line numbers.
	    ret = new int[lineNumberCount];
	    System.arraycopy(lineNumbers,0,ret,0,lineNumberCount);
	    for (int i=0; i<lineNumberCount; i++) {
		ret[i] &= 0x7FFFFFFF;
	    }
	}
	return ret;
    }

    public int[] terminatorLineNumbersArray() {
	int ret [] = null;
	if (lineNumberCount != 0) {
	    // Two passes: count the flagged entries to size the result, then copy them with the flag
	    // cleared; null when none are flagged.
	    int count = 0;
	    for (int i=0; i<lineNumberCount; i++) {
		if ((lineNumbers[i] & 0x80000000) == Integer.MIN_VALUE)
		    count++;				   
	    }
	    if (count == 0)
		return null;
	    int idx = 0;
	    ret = new int[count];
	    for (int i=0; i<lineNumberCount; i++) {
		if ((lineNumbers[i] & 0x80000000) == Integer.MIN_VALUE)
		    ret[idx++] = lineNumbers[i] & 0x7FFFFFFF;
	    }
	}
	return ret;
    }

    public boolean isTerminator() {
        return isTerminator;
    }

    public boolean isLeaf() {
	if (calleesCount != 0)
	    return false;
	return true;
    }

    public int pc() {
        return pc;
    }
	
    public int usedCount() {
        return usedCount;
    }

    public void setCallees(PCGraph children[]) {
        // Adopts the given array as is, with every slot counted as a child, so it must hold no
        // null entries: the other methods read callees[i].pc for every counted slot.
        callees = children;
        if (callees != null)
            maxCalleesCount = calleesCount = callees.length;
        else
            maxCalleesCount = calleesCount = 0;
    }

    /**
     * Returns the internal array when it is full, otherwise a trimmed copy, and null for a node
     * that never had callees.
     */
    public PCGraph[] callees() {
        if (maxCalleesCount == calleesCount) return callees;
        if (calleesCount > 0) {
            PCGraph ret[] = new PCGraph[calleesCount];
            System.arraycopy(callees, 0, ret, 0, calleesCount);
            return ret;
        }
        return new PCGraph[0];
    }

    public int calleesCount() { return calleesCount; }

    public PCGraph calleeAtIndex(int i) { return callees[i]; }

    public Object clone()
    {
        // Deep copy: every child is cloned recursively, and the copy's callee and line-number
        // arrays are trimmed to their counts, so the copy shares no arrays with this node.
        PCGraph newFrag = new PCGraph(pc);
	newFrag.usedCount = usedCount;
	if (calleesCount > 0) {
	    newFrag.callees = new PCGraph[calleesCount];
	    for (int i=0; i<calleesCount; i++)
		newFrag.callees[i] = (PCGraph)callees[i].clone();
	    newFrag.calleesCount = newFrag.maxCalleesCount = calleesCount;
	}
	if (lineNumberCount > 0) {
	    newFrag.lineNumbers = new int[lineNumberCount];
	    System.arraycopy(lineNumbers,0,newFrag.lineNumbers,0,lineNumberCount);
	    newFrag.lineNumberCount = newFrag.lineNumberMaxCount = lineNumberCount;
	}
	newFrag.isTerminator = isTerminator;
	return newFrag;
    }

    public void unionWith(PCGraph start)
    {
        // Merges start into this node: counts add up, the end flag is ORed in, children with a
        // matching pc are merged recursively and the rest are cloned in, so no node of start is
        // shared.
        if (pc != start.pc())
            throw new Error("attempt to union with a graph that has a different root");

	if (start.isTerminator())
	    isTerminator = true;

	usedCount += start.usedCount;

        boolean newCalleeIsNew;
        for (int i = 0, n_counts = start.calleesCount; i < n_counts; i++) {
            newCalleeIsNew = true;
	    PCGraph added = start.callees[i];
	    for (int j = 0, ncs = calleesCount; j < ncs; j++) {
		if (callees[j].pc == added.pc) {
		    callees[j].unionWith(added);
		    newCalleeIsNew = false;
		    break;
		}
	    }
            if (newCalleeIsNew) {
                if (calleesCount == maxCalleesCount)
                    grow();
                callees[calleesCount++] = (PCGraph) added.clone();
            }
        }
	// Line numbers are appended raw, flags kept, and may repeat existing ones until
	// uniqueLineNumbers runs.
	int n = start.lineNumberCount;
	for (int i=0; i<n; i++)
	    addLineNumber(start.lineNumbers[i],false);
    }

    // gets rid of duplicates and marks line numbers as terminators if they happen too
    public void uniqueLineNumbers() {
	if (lineNumberCount <= 0) {
	    return;
	}
	// The new array keeps the old capacity, so freed slots become room for addLineNumber. Example:
	// {10, 10|flag, 12, 12} gives {10|flag, 12}: the flagged 10 sets the flag on the kept plain
	// 10, and the repeat of 12 is dropped.
	int uniqueLineNumbers[] = new int[lineNumberMaxCount];
	int uniqCount = 0;
	int origNumber;
	boolean unique;
	for (int i=0; i<lineNumberCount; i++) {
	    origNumber = lineNumbers[i];
	    unique = true;
	    // The three tests catch an exact repeat, a flagged copy of a plain entry (which upgrades
	    // that entry) and a plain copy of a flagged entry; any match ends the scan.
	    for (int j=0; j<uniqCount; j++) {
		if (uniqueLineNumbers[j] == origNumber)
		    unique = false;
		else if (uniqueLineNumbers[j] == (origNumber & 0x7FFFFFFF)) {
		    unique = false;
		    uniqueLineNumbers[j] |= 0x80000000;
		} else if (uniqueLineNumbers[j] == (origNumber | 0x80000000))
		    unique = false;
		else
		    continue;
		break;
	    }
	    if (unique)
		uniqueLineNumbers[uniqCount++] = origNumber;
	}
	lineNumberCount = uniqCount;
	lineNumbers = uniqueLineNumbers;
    }

    /**
     * Keys under which encode and decode store each field; changing one stops data written under
     * the old key from being read back.
     */
    public static final String PC_KEY         = "pc";
    public static final String USED_COUNT_KEY = "uck";
    public static final String CALLEES_KEY    = "ca";
    public static final String IS_TERMINATOR_KEY    = "te";
    public static final String LINE_NUMBERS_KEY = "lnk";

    public void describeClassInfo(ClassInfo info)
    {
        info.addClass("intuitive.msg.PCGraph", 1);
        info.addField(PC_KEY,         (byte) 8);
        info.addField(USED_COUNT_KEY, (byte) 8);
        info.addField(CALLEES_KEY,    (byte) 19);
        info.addField(IS_TERMINATOR_KEY,    (byte) 0);
        info.addField(LINE_NUMBERS_KEY,    (byte) 9);
    }

    public void encode(Encoder encoder) throws CodingException
    {
        // Children are written only when present, and line numbers are compacted in place before
        // writing, so encoding changes this node.
        encoder.encodeInt(PC_KEY, pc);
        encoder.encodeInt(USED_COUNT_KEY, usedCount);
        if (calleesCount > 0)
            encoder.encodeObjectArray(CALLEES_KEY, callees,0,calleesCount);
        encoder.encodeBoolean(IS_TERMINATOR_KEY, isTerminator);
	if (lineNumberCount > 0) {
	    uniqueLineNumbers();
	    encoder.encodeIntArray(LINE_NUMBERS_KEY, lineNumbers,0,lineNumberCount);
	}
    }

    public void decode(Decoder decoder) throws CodingException
    {
        // Counts are not restored here; finishDecoding must run after decode before any method
        // reads calleesCount or lineNumberCount.
        pc = decoder.decodeInt(PC_KEY);
        usedCount = decoder.decodeInt(USED_COUNT_KEY);

        Object[] decodedCallees = decoder.decodeObjectArray(CALLEES_KEY);
	if (decodedCallees != null && decodedCallees.length > 0) {
	    callees = new PCGraph[decodedCallees.length];
	    for (int i=0, n=decodedCallees.length; i < n; i++)
		callees[i] = (PCGraph)decodedCallees[i];
	} else callees = null;

        isTerminator = decoder.decodeBoolean(IS_TERMINATOR_KEY);
	lineNumbers = decoder.decodeIntArray(LINE_NUMBERS_KEY);
    }

    public void finishDecoding()
    {
        // Both arrays come back exactly sized, so each count equals its capacity.
        if (callees != null)
            maxCalleesCount = calleesCount = callees.length;
        else
            calleesCount = maxCalleesCount = 0;
	if (lineNumbers != null)
	    lineNumberMaxCount = lineNumberCount = lineNumbers.length;
	else
	    lineNumberMaxCount = lineNumberCount = 0;
    }

    public String toString()
    {
        // Recurses over the whole subtree, nesting each child's text inside braces; a node whose
        // array exists but holds no children prints an empty pair of braces.
        StringBuffer desc = new StringBuffer();
        desc.append("" + pc + " ac= " +  usedCount + " callees:{");
        if (callees != null) {
            for (int i = 0; i < calleesCount; i++)
                desc.append(callees[i].toString() + " ");
            desc.append("}");
        }
        else
            desc.append("none}");
        return desc.toString();
    }
	
    /*
     * Inverse probing stuff
     */

    public void computeInvertedGraph(PCGraph invertedGraph, Vector path)
    {
	// Depth-first walk in which path holds the ancestors from the top node down to this node's
	// parent. At each node marked as an end, the route is added to invertedGraph reversed,
	// starting at this node and ending at the top node.
	if (isTerminator) {
	    int newPath[] = new int[path.count() + 1];
	    boolean newTerminators[] = new boolean[path.count() + 1];
	    int newLineNumbers[][] = new int[path.count() + 1][];
	    // ac sums the children's counts, so usedCount - ac is the weight of paths ending here: a
	    // count of 10 with children of 3 and 4 adds the reversed route with step 3.
	    int ac = 0;
	    for (int i=0; i<calleesCount;i++) {
		ac += callees[i].usedCount;
	    }
	    int i = 0;
	    newPath[i] = pc;
	    newTerminators[i] = isTerminator;
	    newLineNumbers[i++] = _lineNumbersArray();
	    // Walks the ancestor stack from nearest to farthest, so the reversed route reads from the
	    // end node back to the top.
	    for (int j=path.count()-1; j >= 0; j--) {
		PCGraph pcg = (PCGraph)path.elementAt(j);
		newPath[i] = pcg.pc;
		newTerminators[i] = pcg.isTerminator;
		newLineNumbers[i++] = pcg._lineNumbersArray();
	    }		
	    // Line-number arrays are passed raw from _lineNumbersArray and may be this tree's internal
	    // arrays; the receiving addPath copies their values into its own nodes.
	    invertedGraph.addPath(newPath,0,newPath.length,usedCount-ac,newTerminators,newLineNumbers);
	}
	if (callees != null && calleesCount > 0) {
	    // Push before visiting the children and pop after, so path always matches the current
	    // route down the tree.
	    path.addElement(this);
	    for (int i=0; i<calleesCount;i++)
		callees[i].computeInvertedGraph(invertedGraph, path);
	    path.removeLastElement();
	}
    }

    public void computeInvertedGraph(PCGraph invertedGraph)
    {
	// invertedGraph acts as the root: its own pc is not added, and each reversed route starts
	// among its children.
	computeInvertedGraph(invertedGraph, new Vector());
    }

    public int compareTo(Object o) {
	// Orders by usedCount alone, ascending; pc and children are ignored, so nodes with equal
	// counts compare as 0.
	PCGraph g2 = (PCGraph)o;
	if (g2.usedCount == usedCount) return 0;
	if (usedCount < g2.usedCount) return -1;
	return 1;
    }


    public void sort() {
	// Sorts only the first calleesCount children with Sort, passing no companion array, then
	// repeats for every child, so the whole tree is ordered.
	if (calleesCount == 0) return;
	Object[] objs = null;
	Sort.sort(callees,objs,0,calleesCount,false);
	for (int i=0; i<calleesCount; i++) {
	    callees[i].sort();
	}
    }

    public PCGraph[] flaten()
    {
	// Collapses the tree into one childless node per pc, in the table's element order, or an empty
	// array when no node qualifies.
	Hashtable table = new Hashtable();
	flaten(table);
	Vector pcgs = table.elementsVector();
	if (pcgs.count() > 0) {
	    PCGraph[] ret = new PCGraph[pcgs.count()];
	    for (int i=0, n=pcgs.count(); i<n; i++) {
		ret[i] = (PCGraph)pcgs.elementAt(i);
	    }
	    return ret;
	} else {
	    return new PCGraph[0];
	}
    }

    public void flaten(Hashtable table)
    {
	// Each node adds its own share, usedCount minus its children's counts, to the table entry for
	// its pc. Only nodes with pc and usedCount above zero start with a count, and an entry is
	// stored only when that share is positive. Example: two nodes for pc 7 with shares 2 and 3
	// give one entry with usedCount 5, both nodes' line numbers, and the end flag of the node that
	// first stored it.
	PCGraph x = null;
	Integer key = null;
	boolean isNew = false;
	int thisAc = 0;

	if (pc > 0 && usedCount > 0) {
	    key = new Integer(pc);
	    x = (PCGraph)table.get(key);
	    if (x == null) {
		x = new PCGraph(pc);
		isNew = true;
		x.isTerminator = isTerminator;
	    }
	    thisAc = usedCount;
	}

	// Children are flattened first, even when this node itself does not qualify.
	for (int i=0; i<calleesCount;i++) {
	    callees[i].flaten(table);
	    thisAc -= callees[i].usedCount();
	}	
	if (thisAc > 0) {
	    x.usedCount += thisAc;
	    // Line numbers go in raw, so end flags are kept in the flat node.
	    int lns[] = this._lineNumbersArray();
	    if (lns != null) x.addLineNumbers(lns);
	    if (isNew) table.put(key,x);
	} 
    }
}
