/*
 * Prepares an application server for profiling, as a background step of the Configuration base
 * class. run finds and tests the Java executable under the chosen VM directory, then appends a
 * grant block for the profiler's optit.jar to weblogic.policy after backing it up. It copies the
 * start script from the profiler's Tutorial\scripts directory into the server directory and
 * rewrites its JAVAHOME, OPTITDIR and, when needed, JAVATHREADS lines. The script name goes into
 * the shared context as "ScriptName"; failures are posted as "error" commands and success as
 * "done".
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
import java.util.Date;

import netscape.application.Application;

public class WebLogicConfiguration extends Configuration
{

public WebLogicConfiguration()
{
}

public String productName()
{
    return "WebLogic";
}

public void run()
{
    String optitDir = ((OptIt)Application.application()).optimizeItDirectory();
    String wlDir = (String)context.get("WebLogicDirectory");


    // Check that the selected virtual machine can be run
    setStatus("Testing virtual machine ...");
    boolean bFoundJavaBin = false;


    String vmDir = (String)context.get("VMDirectory");
	// Holds the bin path until the loop appends the executable found, so the error below names the
	// directory searched.
	String firstFileName = vmDir + File.separator+"bin";

    String[] contents = Native.listDirectory(firstFileName);
    for (int i = 0; i < contents.length; i++) {
    	// Matches java.exe or jre.exe in any case, or a plain java file; the first match in
    	// listing order wins.
    	if (contents[i].toLowerCase().equalsIgnoreCase("java.exe") || contents[i].equals("java")) {
    		bFoundJavaBin = true;
    		firstFileName += File.separator + contents[i];
    		break;
    	} else if (contents[i].toLowerCase().equalsIgnoreCase("jre.exe")) {
    		bFoundJavaBin = true;
    		firstFileName += File.separator + contents[i];
    		break;
    	}
    }

    if (!bFoundJavaBin) {
        Application.application().performCommandLater(this, "error", "Could not find any executable vm in "+firstFileName);
        return;
    }

    JavaTester    tester = new JavaTester (firstFileName);

    // A result of 0 counts as failure; the tester is kept because its thread results decide the
    // script edit below.
    if ( tester.test ()==0)
    {
        Application.application().performCommandLater(this, "error", FileOpError.getErrorDescription(tester.getErrorCode(), firstFileName));
        return;
    }

    // Modify ( weblogic.policy) file to grant required permissions
    setStatus("Modifying weblogic.policy ...");
    ASCIIFile policy = null;
    try {
        policy = new ASCIIFile(wlDir+File.separator+"weblogic.policy");
    } catch (IOException e) {
        // Unlike other failures this does not return: with policy still null, the policy step is
        // skipped and the run continues with the script.
        Application.application().performCommandLater(this, "error", "Could not open "+wlDir+File.separator+"weblogic.policy"+"\nThe script may generate security exception.");
    }

    if (policy != null) {
        String sRequiredName = optitDir;
        // Backslashes become slashes for the file: URL, e.g. C:\OptIt gives grant codeBase
        // "file:C:/OptIt/lib/optit.jar" {.
        sRequiredName = sRequiredName.replace('\\','/');
        String sGrantCodeBase     = "grant codeBase \"file:"+sRequiredName+"/lib/optit.jar\" {";
   
        // The grant line doubles as a marker: if present, no block is added and the file is
        // neither backed up nor saved.
        if (-1 == policy.find(sGrantCodeBase))
        {
            policy.addLineAtEnd("// Permissions for OptimizeIt");
            policy.addLineAtEnd("// Added by OptimizeIt's wizard for WebLogic on "+((new Date()).toString()));
            policy.addLineAtEnd(sGrantCodeBase);
            
            policy.addLineAtEnd("\tpermission java.security.AllPermission;");

            policy.addLineAtEnd("};");
            
            setStatus("Saving orginal weblogic.policy file...");
      
      
            Copier copier = new Copier(wlDir+File.separator+"weblogic.policy",
                                       wlDir+File.separator+"weblogic.policy"+".oibackup");
            if (!copier.copy()) {
            	Application.application().performCommandLater(this, "error", "Cannot backup weblogic.policy file.\n"+copier.getErrorDescription());
            	return;
            }
    
    	if (policy.save() == -1) {
    		Application.application().performCommandLater(this, "error", "Could not save "+wlDir+File.separator+"weblogic.policy");
    		return;
    	}
    
        }
    
    
    }
    // save the script file name in the context Hashtable
    String sScriptFileName = "startWebLogicWithOptimizeIt.bat";
    // Stored before the copy so later pages have the name; WebLogicSummary stores the same value.
    context.put("ScriptName", sScriptFileName);
    
    // Copy the script file into the WebLogic directory
    setStatus("Copying the script file " + sScriptFileName + "  ...");
    String sScriptSourceDir = optitDir + File.separator + "Tutorial"+File.separator+"scripts";
    String sSource = sScriptSourceDir + File.separator + sScriptFileName;
    String sDestination = (String)wlDir+ File.separator+sScriptFileName;

 
    Copier copier = new Copier(sSource, sDestination);
    if (!copier.copy()) {
        String sError = copier.getErrorDescription();
        Application.application().performCommandLater(this, "error", "The following error occured while copying\n"+sSource+"\nto\n"+sDestination+"\n"+sError);
        return;
    }



    setStatus("Configuring the script file "+ sScriptFileName+ " ...");
    // Set JAVAHOME and OPTITDIR in the copied script
    ASCIIFile script = null;
    try {
        script = new ASCIIFile(sDestination);
    } catch (IOException e) {
        Application.application().performCommandLater(this, "error", "The file "+sDestination+" could not been opened.");
        return;
    }

    // Either the lower- or upper-case statement is accepted; without one the run stops and leaves
    // the copied script unedited.
    if(null!=(script.getValue("set JAVAHOME")) ||null!=(script.getValue("SET JAVAHOME")))
    {
    	
        script.removeLine();
        script.addLine("set JAVAHOME=" + vmDir);
   
    }
    else
    {
        Application.application().performCommandLater(this, "error", "Could not find the set JAVAHOME statement in "+sDestination);
        return;
    }


    if(null!=(script.getValue("set OPTITDIR")) ||null!=(script.getValue("SET OPTITDIR")))
    {
        script.removeLine();
        script.addLine("set OPTITDIR=" + optitDir);
        
    }
    else{
        Application.application().performCommandLater(this, "error", "Could not find the set OPTITDIR statement in "+sDestination);
        return;
    }

    // Green threads are enabled only when native threads failed the test and green threads passed,
    // replacing the commented JAVATHREADS line with an active one.
    if (!tester.nativeThreadsOK() && tester.greenThreadsOK())
    {

       script.find("#JAVATHREADS=\"-green -DOPTITTHR=green\"");
       script.removeLine();
       script.addLine("set JAVATHREADS=\"-green -DOPTITTHR=green\"");
  
    }

   int res= script.save();
   if(res==-1)
   {
       Application.application().performCommandLater(this, "error", "Could not save statement in the script "+sDestination);
       return;
   }

    if (res==-1)
    {
        Application.application().performCommandLater(this, "error", "Could not give execution rights for "+sDestination+"\nPlease check that you have the right permission for that file.");
        return;
    }


    
    Application.application().performCommandLater(this, "done", null);
}

}
