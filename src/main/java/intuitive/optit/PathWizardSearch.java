/*
 * Wizard page that walks the directories stored under "SelectedDir" on a background thread and
 * collects the home directories of the Java installations it recognises in vms. revert clears the
 * display and posts "startSearching", which starts the thread. run calls searchDirectory on each
 * stored directory; searchDirectory recurses and hands each file to processFile, which passes it
 * to the Unix or Windows checks. The search thread never touches the widgets itself: it posts
 * commands through performCommandLater, or performCommandAndWait for alerts, and performCommand
 * runs them on the application thread. When the walk ends or Stop is pressed, stopSearching moves
 * the installer on, and commit publishes vms as "AvailableVMS".
 */
package intuitive.optit;

import intuitive.optit.fileop.JavaTester;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextView;
import netscape.application.View;
import netscape.constructor.Plan;
import netscape.util.Vector;

public class PathWizardSearch extends View implements InstallerView, Target, Runnable
{
	Installer	installer;
	TextView		currentDirectory;
	TextField	title;
	TextField	vmCount;
	/**
	 * Non-null only while a search exists: startSearching uses it to refuse a second thread, and
	 * stopSearching uses it to tell whether there is anything to stop.
	 */
	Thread		searchThread;
	/**
	 * Directory list read from the installer when a search starts; run walks it in order on the
	 * search thread.
	 */
	Vector		searchDirs;
	/**
	 * Homes found so far, replaced by an empty vector at each start; additions and the count read
	 * after them happen inside synchronized(this), as does commit's read.
	 */
	Vector		vms;
	
	public PathWizardSearch()
	{
		super(0,0,0,0);
		
		setBuffered(true);
		
		try
		{
			// Builds the page from the layout named "PathWizardSearch". If reading it throws
			// IOException, the exception is ignored and the three widget fields stay null.
			Plan plan = ((OptIt)Application.application()).loadInterface("PathWizardSearch", this);
			plan.unarchiveObjects(this);
			plan.addContentsToView(this);
			setBounds(0, 0, plan.size().width, plan.size().height);
			currentDirectory = (TextView)plan.componentNamed("currentDirectory");
			title = (TextField)plan.componentNamed("title");
			vmCount = (TextField)plan.componentNamed("vmCount");
		}
		catch (IOException e) {}
	}
	
	public void setInstaller(Installer installer)
	{
		this.installer = installer;
	}
	
	public String title()
	{
		return "Searching";
	}

	public String defaultButton()
	{
		return "Stop";
	}

	public String alt1Button()
	{
		return null;
	}

	public String alt2Button()
	{
		return null;
	}

	public boolean commit()
	{
		synchronized (this)
		{
			// Stores the current vms vector under "AvailableVMS" while holding the same lock the
			// search thread takes when it adds to that vector.
			installer.setObjectValue("AvailableVMS", vms);
		}
		
		return true;
	}

	public void performCommand(String command, Object object)
	{
		// Handles "startSearching" from revert and the commands the search thread posts, all on
		// the application thread. The three alert commands arrive through performCommandAndWait,
		// so the search thread waits until the alert is closed.
		if (command.equals("startSearching"))
		{
			startSearching();
		}
		else if (command.equals("updateCurrentDirectory"))
		{
			updateCurrentDirectory((String)object);
		}
		else if (command.equals("searchDone"))
		{
			searchDone();
		}
		else if (command.equals("vmCountChanged"))
		{
			vmCountChanged(object);
		}
		else if (command.equals("11IBMFound"))
		{
			((OptIt)Application.application()).runAlert(
				"Incompatible VM found",
				"OptimizeIt found a virtual machine in:\n" +
					"\n" +
					object + "\n" +
					"\n" +
					"However this virtual machine is incompatible with OptimizeIt.\n" + 
					"To use OptimizeIt with JDK 1.1, make sure to download and\n" +
					"install Sun's JDK 1.1 " + 
					"This virtual machine is available from\n" +
					"http://java.sun.com/products/jdk/1.1/\n" +
					"\n" +
					"Note: OptimizeIt is compatible with IBM Java 2 but not IBM JDK 1.1.x",
				"OK", null, null);
		}
		else if (command.equals("12ProductionFound"))
		{
			((OptIt)Application.application()).runAlert(
				"Incompatible VM found",
				"OptimizeIt found a virtual machine in:\n" +
					"\n" +
					object + "\n" +
					"\n" +
					"However this virtual machine is incompatible with OptimizeIt.\n" + 
					"To use OptimizeIt with JDK 1.2.x, make sure to download and\n" +
					"install JDK 1.2.x Standard edition.\n" +
					"This virtual machine is available from\n" +
					"http://java.sun.com/products/jdk/1.2/download-solaris.html",
				"OK", null, null);
		}
		else if (command.equals("solaris13Found"))
		{
			((OptIt)Application.application()).runAlert(
				"Incompatible VM found",
				"OptimizeIt found a virtual machine in:\n" +
					"\n" +
					object + "\n" +
					"\n" +
					"However this virtual machine is incompatible with OptimizeIt.\n" + 
					"JDK 1.3 includes an hotspot runtime that does not fully\n" +
					"support profiling.\n" +
					"To profile your application with Java 2, you can either use\n" +
					"JDK 1.3.1 with hotspot or JDK 1.2.x with the classic runtime.\n" +
					"To use OptimizeIt with JDK 1.2.x, make sure to download and\n" +
					"install JDK 1.2.x Standard edition. This virtual machine is\n" +
					"available from:\n" +
					"http://java.sun.com/products/jdk/1.2/download-solaris.html",
				"OK", null, null);
		}
	}
	
	void vmCountChanged(Object object)
	{
		int count = ((Integer)object).intValue();
		// The count posted is the size of vms after an add: 1 gives "Found 1 virtual machine" and
		// 3 gives "Found 3 virtual machines".
		if (count == 1)
		{
			vmCount.setStringValue("Found " + object + " virtual machine");
		}
		else
		{
			vmCount.setStringValue("Found " + object + " virtual machines");
		}
	}
	
	void updateCurrentDirectory(String path)
	{
		// Marks the field's current bounds dirty on its parent before the text changes, so that
		// area is redrawn along with the new path.
		currentDirectory.superview().addDirtyRect(currentDirectory.bounds());
		currentDirectory.setString(path);
	}
	
	public void revert()
	{
		installer.booleanValue("ShouldSearchClasses", true);
		installer.booleanValue("ShouldSearchVM", true);
		currentDirectory.setString("");
		vmCount.setStringValue("");
		// Starting is posted rather than called directly, so the search begins after revert has
		// returned, on a later pass of the application thread.
		Application.application().performCommandLater(this, "startSearching", null);
	}
	
	public void performDefaultAction()
	{
		// Stop ends the search early; stopSearching then moves the installer on with whatever vms
		// holds at that moment.
		stopSearching();
	}
	
	public void performFirstAltAction()
	{
		
	}

	public void performSecondAltAction()
	{
		
	}
	
	public void startSearching()
	{
		searchDirs = (Vector)installer.objectValue("SelectedDir", null);
		
		// Nothing is started when no directories are stored or a search already exists. With no
		// directories, stopSearching is called, but it acts only when searchThread is set.
		if (searchDirs == null || searchThread != null)
		{
			if (searchDirs == null)
			{
				stopSearching();
			}
			
			return;
		}
		
		// vms is replaced before the thread starts, so each search begins empty and the new thread
		// sees both searchDirs and vms already set.
		searchThread = new Thread(this);
		vms = new Vector();
		searchThread.start();
	}
	
	void searchDone()
	{
		stopSearching();
	}
	
	public void stopSearching()
	{
		// Returns at once when there is no search, so a call that follows an earlier stop does not
		// move the installer a second time.
		if (searchThread == null)
		{
			return;
		}
		
		synchronized (this)
		{
			// stop is issued while holding this object's lock, so the search thread cannot be
			// halted inside one of its synchronized updates of vms.
			searchThread.stop();
		}
		// Cleared before selectNextView, so a later revert can start a fresh search.
		searchThread = null;
		installer.selectNextView();
	}
	
	public void run()
	{
		// Runs on searchThread. The final searchDone is posted so that stopping and the page
		// change happen on the application thread.
		for (int i=0, length=searchDirs.count(); i<length; i++)
		{
			searchDirectory((String)searchDirs.elementAt(i));
		}
		Application.application().performCommandLater(this, "searchDone", null);
	}
	
	public void yield()
	{
		try
		{
			Thread.currentThread();
			// Sleeps the search thread for 5 ms after each directory is announced, which gives the
			// application thread time to handle the posted commands.
			Thread.sleep(5);
		}
		catch (InterruptedException e) {}
	}
	
	public void searchDirectory(String directory)
	{
		String		path;
		String		fileName;
		int			i, length;
		String		directoryPath = directory;
		
		// The directory name is posted, not set directly, because widgets are only changed on the
		// application thread.
		Application.application().performCommandLater(this, "updateCurrentDirectory", directoryPath);
		yield();
		
		String[] entries = Native.listDirectory(directoryPath);
		// When listDirectory returns null, this directory is skipped without recursing.
		if (entries == null)
		{
			return;
		}
		
		for (i=0, length=entries.length; i<length; i++)
		{
			fileName = entries[i];
			
			// Avoids a doubled separator: "/usr/" with "lib" and "/usr" with "lib" both give
			// "/usr/lib".
			if (directoryPath.endsWith(File.separator))
			{
				path = directoryPath + fileName;
			}
			else
			{
				path = directoryPath + File.separator + fileName;
			}
			
			if (!Native.pathExists(path))
			{
				continue;
			}
			
			// A directory reached through a link is not followed, so links that loop are not walked.
			if (Native.pathIsDirectory(path) && path.equals(Native.makePathCanonical(path)))
			{
				// Each recursion goes one directory level deeper. Everything not followed,
				// including a directory whose canonical path differs from its path, goes to
				// processFile instead.
				searchDirectory(path);
			}
			else
			{
				processFile(directoryPath, fileName);
			}
		}
	}
	
	/**
	 * Compares two paths case-insensitively, skipping separators.
	 * Returns true once all of path1 has been matched.
	 */
	boolean pathEquals(String path1, String path2)
	{
		// Walks both strings and skips separator characters in each. Lower-case letters are moved
		// to upper case by subtracting 32, so 'n' (110) becomes 'N' (78) and "bin" against "BIN"
		// gives true.
		int i=0, j=0, c1, c2, length1, length2;
		
		length1 = path1.length();
		length2 = path2.length();
		while (i<length1 && j<length2)
		{
			c1 = path1.charAt(i);
			if (c1 == File.separatorChar)
			{
				i++;
				continue;
			}
			do
			{
				c2 = path2.charAt(j);
				j++;
			} while (c2 == File.separatorChar && j<length2);
			i++;
			
			if (c1 >= 'a' && c2 <= 'z')
			{
				c1 = c1 - ('a' - 'A');
			}
			
			if (c2 >= 'a' && c2 <= 'z')
			{
				c2 = c2 - ('a' - 'A');
			}
			
			if (c1 != c2)
			{
				return false;
			}
		}
		
		// Both strings must be fully consumed: "bins" against "BIN" stops with i at 3 of 4 and
		// gives false.
		if (i != length1 || j != length2)
		{
			return false;
		}
		return true;
	}
	
	boolean extensionEquals(String path1, String path2)
	{
		int i=0, j=0, c1, c2, length1, length2;
		
		// No separators are skipped here, so unequal lengths fail at once; "jar" against "JAR"
		// compares letter by letter and gives true.
		if (path1.length() != path2.length())
		{
			return false;
		}
		
		length1 = path1.length();
		length2 = path2.length();
		while (i<length1 && j<length2)
		{
			c1 = path1.charAt(i);
			c2 = path2.charAt(j);
			i++;
			j++;
			
			if (c1 >= 'a' && c2 <= 'z')
			{
				c1 = c1 - ('a' - 'A');
			}
			
			if (c2 >= 'a' && c2 <= 'z')
			{
				c2 = c2 - ('a' - 'A');
			}
			
			if (c1 != c2)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the full file path. The Unix rules apply where the separator is '/', the Windows rules
	 * elsewhere.
	 */
	void processFile(String directory, String fileName)
	{
		String path;
		
		if (directory.endsWith(File.separator))
		{
			path = directory + fileName;
		}
		else
		{
			path = directory + File.separator + fileName;
		}
		
		// The Windows checks take the joined path, while the Unix checks take the directory and
		// the file name separately.
		if (File.separatorChar == '/')
		{
			processFileUnix(directory, fileName);
		}
		else
		{
			processFileWindows(path);
		}
	}
	
	boolean isJDK13(String home)
	{
		// Runs a JavaTester on home/bin/java; test() is called before version() is read, and only
		// the exact string "1.3.0" counts.
		JavaTester tester = new JavaTester(home + File.separator + "bin" + File.separator + "java");
		tester.test();
		return tester.version().equals("1.3.0");
	}
	
	/**
	 * Records the VM home if the file is a usable java launcher
	 */
	void processFileUnix(String directory, String fileName)
	{
		String	path;
		String	home;
		
		if (directory.endsWith(File.separator))
		{
			path = directory + fileName;
		}
		else
		{
			path = directory + File.separator + fileName;
		}
		
		// Matches a file named java in any letter case, inside a directory whose last component
		// compares equal to "BIN" under pathEquals.
		if (fileName.equalsIgnoreCase("JAVA") && pathEquals(OptItUtil.lastPathComponent(directory), "BIN"))
		{
			home = OptItUtil.stringByRemovingLastPathComponent(directory);
			// A home with lib/classes.zip is recorded and the method returns without the further
			// checks.
			if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "classes.zip"))
			{
				synchronized (this)
				{
					vms.addElementIfAbsent(home);
					Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
				}
				return;
			}
			else if (Native.pathExists(home + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar + "rt.jar"))
			{
				String includeDir = home + File.separatorChar + "include";
				String jvmpihFile = home + File.separatorChar + "include" + File.separatorChar + "jvmpi.h";
				// With jre/lib/rt.jar present, the home is recorded when there is no include
				// directory or when include holds jvmpi.h. An include directory without jvmpi.h
				// brings the "12ProductionFound" alert instead, and the checks below still run
				// afterwards.
				if (!Native.pathExists(includeDir) || Native.pathExists(jvmpihFile))
				{
					synchronized (this)
					{
						vms.addElementIfAbsent(home);
						Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
					}
					return;
				}
				else
				{
					Application.application().performCommandAndWait(this, "12ProductionFound", home);
				}
			}
			// lib/modules holds the classes of a JDK 9 and later.
			if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "rt.jar") ||
					Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "modules"))
			{
				// Skipped entirely when the parent of home also has bin/java. Otherwise,
				// lib/sparc/libjvm.so brings the alert, and its absence records home.
				if (!Native.pathExists(home + File.separatorChar + ".." + File.separatorChar + "bin" + File.separatorChar + "java"))
				{
					if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "sparc" + File.separatorChar + "libjvm.so"))
					{
						Application.application().performCommandAndWait(this, "12ProductionFound", home);
					}
					else
					{
						synchronized (this)
						{
							vms.addElementIfAbsent(home);
							Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
						}
					}
				}
			}
		}
		else if (fileName.equalsIgnoreCase("JRE") && pathEquals(OptItUtil.lastPathComponent(directory), "BIN"))
		{
			// A jre launcher under bin needs only lib/rt.jar under home to be recorded.
			home = OptItUtil.stringByRemovingLastPathComponent(directory);
			if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "rt.jar"))
			{
				synchronized (this)
				{
					vms.addElementIfAbsent(home);
					Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
				}
			}
		}
	}

	/**
	 * Records the VM home if the file is a usable java.exe or jre.exe
	 */
	void processFileWindows(String directory)
	{
		// The argument here is the full file path, so home is two components up: first the file
		// name is removed, then bin.
		String	path = directory;
		String	home;
		
		if (pathEquals(OptItUtil.lastPathComponent(path), "JAVA.EXE") &&
				pathEquals(OptItUtil.lastPathComponent(OptItUtil.stringByRemovingLastPathComponent(path)), "BIN"))
		{
			home = OptItUtil.stringByRemovingLastPathComponent(OptItUtil.stringByRemovingLastPathComponent(path));
			if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "classes.zip"))
			{
				if (Native.pathExists(home + File.separatorChar + "bin" + File.separatorChar + "ibmjitc.dll"))
				{
					Application.application().performCommandAndWait(this, "11IBMFound", home);
				}
				else
				{
					synchronized (this)
					{
						vms.addElementIfAbsent(home);
						Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
					}
				}
			}
			
			// This runs even after the classes.zip case, so one home can pass more than one check;
			// addElementIfAbsent is used for every add.
			if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "jvm.lib"))
			{
				synchronized (this)
				{
					vms.addElementIfAbsent(home);
					Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
				}
			}
			else if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "rt.jar"))
			{
				// An rt.jar home is recorded only when home/../bin/java.exe does not exist.
				if (!Native.pathExists(home + File.separatorChar + ".." + File.separatorChar + "bin" + File.separatorChar + "java.exe"))
				{
					synchronized (this)
					{
						vms.addElementIfAbsent(home);
						Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
					}
				}
			}
		}
		
		if (pathEquals(OptItUtil.lastPathComponent(path), "JRE.EXE") &&
				pathEquals(OptItUtil.lastPathComponent(OptItUtil.stringByRemovingLastPathComponent(path)), "BIN"))
		{
			home = OptItUtil.stringByRemovingLastPathComponent(OptItUtil.stringByRemovingLastPathComponent(path));
			if (Native.pathExists(home + File.separatorChar + "lib" + File.separatorChar + "rt.jar"))
			{
				// ibmjitc.dll under bin brings the "11IBMFound" alert instead of recording the
				// home.
				if (Native.pathExists(home + File.separatorChar + "bin" + File.separatorChar + "ibmjitc.dll"))
				{
					Application.application().performCommandAndWait(this, "11IBMFound", home);
				}
				else
				{
					synchronized (this)
					{
						vms.addElementIfAbsent(home);
						Application.application().performCommandLater(this, "vmCountChanged", new Integer(vms.count()));
					}
				}
			}
		}
	}
}
