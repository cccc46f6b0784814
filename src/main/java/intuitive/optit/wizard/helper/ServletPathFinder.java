/*
 * Searches a directory tree on a background thread for JSDK/JSWDK installations and reports
 * progress to a PathFinder wizard step. start reads SearchDirectory from the context and launches
 * the thread, and run walks the tree recursively, collecting matching jar files into paths. The
 * search thread does not call the step itself: it posts updateDisplay, error or done commands
 * through performCommandLater, and performCommand handles them. On done, performCommand puts the
 * paths vector into the context as Paths. The display reads currentDirectory and numberFound under
 * locks, and stop sets a flag that the walk checks before each directory and each entry.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.wizard.PathFinder;
import intuitive.optit.wizard.PathFinderHelper;

import java.io.File;

import netscape.application.Application;
import netscape.application.Target;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class ServletPathFinder implements PathFinderHelper, Runnable, Target
{
	PathFinder	pathFinderStep;
	Hashtable	context;
	Thread		actionThread;
	StringBuffer currentDirectory;
	/**
	 * Count shown by getBottomLine; each hit replaces it with a new Integer instead of changing
	 * it.
	 */
	Integer		numberFound;

	Vector		paths;
	String		directory;
	/**
	 * Guarded by this; once set, every active searchDirectory frame returns at its next check.
	 */
	boolean		shouldStop = false;

public void start(Hashtable context, PathFinder step) 
{
	pathFinderStep = step;
	actionThread = new Thread(this);
	currentDirectory = new StringBuffer();
	this.context = context;
	paths = new Vector();
	// All search state is rebuilt on each start, so a rerun begins with an empty list and a zero
	// count.
	numberFound = new Integer(0);
	directory = (String)context.get("SearchDirectory");
	pathFinderStep.updateDisplay();
	shouldStop = false;
	actionThread.start();
}

public void stop()
{
	synchronized(this)
	{
		shouldStop = true;
	}
}

public String getCurrentDirectory() 
{
	String returnValue;

	synchronized(currentDirectory)
	{
		returnValue = currentDirectory.toString();
	}
	return returnValue;
}

public String getBottomLine()
{
	String returnValue;

	synchronized(numberFound)
	{
		if (numberFound.intValue() == 0)
			returnValue = "No JSDK/JSWDK found.";
		else
			returnValue = numberFound.toString() + " JSDK/JSWDK found.";
	}
	return returnValue;
}

public void performCommand(String command, Object parameter) 
{
	if (command.equals("updateDisplay")) 
	{
		pathFinderStep.updateDisplay();
	} 
	else if (command.equals("error")) 
	{
		((OptIt)Application.application()).runAlert("Servlet configuration error",(String)parameter,"OK",null,null);
		
		// The alert is shown before the step is told that the task failed.
		pathFinderStep.taskFailed();
	} 
	else 
	{
		// Any command other than updateDisplay or error is treated as completion, and only then
		// does the found list reach the context.
		context.put("Paths", paths);
		pathFinderStep.taskDone();
	}
}

/**
 * This is called by the thread to update the current item name.
 */
void setCurrentDirectory(String newdirectory) 
{
	synchronized (currentDirectory) {
		currentDirectory.setLength(0);
		currentDirectory.append(newdirectory);
	}
	Application.application().performCommandLater(this, "updateDisplay", null);
}

public void run() 
{
	searchDirectory(directory);
	// An empty result becomes an error rather than done, so the step fails when nothing was found.
	if (paths.size() > 0)
		Application.application().performCommandLater(this, "done", null);
	else
		Application.application().performCommandLater(this, "error", "No JSDK/JSWDK was found. Servlet configuration is incomplete.");
}

public void yield() 
{
    // Sleeps 5 ms for each directory visited so that other threads get time during a long walk; an
    // interrupt is ignored.
    Thread	thread = Thread.currentThread();

    try 
	{
        thread.sleep(5);
    }
	catch (InterruptedException e) {}
}

public void searchDirectory(String selectedDirectory) 
{
	setCurrentDirectory(selectedDirectory);
	this.yield();
	
	boolean exists;
	String fileSelected;

	String[] files = Native.listDirectory(selectedDirectory);

	synchronized(this)
	{
		if (shouldStop == true)
		{
			return;
		}
	}
	for(int i = 0, len = files.length; i < len; i++)
	{
		synchronized(this)
		{
			if (shouldStop == true)
			{
				return;
			}
		}
		// Avoids a doubled separator when the directory already ends with one, such as a drive
		// root.
		if (selectedDirectory.endsWith(File.separator))
			fileSelected = selectedDirectory + files[i];
		else
			fileSelected = selectedDirectory + File.separator + files[i];
		exists = Native.pathExists(fileSelected);
		if (exists) {
			// A directory reached through a link is not followed, so links that loop are not walked.
			if (Native.pathIsDirectory(fileSelected) && fileSelected.equals(Native.makePathCanonical(fileSelected)))
				searchDirectory(fileSelected);
			else
				processFile(fileSelected);
		}
	}
}

/**
 * Records the file if it identifies a JSDK/JSWDK installation.
 */
void processFile(String filename)
{
	// Matching uses only the last path component, ignoring case.
	String fileName = OptItUtil.lastPathComponent(filename);
	boolean exists = true;

    // Verify if the file is valid, then process it.
	if (fileName.equalsIgnoreCase("jsdk.jar"))
	{
		paths.addElement(filename);
		incrementNumberFound();
	}
	else 
	{
		String parentFilename = OptItUtil.stringByRemovingLastPathComponent(filename);
		if (fileName.equalsIgnoreCase("server.jar"))
		{
			// A server.jar counts only when servlet.jar sits in the same directory.
			String servletDir = parentFilename + File.separator + "servlet.jar";
			exists = Native.pathExists(servletDir);
			if (exists)
			{
				paths.addElement(filename);
				incrementNumberFound();
			}
		}
		else if (fileName.equalsIgnoreCase("webserver.jar"))
		{
			// For example, /opt/jswdk/webserver.jar counts only when both
			// /opt/jswdk/lib/servlet.jar and /opt/jswdk/lib/xml.jar exist.
			String libDir = parentFilename + File.separator + "lib";
			exists = Native.pathExists(libDir + File.separator + "servlet.jar");
			if (exists)
				exists = Native.pathExists(libDir + File.separator + "xml.jar");
			if (exists)
			{
				paths.addElement(filename);
				incrementNumberFound();
			}
		}
	}
}

void incrementNumberFound() 
{
	synchronized (numberFound) 
	{
		numberFound = new Integer(numberFound.intValue()+1);
	}
	Application.application().performCommandLater(this, "updateDisplay", null);
}

}
