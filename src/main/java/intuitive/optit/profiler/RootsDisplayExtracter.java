/*
 * Feeds the contents of a RootsDisplay to the generic extraction machinery in one of two modes:
 * the object reference tree or the allocation backtrace table. prepareData checks that every
 * description the chosen mode needs is already cached. It requests any that are missing and
 * returns false until all of them are present. encodeDataImplementation then passes this object as
 * the data source to a new TreeExtracter or TableExtracter. The table and tree callbacks delegate
 * to the display's backtrace table, its tree view and the tree view's RootsRenderer.
 */
package intuitive.optit.profiler;

import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.optit.DataEncoder;
import intuitive.optit.GenericExtracter;
import intuitive.optit.OptIt;
import intuitive.optit.TableExtracter;
import intuitive.optit.TableExtracterDataSource;
import intuitive.optit.TreeExtracter;
import intuitive.optit.TreeExtracterDataSource;
import intuitive.table.TableView;
import intuitive.table.TreeView;

import java.io.IOException;

import netscape.application.Application;
import netscape.util.Hashtable;

class RootsDisplayExtracter extends GenericExtracter implements TableExtracterDataSource, TreeExtracterDataSource
{
RootsDisplay rootsDisplay;
int mode;
Hashtable knownIds;

static final int REFERENCES = 0;
static final int ALLOC_BACKTRACE_MODE = 1;

public RootsDisplayExtracter(RootsDisplay rootsDisplay, int mode)
{
	super();
	this.rootsDisplay = rootsDisplay;
	this.mode = mode;
}

public boolean prepareData()
{
	switch (mode) {
		case REFERENCES:
			return prepareReferences();
		case ALLOC_BACKTRACE_MODE:
			return prepareAllocBacktrace();
	}
	// A mode value other than the two constants reports the data as never ready.
	return false;	// Can't happen
}

public TableView tableView(TableExtracter te)
{
	return rootsDisplay.bt.tableView();
}

public String imageAtIndex(TableExtracter te, int index, Object obj)
{
	// No row of the backtrace table has an image.
	return "";
}

public String stringAtIndex(TableExtracter te, int index, Object obj)
{
	return rootsDisplay.stringAtIndex(rootsDisplay.bt, index);
}

public TreeView treeView(TreeExtracter TreeExtracter)
{
	return rootsDisplay.treeView;
}

public String stringForObject(Object obj)
{
	return ((RootsRenderer) rootsDisplay.treeView.renderer()).stringForObject(obj);
}

boolean prepareAllocBacktrace()
{
	boolean ok = true;
	// Assumes the running application is an OptIt whose VM process is a ProfilerProcess; otherwise
	// the casts throw ClassCastException.
	ProfilerProcess vmProcess = (ProfilerProcess) ((OptIt) Application.application()).VMProcess();
	int backtraceSize = rootsDisplay.currentBacktrace.length;
	// The loop does not stop at the first missing description, so a single pass requests every
	// unresolved PC of the backtrace.
	for (int i = 0; i < backtraceSize; i++) {
		if (vmProcess.hasDescriptionForPC(rootsDisplay.currentBacktrace[i]) == false) {
			vmProcess.requestPCStringRepresentation(rootsDisplay.currentBacktrace[i]);
			ok = false;
		}
	}
	return ok;
}

public void encodeDataImplementation(DataEncoder e)
{
	try {
		switch (mode) {
			case REFERENCES:
				new TreeExtracter(this).encodeDataImplementation(e);
				break;
			case ALLOC_BACKTRACE_MODE:
				// Extract the back trace
				new TableExtracter(this).encodeDataImplementation(e);
				break;
		}
	} catch (IOException ex) {
		// An IOException during encoding is reported as an error string instead of being thrown to
		// the caller.
		reportError(String.valueOf(ex));
	}
}

/**
 * Recursively checks that the subtree under node can be rendered. Strings are always valid and
 * references are unwrapped to their object node. An object node is valid only if its description
 * is cached and all its references are valid. Any other value, including null, counts as valid.
 */
boolean objectNodeTreeIsValid(Object node) 
{
	int	num_refs;
	ObjectNode oNode;
	boolean ret_val = true;
	
	if (node instanceof String)
		return true;
	else if (node instanceof ObjectReference)
		return objectNodeTreeIsValid(((ObjectReference) node).objectNode());
	else if (node instanceof ObjectNode) {
		oNode = (ObjectNode) node;
		Object instanceDescription = rootsDisplay.instanceDescriptions.get(new Integer(oNode.id()));
		if (instanceDescription == null) {
			// Requests the missing description and still keeps walking, so one call queues a
			// request for every unknown id in the tree.
			rootsDisplay.descriptionForInstance(oNode.id());
			ret_val = false;
		}
		num_refs = oNode.referencesCount();
		for (int i = 0; i < num_refs; i++) {
			Object aReference = oNode.referenceAtIndex(i);
			// There is no early return here, so every subtree is visited even after a failure.
			if (!objectNodeTreeIsValid(aReference))
				ret_val = false;
		}
	}
	return ret_val;
}

boolean prepareReferences()
{
	return objectNodeTreeIsValid(rootsDisplay.root);
}
}
