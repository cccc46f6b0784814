/*
 * Builds the HTML closing text of the setup, with wording that depends on whether the server was
 * launched in the start-now step.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.TextHelper;

import netscape.util.Hashtable;
import netscape.util.Vector;

public class DynamoFinished
    implements TextHelper
{
    public String bodyType(Hashtable params)
    {
        return "HTML";
    }
    public Vector bodyText(Hashtable params)
    {
        String config;
        config = (String)params.get("DynamoStarted");
        Vector returned;
        returned = new Vector();
        // A missing started flag counts as not started; DynamoStartNow stores "true" or "false".
        if(config == null) config = "";
        String scriptName;
        scriptName = (String)params.get("ScriptName");
        // When the server was launched, the text goes straight to the profiling steps. Otherwise
        // it first lists stopping the server and running the script whose name the summary step
        // stored. The last three items are shared by both branches.
        if(config.equalsIgnoreCase("true"))
        {
            returned.addElement("Dynamo configuration was successfull.<br>"+
                "Dynamo has been launched for profiling with OptimizeIt.<br>"+
                "To profile:");
        }
        else
        {
            returned.addElement("Dynamo configuration was successfull.<br>"+
                "<br>To start profiling with Dynamo, you need to:<BR><ul>");
            returned.addElement("<LI>Stop Dynamo if it is started.");
            returned.addElement("<LI>Launch Dynamo using the script file <I>"+
                scriptName+"</I> generated in your Dynamo bin directory");
        }
        returned.addElement("<LI>Go to OptimizeIt servlet (<a href=\"http://localhost/OptimizeIt.dyn\">http://localhost/OptimizeIt.dyn</a>).");
        returned.addElement("<LI>Start OptimizeIt Audit System from the servlet.");
        returned.addElement("<LI>Select attach from OptimizeIt's program menu and attach.");
        return returned;
    }
}
