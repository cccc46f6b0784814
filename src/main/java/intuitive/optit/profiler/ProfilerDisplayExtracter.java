/*
 * Exports a profiler display as a backtrace tree, a hot spot table, or both, and serves as data
 * source for the tree and table extracters. Before encoding, prepareData asks the profiled process
 * for descriptions of the PCs it lacks. It reports ready only once every missing description has
 * arrived. Row and node strings then come from the process and from the display's sample totals.
 */
package intuitive.optit.profiler;

import intuitive.msg.PCGraph;
import intuitive.optit.DataEncoder;
import intuitive.optit.GenericExtracter;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.TableExtracter;
import intuitive.optit.TableExtracterDataSource;
import intuitive.optit.TreeExtracter;
import intuitive.optit.TreeExtracterDataSource;
import intuitive.table.TableView;
import intuitive.table.TreeView;

import java.io.IOException;

import netscape.application.Application;
import netscape.util.Vector;

class ProfilerDisplayExtracter extends GenericExtracter
    implements TableExtracterDataSource, TreeExtracterDataSource {
    
    ProfilerDisplay profilerDisplay;
    int mode;
    /**
     * True until the first prepareData call, which collects missing PCs; later calls only recheck
     * the ones collected.
     */
    boolean shouldFetchStringRep=true;
    /**
     * PCGraph nodes whose PC had no description when they were collected.
     */
    Vector missingPCRep;

    static final int BACKTRACE_MODE=0;
    static final int HOTSPOT_MODE=1;
    static final int BOTH_MODE=2;
    
    public ProfilerDisplayExtracter(ProfilerDisplay pd, int m) {
	profilerDisplay = pd;
	missingPCRep = new Vector();
	mode = m;
    }
    
    public boolean prepareData() {
	int i,c;
	ProfilerProcess vmp;
	
	if(shouldFetchStringRep == false) {
	    vmp = profilerDisplay.vmp;
	    // After a removal, c and i both step back so that the element shifted into slot i is
	    // checked. Example: with [A, B] and A now described, index 0 is removed, c becomes 1, i
	    // becomes 0, and B is tested next.
	    for(i=0, c=missingPCRep.count(); i<c; i++) {
		if(vmp.hasDescriptionForPC(((PCGraph)missingPCRep.elementAt(i)).pc())) {
		    missingPCRep.removeElementAt(i);
		    c--;
		    i--;
		}
	    }
	} else {
	    // mode chooses what is collected: backtrace roots in backtrace and both modes, flat roots
	    // in hot spot and both modes.
	    PCGraph roots[] = (PCGraph[])profilerDisplay.roots;
		if(mode == BACKTRACE_MODE || mode == BOTH_MODE) {
		validatePCS(roots);
	    }
			if(mode == HOTSPOT_MODE || mode == BOTH_MODE) {
		validateFlatRoots((PCGraph[])profilerDisplay.flatRoots);
	    }
	    shouldFetchStringRep = false;
	}
	if(missingPCRep.count() == 0)
	    return true;
	else
	    return false;
    }
    
    
    public void encodeDataImplementation(DataEncoder encoder) {
		try {
			switch(mode) {
			case BACKTRACE_MODE: {
				TreeExtracter te=new TreeExtracter(this);
				
				te.encodeDataImplementation(encoder);
				break;
			}
			case HOTSPOT_MODE: {
				TableExtracter te2=new TableExtracter(this);
				te2.encodeDataImplementation(encoder);
				break;
			}
			case BOTH_MODE: {
				TreeExtracter te3=new TreeExtracter(this);
				TableExtracter te4=new TableExtracter(this);
				encoder.appendTitle("Backtrace", 4);
				te3.encodeDataImplementation(encoder);
				encoder.appendTitle("Hot spots", 4);
				te4.encodeDataImplementation(encoder);
				break;
			}
			}
		} catch(IOException e) {
			// IO failures are reported, not thrown; in both mode, a failure in the tree exits the
			// switch before the table is written.
			reportError(String.valueOf(e));
		}
    }
    
    /** 
     * Table extracter data source section
     */
    
    public TableView tableView(TableExtracter te) {
	return profilerDisplay.hotSpots;
    }
    
    public String imageAtIndex(TableExtracter te, int index, Object id) {
	return "";
    }
    
    /**
     * The Name column is built from the flat root at the same row index, as a method string or a
     * PC string according to the display's precision. Other columns come from the display's row
     * data.
     */
    public String stringAtIndex(TableExtracter te, int index, Object id) {
	if(id.equals("Name")) {
	    ProfilerProcess vmp = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
	    if(profilerDisplay.methodPrecision == true) {
		return vmp.stringRepresentationForMethod(((PCGraph)profilerDisplay.flatRoots[index]).pc());
	    } else {
		return vmp.stringRepresentationForPC(((PCGraph)profilerDisplay.flatRoots[index]).pc());
	    }
	} else
	    return (String)profilerDisplay.dataForRow(profilerDisplay.hotSpots, index, id);
    }
    
    /** 
     * Tree extracter data source section
     */
    public TreeView treeView(TreeExtracter te) {
	return profilerDisplay.currentBacktraceView();
    }
    
    public String stringForObject(Object obj) {
	String str;
	ProfilerProcess vmp=(ProfilerProcess)((OptIt)Application.application()).VMProcess();
	
	if(obj instanceof PCGraph) {
	    PCGraph frGr = (PCGraph)obj;
	    // The percentage is usedCount over the display's sample count, and the time is usedCount
	    // times the sampling period. Example: usedCount 25, sampleCount 200 and period 10 give
	    // percentageString(25, 200) and stringForTime(250).
	    String perc = OptItUtil.percentageString((long)frGr.usedCount(), (long)(int)profilerDisplay.sampleCount);
	    String time = OptItUtil.stringForTime(frGr.usedCount()*profilerDisplay.currentSamplingPeriod, false);
	    if(profilerDisplay.methodPrecision == true) {
		str = perc + " % - " + time + " " + vmp.stringRepresentationForMethod(frGr.pc());
	    } else {
		str = perc + " % - " + time + " " + vmp.stringRepresentationForPC(frGr.pc());
	    }
	} else if(obj instanceof ProfilerDisplay)
	    str = ((ProfilerDisplay)obj).title();
	else
	    str="Unknown stuff";
	return str;
    }
    
    
    /* Elements validation section */
    void validatePCS(PCGraph pcgs[]) {
	int i, len;
	ProfilerProcess vmp = (ProfilerProcess)profilerDisplay.vmp;
	PCGraph pcg;
	
	if(pcgs == null)
	    return;
	for(i=0, len=pcgs.length; i<len; i++) {
	    pcg = pcgs[i];
			if(vmp.hasDescriptionForPC(pcg.pc()) == false) {
		vmp.requestPCStringRepresentation(pcg.pc());
		missingPCRep.addElementIfAbsent(pcg);
	    }
			if(profilerDisplay.currentBacktraceView().nodeIsOpen(pcg)) {
				/* Should we only check open nodes ? */
				validatePCS(pcg.callees());
			}
    }
    }
    
    /**
     * Flat roots are checked at one level only, with no recursion into callees.
     */
    void validateFlatRoots(PCGraph pcgs[]) {
	int i, len;
	ProfilerProcess vmp = (ProfilerProcess)profilerDisplay.vmp;
	PCGraph pcg;
	
	if(pcgs == null)
	    return;
	
	for(i=0, len=pcgs.length; i<len; i++) {
	    pcg = pcgs[i];
	if(vmp.hasDescriptionForPC(pcg.pc()) == false) {
			vmp.requestPCStringRepresentation(pcg.pc());
		missingPCRep.addElementIfAbsent(pcg);
	} 
    }
	
    }
}
