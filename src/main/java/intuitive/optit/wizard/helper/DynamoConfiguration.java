/*
 * Configuration task that adds the profiler servlet to a server install and prepares a launch
 * script; it runs on the worker thread that Configuration.start creates. In order, it creates the
 * servlet's config folder and a properties file that sets $class, appends a dispatcher mapping to
 * Configuration.properties if that mapping is absent, copies the servlet class into locallib,
 * copies a batch script into bin, and rewrites the script's Java home and install-directory lines.
 * Each failure queues "error" with a message and returns. Only a run where every step succeeds
 * queues "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.Copier;

import java.io.File;
import java.io.IOException;

import netscape.application.Application;

public class DynamoConfiguration
    extends Configuration
{
    public String productName()
    {
        return "Dynamo";
    }
    public void run()
    {
        String dynamoDirectory;
        String optitDirectory;
        optitDirectory = ((OptIt)Application.application()).optimizeItDirectory();
        dynamoDirectory = (String)context.get("DynamoDirectory");
        String dynamoversion;
        dynamoversion = (String)context.get("DynamoVersion");
        // Version "5" installs keep their config and bin folders under a home subfolder; the
        // directory selection helper records this version.
        if(dynamoversion.equals("5"))
            dynamoDirectory += File.separator+"home";
        
        this.setStatus("Configuring Dynamo with the OptimizeIt servlet...");
        String dynamoConfig;
        dynamoConfig = dynamoDirectory+
            File.separator+"localconfig"+
            File.separator+"atg"+
            File.separator+"dynamo";
        try
        {
            File file;
            
            // The folder and the empty properties file are created only when missing, so a rerun
            // keeps existing files.
            if( !Native.pathIsDirectory(dynamoConfig+File.separator+"optimizeit"))
            {
                file = new File(dynamoConfig+File.separator+"optimizeit");
                file.mkdir();
            }
            
            if(!Native.pathExists(dynamoConfig+File.separator+"optimizeit"+File.separator+
                "OptimizeItServlet.properties"))
            {
                ASCIIFile.createEmptyFile(dynamoConfig+File.separator+"optimizeit"+File.separator+
                    "OptimizeItServlet.properties");
            }
        }
        catch(IOException ie)
        {
            // The error goes through performCommandLater, so the alert is raised by performCommand
            // and not from this worker thread.
            Application.application().performCommandLater(this,"error","Could not create the file "+
                dynamoConfig+File.separator+"optimizeit"+File.separator+
                    "OptimizeItServlet.properties"+"\nError:\n"+ie);
            return;
        }
        ASCIIFile optitProperties;
        try
        {
            optitProperties = new ASCIIFile(dynamoConfig+File.separator+"optimizeit"+File.separator+
                    "OptimizeItServlet.properties");

            // The first existing $class line is removed before the new one is added, so a rerun
            // replaces that line instead of adding to it.
            if(optitProperties.find("$class=") != -1)
            {
                optitProperties.removeLine();
            }
            optitProperties.addLine("$class=OptimizeIt");
            // save returns -1 on failure, and getLastErrorWhenSaving supplies the reason shown in
            // the alert.
            if(optitProperties.save() == -1)
            {
                Application.application().performCommandLater(this,"error","Could not save the file "+
                    dynamoConfig+File.separator+"optimizeit"+File.separator+
                    "OptimizeItServlet.properties\n"+optitProperties.getLastErrorWhenSaving());
                return;
            }
        }
        catch(IOException ie)
        {
            Application.application().performCommandLater(this,"error","Could not open the file "+
                dynamoConfig+File.separator+"optimizeit"+File.separator+
                    "OptimizeItServlet.properties"+"\nError:\n"+ie);
            return;
        }
        try
        {
            if(!Native.pathExists(dynamoConfig+File.separator+"Configuration.properties"))
            {
                ASCIIFile.createEmptyFile(dynamoConfig+File.separator+"Configuration.properties");
            }
        }
        catch(IOException ie)
        {
            Application.application().performCommandLater(this,"error","Could not create the file "+
                dynamoConfig+File.separator+"Configuration.properties"+"\nError:\n"+ie);
            return;
        }
        ASCIIFile dynamoProps;
        try
        {
            dynamoProps = new ASCIIFile(dynamoConfig+File.separator+"Configuration.properties");
            // The mapping is appended and the file saved only when the mapping is not already
            // present, so running the wizard twice does not duplicate it.
            if(!(dynamoProps.find("dispatcherServiceMap+=/OptimizeIt.dyn=optimizeit/OptimizeItServlet") != -1))
            {
                dynamoProps.addLineAtEnd("dispatcherServiceMap+=/OptimizeIt.dyn=optimizeit/OptimizeItServlet");
                if(dynamoProps.save() == -1)
                {
                    Application.application().performCommandLater(this,"error",
                        "Could not save the file "+dynamoConfig+File.separator+
                        "Configuration.properties\n"+dynamoProps.getLastErrorWhenSaving());
                    return;
                }
            }
        }
        catch(IOException ie)
        {
            Application.application().performCommandLater(this,"error","Could not open the file "+
                dynamoConfig+File.separator+"Configuration.properties"+"\nError:\n"+ie);
            return;
        }
        this.setStatus("Copying the OptimizeIt servlet...");
        String dynamoLib;
        dynamoLib = dynamoDirectory + File.separator + "locallib";
        String optitServlet;
        optitServlet = ((OptIt)Application.application()).optimizeItDirectory()+
                    File.separator+"lib"+
                    File.separator+"servlet"+
                    File.separator+"OptimizeIt.class";
        Copier copier;
        // The servlet class is copied from the install's lib/servlet folder into the server's
        // locallib folder.
        copier = new Copier(optitServlet,dynamoLib+File.separator+"OptimizeIt.class");
        if(copier.copy() == false)
        {
            Application.application().performCommandLater(this,"error",
                "Cannot copy the OptimizeIt servlet.\n"+
                copier.getErrorDescription()+
                "\nPlease check you have the write permission in the directory:\n"+
                dynamoLib);
            return;
        }
        ASCIIFile sfile;
        String scriptName;
        scriptName = "dynamo_OptIt.bat";
        this.setStatus("Copying the script file "+scriptName+"  ...");
        String scriptSrc = optitDirectory+
                File.separator+"Tutorial"+
                File.separator+"scripts"+
                File.separator+scriptName;
        String scriptDest = dynamoDirectory+
                File.separator + "bin"+
                File.separator + scriptName;
            
        copier = new Copier(scriptSrc,scriptDest);
        if(copier.copy() == false)
        {
            String cause=copier.getErrorDescription();
            Application.application().performCommandLater(this,"error",
                "The following error occured while copying\n"+
                scriptSrc +"\n"+
                "to\n" +
                scriptDest + "\n"+
                cause);
            return;
        }
        // The script edits below use the copy in the server's bin folder, not the source under the
        // tutorial scripts folder.
        this.setStatus("Configuring the script file "+scriptName+" ...");
        String value,vmdir;
        value = null;

        vmdir = (String)context.get("VMDirectory");
        // When no VM directory was chosen, the script gets an empty Java home value instead of
        // failing.
        if(vmdir == null)  vmdir = "";
        
        try
        {
            sfile = new ASCIIFile(scriptDest);
        }
        catch (IOException ie)
        {
            Application.application().performCommandLater(this,"error", 
            "The file "+scriptDest+" could not been opened.");
            return;
        } 

        // The set statement is looked up first in lower case and then in upper case, so a script
        // that has "SET JAVAHOME=..." is found on the second try.
        value = sfile.getValue("set JAVAHOME");
        if(value == null)
        {
            value = sfile.getValue("SET JAVAHOME");
            if(value == null)
            {
                Application.application().performCommandLater(this,"error", 
                        "Could not find the set JAVA_VM statement in "+scriptDest);
                return;
            }
        }
        sfile.removeLine();
        sfile.addLine("set JAVAHOME="+vmdir);

        value = sfile.getValue("set OPTITDIR");
        if(value == null)
        {
            value = sfile.getValue("SET OPTITDIR");
            if(value == null)
            {
                Application.application().performCommandLater(this,"error", 
                        "Could not find the set OPTITDIR statement in "+scriptDest);
                return;
            }
        }
  
        sfile.removeLine();
        sfile.addLine("set OPTITDIR="+optitDirectory);
        if(sfile.save() == -1)
        {
            Application.application().performCommandLater(this,"error",
                "Could not save the file "+scriptDest+"\n"+sfile.getLastErrorWhenSaving()+"\n"+
                "Please check that you have the right permission for that file.");
            return;
        }
        // Reached only after every step above has succeeded; performCommand treats "done" as
        // success.
        Application.application().performCommandLater(this,"done",null);
    }
}
