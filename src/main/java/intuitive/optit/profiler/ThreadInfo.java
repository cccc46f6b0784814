/*
 * Node in a tree of thread groups and threads, built from name paths starting at a root node. A
 * node counts as a group as soon as it has a children vector, even an empty one. Leaves carry a
 * usage pattern of state/start/count triples, a busy coefficient and a sample period. profiledTime
 * turns the pattern into time, and busyestPath uses that time to find the path down to the busiest
 * leaf.
 */
package intuitive.optit.profiler;

import netscape.util.Vector;

class ThreadInfo implements netscape.util.Comparable
{
String name = "";
String strippedName;
Vector children;
int busyCoef;
int[] usagePattern;
int samplePeriod;

void setSamplePeriod(int p)
{
	samplePeriod = p;
}

void setUsagePattern(int[] p)
{
	usagePattern = p;
}

/**
 * Sums the sample counts of all ranges, or only of state-0 ranges when total is false, then scales
 * by samplePeriod. For example, triples {0,0,10, 1,10,5} with period 20 give 300 total and 200
 * busy.
 */
int profiledTime(boolean total)
{
	int	result = 0;
	
	if (usagePattern == null)
		return 0;
	
	int	rangeIndex;
	
	for (rangeIndex = 0;
		rangeIndex < usagePattern.length;
		rangeIndex += 3) {
		if ((total == true) || (usagePattern[rangeIndex] == 0))
		result += usagePattern[rangeIndex + 2];
	}
	
	result *= samplePeriod;
	return result;
}

int[] usagePattern()
{
	return usagePattern;
}

void setName(String str)
{
	name = str;
	strippedName = null;
}

/**
 * The result is cached until setName. It cuts the name at its last "0x", so "worker 0x1f" becomes
 * "worker " with the trailing space kept.
 */
String strippedName()
{
	if (strippedName == null) {
		int lastHex = name.lastIndexOf("0x");
		
		if (lastHex == -1)
			strippedName = name;
		else
			strippedName = name.substring(0, lastHex);
	}
	return strippedName;
}

String name()
{
	return name;
}

void setBusyCoef(int coef)
{
	busyCoef = coef;
}

int busyCoef()
{
	return busyCoef;
}

boolean isGroup()
{
	if (children == null)
		return false;
	else
		return true;
}

/**
 * Descends the path from levelIndex, reusing the first child whose full name matches and creating
 * missing nodes. It returns the node at the end of the path, or this node once the path is used
 * up.
 */
ThreadInfo addThreadWithPath(Vector path, int levelIndex)
{
	if (levelIndex == path.count())
		return this;
	
	String	rootName = (String) path.elementAt(levelIndex);
	
	if (children != null) {
		int count = children.count();

		for (int i = 0; i < count; i++) {
			if (((ThreadInfo) children.elementAt(i)).name().equals(rootName)) {
				return ((ThreadInfo) children.elementAt(i)).addThreadWithPath
					(path, levelIndex + 1);
			}
		}
	}
	if (children == null)
		children = new Vector();
	ThreadInfo c = new ThreadInfo();
	c.name = rootName;
	children.addElement(c);
	return c.addThreadWithPath(path, levelIndex + 1);
}

/**
 * Always appends a new child, even when a child with that name already exists.
 */
ThreadInfo addThread(String pathElement)
{
	if (children == null)
		children = new Vector();
	ThreadInfo c = new ThreadInfo();
	c.name = pathElement;
	children.addElement(c);
	return c;
}

Vector children()
{
	if (children == null) {
		// Returns a fresh empty vector, so changes made by the caller never turn a leaf into a
		// group.
		return new Vector();
	} else
		return children;
}

Vector busyestPath()
{
	BusyestPathHelper	helper = new BusyestPathHelper();

	computeBusyestPath(helper, new Vector());
	return helper.busyestPath();
}

void computeBusyestPath(BusyestPathHelper helper, Vector path)
{
	if ((children == null) || (children.count() == 0)) {
		// Only leaves compete. A leaf must strictly beat the current maximum and have at least 30
		// units of busy profiled time. The path holds its ancestors and this leaf only while
		// setMaxPath runs.
		if ((helper.max() < busyCoef()) && (profiledTime(false) >= 30)) {
			path.addElement(this);
			helper.setMaxPath(path, busyCoef());
			path.removeElement(this);
		}
		return;
	}
	
	path.addElement(this);
	for (int i = 0, count = children.count(); i < count; i++) {
		ThreadInfo	ti = (ThreadInfo) children.elementAt(i);
		
		ti.computeBusyestPath(helper, path);
	}
	path.removeElement(this);
}

public int compareTo(Object other)
{
	ThreadInfo otherInfo = (ThreadInfo) other;
	
	return name().compareTo(otherInfo.name());
}

/**
 * Orders children by name through compareTo, recursively down the whole subtree.
 */
public void sort()
{
	if (children != null) {
		children.sort(true);
		for (int i = 0, count = children.count(); i < count; i++) {
			ThreadInfo	ti = (ThreadInfo) children.elementAt(i);
			
			ti.sort();
		}
	}
}
}
