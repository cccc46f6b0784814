/*
 * Registers the OptimizeIt popup under JBuilder's Tools menu and holds the single plugin instance
 * that every menu action shares. At startup initOpenTool creates that instance, builds six
 * JBuilder35Action items in three groups and inserts them into the menu. It then initializes
 * Options. The Start profiling action fills the project fields below and then calls
 * performCommand, which passes the command to BasePlugin. The accessors give back whatever the
 * action last stored.
 */
package intuitive.ide.inprise;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;

import intuitive.ide.option12.BasePlugin;
import intuitive.ide.option12.Options;
import intuitive.ide.option12.OptionsDialog;

import netscape.util.Deserializer;
import netscape.util.Hashtable;

/** 
 * Entry point of the OptimizeIt plugin for JBuilder. Keeps a static
 * reference to the plugin instance, the menu names and the values
 * that get passed to the controller.
 **/

public class JBuilder35Plugin extends BasePlugin
{   
	static OptionsDialog optionsDialog = null;
	/**
	 * Created once in initOpenTool and passed to all six actions, so they all write to and send
	 * commands through this one object.
	 */
	static JBuilder35Plugin pluginInstance = null;
    static final String pluginName =  	"OptimizeIt plugin for JBuilder3.5";
    static final String pluginVersion =  	"1.0";
    /**
     * These labels are also the command names: JBuilder35Action stores the label under "Command"
     * and compares it with the same literal text. Renaming one, including the leading space in
     * aboutMenu, means renaming the other.
     */
    static final String startMenu =  		"Start profiling";
    static final String stopMenu =   		"Stop profiling";
    static final String toFrontMenu =  	"To front";
    static final String closeMenu =  	 "Close";
    static final String optionsMenu =  	"Options...";
    static final String aboutMenu =  	" About...";
    
    // Initialized and Needed for the controller class.
    String	programType;
    /**
     * These fields are set only by Start profiling, after a successful build and before START_GUI
     * and START_PROFILING; until then they stay null. programType is either "applet" or
     * "application".
     */
    String	appletPath;
    String	applicationClass;
    String	appletCWD;
    String	applicationCWD;
    String	extraJavaParameters;
    String	extraProgramParameters;
	String []	classPath;
	String []	sourcePath;
    String	projectName;
    String	jdkLocation;

    // Cannot instantiate this class otherwise
    JBuilder35Plugin() { /*noop*/ }

    /**
     * Called by JBuilder to initialize the plugin and register its
     * menu items under Tools.
     **/
    public static void initOpenTool(byte major, byte minor) {
        ActionGroup   optimizeitGroup;
        ActionGroup   startStopGroup;
        ActionGroup   frontCloseGroup;
		ActionGroup   optionsAboutGroup;

        // Only major version 4 registers anything; any other version returns before the instance
        // is created or the menu is changed.
        if (major != 4) {
            return;
        }
        if (pluginInstance == null) {
            pluginInstance =  new JBuilder35Plugin();
        }
        Browser.getActiveBrowser();

        optimizeitGroup =  new ActionGroup("OptimizeIt", 'O', "OptimizeIt");
        optimizeitGroup.setPopup(true);
		
        startStopGroup =  new ActionGroup("StartStop");
        startStopGroup.add(new JBuilder35Action(startMenu, 'S', startMenu, null,
												pluginInstance));
        startStopGroup.add(new JBuilder35Action(stopMenu, 'S', stopMenu, null,
												pluginInstance));
        optimizeitGroup.add(startStopGroup);

        frontCloseGroup =  new ActionGroup("FrontClose");
        frontCloseGroup.add(new JBuilder35Action(toFrontMenu, 'F', toFrontMenu, null,
												 pluginInstance));
        frontCloseGroup.add(new JBuilder35Action(closeMenu, 'C', closeMenu, null,
												 pluginInstance));
        optimizeitGroup.add(frontCloseGroup);
		
        optionsAboutGroup =  new ActionGroup("OptionsAbout");
        optionsAboutGroup.add(new JBuilder35Action(optionsMenu, 'O', optionsMenu, null,
												   pluginInstance));
        optionsAboutGroup.add(new JBuilder35Action(aboutMenu, 'A', aboutMenu, null,
												   pluginInstance));
        optimizeitGroup.add(optionsAboutGroup);

        // Index 0 puts the OptimizeIt popup at the top of the Tools menu.
        JBuilderMenu.GROUP_Tools.add(0, optimizeitGroup);

        // Retrieve Options
        netscape.util.Hashtable   h = null;
        if (h != null) {
            try { 
            	Options.initFromValues((netscape.util.Hashtable) 
									   Deserializer.deserializeObject(null));
            }
            catch (Exception e) {
            	Options.commit();
            }
		}
        else {
        	Options.commit();
        }
    }

    public	boolean performCommand(String name, Object params) {
        try {
        	// Any Throwable from the base class is printed to stderr and turned into a false
        	// result, so a failing command does not propagate into the IDE action that issued it.
        	return super.performCommand(name, params);
        }
        catch (Throwable e) { 
        	System.err.println("Error while performing command " + name + e);
            e.printStackTrace();
        }
        return false;
    }

    public String programType() { return programType; }
	public String appletPath() {return appletPath; }
	public String applicationClass() {return applicationClass; }
	public String appletCWD() {return appletCWD; }
	public String applicationCWD() {return applicationCWD; }
	public String extraJavaParameters() {return extraJavaParameters; }
	public String extraProgramParameters() {return extraProgramParameters; }
    /**
     * The stored arrays are returned as they are, not copied.
     */
    public String[] classPath() {return classPath; }
    public String[] sourcePath() {return sourcePath; }
    public String projectName()  {return projectName; }
    public String pluginVersion() {return pluginVersion; }
    public String pluginName() {return pluginName; }
    public String jdkLocation() {return jdkLocation; }
}
