/*
 * Builds the HTML closing text for the server setup. It chooses between two messages by the
 * TomcatStarted flag that the start-now page stores.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.TextHelper;

import netscape.util.Hashtable;
import netscape.util.Vector;

public class TomcatFinished implements TextHelper
{

  public String bodyType(Hashtable context)
  {
    return "HTML";
  }

  public Vector bodyText(Hashtable context)
  {
    String started = (String) context.get("TomcatStarted");
    Vector entries = new Vector();

    // A missing flag becomes empty so the comparison below takes the manual branch instead of
    // failing on null.
    if (started == null)
    {
      started = "";
    }

    String ScriptName = (String) context.get("ScriptName");
    if (started.equalsIgnoreCase("true"))
    {
      entries.addElement(
                "Tomcat configuration was successfull.<br>" +
                "Tomcat has been launched for profiling with OptimizeIt.<br>" +
                "To profile, simply select attach from OptimizeIt's program menu and attach.");
    }
    else
    {
      // Opens a list that the three following entries fill with the manual start steps; a missing
      // ScriptName prints as null.
      entries.addElement(
                "Tomcat configuration was successfull.<br><br>" +
                "To start profiling with Tomcat, you need to:<BR>" +
                "<ul>");
      entries.addElement("<LI>Stop Tomcat if it is started.");
      entries.addElement("<LI>Launch Tomcat using the script file <I>" +
                ScriptName + "</I> generated in your Tomcat bin directory");
      entries.addElement("<LI>Select attach from OptimizeIt's program menu and attach.");
    }

    return entries;
  }
}
