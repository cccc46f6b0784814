/*
 * Exports an allocation backtrace as a tree of allocating call paths, a table of allocating sites,
 * or both, depending on mode. The first prepareData call asks the profiler process for text for
 * every program counter that lacks a description and records those nodes. Each later call drops
 * the nodes whose descriptions have arrived, and it returns true only when none remain pending.
 * encodeDataImplementation writes titles and hands off to TreeExtracter and TableExtracter, which
 * call back into the data-source methods here for views and cell strings.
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

class AllocBacktraceExtracter extends GenericExtracter implements TableExtracterDataSource, TreeExtracterDataSource {
    AllocBacktrace allocBacktrace;
    int mode;
    /**
     * True until the first prepareData pass has issued its description requests. After that,
     * prepareData only polls.
     */
    boolean shouldFetchStringRep = true;
    /**
     * PCGraph nodes whose text has been requested but has not yet been received.
     */
    Vector missingPCRep = new Vector();

    static final int BACKTRACE_MODE = 0;
    static final int LOCATION_MODE = 1;
    static final int BOTH_MODE= 2;

    
 public AllocBacktraceExtracter(AllocBacktrace anAllocBacktrace,int aMode) 
{
    allocBacktrace = anAllocBacktrace;
    mode = aMode;
  }
 
 public boolean prepareData() 
 {
    if (!shouldFetchStringRep) {
        ProfilerProcess aVMP = allocBacktrace.vmp;
	int index,mpcCount = missingPCRep.count();
	PCGraph aMissingNode;
	for (index=0;index<mpcCount;index++) {
	    aMissingNode = (PCGraph)(missingPCRep.elementAt(index));
	    if (aVMP.hasDescriptionForPC(aMissingNode.pc())) {
		// Removing shifts later elements down, so index steps back and the count drops to avoid
		// skipping a node. For example, removing element 2 of 5 re-examines index 2 with 4
		// elements.
		missingPCRep.removeElementAt(index--);
		mpcCount--;
		}
	}
     }
 else {
            PCGraph[] roots = allocBacktrace.roots;
	    // BOTH_MODE requests text for both the tree nodes and the flat rows.
	    if (mode==BACKTRACE_MODE || mode==BOTH_MODE)
	    	    validatePCS(roots);
	    if (mode==LOCATION_MODE || mode==BOTH_MODE)
            	    validateFlatRoots(allocBacktrace.rows);
	    shouldFetchStringRep = false;
        }
    if (missingPCRep.count()==0)
	return true;
    return false;
  }

public void encodeDataImplementation(DataEncoder anEncoder)
{
    TreeExtracter aTreeExtracter;
    TableExtracter aTableExtracter;

    try
    {
    switch (mode) 
    {
    case BACKTRACE_MODE:
        anEncoder.appendTitle("Backtrace of code allocating "+ProfilerProcess.printableClassName(allocBacktrace.className),4);
	aTreeExtracter = new TreeExtracter(this);
	aTreeExtracter.encodeDataImplementation(anEncoder);
	break;
    case LOCATION_MODE:
	if (allocBacktrace.methodPrecision) anEncoder.appendTitle("Methods allocating instances of "+ProfilerProcess.printableClassName(allocBacktrace.className),4);
	else anEncoder.appendTitle("Lines allocating instances of "+ProfilerProcess.printableClassName(allocBacktrace.className),4);
        aTableExtracter = new TableExtracter(this);
	aTableExtracter.encodeDataImplementation(anEncoder);
	break;
    case BOTH_MODE:
	aTreeExtracter = new TreeExtracter(this);
	aTableExtracter = new TableExtracter(this);
        anEncoder.appendTitle("Backtrace of code allocating "+ProfilerProcess.printableClassName(allocBacktrace.className),4);
        aTreeExtracter.encodeDataImplementation(anEncoder);
	if (allocBacktrace.methodPrecision) anEncoder.appendTitle("Methods allocating instances of "+ProfilerProcess.printableClassName(allocBacktrace.className),4);
	else anEncoder.appendTitle("Lines allocating instances of "+ProfilerProcess.printableClassName(allocBacktrace.className),4);
	aTableExtracter.encodeDataImplementation(anEncoder);
	break;
    }
    }
    catch (IOException e) {reportError(""+e);}
}


//TABLE
public TableView tableView (TableExtracter anExtracter) 
{
  return allocBacktrace.currentTableView();
}


public String imageAtIndex (TableExtracter anExtracter,int i,Object identifier)
{
  return "";
}


/**
 * The Name column is formatted from row i's program counter by the application's profiler process,
 * as a method or as a line according to methodPrecision. Other columns come from the backtrace's
 * own row data.
 */
public String stringAtIndex (TableExtracter anExtracter,int i,Object columnIdentifier)
{
    ProfilerProcess aVMProcess; 
  String aString;
 
	if (columnIdentifier.equals("Name"))
        {
	    aVMProcess = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
	    if (allocBacktrace.methodPrecision)
	    	aString = aVMProcess.stringRepresentationForMethod(allocBacktrace.rows[i].pc());
	    else
	    	aString = aVMProcess.stringRepresentationForPC(allocBacktrace.rows[i].pc());
            return aString;
        }
	else 
  		return (String)(allocBacktrace.dataForRow(allocBacktrace.currentTableView(),i,columnIdentifier));
}


public TreeView treeView(TreeExtracter anExtracter)
{
  return allocBacktrace.currentTreeView();
}


/**
 * A tree node shows its usedCount relative to allocBacktrace.instanceCount as a percentage,
 * followed by the method or line text. The backtrace root shows its title, and any other object
 * shows an empty string.
 */
public String stringForObject(Object node)
{
  ProfilerProcess aVMProcess = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
  String result;
  if (node instanceof PCGraph) 
  {
      PCGraph pcNode = (PCGraph)node;
      String usage = OptItUtil.percentageString(pcNode.usedCount(),allocBacktrace.instanceCount);
      if (allocBacktrace.methodPrecision)
          result = usage+"% "+aVMProcess.stringRepresentationForMethod(pcNode.pc());
      else
          result = usage+"% "+aVMProcess.stringRepresentationForPC(pcNode.pc());
      return result;
  }
  else
  if (node instanceof AllocBacktrace) 
  {
      return ((AllocBacktrace)node).title();
  }
  else
	return "";
}

/* requests the missing descriptions of these nodes, recursing into the
callees of the nodes that are open in the tree view */

void validatePCS(final PCGraph[] list)
{
  ProfilerProcess aVMP = allocBacktrace.vmp;

  if(list==null) return;
  for( final PCGraph node: list)
  {
    if (!(aVMP.hasDescriptionForPC(node.pc())))
    {
      aVMP.requestPCStringRepresentation(node.pc());
      missingPCRep.addElementIfAbsent(node);
    }
    // Closed subtrees are skipped, so descriptions are requested only for nodes reachable through
    // open nodes in the tree view.
    if (allocBacktrace.currentTreeView().nodeIsOpen(node))
      validatePCS(node.callees());
  }
}

/**
 * Applies the same request-and-record step as validatePCS to the flat rows, without recursion.
 */
void validateFlatRoots(PCGraph[] list)
{
  ProfilerProcess aVMP = allocBacktrace.vmp;

  if(list==null) return;
  int c1=0,c2=list.length;
  while(c1<c2)
  {
    if (!(aVMP.hasDescriptionForPC(list[c1].pc())))
    {
      aVMP.requestPCStringRepresentation(list[c1].pc());
      missingPCRep.addElementIfAbsent(list[c1]);
    }
    c1++;
  }
}
}
