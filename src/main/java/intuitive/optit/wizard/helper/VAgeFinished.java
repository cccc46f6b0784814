/*
 * Builds the HTML closing text for the IDE plugin setup, picking a message by the VAgeJDK level
 * stored by the directory page.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.wizard.TextHelper;

import netscape.util.Hashtable;
import netscape.util.Vector;

public class VAgeFinished implements TextHelper
{

  public String bodyType( Hashtable context )
  {
    return "HTML";
  }

  public Vector bodyText( Hashtable context )
  {
    Vector entries = new Vector();
    String vaJDKLevel = (String) context.get( "VAgeJDK" );
    // Without a stored level the text assumes level 1 and gives the short message.
    if ( vaJDKLevel == null )
      vaJDKLevel = "1";

    boolean is1_2 = vaJDKLevel.equals("2");
    // Level 2 adds steps to configure the profiler with a 1.2 VM through the Java setup wizard
    // before starting it from the IDE's Tools submenu. Level 1 only says where the new menu item
    // is.
    if(is1_2)
    {
      entries.addElement( "Visual Age For Java 2 configuration was successfull.<BR><BR>" );
      entries.addElement( "<B>IMPORTANT:</B> <BR>" +
                          "In order to finish the installation of the plugin you must configure OptimizeIt to " +
                          "run " +
                          "with a 1.2 virtual machine. " );
      entries.addElement( "Download and install JDK 1.2 from " +
                          "<a href=\"http://java.sun.com/products/jdk/1.2\">http://java.sun.com/products/jdk/1.2</a> and" +
                          " then use the Java setup wizard to configure OptimizeIt with it.<BR>" );
      entries.addElement( "Once OptimizeIt has been configured to run with a 1.2 vm, you can start " +
                          "OptimizeIt" +
                          " from Visual Age by selecting the \"Start profiling\" item of the new added" +
                          " OptimizeIt option, in the Selected menu, Tools submenu.<br><br>" );
    }
    else
    {
      entries.addElement( "Visual Age configuration was successfull.<br><br>" +
                          "You can now start OptimizeIt from Visual Age by selecting the \"Start profiling\" item of the new added" +
                          " OptimizeIt option, in the Selected menu, Tools submenu.<br><br>" );
    }

    // Appended after either branch, so it is always the last entry.
    entries.addElement("</UL>");
    return entries;
  }

}
