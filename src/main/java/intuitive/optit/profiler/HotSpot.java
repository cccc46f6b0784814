/*
 * Holds one method's profiling figures plus a name filled in later by the ObjectFetcher, and
 * orders hot spots by a class-wide sort property. Sorting by name goes through fetchName, so
 * comparing entries whose names are missing queues fetches and compares placeholder text until the
 * names arrive.
 */
package intuitive.optit.profiler;

import netscape.application.Target;

// It implements comparable for the purpose of sorting
public class HotSpot implements netscape.util.Comparable
{
public int methodID;
public int invocationCount;
public long innerTime;
// This is filled asynchronously by the ObjectFetcher
String methodName;
String className;
String sourceName;
int firstLineNumber;
int lastLineNumber;
static public final int NAME = 0;
static public final int TIME = 1;
static public final int INVOCATION_COUNT = 2;
/**
 * Static, so changing it changes the ordering of every HotSpot at once.
 */
static int sortingProperty = TIME;
// used by compareTo when fetching names
static Target fetchedNameTarget = null;
static String fetchedNameCommand = null;
static public void setSortingProperty(int sortingProperty_){ sortingProperty = sortingProperty_; };
static public void setFetchedNameTarget(Target fetchedNameTarget_) { fetchedNameTarget = fetchedNameTarget_; };
static public void setFetchedNameCommand(String fetchedNameCommand_) { fetchedNameCommand = fetchedNameCommand_; };
public HotSpot( int methodID_, int invocationCount_, long innerTime_)
{
	methodID = methodID_;
	invocationCount = invocationCount_;
	innerTime = innerTime_;
}
public int compareTo(Object object2)
{
HotSpot hotSpot2 = (HotSpot)object2;
	switch (sortingProperty)
	{
	case NAME:
		int tmpRet;
		// The string comparison is inverted, so names order in descending lexical order while
		// count and time order ascending.
		tmpRet = fetchName(fetchedNameTarget, fetchedNameCommand).compareTo(hotSpot2.fetchName(fetchedNameTarget, fetchedNameCommand));
		if (tmpRet > 0) return -1;
		if (tmpRet < 0) return 1;
		return 0;
	case INVOCATION_COUNT:
		if (invocationCount > hotSpot2.invocationCount) return 1;
		if (invocationCount == hotSpot2.invocationCount) return 0;
		return -1;
	case TIME:
		if (innerTime > hotSpot2.innerTime ) return 1;
		if (innerTime == hotSpot2.innerTime) return 0;
		return -1;
	default:
		return 0;
	}
}
// if methodName is still null, we ask the ObjectFetcher to fetch the name.
public String fetchName(Target fetchTarget, String fetchCommand)
{
	if (methodName == null)
	{
 		// Each call made while the name is still missing asks the fetcher again; the placeholder
 		// text is returned meanwhile.
 		ObjectFetcher.sharedInstance().fetchHotSpotName(this, fetchTarget, fetchCommand);
		return "Expecting...";
	}
	else
		return methodName;
}

public boolean hasName()
{
	if (methodName == null) return false;
	else return true;
}

// It actually returns the number of invocations
public int getHotLineNumber() { return invocationCount; }
}
