package intuitive.optit.profiler;

import intuitive.msg.PNode;
import intuitive.optit.DataEncoder;
import intuitive.optit.GenericExtracter;
import intuitive.optit.OptItUtil;
import intuitive.optit.TableExtracter;
import intuitive.optit.TableExtracterDataSource;
import intuitive.optit.TreeExtracter;
import intuitive.optit.TreeExtracterDataSource;
import intuitive.table.TableView;
import intuitive.table.TreeView;

import java.io.IOException;

import netscape.util.Vector;

/**
 * This class is meant for extracting a tree or a table.
 * It differs from the Display Profiler Renderer which does its own render and
 * doesn't make use of the TreeView, tableView..
 *
 * It acts as data source for both the table and the tree extracter.
 */
class DProfilerDisplayExtracter extends GenericExtracter
                            implements TableExtracterDataSource, TreeExtracterDataSource  {
DProfilerDisplay profilerDisplay;
int mode;
/**
 * Only the first prepareData call scans every flat root; later calls recheck just the hot spots
 * still waiting for a name.
 */
boolean firstTime = true;
Vector missingRep;

static final int BACKTRACE_MODE = 0;
static final int HOTSPOT_MODE = 1;
static final int BOTH_MODE = 2;

public DProfilerDisplayExtracter(DProfilerDisplay profilerDisplay, int mode)  {
	this.profilerDisplay = profilerDisplay;
	this.mode = mode;
}

/**
 * If mode != BACKTRACE_MODE, we are extracting the flatRoots of the display profiler
 * which are (at the end) HotSpots objects.
 * HotSpot's names are fetched asynchronously (ObjectFetcher). So when we ask the hotSpot object
 * for its name, it may not be present. If it is not present, we ask it to fetch its name in this method.
 * @return true if the extraction is allowed, false if it must be delayed.
 */
public boolean prepareData ()  {
// we need to "fetch" all hotspot's names.
	if (mode == BACKTRACE_MODE) {
		return true;
	}
	else if (firstTime) {
		// Holds the hot spots whose names were requested; extraction is held back until this list
		// is empty.
		missingRep = new Vector();
		int i= 0, s = profilerDisplay.flatRoots.length;
		for (; i < s; i++) {
			// Outside backtrace mode every flat root is cast to HotSpot, so flatRoots must hold
			// only HotSpot objects.
			HotSpot tmpHotSpot=(HotSpot)profilerDisplay.flatRoots[i];
			if (!tmpHotSpot.hasName()) {
				tmpHotSpot.fetchName(profilerDisplay, "hotSpotUpdated");
				missingRep.addElement(tmpHotSpot);
			}
		}
		firstTime = false;
	}
	else {
		int i =0, s = missingRep.count();
		for (; i < s; i++) {
			HotSpot tmpHotSpot = (HotSpot)missingRep.elementAt(i);
			if (!tmpHotSpot.hasName()) {
				// A name still missing is requested again on each call until it arrives.
				tmpHotSpot.fetchName(profilerDisplay, "hotSpotUpdated");
			}
			else {
			 	// Removing an element shifts the later ones down, so i and s both step back and
			 	// the element now at slot i is still visited.
			 	missingRep.removeElementAt(i);
			 	s--;
			 	i--;
			 }
		}
	}
	if (missingRep.count() == 0) {
		return true;
	}
	else return false;
}
public void encodeDataImplementation(DataEncoder encoder)  {
	try {
	switch(mode) {
		case BACKTRACE_MODE:
			(new TreeExtracter(this)).encodeDataImplementation(encoder);
			break;
		case HOTSPOT_MODE:
			(new TableExtracter(this)).encodeDataImplementation(encoder);
			break;
		case BOTH_MODE:
			TreeExtracter backtraceExtracter = new TreeExtracter(this);
			TableExtracter hotspotExtracter = new TableExtracter(this);
			// Both mode writes the backtrace tree first and then the hot spot table, each under
			// its own level 4 title.
			encoder.appendTitle("Backtrace", 4);
			backtraceExtracter.encodeDataImplementation(encoder);
			encoder.appendTitle("Hot spots", 4);
			hotspotExtracter.encodeDataImplementation(encoder);
			break;
		// An unknown mode writes nothing.
		default:
			break;
	}
	} catch (IOException e) { reportError(""+e); }
}

public TableView tableView(TableExtracter tableExtracter)  {
	return profilerDisplay.hotSpots;
}
public String imageAtIndex(TableExtracter tableExtracter, int i, Object obj)  {
	// Table cells never carry an image.
	return "";
}
public String stringAtIndex(TableExtracter tableExtracter, int row, Object obj)  {
	return (String) profilerDisplay.dataForRow(profilerDisplay.hotSpots, row, obj);
}

public TreeView treeView(TreeExtracter treeExtracter)  {
	return profilerDisplay.currentBacktraceView();
}
public String stringForObject(Object obj)  {
	String tmpString;
	if (obj instanceof PNode) {
		PNode tmpNode = (PNode) obj;
		String tmpPctString;
		String tmpTimeString;
		tmpPctString= OptItUtil.percentageString(tmpNode.totalTime(), profilerDisplay.profileDuration);
		tmpTimeString= OptItUtil.stringForTime(tmpNode.totalTime(), (profilerDisplay.currentPrecision == 1));
		// Profiler type 0 leaves out the invocation count, and its percent sign has no leading
		// space, unlike the other types.
		if (profilerDisplay.currentProfilerType ==  0) {
			tmpString=tmpPctString+"% - "+tmpTimeString+ " - "+tmpNode.label()+"()";
		}
		else
		{
			tmpString=tmpPctString+" % - "+tmpTimeString+ " - "+tmpNode.invocationCount()+" inv. - "+tmpNode.label()+"()";
		}
		// The source location is added only in line precision, when the line number is known (not
		// -1) and a source name exists.
		if (!profilerDisplay.currentMethodPrecision && (tmpNode.firstLineNumber() != -1) && (tmpNode.sourceName() != null))
			tmpString += " ("+tmpNode.sourceName()+":"+tmpNode.firstLineNumber()+")";
	}
	else if (obj instanceof ProfilerDisplay) {
		tmpString=((ProfilerDisplay)obj).title();
	}
	else if (obj instanceof String) {
		tmpString=(String)obj;
	}
	else {
		// Any other object gets this fixed text.
		tmpString="Unknown stuff";
	}
	return tmpString;
}
}
