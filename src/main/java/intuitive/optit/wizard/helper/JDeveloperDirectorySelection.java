package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

/**
 * Allows user to select a JDeveloper installation.
 */
public class JDeveloperDirectorySelection implements DirectorySelectionHelper {
    /** Returns <code>true</code> if the given directory can be used.

    @param context the wizard data collected so far.
    @param dir the directory.
    @return <code>true</code> if the given directory can be used,
            <code>false</code> otherwise.
    */
    public boolean directoryCanBeUsed(Hashtable context, String dir) {
        // All three files must exist. Unlike the JBuilder helper, this check stores nothing in the
        // context.
        if (! Native.pathExists(dir + File.separator + "bin" + File.separator +
                                "jdeveloper.ini")) {
            return false;
        }

        if (! Native.pathExists(dir + File.separator + "bin" + File.separator +
                                "jdeveloper.exe") ) {
            return false;
        }

        if (! Native.pathExists(dir + File.separator + "lib" + File.separator +
                                "jdeveloper.properties")) {
            return false;
        }

        return true;
    }

    /** Returns the default JDeveloper directory.

    @param context the wizard data collected so far.
    @return a String representing the default chosen JDeveloper directory.
    */
    public String defaultDirectorySelection(Hashtable context) {
        String dir = (String) context.get("JDeveloperDirectory");

        if (dir == null) {
            dir = Native.getJDeveloperDirectory();
            if (dir != null) {
                // Goes one level up from the detected path. The result is not checked here;
                // setDirectorySelection stores only a path that passes directoryCanBeUsed.
                dir += File.separator + "..";
            }

            return (dir != null) ? dir : "My computer";
        }
        
        return dir;
    }

    /** Sets the JDeveloper directory selection.

    @param context the wizard data collected so far.
    @param path the path for JDeveloper.
    */
    public void setDirectorySelection(Hashtable context, String path) {
        // An unusable path is ignored, which keeps any earlier JDeveloperDirectory.
        if (directoryCanBeUsed(context, path)) {
            context.put("JDeveloperDirectory", path);
        }
    }
}
