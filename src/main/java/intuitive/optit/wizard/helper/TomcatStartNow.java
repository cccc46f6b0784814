/*
 * Handles the start-now radio choice: button 1, the default, launches the generated script from
 * the server's bin directory, which is also passed as the working directory.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.RadioListHelper;

import java.io.File;

import netscape.util.Hashtable;

public class TomcatStartNow implements RadioListHelper {
    // YES by default
    public int defaultButtonSelected( Hashtable context ) {
        return 1;
    }

    public void setButtonSelected( Hashtable context, int selection )
    {
        if (selection  == 1)
        {
            String Location = (String) context.get( "TomcatDirectory" );
            String BinDirectory = Location + File.separator + "bin";
            String ScriptName = (String) context.get("ScriptName");
            Native.executeProcess(BinDirectory + File.separator + ScriptName, 1, BinDirectory);

            // Set to true whatever executeProcess returns; any other button stores false.
            context.put("TomcatStarted","true");
        }
        else
          context.put("TomcatStarted","false");
    }
}
