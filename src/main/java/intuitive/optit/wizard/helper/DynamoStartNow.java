/*
 * Radio-list helper whose default is button 1. Choosing button 1 runs the generated script from
 * the server's bin folder, and the helper records in the shared values whether the server was
 * started.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.RadioListHelper;

import java.io.File;

import netscape.util.Hashtable;

public class DynamoStartNow
    implements RadioListHelper
{
    public int defaultButtonSelected(Hashtable params)
    {
        return 1;
    }
    public void setButtonSelected(Hashtable params, int index)
    {
        if(index == 1)
        {
            String binDir;
            String dynamoDirectory;
            dynamoDirectory = (String)params.get("DynamoDirectory");

            String dynamoversion;
            dynamoversion = (String)params.get("DynamoVersion");
            // Uses the same home subfolder rule as the configuration task, so the script runs from
            // the folder it was copied into.
            if(dynamoversion.equals("5"))
                dynamoDirectory += File.separator+"home";


            binDir = dynamoDirectory+File.separator+"bin";
            String scriptName;
            scriptName = (String)params.get("ScriptName");
            Native.executeProcess(binDir+File.separator+scriptName,1,binDir);
            params.put("DynamoStarted","true");
        }
        else
        {
            params.put("DynamoStarted","false");
        }
    }
}
