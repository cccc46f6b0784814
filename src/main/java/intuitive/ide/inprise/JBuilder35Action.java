package intuitive.ide.inprise;

import com.borland.jbuilder.jot.JotClass;
import com.borland.jbuilder.jot.JotMethod;
import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.jot.JotSourceFile;
import com.borland.jbuilder.node.HTMLFileNode;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.node.PackageNode;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.build.BuildListener;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.ide.Message;
import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.ide.MessageView;
import com.borland.primetime.ide.StatusView;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import intuitive.ide.option12.AboutDialog;
import intuitive.ide.option12.Options;
import intuitive.ide.option12.OptionsDialog;
import intuitive.remote.Controller;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import netscape.util.Serializer;

/**
** This class contains the implementation of the 
** menu items appearing under Tools/OptimizeIt
**/

public class JBuilder35Action extends BrowserAction implements BuildListener  {
    // The class name with the runnable main method.
    String runnableClassName;

    // Reference to the plugin entry level.
    JBuilder35Plugin pluginReference;

    // Options dialog
    OptionsDialog optionsDialog;

    // About dialog
    AboutDialog aboutDialog;

    // The status view showing build status hints
    StatusView statusView;

    // Another view to display messages
    MessageView messageView;

    // Define my own message category to group build messages
    static MessageCategory messageCategory = null;

    // Where is OptimizeIt located ?
    static String optItDir = null;

    // Was last build a failure ?
    boolean buildFailed = false;
    
    public JBuilder35Action  () {
    	
    }
    
    public JBuilder35Action (String name, char mnemonic, String help, Icon icon,
							 JBuilder35Plugin pRef_) {
       	// optItDir is static, so only the first action built reads the directory from the plugin.
       	// Every later action and the message category icon share that value.
       	super(name,  mnemonic, help, icon);
       	pluginReference = pRef_; 
       	putValue ("Command", name);
       	
       	// Grab the location of OptimizeIt
       	if (optItDir == null) {
       		optItDir = pluginReference.optimizeitDirectory();
       	}
    }
    
    /**
     * Main command interpretation method
     **/
    public void actionPerformed(Browser browser) {
       	String	command = (String) getValue("Command");
       	
       	// These literals must match the menu names in JBuilder35Plugin exactly, including the
       	// leading space of " About...", or the menu item does nothing.
       	if (command.equals("Start profiling")) {
       		// Get the status view and the message view
       		statusView = (Browser.getActiveBrowser()).getStatusView();
       		messageView = (Browser.getActiveBrowser()).getMessageView();
       		
       		Project proj = (Browser.getActiveBrowser()).getActiveProject();
       		// Check if this is a JBProject.
       		if (!(proj instanceof JBProject)) {
       			messageView.addMessage(messageCategory(), 
       								   new Message("OPTIMIZEIT ERROR: no JBProject !!! Cannot continue."));
       			return;
       		}
       		JBProject project = (JBProject) proj;

       		project.getChildren();
       		
       		// Get the packages
       		JotPackages packages = project.getJotPackages();
       		
       		// Build the project
       		BuildProcess bp = new BuildProcess(project);
       		// The check below reads buildFailed as soon as build returns, so it only sees problems
       		// reported through buildProblem before then.
       		bp.addBuildListener(this);
			bp.build(false);
       		
       		if (buildFailed) {
       			messageView.addMessage(messageCategory(), 
       								   new Message("The project could not be built, OptimizeIt will not start."));
       			// Reset so a later Start profiling is not refused because of this failure.
       			buildFailed = false;
       			return;
       		}
       		
       		// Get the path to the JDK
       		pluginReference.jdkLocation  =
       			formatPathLine(project.getPaths().getJDKPathSet().getHomePath().toString());
       		
       		// Get the classpath
       		pluginReference.classPath =
       			urlArrayToStringArray(((PathSet)project.getPaths()).getFullClassPath());
       		
       		// Get the source path
       		pluginReference.sourcePath =
       			urlArrayToStringArray(((PathSet)project.getPaths()).getSourcePath());
       		
       		// Working directory for the application/applet
       		pluginReference.applicationCWD =
       			formatPathLine(project.getPaths().getOutPath().toString());
       		// Applets and applications both run from the project's output directory.
       		pluginReference.appletCWD =
       			formatPathLine(project.getPaths().getOutPath().toString());
       		
       		pluginReference.projectName = project.getProperty("Title", "JBuilder Plugin");
       		
       		pluginReference.extraJavaParameters = extraJavaParameters(project);
       		pluginReference.extraProgramParameters = extraProgramParameters(project);
       		
       		// Search if there's a runnable node, testing first the currently selected
       		// node (e.g. the selected .java of .html file) and then the entire
       		// project
       		Node runnable = getRunnableNode(Browser.getActiveBrowser().getActiveNode(), packages);
       		if (runnable == null) {
       			runnable = getRunnableNode(project, packages);
       		}
       		
       		if (runnable == null) {
       			messageView.addMessage(messageCategory(), 
       								   new Message("No Executable node found"));
       			return;
       		}
       		
       		if (runnable instanceof HTMLFileNode) {
       			pluginReference.programType = "applet";
       			pluginReference.appletPath =
       				formatPathLine(((HTMLFileNode) runnable).getUrl().toString());
       		}
       		if (runnable instanceof JavaFileNode) {
       			pluginReference.programType = "application";
       			pluginReference.applicationClass = runnableClassName;
       		}

       		// Start the gui, and then start the profiling			
       		pluginReference.performCommand(Controller.START_GUI, null);
       		pluginReference.performCommand(Controller.START_PROFILING, null);
       		
       		
       	} else if (command.equals("Stop profiling")) {
       		pluginReference.performCommand(Controller.STOP_PROFILING, null);
       	} else if (command.equals("To front")) {
       		pluginReference.performCommand(Controller.TO_FRONT, null);
       	} else if (command.equals("Close")) {
       		pluginReference.performCommand(Controller.STOP_GUI, null);
       	} else if (command.equals("Options...")) {
       		// The dialog is created once and reused. Options.commit runs only on that first
       		// creation.
       		if (optionsDialog == null) {
       			optionsDialog = new OptionsDialog(Browser.getActiveBrowser(), false);
       			Options.commit();
       		}
       		optionsDialog.show();
       	} else if (command.equals(" About...")) {
       		if (aboutDialog == null) {
       			aboutDialog = new AboutDialog(Browser.getActiveBrowser(),
       										  "OptimizeIt Plugin for JBuilder 3.5 and 4.0",
       										  false);
       		}
       		aboutDialog.setVisible(true);
       	}
    }

    /**
     * Searches depth first and returns the first runnable found, or null. An HTML node qualifies
     * only if it contains an applet. A Java node qualifies only if its public class declares
     * public static void main(String[]). For a container, the leaf found in it is returned.
     */
    private	Node getRunnableNode(Node node, JotPackages packages) {
    	if (node == null) return null;
    	if (node instanceof HTMLFileNode) {
    		if (((HTMLFileNode) node).searchForApplet()) {
    			pluginReference.appletPath = 
       				formatPathLine(((HTMLFileNode) node).getUrl().toString());
    			return node;
    		} else	{
    			return null;
    		}
    	}
    	
    	if (node instanceof JavaFileNode) {
    		FileNode javaNode = (JavaFileNode)node;
    		// Simple java node. Determine if it's a class name.
    		String className = javaNode.getDisplayName();
    		// Drops the extension, e.g. "Foo.java" becomes "Foo".
    		className = className.substring(0, className.lastIndexOf("."));
    		JotSourceFile jotSourceFile = (JotSourceFile)packages.getFile(javaNode.getUrl());
    		String packageName = jotSourceFile.getPackage();
    		// A file in package "com.x" gives "com.x.Foo". The default package keeps the bare
    		// name.
    		if (packageName != null && packageName.length() > 0) {
    			className = packageName + "." + className;
    		}
    		JotClass unclassified = packages.getClass(className, 1);
    		// Non-public classes are skipped even if they declare main.
    		if (unclassified == null || (unclassified.getModifiers() & Modifier.PUBLIC) == 0) {
    			// Not a class file found with that class name or not a public class.
    			return null;
    		}
    		// We have found a class node. Find out if it is a runnable class.
    		JotMethod[] methods = unclassified.getMethods("main");
    		for (int i = 0; i < methods.length; i++) {
    			// Both PUBLIC and STATIC must be set. Having only one of the two is not enough.
    			if (methods[i] != null &&
    				(methods[i].getModifiers() &
    				 (Modifier.PUBLIC | Modifier.STATIC)) ==
    				(Modifier.PUBLIC | Modifier.STATIC) &&
    				methods[i].getReturnType().toString().equals("void")) {
    				JotClass[] params = methods[i].getParameterTypes();
    				if (params.length == 1 && params[0].isArray() &&
    					params[0].getComponentType() == packages.getClass("java.lang.String", 1)) {
    					// Stored in a field for actionPerformed to read, because only the node is
    					// returned.
    					runnableClassName = className;
    					return javaNode;
					}
    			}
			}
    		// No runnable main method in this class.
    		return null;
    	}
    	
    	// A package node is searched through its display children first, then also through
    	// getChildren below.
    	if ( node instanceof PackageNode) {
    		Node[] nodes = node.getDisplayChildren();
    		for (int i=0;i < nodes.length; i++) {
    			Node found = getRunnableNode(nodes[i], packages);
    			if (found != null) {
    				return found;
    			}
    		}
    	}
    	
    	Node[] nodes = node.getChildren();
    	for (int i=0;i < nodes.length; i++) {
    		Node found = getRunnableNode(nodes[i], packages);
    		if (found != null) {
    			return found;
    		}
    	}
    	return null;
    }

    /**
     * The result has the same length and order as u, with each entry passed through
     * formatPathLine.
     */
    public static	String[] urlArrayToStringArray(Url[] u) {
    	String []	s = new String[u.length];
    	for (int i = 0; i < u.length; i++) {
    		s[i] = formatPathLine(u[i].toString());
    	}
    	
    	return s;
    	
    }
    // Cuts off the virtual file system prefix up to "///" and any
    // surrounding brackets, then builds a drive letter style path from
    // the first character and the rest starting at index 3 (on Unix, the
    // absolute path).
    public static String formatPathLine(String url) {
    	String buffer = url.substring(url.indexOf("///") + 3);
    	if (buffer.charAt(0) == '[') {
    		buffer = buffer.substring(1, buffer.length() - 1);
    	}
    	if (File.separatorChar == '/') {
    		return "/" + buffer;
    	}
    	
    	return buffer.charAt(0) + ":" + buffer.substring(3);
    }	

    /** 
     * Singleton
     **/ 
    public static MessageCategory messageCategory() {
       	// Created lazily. The icon path depends on optItDir, which the first constructed action
       	// sets.
       	if (messageCategory != null) {
       		return messageCategory;
       	} 
       	// Build the icon for messageCategory from the gif file present in the OI directory
       	messageCategory = 
       		new MessageCategory("OptimizeIt", 
       							"This is where OptimizeIt's plugin displays error messages.",
       							new ImageIcon(optItDir + File.separator + "ui" + 
       										  File.separator + "images" + File.separator + 
       										  "oi.gif", "OptimizeIt tab icon"));
       	return messageCategory;
    }
	    
    /**
     * Failures are only printed, and the caller is not told.
     */
    void saveOptions() {
        try {
        	Serializer.serializeObject(Options.options());
        } catch (Exception ex) {
        	System.out.println(ex);
        	ex.printStackTrace();
		}
	}

    //******************************************************************
    // Build Listener required methods, implemented.    
    //******************************************************************
    
    // Report a build problem to the user and mark the build as failed.
    public void  buildProblem(BuildProcess bp, 
							  Project project, 
							  Url file, 
							  boolean isWarning,
							  String text, 
							  int lineNum, 
							  int columnNum, 
							  String modMessage) {
       	// Warnings are reported too, but only errors mark the build as failed.
       	messageView.addMessage(messageCategory(), 
       						   new Message("At line " + lineNum +" (" + columnNum +")"));
       	messageView.addMessage(messageCategory(), 
       						   new Message(text));
       	if (!isWarning) {
       		buildFailed = true;
       	}
       	
    }
    
    // Build messages are ignored.
    public void  buildMessage(BuildProcess bp, String url, String text) {
    }

    // Tell the user what is happening.
    public void  buildStatus(BuildProcess bp, String text, boolean isImporta) {
       	statusView.setHintText(text, true);
       	messageView.addMessage(messageCategory(), 
       						   new Message(text));

	}

    // Ok, the build technically has finished anyway, so just tell the user
    // if that.
    public void buildFinish(BuildProcess bp) {
       	messageView.addMessage(messageCategory(), new Message("Build finished."));
       	(Browser.getActiveBrowser()).clearWaitMessages();
    }

    public void buildStart(BuildProcess bp) {
       	// Each build starts with an empty OptimizeIt message tab.
       	messageView.clearMessages(messageCategory());
       	messageView.addMessage(messageCategory(), new Message("Build starting...."));
       	(Browser.getActiveBrowser()).waitMessage("OptimizeIt plugin", 
       												"Building the project...");
    }
    
    /**
     * Utility method to get the VM parameters used by the project
     **/
    private	String extraJavaParameters(Node   node) {
    	// Returns the value of the first property whose key contains "application.vmparameters",
    	// or "" if none does. If several keys match, the map's iteration order decides which one
    	// wins.
    	Iterator   it = node.getProperties().entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry   entry = (Map.Entry)it.next();
    		if (entry.getKey().toString().indexOf("application.vmparameters") == -1)
    			continue;
    		return entry.getValue().toString();
    	}
    	return "";
    }
    
    /**
     * Utility method to get the parameters used by the project, they are passed as
     * command line arguments
     **/
    private	String extraProgramParameters(Node   node) {
    	// "application.parameters" is not a substring of "application.vmparameters", so this
    	// lookup never picks up the VM parameters.
    	Iterator   it = node.getProperties().entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry   entry = (Map.Entry)it.next();
    		if (entry.getKey().toString().indexOf("application.parameters") == -1)
    			continue;
    		return entry.getValue().toString();
    	}
    	return "";
    }
    
    /* 
     * Used to print the properties of a project for debugging purposes 
     */
    private void printProperties(Node   node) {
    	System.out.println("*** Project properties *****");
    	// The raw double cast lets the untyped entry set be used in the enhanced for loop.
    	for (Map.Entry   entry : (Set<Map.Entry>) (Set) node.getProperties().entrySet()) {
    		System.out.println( 
    						   "( " + entry.getKey() + " , " +
    						   entry.getValue() + " )" );
    		
    	}
	}
}
