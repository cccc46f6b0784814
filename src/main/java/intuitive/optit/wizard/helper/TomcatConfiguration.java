/*
 * Prepares a server install for profiling as a background wizard step. It finds a java, java.exe
 * or jre.exe launcher under the chosen VM's bin directory and tests it, then copies the launch
 * script from the profiler's Tutorial/scripts directory into the server's bin directory. It then
 * rewrites the script's JAVAHOME, OPTITDIR and TOMCATDIR set lines. Input comes from the shared
 * context keys VMDirectory and TomcatDirectory, and ScriptName is stored for the later start and
 * finish pages. Every failure posts an "error" command with a message and stops; only a full run
 * posts "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.Copier;
import intuitive.optit.fileop.FileOpError;
import intuitive.optit.fileop.JavaTester;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;

public class TomcatConfiguration extends Configuration
{

  public String productName()
  {
    return ("Tomcat");
  }

  public void run()
  {
    String Destination = null;
    String TargetFile = null;
    String OptITDir = null;

    OptITDir = ((OptIt) Application.application()).optimizeItDirectory();
    String TomcatDir = (String) context.get("TomcatDirectory");

    setStatus("Testing virtual machine ...");
    boolean vmFound = false;

    String vmDirectory = (String) context.get("VMDirectory");
    // virtualMachine starts as the bin directory and becomes the full launcher path once a match
    // is found; when nothing matches, it still names the searched directory, which the error
    // message relies on.
    String virtualMachine = vmDirectory + File.separator + "bin";
    String[] fileList = Native.listDirectory(virtualMachine);
    for (int i = 0; i < fileList.length; i++)
    {
      // java.exe and jre.exe match in any case, the bare java only exactly; the first listed entry
      // that matches wins, so listing order decides between java and jre.exe.
      if (fileList[i].toLowerCase().equalsIgnoreCase("java.exe") || fileList[i].equals("java"))
      {
        virtualMachine = virtualMachine + File.separator + fileList[i];
        vmFound = true;
        break;
      }

      if (fileList[i].toLowerCase().equalsIgnoreCase("jre.exe"))
      {
        virtualMachine = virtualMachine + File.separator + fileList[i];
        vmFound = true;
        break;
      }

    }

    if (!vmFound)
    {
      Application.application().performCommandLater(this, "error",
                  "Could not find any executable vm in " + virtualMachine);
      return;
    } else
    {
      JavaTester javaTest = new JavaTester(virtualMachine);
      // A test result of 0 means the launcher did not pass; its error code is turned into text
      // that names the launcher path.
      if (javaTest.test() == 0)
      {
        Application.application().performCommandLater(this, "error",
                  FileOpError.getErrorDescription(javaTest.getErrorCode(),
                  virtualMachine));
        return;
      }
    }

    // Copy script
    String ScriptName = "tomcatWithOptimizeIt.bat";
    // The summary step stores the same name; storing it here again keeps it available to the start
    // and finish pages.
    context.put("ScriptName", ScriptName);

    setStatus("Copying the script file " + ScriptName + "  ...");
    Destination = OptITDir + File.separator + "Tutorial" + File.separator + "scripts" + File.separator + ScriptName;
    TargetFile = TomcatDir + File.separator + "bin" + File.separator + ScriptName;

    // The error text reads as copying Destination to TargetFile, so the tutorial script is the
    // source and the copy in the server's bin directory is the one edited below.
    Copier fc = new Copier(Destination, TargetFile);
    if (!fc.copy())
    {
      String message = fc.getErrorDescription();
      Application.application().performCommandLater(
                  this, "error",
                  "The following error occured while copying\n" + Destination
                  + "\nto\n" + TargetFile + "\n" + message);
      return;
    }

    setStatus("Configuring the script file " + ScriptName + " ...");
    ASCIIFile Script = null;

    try
    {
      Script = new ASCIIFile(TargetFile);
    }
    catch (IOException ec)
    {
      Application.application().performCommandLater(
                  this, "error", "The file " + TargetFile + " could not been opened.");
      return;
    }

    // JAVAHOME
    if ((Script.getValue("set JAVAHOME") == null) &&
              (Script.getValue("SET JAVAHOME") == null))
    {
      Application.application().performCommandLater(
                  this, "error",
                  "Could not find the set JAVAHOME statement in " + TargetFile);
      return;
    }
    // Each set line is looked up only in all-lower or all-upper form, so a spelling such as Set
    // JAVAHOME fails. The removeLine/addLine pair runs only after a lookup succeeded. JAVAHOME
    // receives the VM directory, not the launcher path.
    Script.removeLine();
    Script.addLine("set JAVAHOME=" + vmDirectory);

    // OPTITDIR
    if ((Script.getValue("set OPTITDIR") == null) &&
              (Script.getValue("SET OPTITDIR") == null))
    {
      Application.application().performCommandLater(
                  this, "error",
                  "Could not find the set OPTITDIR statement in " + TargetFile);
      return;
    }
    Script.removeLine();
    Script.addLine("set OPTITDIR=" + OptITDir);

    // TOMCATDIR
    if ((Script.getValue("set TOMCATDIR") == null) &&
              (Script.getValue("SET TOMCATDIR") == null))
    {
      Application.application().performCommandLater(
                  this, "error",
                  "Could not find the set TOMCATDIR statement in " + TargetFile);
      return;
    }
    Script.removeLine();
    Script.addLine("set TOMCATDIR=" + TomcatDir);

    // A save result of -1 is failure; the message adds the saver's last error and a permission
    // hint.
    if (Script.save() == -1)
    {
      Application.application().performCommandLater(
                  this, "error",
                  "Could not save the file " + TargetFile + "\n" + Script.getLastErrorWhenSaving() +
                  "\nPlease check that you have the right permission for that file.");
      return;
    }

    // Reached only after all three set lines were replaced and the file was saved.
    Application.application().performCommandLater(this, "done", null);
  }

}
