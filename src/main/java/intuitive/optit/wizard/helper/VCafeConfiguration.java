/*
 * Installs a profiler plug-in into an IDE directory chosen earlier in the wizard, as a background
 * step of the Configuration base class. run reads the IDE directory and version from the shared
 * context and prepends the plug-in jar and optit.jar to the first CLASSPATH line of bin\sc.ini,
 * backing the file up first. It then copies the plug-in jar into bin\components and oii.dll into
 * bin. Progress goes through setStatus; the run ends by posting either one "error" command with a
 * message or a final "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.fileop.Copier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import netscape.application.Application;
import netscape.util.Vector;

public class VCafeConfiguration extends Configuration
{

public VCafeConfiguration()
{
}

public String productName()
{
    return "VCafe";
}

public void run()
{
    String sStep = null;
    String sVCafeDir = (String)context.get("VCafeDirectory");
    String sVCafeVersion = (String)context.get("VCafeVersion");
    String  sJarFileName;
    // A missing version or "4" selects oivc4plugin.jar; any other value, such as the "3" stored
    // for installs without lib2, selects oivcplugin.jar.
    if ((sVCafeVersion != null) && (!sVCafeVersion.equals("4"))) {      
    	sJarFileName = "oivcplugin.jar";
    } else {
        sJarFileName = "oivc4plugin.jar";
    }

    // Parse sc.ini file and change its contents
    setStatus("Parsing sc.ini...");
    File scIni = new File(sVCafeDir + File.separator + "bin" + File.separator + "sc.ini");
    File scIniBackup =  new File(sVCafeDir + File.separator + "bin" + File.separator + "sc.ini" + ".oibakup");

    // Checked before the try so a missing file gets its own message rather than the generic read
    // error.
    if (!scIni.exists()) {
        String sMsg = "File not found: "+ sVCafeDir +File.separator+"bin"+File.separator+"sc.ini";
        Application.application().performCommandLater(this, "error", sMsg);
        return;
    }

    try {
       // sStep names the phase in progress so the catch block can put it before the IOException
       // text.
       sStep = "Error while reading sc.ini";
        BufferedReader in = new BufferedReader(new FileReader(scIni));
        Vector vLines = new Vector();
        String sLine = null;
        boolean bChangeMade = false;
        while ( (sLine = in.readLine()) != null) {
            vLines.addElement(sLine);
        }
        in.close();

        // update lines

        setStatus("Updating sc.ini...");
        int vSize = vLines.count();
        for (int i = 0; i < vSize; i++) {
            String sCurrentLine = (String)vLines.elementAt(i);
            // Only the first line starting with CLASSPATH is handled; the loop breaks after it.
            if (!sCurrentLine.startsWith("CLASSPATH")) {
            	continue;
            }
            String sExpectedLine = "CLASSPATH=%@P%\\components\\" + sJarFileName + File.pathSeparator +
                    ( ( OptIt) Application.application()).optimizeItDirectory() + File.separator +
                    "lib" + File.separator + "optit.jar" + File.pathSeparator;
            // Example: a line CLASSPATH=C:\x becomes the expected prefix followed by C:\x, so old
            // entries follow the two new ones; a line already carrying the prefix is kept, so
            // repeated runs do not stack it.
            if (!sCurrentLine.startsWith(sExpectedLine)) {
                sLine = sExpectedLine + sCurrentLine.substring("CLASSPATH=".length());
                vLines.setElementAt(sLine,i);
            }
            // Set even when the prefix was already there, so any CLASSPATH line leads to a backup
            // and rewrite; with none, sc.ini is untouched but the copies below still run.
            bChangeMade = true;
            break;
        }

        if (bChangeMade) {
            // Backup sc.ini
            sStep = "Error while writing sc.ini";
            setStatus("Creating sc.ini backup...");
            Copier copier = new Copier(sVCafeDir + File.separator + "bin" + File.separator + "sc.ini",
                                       sVCafeDir + File.separator + "bin" + File.separator + "sc.ini" + ".oibackup");

            // The backup must succeed before sc.ini is overwritten, otherwise the run stops with
            // the file unchanged.
            if (!copier.copy()) {
            	Application.application().performCommandLater(this, "error", "Cannot backup sc.ini file in "+sVCafeDir+"\\bin");
            	return;
            }
            // save sc.ini
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(sVCafeDir + File.separator + "bin" + File.separator + "sc.ini"))));
            int vLinesCount = vLines.count();
            for (int i = 0; i < vLinesCount; i++) {
                out.println((String)vLines.elementAt(i));
            }
            
            out.flush();
            out.close();
            // PrintWriter does not throw on write failures, so its error flag is turned into an
            // IOException to reach the same handler.
            if (out.checkError()) {
                throw new IOException("Cannot write sc.ini");
            }
        }

    } catch (IOException e) {
        String sMsg = sStep+"\n"+e.getMessage();
        Application.application().performCommandLater(this, "error", sMsg);
        return;
    }


    // copy plug-in JAR Into Visual Cafe's bin\components directory
    setStatus("Copying " + sJarFileName + "...");
    
    Copier copier = new Copier(((OptIt)Application.application()).optimizeItDirectory() + File.separator + "lib" + File.separator + sJarFileName,
                               sVCafeDir+File.separatorChar+"bin"+File.separator+"components"+File.separator+sJarFileName);

    if (!copier.copy()) {
    	Application.application().performCommandLater(this, "error", "Cannot copy OptimizeIt plugin to "+sVCafeDir+File.separator+"bin"+File.separator+"components");
    	return;
    }
    
    // copy oii.dll to bin\
    setStatus("Copying oii.dll...");
    
    copier = new Copier(((OptIt)Application.application()).optimizeItDirectory() + File.separator + "lib" + File.separator + "oii.dll",
                               sVCafeDir+File.separatorChar+"bin" + File.separator + "oii.dll");

    if (!copier.copy()) {
    	Application.application().performCommandLater(this, "error", "Cannot copy OptimizeIt dll to "+sVCafeDir+File.separator+"bin");
    	return;
    }
    
    Application.application().performCommandLater(this, "done", null);
}


}
