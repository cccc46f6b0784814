package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

public class JRunDirectorySelection implements DirectorySelectionHelper {
    /**
     * The 2.3 layout is tested first, so a directory holding both layouts counts as 2.3. As a side
     * effect, JRunVersion is recorded in the context. A false result leaves any earlier
     * JRunVersion in place.
     */
    public boolean directoryCanBeUsed(Hashtable context, String theDirectory) {
        if (Native.pathIsDirectory(theDirectory)) {
            // Possible versions are:
            // * JRun 2.3: the file 'properties/jsm.properties' exists in it
            // * JRun 3.0: the file 'local.properties' and the 'lib' entry
            //             exist in it

            // Test JRun 2.3
            // Check that 'properties/jsm.properties' exists
            String aPath = theDirectory + File.separator + "properties"
                + File.separator + "jsm.properties";
            
            if (Native.pathExists(aPath)) {
                context.put("JRunVersion", "2.3");
                return true;                
            }
                
            // Then test JRun 3.0
            aPath = theDirectory + File.separator + "local.properties";

            if (Native.pathExists(aPath)) {
                // Check lib directory
                aPath = theDirectory + File.separator + "lib";

                if (Native.pathExists(aPath)) {
                    context.put("JRunVersion", "3.0");
                    return true;                    
                }
            }                    
                
        }
            
        return false;
    }
    
    /**
     * An existing selection is always kept. Otherwise the method probes the 3.0 layout
     * (servers/default), then jsm-default, then falls back to the detected install root. "My
     * computer" is a literal label that is never checked with pathExists.
     */
    public String defaultDirectorySelection(Hashtable context) {
        // If the user has already selected a directory, just keep it
        String aDirectory = (String) context.get("JRunDirectory");
        
        if (aDirectory == null) {
            // Try to find out where JRun might be installed
            aDirectory = Native.getJRunDirectory();
            
            if (aDirectory != null) {
                // If there is a subdirectory called 'servers/default' in
                // that directory, return it as the default directory
                String aString = aDirectory + File.separator + "servers"
                + File.separator + "default";
                
                if (Native.pathExists(aString))
                    return aString;
                       
                // Otherwise, test if there is a jsm-default subdirectory
                aString = aDirectory + File.separator + "jsm-default";
                
                if (Native.pathExists(aString))
                    return aString;
                
                // Otherwise return the JRun directory itself
                return aDirectory;
            }
            
            // If nothing has been found up to here, fall back to "My computer"
            return "My computer";        
        }        
        else 
            return aDirectory;                
    }
    
    /**
     * An unusable directory is ignored silently and the previous choice stays. A usable one also
     * refreshes JRunVersion, which JRunConfiguration.run() reads.
     */
    public void setDirectorySelection(Hashtable context, String theDirectory) {
        if (directoryCanBeUsed(context, theDirectory))
            context.put("JRunDirectory", theDirectory);
    }                
}
