/*
 * Validates the IDE install directory and proposes a default from a stored value or a lookup by
 * Native. It records both the directory and the JDK level that the configuration step reads.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

public class VAgeDirectorySelection implements DirectorySelectionHelper
{
  public boolean directoryCanBeUsed( Hashtable context, String newSelection )
  {
    // A usable directory has ide/PROGRAM/IDE.EXE and an ide/TOOLS entry, plus either
    // LIB/CLASSES.ZIP or LIB/rt.jar under ide/PROGRAM.
    if ( ( Native.pathExists( newSelection + File.separator + "ide" + File.separator + "PROGRAM" + File.separator + "IDE.EXE" ) ) &&
         ( Native.pathExists( newSelection + File.separator + "ide" + File.separator + "TOOLS" ) ) &&
         (
             (Native.pathExists( newSelection + File.separator + "ide" + File.separator + "PROGRAM" + File.separator + "LIB" + File.separator + "CLASSES.ZIP" )) ||
             (Native.pathExists( newSelection + File.separator + "ide" + File.separator + "PROGRAM" + File.separator + "LIB" + File.separator + "rt.jar" ))
         )
       )
     return true;

    return false;
  }

  public String defaultDirectorySelection( Hashtable context )
  {
    String str = ( String ) context.get( "VAgeDirectory" );

    // With nothing stored, a detected install path is offered, otherwise the placeholder My
    // computer.
    if ( str == null )
    {
      // Try to find the VA installation path
      String vaDirectory = Native.getVAgeDirectory();
      if ( vaDirectory != null )
        return vaDirectory;

      return "My computer";
    }
    else
      return str;
  }

  /**
   * VAgeJDK is written even when the selection is rejected. It is 1 when CLASSES.ZIP exists, even
   * alongside rt.jar, and 2 otherwise, including for a directory holding neither library.
   */
  public void setDirectorySelection( Hashtable context, String newSelection )
  {
    // Check Visual Age Install Directory
    if ( directoryCanBeUsed( context, newSelection ) )
      context.put( "VAgeDirectory", newSelection );


    // Determine JDK version
    if (Native.pathExists( newSelection + File.separator + "ide" + File.separator + "PROGRAM" + File.separator +
                             "LIB" + File.separator + "CLASSES.ZIP" ) )
     context.put( "VAgeJDK", "1" );
    else
     context.put( "VAgeJDK", "2" );
  }
}
