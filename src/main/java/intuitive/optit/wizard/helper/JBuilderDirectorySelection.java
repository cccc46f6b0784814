package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
 * Allows user to select a JBuilder installation.
 */
public class JBuilderDirectorySelection implements DirectorySelectionHelper {
    /** Returns <code>true</code> if the given directory can be used. 

    @param context the wizard data collected so far.
    @param dir the directory.
    @return <code>true</code> if the given directory can be used, 
            <code>false</code> otherwise.
    */
    public boolean directoryCanBeUsed(Hashtable context, String dir) {
        // The 3.5 layout is tested first, so a directory holding both sets of files is treated as
        // 3.5.
        if ((Native.pathExists (dir + File.separator 
                                + "bin" + File.separator 
                                + "jbuilder.config"))
        &&  (Native.pathExists (dir + File.separator 
                                + "lib" + File.separator 
                                + "jbuilder.jar"))) {
            // As a side effect, the detected version is stored in the context.
            // JBuilderConfiguration.run and JBuilderSummary read it there to choose their branch.
            context.put ("JBuilderVersion", "3.5");
            return true;
        }
        else if ((Native.pathExists (dir + File.separator 
                                     + "lib" + File.separator 
                                     + "jbuilder.properties"))
              && (Native.pathExists (dir + File.separator 
                                     + "bin" + File.separator 
                                     + "jbuilder.ini"))) {
            context.put ("JBuilderVersion", "3");
            return true;
        }

        return false;
    }

    /** Returns the default JBuilder directory. 

    @param context the wizard data collected so far.
    @return a String representing the default chosen JBuilder directory.    
    */
    public String defaultDirectorySelection(Hashtable context) {
        String dir = (String) context.get("JBuilderDirectory");

        // A directory chosen earlier is returned without rechecking it. Otherwise the detected
        // installation is returned, or "My computer" when none is found.
        if (dir == null) {
            dir = Native.getJBuilderDirectory();

            return (dir != null) ? dir : "My computer";
        }

        return dir;
    }

    /** Sets the JBuilder directory selection.
        
    @param context the wizard data collected so far.
    @param path the path for JBuilder.    
    */
    public void setDirectorySelection(Hashtable context, String path) {
        // An unusable path is ignored, which leaves any earlier JBuilderDirectory in place.
        if (directoryCanBeUsed(context, path))
            context.put ("JBuilderDirectory", path);
    }
}
