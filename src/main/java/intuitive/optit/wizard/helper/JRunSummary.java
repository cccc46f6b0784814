/*
 * Returns a fixed plain-text summary of this configuration: one bullet naming the directory under
 * the context key JRunDirectory, followed by three indented sub-items. A second bullet covers
 * copying the servlet class, and a closing note mentions .oibackup copies. The context is only
 * read.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.SummaryHelper;

import netscape.util.Hashtable;

public class JRunSummary implements SummaryHelper {
    public String getSummaryForContext(Hashtable theContext) {
        String aSummaryText = "";
        aSummaryText += "- Configure JRun Service Manager located in "
            + theContext.get("JRunDirectory") + " so it can be profiled with OptimizeIt. This includes:";
          
        aSummaryText += "\n\t. Adding the vm options required by OptimizeIt.";
        aSummaryText += "\n\t. Adding OptimizeIt shared library directory in the PATH.";
        aSummaryText += "\n\t. Adding OptimizeIt classes in the CLASSPATH.";
            
        aSummaryText += "\n\n";            

        aSummaryText += "- Copy OptimizeIt servlet in the Service Manager classes directory\n";
            
        aSummaryText += "\nNote: modified configuration files will be copied into .oibackup files.";
        
        return aSummaryText;
    }

}
