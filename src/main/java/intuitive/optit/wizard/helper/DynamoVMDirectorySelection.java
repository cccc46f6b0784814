package intuitive.optit.wizard.helper;

import intuitive.optit.Native;

import java.io.File;

import netscape.util.Hashtable;

/**
 * Helps the user select a virtual machine for Dynamo.
 */
public class DynamoVMDirectorySelection extends VMDirectorySelection {
    /** Returns the default Java VM for Dynamo (jre of win32 Dynamo). 

    @param context the wizard data collected so far.
    @return a String representing the default chosen Java VM.    
    */
    public String defaultDirectorySelection(Hashtable context) {
        // Use <DynamoDirectory>/DAS/os_specific_files/i486-unknown-win32/jre
        String dasJREDir = 
            (String) context.get("DynamoDirectory")
                        + File.separator
                        + "DAS" + File.separator
                        + "os_specific_files" + File.separator
                        + "i486-unknown-win32" + File.separator
                        + "jre";
            
        // The bundled win32 JRE under the Dynamo directory takes precedence over any VM choice
        // already stored in the context.
        if (Native.pathExists(dasJREDir))
            return dasJREDir;
            
        // Otherwise use detection sequence.
        
        // Look for previous selection.
        String vmDir = (String) context.get("VMDirectory");
    
        // A stored VMDirectory is returned as is, without checking that it still exists.
        if (vmDir == null) {
            vmDir = Native.getenv("JAVA_HOME");
        
            if (vmDir == null || !Native.pathExists(vmDir))
                vmDir = Native.getenv("JAVAHOME");
        
            // JAVA_HOME is tried before JAVAHOME. "My computer" is returned when neither names an
            // existing path.
            if (vmDir == null || !Native.pathExists(vmDir))
                return "My computer";
        }
        
        return vmDir;
    }

}
