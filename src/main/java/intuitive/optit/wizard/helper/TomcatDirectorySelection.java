/*
 * Validates the server install directory and remembers it under the context key TomcatDirectory,
 * which the configuration step reads.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

public class TomcatDirectorySelection implements DirectorySelectionHelper
{
  public boolean directoryCanBeUsed(Hashtable context, String newSelection)
  {
    // A selection is usable only if it is a directory holding bin/tomcat.bat; no other launcher
    // name is accepted.
    if (Native.pathIsDirectory(newSelection))
    {
      String file = newSelection + File.separator +
                "bin" + File.separator + "tomcat";
      if (Native.pathExists(file + ".bat"))
      {
        return true;
      }
    }
    return false;
  }

  public String defaultDirectorySelection(Hashtable context)
  {
    String str = (String) context.get("TomcatDirectory");
    if (str == null)
    {
      return "My computer";
    }
    else
    {
      return str;
    }
  }

  public void setDirectorySelection(Hashtable context, String newSelection)
  {
    // An unusable selection is ignored, so the context keeps any earlier valid directory.
    if (directoryCanBeUsed(context, newSelection))
    {
      context.put("TomcatDirectory", newSelection);
    }
  }
}
