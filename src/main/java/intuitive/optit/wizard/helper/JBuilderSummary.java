/*
 * Builds the text that tells the user which changes JBuilderConfiguration will make, choosing
 * between the two lists with the same "JBuilderVersion" test as its run method, so the summary
 * matches the route that will run. Paths are built from "JBuilderDirectory" with backslashes
 * whatever the platform, and a note about ".oibackup" copies is added at the end.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

/**
 * Displays a JBuilder summary.
 */
public class JBuilderSummary implements SummaryHelper {
    /** Returns a summary for the given context. 

    @param context the wizard data collected so far.
    @return a summary.
    */
    public String getSummaryForContext(Hashtable context) {
        // The version entry must be present, since equals is called on it directly.
        String jbuilderVersion = (String) context.get("JBuilderVersion");

        String summary = "";

        // Only "3.5" lists the config, plugin jar and system-directory steps; any other value
        // lists the properties, ini and bin steps.
        if (jbuilderVersion.equals("3.5")) {
            summary += 
                "- Configure JBuilder config file located in "
                + context.get("JBuilderDirectory")
                + "\\bin to add optit.jar to the classpath.\n\n";
                
            summary += 
                "- Copy OptimizeIt plugin jar file in "
                + context.get("JBuilderDirectory")
                + "\\lib\\ext so JBuilder integrates OptimizeIt plugin.\n\n";
                
            summary += 
                "- Copy oii.dll to Windows library directory so the "
                + "virtual machine can access OptimizeIt library.\n\n";
        }
        else {
            summary += 
                "- Configure JBuilder properties located in "
                + context.get("JBuilderDirectory")
                + "\\lib so JBuilder integrates OptimizeIt plugin.\n\n";
                
            summary += 
                "- Configure JBuilder ini file located in "
                + context.get("JBuilderDirectory")
                + "\\bin to add optit.jar to the classpath.\n\n";
                
            summary += 
                "- Copy oii.dll to "
                + context.get("JBuilderDirectory")
                + "\\bin.\n";
        }

        // The backup note is added for both routes.
        summary += "\nNote: modified configuration files will be " +
                   "copied into .oibackup files.";

        return summary;
    }
}
