/*
 * Builds the plain-text summary shown for this configuration: three bullet steps that each embed
 * the directory stored under the context key JDeveloperDirectory, then a note about .oibackup
 * copies. If that key is absent, string concatenation inserts the text "null" in its place.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class JDeveloperSummary implements SummaryHelper {
    public String getSummaryForContext(Hashtable theContext) {
        String aSummaryText = "";
        aSummaryText += "- Configure the file jdeveloper.ini located in "
            + theContext.get("JDeveloperDirectory") + "\\bin so JDeveloper can access OptimizeIt classes.\n\n";
          
        aSummaryText += "- Configure the file jdeveloper.properties located in "
            + theContext.get("JDeveloperDirectory") + "\\lib so JDeveloper integrates OptimizeIt plugin.\n\n";
            
        aSummaryText += "- Copy OptimizeIt oii.dll to "
            + theContext.get("JDeveloperDirectory") + "\\bin.\n\n"; 
        
        aSummaryText += "\nNote: modified configuration files will be copied into .oibackup files.";
        
        return aSummaryText;
    }

}
