/*
 * Feeds an InstanceDisplay's current view to the table and tree exporters, in one of four modes
 * fixed at construction. prepareData walks the data that mode will export, asks the profiler
 * process for any instance descriptions or PC strings not yet known, and returns false if it had
 * to ask. encodeDataImplementation then wraps this object in a TableExtracter (instance list,
 * allocation backtrace) or a TreeExtracter (incoming or outgoing references), which call back into
 * tableView, stringAtIndex, treeView and stringForObject.
 */
package intuitive.optit.profiler;

import intuitive.msg.ObjectNode;
import intuitive.msg.ObjectReference;
import intuitive.optit.DataEncoder;
import intuitive.optit.GenericExtracter;
import intuitive.optit.OptIt;
import intuitive.optit.StringRenderer;
import intuitive.optit.TableExtracter;
import intuitive.optit.TableExtracterDataSource;
import intuitive.optit.TreeExtracter;
import intuitive.optit.TreeExtracterDataSource;
import intuitive.table.TableView;
import intuitive.table.TreeView;

import java.io.IOException;
import java.util.Hashtable;

import netscape.application.Application;

class InstanceDisplayExtracter extends GenericExtracter implements TableExtracterDataSource, TreeExtracterDataSource
{
	InstanceDisplay instanceDisplay;
	int mode;
	Hashtable knownIds;

	/**
	 * Mode values passed to the constructor; each method branches on them to pick which
	 * InstanceDisplay view it reads.
	 */
	static final int ALL_INSTANCES_MODE = 0;
	static final int REFERENCES_TO_MODE = 1;
	static final int REFERENCES_FROM_MODE = 2;
	static final int ALLOC_BACKTRACE_MODE = 3;


	public InstanceDisplayExtracter(InstanceDisplay instanceDisplay, int mode)
	{
		super();

		this.instanceDisplay = instanceDisplay;
		this.mode = mode;
	}

	public boolean prepareData()
	{
		switch(mode)
		{
			case ALL_INSTANCES_MODE:
				return(prepareInstancesList());

			case REFERENCES_TO_MODE:
			case REFERENCES_FROM_MODE:
				return(prepareReferences(mode));

			case ALLOC_BACKTRACE_MODE:
				return(prepareAllocBacktrace());
		}

		// An unknown mode is never ready.
		return(false);
	}

	public TableView tableView(TableExtracter extracter)
	{
		if(mode==ALL_INSTANCES_MODE)
		{
			return(instanceDisplay.instances.tableView());
		}

		// Every mode other than the instance list answers with the bt table.
		return(instanceDisplay.bt.tableView());
	}

	/**
	 * Recursive check over a reference tree: strings and objects of other types count as valid,
	 * references are followed to their node, and a node is valid only if its own and all its
	 * children's descriptions are cached. The loop keeps going after a failure, so one pass
	 * requests every missing description.
	 */
	boolean objectNodeTreeIsValid(Object obj)
	{
		boolean isValid = true;

		if(obj instanceof String)
		{
			return(true);
		}
		else if(obj instanceof ObjectReference)
		{
			ObjectReference ref = (ObjectReference)obj;
			isValid = objectNodeTreeIsValid(ref.objectNode());
		}
		else if(obj instanceof ObjectNode)
		{
			ObjectNode node = (ObjectNode)obj;

			if(instanceDisplay.instanceDescriptions.get(new Integer(node.id()))==null)
			{
				// request object description
				instanceDisplay.descriptionForInstance(node.id());

				isValid = false;
			}

			int rc = node.referencesCount();

			for(int j=0; j<rc; j++)
			{
				if(!objectNodeTreeIsValid(node.referenceAtIndex(j)))
				{
					isValid = false;
				}
			}
		}

		return(isValid);
	}

	boolean prepareReferences(int mode)
	{
		boolean isValid = true;

		if(mode==REFERENCES_TO_MODE)
		{
			// Checks the same tree that treeView returns for this mode, so the data checked is the
			// data exported.
			if(instanceDisplay.retainer.isInViewHierarchy())
			{
				isValid = objectNodeTreeIsValid(instanceDisplay.retainerNodes);
			}
			else
			{
				isValid = objectNodeTreeIsValid(instanceDisplay.retainerGraphNode);
			}
		}
		else
		{
			isValid = objectNodeTreeIsValid(instanceDisplay.retainedNodes);
		}

		return(isValid);
	}

	public String imageAtIndex(TableExtracter extracter, int index, Object identifier)
	{
		// Empty, so table cells get no image prefix.
		return("");
	}

	public String stringAtIndex(TableExtracter extracter, int index, Object identifier)
	{
		// The column identifier is ignored; each row renders as a single string.
		if(mode==ALL_INSTANCES_MODE)
		{
			return(instanceDisplay.stringAtIndex(instanceDisplay.instances, index));
		}

		return(instanceDisplay.stringAtIndex(instanceDisplay.bt, index));
	}

	public TreeView treeView(TreeExtracter extracter)
	{
		if(mode==REFERENCES_TO_MODE)
		{
			if(instanceDisplay.retainer.isInViewHierarchy())
			{
				return(instanceDisplay.retainer);
			}
			else
			{
				return(instanceDisplay.retainerGraph);
			}
		}

		return(instanceDisplay.retained);
	}

	public String stringForObject(Object item)
	{
		if(mode==REFERENCES_TO_MODE)
		{
			return(
				((RetainerRenderer)instanceDisplay.retainer.renderer()).prefixForObject(item) +
				" " +
				((RetainerRenderer)instanceDisplay.retainer.renderer()).stringForObject(item)
			);
		}

		return(((StringRenderer)instanceDisplay.retained.renderer()).stringForObject(item));
	}

	boolean prepareInstancesList()
	{
		boolean isValid = true;
		ProfilerProcess process = (ProfilerProcess)((OptIt)Application.application()).VMProcess();
		int count = instanceDisplay.answer.instanceCount();

		for(int i=0; i<count; i++)
		{
			// Ids are looked up as Integer keys in instanceDescriptions; each missing one triggers
			// a request and marks the list incomplete.
			if(instanceDisplay.instanceDescriptions.get(new Integer(instanceDisplay.answer.instanceIdAtIndex(i)))==null)
			{
			
				process.requestInstanceDescription(instanceDisplay.answer.instanceIdAtIndex(i));

				isValid = false;
			}
		}

		return(isValid);
	}

	boolean prepareAllocBacktrace()
	{
		boolean isValid = true;
		ProfilerProcess process = (ProfilerProcess)((OptIt)Application.application()).VMProcess();

		int len = instanceDisplay.currentBacktrace.length;

		for(int i=0; i<len; i++)
		{
			// Same pattern for each program counter in the backtrace: unknown ones are requested
			// from the process.
			if(!process.hasDescriptionForPC(instanceDisplay.currentBacktrace[i]))
			{
				process.requestPCStringRepresentation(instanceDisplay.currentBacktrace[i]);
	
				isValid = false;
			}
		}

		return(isValid);
	}

	public void encodeDataImplementation(DataEncoder encoder)
	{
		try
		{
			switch(mode)
			{
				case ALL_INSTANCES_MODE:
				case ALLOC_BACKTRACE_MODE:
					// The extracter reads back through this object's data-source methods, so the
					// output reflects whatever descriptions are cached at this moment.
					TableExtracter extracter = new TableExtracter(this);

					extracter.encodeDataImplementation(encoder);

					return;

				case REFERENCES_TO_MODE:
				case REFERENCES_FROM_MODE:
					TreeExtracter treeExtracter = new TreeExtracter(this);

					treeExtracter.encodeDataImplementation(encoder);

					return;
			}
		}
		catch(IOException e)
		{
			// I/O failures are reported rather than thrown; an unknown mode writes nothing.
			reportError(String.valueOf(e));
		}
	}
}
