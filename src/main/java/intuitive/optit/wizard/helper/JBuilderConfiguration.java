/*
 * Patches a JBuilder installation so that it loads optit.jar and the IDE plugin and can reach the
 * native oii library, picking one of two routes from the "JBuilderVersion" context entry. For
 * "3.5" it appends an addpath line to bin/jbuilder.config, copies oijb35plugin.jar into lib/ext
 * and copies the oii library into the Windows system directory. For any other value it prepends
 * optit.jar to the class path line of bin/jbuilder.ini, appends an addin entry to
 * lib/jbuilder.properties and copies the oii library into bin. Each route runs its steps in order,
 * reports progress through setStatus, and stops at the first failure by posting an "error" command
 * with a message. Only a route that reaches its end posts "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.Copier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import netscape.application.Application;
import netscape.util.Vector;

/**
 * Configures JBuilder.
 */
public class JBuilderConfiguration extends Configuration {
    /** Returns the product name for the feature name e.g. 'JBuilder'. 

    @return the product name.
    */
    public String productName () { 
        return "JBuilder";
    }
    
    /** Runs the configurator. */
    public void run() {
        // JBuilderDirectorySelection stores "3.5" or "3" here when it accepts a directory, so the
        // entry must be present before run is called; a missing entry makes equals throw.
        String jbuilderVersion = (String) context.get("JBuilderVersion");

        // Only the exact string "3.5" takes the jbuilder.config route; "3", or any other value,
        // falls through to the ini and properties route.
        if (jbuilderVersion.equals("3.5")) {
            configureJBuilder35();
            
            return;
        }

        configureJBuilder();
    }

    /**
     * Patches jbuilder.ini, then jbuilder.properties, then copies the library; each step runs only
     * if the one before it succeeded, and the plugin class that the ini step settles on is the one
     * the properties step searches for and writes.
     */
    private void configureJBuilder() {
        String jbuilderDir  = (String) context.get("JBuilderDirectory");
        // Each step sets errorText before its risky calls, so the shared catch block can say which
        // operation was under way when the exception came.
        String errorText    = null;

        // PATCH BIN\JBUILDER.INI
        // ========================================================

        setStatus ("Parsing JBuilder.INI...");

        File iniFile    = new File (jbuilderDir + File.separator + "bin" 
                                    + File.separator + "jbuilder.ini");
        // The backup sits beside the ini file with ".oibackup" appended to its name.
        File backupFile = new File (jbuilderDir + File.separator + "bin" 
                                    + File.separator + "jbuilder.ini" 
                                    + ".oibackup");

        // Default plugin for ini files that use IDEClassPath; it is replaced at the
        // Djava.class.path branch, and the value in force after the scan is what goes into
        // jbuilder.properties.
        String pluginClass = "intuitive.ide.inprise.JBuilderPlugin";

        // Make sure file is there.
        if (! iniFile.exists()) {
            // A missing ini file ends the run before any file is touched.
            errorText = "File not found: " + jbuilderDir + File.separator 
                        + "bin" + File.separator + "jbuilder.ini";

            Application.application().performCommandLater (this, "error",
                                                            errorText);
            return;
        }

        // Modify file
        try {
            // The whole file is read into lines first, so the single patched line can be replaced
            // in memory and the file written back in full.
            errorText = "Error while reading JBuilder.INI";
            BufferedReader file = 
                new BufferedReader (new FileReader (iniFile));
            String line;
            Vector lines = new Vector();
            boolean modified = false;

            while ((line = file.readLine()) != null) {
                lines.addElement (line);
            }

            file.close();

            // The scan stops at the first line that starts with either key, so only that one line
            // is ever patched.
            for (int i = 0, count = lines.count(); i < count; i++) {
                String default_ide_line = (String) lines.elementAt (i);

                if (default_ide_line.startsWith ("IDEClassPath")) {
                    String ourJarLine = 
                        ((OptIt) Application.application())
                            .optimizeItDirectory()
                            + File.separator 
                            + "lib"
                            + File.separator 
                            + "optit.jar";

                    // A line that already begins with our jar is left alone, which keeps a
                    // repeated run from prepending it twice.
                    if (!default_ide_line.startsWith("IDEClassPath="
                                                        + ourJarLine)) {
                        // substring(13) drops the 13 characters of "IDEClassPath="; for
                        // "IDEClassPath=a.jar" on Windows the line becomes
                        // "IDEClassPath=<dir>\lib\optit.jar;a.jar".
                        lines.setElementAt ("IDEClassPath="
                                              + ourJarLine
                                              + File.pathSeparator
                                              + default_ide_line.substring(13),
                                            i);
                        modified = true;
                    }

                    break;
                }
                else if (default_ide_line.startsWith ("Djava.class.path")) {
                    // Version of JBuilder used doesn't use IDEClassPath but
                    // Djava.class.path. Use plugin for JBuilder3 and patch
                    // Djava.class.path as IDEClassPath. 
                    String ourJarLine = 
                        ((OptIt) Application.application())
                            .optimizeItDirectory()
                            + File.separator 
                            + "lib"
                            + File.separator 
                            + "optit.jar";

                    pluginClass = "intuitive.ide.inprise.JBuilder3Plugin";

                    if (!default_ide_line.startsWith ("Djava.class.path="
                                                            + ourJarLine)) {
                        // substring(17) drops the 17 characters of "Djava.class.path=", and the
                        // jar is prepended the same way as for IDEClassPath.
                        lines.setElementAt("Djava.class.path="
                                           + ourJarLine
                                           + File.pathSeparator
                                           + default_ide_line.substring(17),
                                           i);
                        modified = true;
                    }

                    break;
                }
            }

            // If neither key occurs, modified stays false and the ini file is neither backed up
            // nor rewritten, but the properties step still runs.
            setStatus ("Updating JBuilder.INI...");

            // We have successfully patched the class path in the array, see if
            // we have to save it and backup the original file.
            if (modified) {
                // An old backup file is deleted so that the new backup holds the file as it is
                // now; a directory at that path is kept, and the check below then sees it and no
                // backup is made.
                if (backupFile.exists() && !backupFile.isDirectory()) {
                    backupFile.delete();
                }

                if (! backupFile.exists()) {
                    errorText = "Error while creating JBuilder.INI backup";
                    // Renaming moves the original aside, so the writer below creates a fresh file
                    // under the original name.
                    iniFile.renameTo (backupFile);
                    setStatus ("Creating JBuilder.INI backup...");
                }

                errorText = "Error while writing JBuilder.INI";
                PrintWriter out = 
                    new PrintWriter (
                        new BufferedWriter (
                            new FileWriter (
                                new File(jbuilderDir + File.separator 
                                         + "bin" + File.separator 
                                         + "jbuilder.ini"))));

                for (int i = 0, count = lines.count(); i < count; i++) {
                    out.println ((String) lines.elementAt(i));
                }

                out.flush();
                out.close();
                // PrintWriter does not throw on write errors, so checkError is the only sign of a
                // failed write; throwing here sends that failure to the catch block's error
                // report.
                if (out.checkError())
                    throw new IOException("Cannot write jbuilder.ini");
            }
        }
        catch (Exception ex) {
            // The report joins the current step's text with the exception message, for example
            // "Error while writing JBuilder.INI" followed by the cause on a new line.
            String msg = errorText + "\n" + ex.getMessage();
            Application.application().performCommandLater (this, "error", msg);
            return;
        }

        // PATCH LIB\JBUILDER.PROPERTIES
        // ========================================================
        setStatus ("Parsing jbuilder.properties...");

        // The file variables are reused for lib/jbuilder.properties with the same ".oibackup"
        // backup naming.
        iniFile = new File(jbuilderDir + File.separator 
                           + "lib" + File.separator 
                           + "jbuilder.properties");
        backupFile = new File(jbuilderDir + File.separator 
                              + "lib" + File.separator 
                              + "jbuilder.properties" + ".oibackup");

        // Make sure file is there.
        if (! iniFile.exists()) {
            errorText = "File not found: " + jbuilderDir + File.separator 
                        + "lib" + File.separator + "jbuilder.properties";

            Application.application().performCommandLater (this, "error",
                                                            errorText);
            return;
        }

        // Modify file
        BufferedReader file = null;
        try {
            errorText = "Error while reading jbuilder.properties";
            file = new BufferedReader (new FileReader (iniFile));
            String line;
            // Holds the highest index seen among both active and commented-out addin entries, so
            // the new entry is numbered above all of them.
            int lastAddinIndex = 0;
            // Starts true: the entry is appended unless the scan finds the plugin class already
            // registered.
            boolean modified = true;

            while ((line = file.readLine()) != null) {
                // Lines that are not active addin entries are skipped, but commented ones still
                // raise lastAddinIndex.
                if (! line.startsWith ("jbuilder.addin.")) {
                    if (line.startsWith ("#jbuilder.addin.")) {
                        // 16 is the length of "#jbuilder.addin.", so "#jbuilder.addin.7=x" yields
                        // 7; a line with no "=" or a non-numeric index throws here and the step
                        // ends with the reading error.
                        int index = 
                            Integer.parseInt (line
                                         .substring (16, line.indexOf ("=")));
                        lastAddinIndex = Math.max (lastAddinIndex, index);
                    }

                    continue;
                }

                // The plugin class may appear anywhere in an active addin line for it to count as
                // installed.
                if (line.indexOf (pluginClass) != -1) {
                    // JBuilder Plugin already installed, exit.
                    modified = false;

                    break;
                }

                // 15 is the length of "jbuilder.addin.", so "jbuilder.addin.20=x" yields 20.
                int index = 
                    Integer.parseInt (line.substring (15, line.indexOf("=")));
                lastAddinIndex = Math.max (lastAddinIndex, index);
            }

            // The reader is closed before the file is copied and appended to.
            file.close();

            if (modified) {
                // Backup before making modifications.
                if (backupFile.exists() && !backupFile.isDirectory()) {
                    backupFile.delete();
                }

                if (!backupFile.exists()) {
                    errorText = "Error while creating " +
                                "jbuilder.properties backup";

                    // Unlike the ini file, this file is copied byte by byte rather than renamed,
                    // because the new entry is appended to the original in place and the original
                    // must stay where it is.
                    FileInputStream fis = new FileInputStream(iniFile);
                    BufferedInputStream bis = new BufferedInputStream (fis);

                    FileOutputStream fos = new FileOutputStream (backupFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    int b;

                    while ((b = bis.read()) != -1) {
                        bos.write (b);
                    }

                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();
                    bis.close();
                    fis.close();

                    setStatus ("Creating jbuilder.properties backup...");
                }

                setStatus ("Updating jbuilder.properties...");

                errorText = "Error while writing jbuilder.properties";
                // The true argument opens FileWriter in append mode, so existing lines are kept
                // and the entry goes at the end.
                PrintWriter out = 
                    new PrintWriter (
                        new BufferedWriter (
                            new FileWriter (jbuilderDir + File.separator 
                                            + "lib" + File.separator 
                                            + "jbuilder.properties", true)));

                out.println ("");
                out.println ("# Added by Optimizeit Plugin for " +
                             "JBuilder Setup");
                // The new index is 10 above the highest seen: with highest entry 20 the line
                // written is "jbuilder.addin.30=" followed by the plugin class.
                out.println ("jbuilder.addin." + (lastAddinIndex + 10) + "=" +
                             pluginClass);
                out.println ("");
                out.flush();
                out.close();
                // As with the ini file, checkError turns a silent write failure into an exception
                // for the catch block.
                if (out.checkError())
                    throw new IOException("Cannot write jbuilder.properties");
            }
        }
        catch (Exception ex) {
            // An exception can come before the close in the try block, so the reader is closed
            // here too; a failure to close is ignored so that the original error is the one
            // reported.
            if (file != null) {
                try {
                    file.close();
                }
                catch (IOException closeEx) {
                }
            }
            String msg = errorText + "\n" + ex.getMessage();
            Application.application().performCommandLater (this, "error", msg);
            return;
        }

        // COPY OII.DLL
        // ========================================================

        setStatus ("Copying oii.dll...");

        // System.mapLibraryName gives the platform file name for "oii", such as "oii.dll" on
        // Windows or "liboii.so" on Linux, for both source and target.
        Copier copier = 
            new Copier ((((OptIt) Application.application()).optimizeItDirectory()
                        + File.separator + "lib" + File.separator + System.mapLibraryName("oii")),
                        jbuilderDir + File.separatorChar 
                        + "bin" + File.separator + System.mapLibraryName("oii"));

        // Copier.copy returns false when the copy fails, which ends the run after both text files
        // have already been patched.
        if (! copier.copy()) {
            Application.application().performCommandLater (this, "error", 
                                                    "Cannot copy oii.dll to " 
                                                     + jbuilderDir + "\\bin");

            return;
        }

        // "done" is posted only after the ini, the properties and the library steps have all
        // succeeded.
        Application.application().performCommandLater (this, "done", null);
    }

    /**
     * The 3.5 route edits bin/jbuilder.config through ASCIIFile, then copies the plugin jar, then
     * the library; any failure posts "error" and stops the remaining steps.
     */
    private void configureJBuilder35() {
        String jBuilderDir = (String) context.get("JBuilderDirectory");

        setStatus ("Modifying JBuilder.config...");

        ASCIIFile configFile = null;
        String filePath = jBuilderDir + File.separator + "bin" 
                          + File.separator + "jbuilder.config";

        try {
            // Opening the config file is the first step, so a failure here leaves every file
            // untouched.
            configFile = new ASCIIFile(filePath);
        }
        catch (IOException ex) {
            String msg = "Cannot open " + jBuilderDir  + File.separator 
                         + "bin" + File.separator 
                         + "JBuilder.config for modifications.\n" + ex;

            Application.application().performCommandLater (this, "error", msg);
            return;
        }

        // find returns -1 when the exact addpath line for this installation is absent; when it is
        // present the edit and backup are skipped and the run goes on to the copies.
        if (configFile
                .find("addpath "
                      + ((OptIt) Application.application()).optimizeItDirectory()
                      + File.separator + "lib" + File.separator 
                      + "optit.jar") == -1) {
            // Remove an older optit.jar line, if any.
            if (configFile.find("optit.jar") != -1) {
                configFile.removeLine();
            }

            // The new lines go at the end of the file: two comment lines and then the addpath line
            // itself.
            configFile.addLineAtEnd("# Add OptimizeIt jar file to the CLASSPATH.");
            configFile.addLineAtEnd("# Added by OptimizeIt wizard on " + 
                                    new Date());
            configFile.addLineAtEnd ("addpath "
                                     + ((OptIt) Application.application())
                                       .optimizeItDirectory()
                                     + File.separator + "lib" 
                                     + File.separator + "optit.jar");

            setStatus("Saving orginal JBuilder.config file...");

            // The backup copy is taken before save, so it holds the file as it was before this
            // run's edits.
            Copier copyToCopier = 
                new Copier (filePath, filePath + ".oibackup");

            setStatus(" Creating JBuilder.config backup...");
            if (!copyToCopier.copy()) {
                String msg = "Cannot backup JBuilder.config file.\n"
                             + copyToCopier.getErrorDescription();

                Application.application().performCommandLater (this, "error", 
                                                                msg);
                return;
            }

            setStatus(" Saving JBuilder.config...");
            // save returns -1 on failure; the message adds the save error that ASCIIFile recorded.
            if (configFile.save() == -1) {
                Application.application().performCommandLater (this, "error",
                    "Cannot save " + filePath + "\n" + configFile.getLastErrorWhenSaving());
                return;
            }
        }

        // COPY OIJB35PLUGIN.JAR

        setStatus(" Copying oijb35plugin.jar...");

        // The plugin jar is copied into lib/ext on every run, including when the config file
        // already held the addpath line.
        Copier copyToCopier = 
            new Copier((((OptIt) Application.application())
                        .optimizeItDirectory()
                        + File.separator + "lib" + File.separator 
                        + "oijb35plugin.jar"),
                        jBuilderDir + File.separator + "lib" + File.separator 
                        + "ext" + File.separator
                        + "oijb35plugin.jar");
        
        if (!copyToCopier.copy()) {
            String msg = "Cannot copy oijb35plugin.jar.\n" +
                         copyToCopier.getErrorDescription();

            Application.application().performCommandLater (this, "error", 
                                                            msg);
            return;
        }

        // On the 3.5 route, oii.dll goes into the Windows system directory rather than into
        // JBuilder's own bin directory; where there is none (not Windows), into bin as for 3.
        String windowsLibDir = Native.getWindowsSystemDirectory();
        // The bin fallback applies only on platforms whose separator is '/', where no Windows
        // system directory is returned.
        if (windowsLibDir == null && File.separatorChar == '/')
            windowsLibDir = jBuilderDir + File.separator + "bin";

        // Without a usable target directory the library cannot be copied, so the run stops with an
        // error.
        if (windowsLibDir == null || !Native.pathExists (windowsLibDir)) {
            Application.application().performCommandLater (this, "error", 
                                                            "OptimizeIt could "
                                                            + "not retreive "
                                                            + "the Windows "
                                                            + "system "
                                                            + "directory. "
                                                            + "Wizard cannot "
                                                            + "continue.");
            return;
        }

        setStatus(" Copying oii.dll...");
        
        // The platform-specific library name is kept in the target directory, just as in the 3
        // route.
        copyToCopier = 
            new Copier ((((OptIt) Application.application())
                             .optimizeItDirectory()
                        + File.separator + "lib" + File.separator + System.mapLibraryName("oii")),
                        windowsLibDir + File.separator + System.mapLibraryName("oii"));

        if (!copyToCopier.copy()) {
            String errorMessage = "Cannot copy oii.dll.\n"
                                  + copyToCopier.getErrorDescription();

            Application.application().performCommandLater (this, "error", 
                                                            errorMessage);
            return;
        }

        // Reached only after the config, plugin jar and library steps have all succeeded.
        Application.application().performCommandLater (this, "done", null);
    }
}
