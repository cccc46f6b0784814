/*
 * Patches a JDeveloper installation so that it loads optit.jar and the plugin class and can reach
 * the oii library. run works through three steps in order: it prepends the jar to the IDEClassPath
 * value in bin/jdeveloper.ini, adds an addin entry to lib/jdeveloper.properties, and copies the
 * library into bin. Both text files are edited in memory through ASCIIFile, copied to ".oibackup"
 * beside the original, and then saved. Each step is skipped when its change is already present,
 * and the first failure posts "error" and ends the run. Only a run that reaches the end posts
 * "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.Copier;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import netscape.application.Application;

/**
 * Configures JDeveloper.
 */
public class JDeveloperConfiguration extends Configuration {
    /** Returns the product name for the feature name e.g. 'JDeveloper'.

    @return the product name.
    */
    public String productName () {
        return "JDeveloper";
    }

    /** Runs the configurator. */
    public void run() {
        String optitJar = ((OptIt) Application.application()).optimizeItDirectory() +
                          File.separator + "lib" + File.separator +
                          "optit.jar";
        // Set by JDeveloperDirectorySelection only after it has checked that the ini, exe and
        // properties files exist.
        String jdeveloperDir = (String) context.get("JDeveloperDirectory");
        boolean modified = false;

        // PATCH BIN\JDEVELOPER.INI
        // ========================================================

        setStatus("Parsing jdeveloper.ini...");

        String filePath = jdeveloperDir + File.separator + "bin" +
                          File.separator + "jdeveloper.ini";
        ASCIIFile iniFile = null;

        try {
            iniFile = new ASCIIFile(filePath);
        }
        catch (IOException ex) {
            Application.application().performCommandLater(this, "error",
                "Could not open for writing the file " + filePath);
            return;
        }

        String ideClassPathValue = iniFile.getValue("IDEClassPath");

        setStatus("Parsing jdeveloper.ini...");

        // Any occurrence of the jar path in the value counts as already patched, so a repeated run
        // leaves the ini file alone.
        if (ideClassPathValue.indexOf(optitJar) == -1) {
            setStatus("Updating jdeveloper.ini...");

            // On Windows, a value of "a.jar" becomes "<dir>\lib\optit.jar;a.jar", since the path
            // separator there is ';'.
            ideClassPathValue = optitJar + File.pathSeparator +
                                ideClassPathValue;

            // replace the IDEClassPath line with the patched one
            iniFile.removeLine();
            iniFile.addLine("IDEClassPath=" + ideClassPathValue);

            modified = true;
        }

        // The backup is taken before save, so it holds the ini file as it was before the edit.
        if (modified) {
            setStatus("Saving original jdeveloper.ini file...");

            Copier copyToCopier = new Copier(filePath, filePath + ".oibackup");
            boolean success = copyToCopier.copy();

            if (!success) {
                Application.application().performCommandLater(this, "error",
                                                    "Cannot backup jdeveloper.ini file.\n" +
                                                    copyToCopier.getErrorDescription() +
                                                    "\nPlease check you have the write permission in the directory:\n" + 
                                                    OptItUtil.stringByRemovingLastPathComponent(filePath));
                return;
            }

            if (iniFile.save() == -1) {
                Application.application().performCommandLater(this, "error",
                                "Cannot save " + filePath + "\n" +
                                "Please make sure you have the write permission on " +
                                "the file.");
                return;
            }
        }

        // PATCH LIB\JDEVELOPER.PROPERTIES
        // ========================================================

        setStatus("Parsing jdeveloper.properties...");

        String pluginClass = "intuitive.ide.oracle.JDeveloperPlugin";
        filePath = jdeveloperDir + File.separator + "lib" +
                          File.separator + "jdeveloper.properties";
        // The scan below clears this when it finds the plugin class already registered.
        modified = true;
        
        ASCIIFile propertiesFile = null;

        // Modify file

        try {
            propertiesFile = new ASCIIFile(filePath);
        }
        catch (IOException ex) {
            Application.application().performCommandLater(this, "error",
                "Could not open for writing the file " + filePath);
            return;
        }

        // The scan starts from the first line, and each line is trimmed, so indented entries are
        // matched too.
        propertiesFile.resetCurrentLine();
        String currentLine = propertiesFile.getCurrentLine();
        int lastAddinIndex = 0;

        while (currentLine != null) {
            currentLine = currentLine.trim();

            if (currentLine.startsWith("jdeveloper.addin.")) {
                if (currentLine.indexOf(pluginClass) != -1) {
                    // JDeveloper Plugin already installed, exit
                    modified = false;
                    break;
                }

                // 17 and 18 are the lengths of "jdeveloper.addin." and "#jdeveloper.addin.".
                // Commented-out entries count, so the new index stays above them. A missing "=" or
                // a non-numeric index leaves the entry out of the count.
                lastAddinIndex = Math.max(lastAddinIndex, addinIndex(currentLine, 17));
            }
            else if (currentLine.startsWith("#jdeveloper.addin.")) {
                lastAddinIndex = Math.max(lastAddinIndex, addinIndex(currentLine, 18));
            }

            currentLine = propertiesFile.getNextLine();
        }

        if (modified) {
            // The new entry is numbered one above the highest index found: with entries up to 4 it
            // is written as "jdeveloper.addin.5=" followed by the plugin class.
            setStatus("Updating jdeveloper.properties...");

            propertiesFile.find("jdeveloper.addin.", true, true, true, true, true);
            propertiesFile.getNextLine();

            // write the JDEVELOPER Setup section.

            propertiesFile.addLine("jdeveloper.addin." + (lastAddinIndex + 1) + "=" + pluginClass);
            propertiesFile.addLine("# Added by Optimizeit Plugin for JDeveloper on " + new Date());

            setStatus("Saving original jdeveloper.properties file...");

            // As for the ini file, the backup copy is made from the disk file before save writes
            // the edited lines.
            Copier copyToCopier = new Copier(filePath, filePath + ".oibackup");
            boolean success = copyToCopier.copy();

            if (!success) {
                Application.application().performCommandLater(this, "error",
                                            "Cannot backup jdeveloper.properties file.\n" +
                                            copyToCopier.getErrorDescription() +
                                            "\nPlease check you have the write permission in the directory:\n" +
                                            OptItUtil.stringByRemovingLastPathComponent(filePath));
                return;
            }

            setStatus("Saving jdeveloper.properties file...");

            if (propertiesFile.save() == -1) {
                Application.application().performCommandLater(this, "error",
                            "Cannot save " + filePath + "\n" +
                            "Please make sure you have the write permission on " +
                            "the file.");
                return;
            }
        }

        // COPY OII.DLL
        // ========================================================

        setStatus("Copying oii.dll...");

        // The library keeps its platform name, such as "oii.dll" on Windows, in the bin directory.
        Copier copier =
            new Copier(((OptIt) Application.application()).optimizeItDirectory() +
                       File.separator + "lib" + File.separator + System.mapLibraryName("oii"),
                       jdeveloperDir + File.separatorChar + "bin" +
                       File.separator + System.mapLibraryName("oii"));
                
        if (! copier.copy()) {
            Application.application().performCommandLater(this, "error",
                        "Cannot copy OptimizeIt dll to " + jdeveloperDir +
                        File.separator + "bin");
            return;
        }

        // Reached only when both files are patched or already current and the library copy
        // succeeded.
        Application.application().performCommandLater(this, "done", null);
    }

    /** Returns the addin index that starts at start in line, or 0 if it cannot be read. */
    private static int addinIndex(String line, int start) {
        // A missing "=" gives -1, which is below start, so such a line counts as 0; for
        // "jdeveloper.addin.12=x" with start 17 the text between is "12", which gives 12.
        int equals = line.indexOf('=');
        if (equals < start) {
            return 0;
        }
        try {
            // An empty index, with "=" directly after the prefix, fails to parse and also counts
            // as 0.
            return Integer.parseInt(line.substring(start, equals).trim());
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

}
