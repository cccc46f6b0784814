/*
 * Applies the configuration edits on a background thread while the wizard step polls for progress.
 * start records the caller and context and launches run, which picks integrateWithJRunThree or
 * integrateWithJRunTwo from the context key JRunVersion. Each path reads the server's properties
 * file and tests the configured virtual machine. It then rewrites the VM argument list and path
 * entries, backs up and saves the file only if something changed, and copies a servlet class into
 * the server. Progress goes through setStatus into a shared StringBuffer that getHTMLStatus reads
 * under the same lock, and each failure branch and the final success queue an "error" or "done"
 * command for performCommand on the application thread.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.ArgList;
import intuitive.optit.fileop.Copier;
import intuitive.optit.fileop.FileOpError;
import intuitive.optit.fileop.JavaTester;
import intuitive.optit.fileop.PathList;
import intuitive.optit.wizard.PerformAction;
import intuitive.optit.wizard.PerformActionHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Target;
import netscape.util.Hashtable;

public class JRunConfiguration implements PerformActionHelper, Runnable, Target {
    /**
     * Progress text as HTML. It is written by the worker thread in setStatus and read by
     * getHTMLStatus, both synchronized on this buffer.
     */
    StringBuffer status;
    /**
     * A new worker thread is created on each start call and runs run() on this object.
     */
    Thread actionThread;
    /**
     * The wizard step that is told to refresh its display, and that receives taskDone on success
     * or taskFailed on error.
     */
    PerformAction performActionStep;
    /**
     * Wizard context shared with the other helpers; this class only reads the keys JRunVersion and
     * JRunDirectory from it.
     */
    Hashtable context;

    public JRunConfiguration() { }

    /**
     * getHTMLStatus locks on status, which is first created here. status and context are assigned
     * before actionThread.start(), so run() sees both. updateDisplay is called while status is
     * still empty.
     */
    public void start(Hashtable theContext, PerformAction someCaller) {
        performActionStep = someCaller;
        actionThread = new Thread(this);
        status = new StringBuffer();
        performActionStep.updateDisplay();
        context = theContext;
        actionThread.start();
    }

    /**
     * Copies the text under the status lock, so a concurrent setStatus is never seen half-written.
     * The context argument is not used.
     */
    public String getHTMLStatus(Hashtable theContext) {
        String htmlStatus;

        synchronized (status) {
            htmlStatus = status.toString();
        }

        return htmlStatus;
    }

    /**
     * Runs on the application thread when a command queued through performCommandLater is
     * delivered. "updateDisplay" only refreshes. "error" shows a warning alert whose message is
     * info and then reports failure. Any other command, including "done", reports success.
     */
    public void performCommand(String aCommand, Object info) {
        if (aCommand.equals("updateDisplay")) {
            performActionStep.updateDisplay();
        }
        else if (aCommand.equals("error")){
            OptIt app = (OptIt) Application.application();
            app.runAlert(
                Bitmap.bitmapNamed("netscape/application/alertWarning.gif",
                    true, true),
                "JRun configuration", (String) info,
                "OK", null, null);
            // taskFailed runs after runAlert returns, so the step learns of the failure only once
            // the alert call has finished.
            performActionStep.taskFailed();
        }
        else {
            performActionStep.taskDone();
        }
    }

    /**
     * Replaces the previous status instead of appending to it. For example, "Reading
     * jsm.properties..." becomes "<BR><BR><H3>Reading jsm.properties...</H3>". The refresh is
     * queued to the application thread rather than called directly, because this method runs on
     * the worker thread.
     */
    void setStatus(String aString) {
        synchronized(status) {
            status.setLength(0);
            status.append("<BR><BR><H3>" + aString + "</H3>");
        }

        Application.application().performCommandLater(this, "updateDisplay", null);
        
        // Each message is held for one second so it stays readable. The 2.x path makes six
        // setStatus calls when nothing changes and seven when it saves, so it takes at least six
        // seconds.
        waitASecond();
    }

    /**
     * An interruption is swallowed, so it only cuts the pause short and the work carries on.
     */
    void waitASecond() {
        try {
        Thread.currentThread().sleep(1000);
        } catch (InterruptedException e) {}
    }  
    
    /**
     * Only the exact string "3.0" selects the newer path. Directory selection stores either "2.3"
     * or "3.0", so every other value goes to integrateWithJRunTwo.
     */
    public void run() {
        if (((String) context.get("JRunVersion")).equals("3.0")) {
            integrateWithJRunThree();        
        }
        else {
            integrateWithJRunTwo();            
        }
    }
    
    /**
     * Edits properties/jsm.properties through java.util.Properties. load keeps only key/value
     * pairs, so a save rewrites the whole file with the header given below, a date comment and the
     * entries in hash order, and the original comments and ordering are lost.
     */
    void integrateWithJRunTwo() {
    
        FileInputStream inputFile;
        BufferedInputStream bufferedInputFile;
        FileOutputStream outputFile;
        Properties jsmProperties = null;
        
        // Print a message in the step (screen refresh happens in setStatus)
        setStatus("Reading jsm.properties...");
        
        // The same directory is used for the properties file and for the classes directory that
        // receives the servlet copy.
        String jRunDirectory = (String) context.get("JRunDirectory");
        
        String fileName = jRunDirectory + File.separator + "properties" +
            File.separator + "jsm.properties";
            
        // If jsm.properties does not exist, issue an error
        File inputFileHandle = new File(fileName);
        // Checked before opening, so a missing file reports "Cannot find" rather than the generic
        // read error.
        if (! inputFileHandle.exists()) {
            Application.application().performCommandLater(this, "error",
                "Cannot find " + fileName);
            return;
        }
                        
        // Try to open the file jsm.properties
        try {
            // Closing the streams is skipped when load throws, because the catch returns at once.
            inputFile = new FileInputStream(fileName);
            bufferedInputFile = new BufferedInputStream(inputFile);
            
            // Load the file into a properties object
            jsmProperties = new Properties();
            jsmProperties.load(bufferedInputFile);
            
            bufferedInputFile.close();
            inputFile.close();
        
        } catch (IOException e) {
            Application.application().performCommandLater(this, "error",
                    "Cannot read " + fileName);
            return;
        }
        
        // Check that jsmProperties got filled
        if (jsmProperties == null) {
            Application.application().performCommandLater(this, "error",
                "Cannot read " + fileName);
            return;            
        }
        
        // Check that java.exe is set and points to an existing file
        setStatus("Testing virtual machine...");
        
        // The value must name an existing file. new File resolves a relative value against the
        // wizard's working directory, not against the server directory.
        String javaExe = jsmProperties.getProperty("java.exe");
        if (javaExe == null) {
            Application.application().performCommandLater(this, "error",
            "In jsm.properties, cannot find java.exe property.");
            return;
        }
        else {
            File javaExeFile = new File(javaExe);
            if (! javaExeFile.exists()) {
                Application.application().performCommandLater(this, "error",
                    "In jsm.properties, java.exe is set to a vm that\n" +
                    "does not exist: " + javaExe);
                return;            
            }
        }

        // A result of 0 from test() marks a VM that does not work, and the tester's error code
        // becomes the alert text. Any other result counts as working, and defaultAuditSystem then
        // selects which flags are added.
        JavaTester javaTester = new JavaTester(javaExe);
        int javaVersion = javaTester.test();        
        // if javaVersion == 0, javaExe is not working
        
        if (javaVersion == 0) {
            Application.application().performCommandLater(this, "error",
                FileOpError.getErrorDescription(javaTester.getErrorCode(), javaExe));
            return;                        
        }
                        
        // If at the end of the whole process anything has been done, we
        // will have to create a backup file
        boolean jsmPropertiesFileNeedsChange = false;
        
        // What kind of auditing system do we have for this jvm?
        int defaultAuditSystem = javaTester.defaultAuditSystem();
        
        // Fix java.args property
        setStatus("Modifying java.args...");
        
        // Get the current value of java.args property
        String javaArgs = jsmProperties.getProperty("java.args");
        
        // Create an argList object with this argument list
        if (javaArgs == null)
            javaArgs = "";
            
        // An absent java.args was turned into "" just above, so ArgList always gets a non-null
        // string.
        ArgList argumentList = new ArgList(javaArgs);

        // Remove all OptimizeIt arguments
        argumentList.removeArgumentStartingWith("-classic");
        // Every flag this step might add is stripped by prefix first, so rerunning the wizard or
        // switching VM kind leaves no stale or conflicting copies. For example, "-Djava.compiler="
        // also removes "-Djava.compiler=NONE".
        argumentList.removeArgumentStartingWith("-native");
        argumentList.removeArgumentStartingWith("-green");
        argumentList.removeArgumentStartingWith("-noclassgc");
        argumentList.removeArgumentStartingWith("-Xnoclassgc");
        argumentList.removeArgumentStartingWith("-Xrunoii");
        argumentList.removeArgumentStartingWith("-Djava.compiler=");
        argumentList.removeArgumentStartingWith("-DOPTITTHR=");
        // OPTITDIR is removed too, so the value appended below always reflects the current
        // optimizeItDirectory().
        argumentList.removeArgumentStartingWith("-DOPTITDIR="); 

        // Add the OptimizeIt arguments that matter
        if (defaultAuditSystem == 1) {
            // Which flags are added depends only on the tester's value: 1, 2 or anything else.
            argumentList.appendArgumentIfAbsent("-Djava.compiler=NONE");
            argumentList.prependArgumentIfAbsent("-noclassgc");            
        }
        else if (defaultAuditSystem == 2) {
	        // Value 2 is the only case that adds the compiler setting, -Xnoclassgc, -Xrunoii and
	        // -classic together.
	        argumentList.appendArgumentIfAbsent("-Djava.compiler=NONE");
	        argumentList.prependArgumentIfAbsent("-Xnoclassgc");
	        argumentList.prependArgumentIfAbsent("-Xrunoii");
	        argumentList.prependArgumentIfAbsent("-classic");        
        }
        else {
            // Any value other than 1 or 2 lands here and gets only -Xrunoii and -classic.
            argumentList.prependArgumentIfAbsent("-Xrunoii");
            argumentList.prependArgumentIfAbsent("-classic");
        }
            
        // Always append OptimizeIt directory
        argumentList.appendArgumentIfAbsent("-DOPTITDIR=" +
            ((OptIt)Application.application()).optimizeItDirectory());
            
    
        // If java.args property is modified, put the new one in the object
        if (! javaArgs.equals(argumentList.toString())) {
            // The test compares whole strings, so any difference in the rebuilt text marks the
            // file for backup and rewrite, even one that only changes spacing.
            jsmProperties.put("java.args", argumentList.toString());
            jsmPropertiesFileNeedsChange = true;
        }
        
        // Fix java.classpath property
        setStatus("Modifying java.classpath...");
        
        // Get the current value of java.classpath property
        String javaClasspath = jsmProperties.getProperty("java.classpath");
        // An absent classpath starts from an empty list.
        if (javaClasspath == null)
            javaClasspath = "";
        
        // Keep a copy for later comparison
        String originalJavaClasspath = javaClasspath;
            
        // Create the PathList object that will process the java.classpath
        PathList pathList = new PathList(javaClasspath, File.pathSeparator);
        
        
        // Append optit.jar from the OptimizeIt lib directory to the path list
        String optimizeItLibDirectory =
            ((OptIt)Application.application()).optimizeItDirectory();
        // For example, an install directory of C:\Tools gives C:\Tools\lib\optit.jar on Windows.
        optimizeItLibDirectory += File.separator + "lib" +
            File.separator + "optit.jar";
        
        // The classpath is replaced only if the rebuilt text differs from originalJavaClasspath,
        // so a classpath that already rebuilds to the same text is left alone.
        pathList.appendPathIfAbsent(optimizeItLibDirectory);
        
        // If java.classpath property is modified, put the new one in the object
        javaClasspath = pathList.toString();
        if (! javaClasspath.equals(originalJavaClasspath)) {
            jsmProperties.put("java.classpath", javaClasspath);
            jsmPropertiesFileNeedsChange = true; 
        }
        
        // Fix java.path property
        setStatus("Modifying java.path...");
        
        // Get the current value of the java.path property
        String javaPath = jsmProperties.getProperty("java.path");
        if (javaPath == null)
            javaPath = "";
            
        // Keep a copy for later comparison
        String originalJavaPath = javaPath;
            
        // Create the PathList object that will process the java.path
        pathList = new PathList(javaPath, File.pathSeparator);
        
        
        // Append the OptimizeIt lib directory to the path list
        String optimizeItDirectory =
            ((OptIt)Application.application()).optimizeItDirectory() +
                File.separator + "lib";
        
        // java.path gets the lib directory itself, not the jar file.
        pathList.appendPathIfAbsent(optimizeItDirectory);
        
        // If java.path property is modified, put the new one in the object
        javaPath = pathList.toString();

        if (! javaPath.equals(originalJavaPath)) {
            jsmProperties.put("java.path", javaPath);
            jsmPropertiesFileNeedsChange = true; 
        }
        
        // Now, if anything has been modified, create a copy of the jsm.properties
        // file and update the file jsm.properties
        
        if (jsmPropertiesFileNeedsChange) {
        
            // The backup is taken before the save, so a failed copy aborts with jsm.properties
            // untouched.
            setStatus("Saving orginal jsm.properties file...");
            // Create a backup file
            
            Copier copyFileUtility = new Copier(fileName, fileName + ".oibackup");

            if (! copyFileUtility.copy()) {
                Application.application().performCommandLater(this,
                    "error", "Cannot backup jsm.properties file.\n" +
                        copyFileUtility.getErrorDescription() +
                        "\nPlease make sure the disk is not full and you have " +
                        "write permission in\n" +
                        OptItUtil.stringByRemovingLastPathComponent(fileName));
                return;
            }
            
            // Update jsm.properties with the new property list
            try {
                // FileOutputStream truncates the file before Properties.save writes the header
                // comment naming the .oibackup copy, a date line and then every entry.
                outputFile = new FileOutputStream(fileName);
                jsmProperties.save(outputFile, "This file has been modified by " +
                    "OptimizeIt. A backup has been saved into " +
                    fileName + ".oibackup");
                
                outputFile.flush();
                outputFile.close();
            } catch (IOException e) {
                Application.application().performCommandLater(this,
                    "error", "Cannot save jsm.properties file.");
                return;
            }
        }
        
        // The servlet copy runs whether or not any property changed, so a rerun still refreshes
        // the class file.
        setStatus("Copying OptimizeIt servlet...");
        // The source is lib/servlet/OptimizeIt.class under the install directory, and the target
        // is the classes directory under the server directory.
        Copier copyFileUtility = new Copier(((OptIt) Application.application()).optimizeItDirectory() +
            File.separator + "lib" + File.separator + "servlet" +
            File.separator + "OptimizeIt.class",
            jRunDirectory + File.separator + "classes" + File.separator + "OptimizeIt.class");
            
        if (! copyFileUtility.copy()) {
            Application.application().performCommandLater(this,
                "error", "Cannot copy OptimizeIt servlet in the classes directory.\n" +
                    copyFileUtility.getErrorDescription() +
                    "\nPlease make sure the disk is not full and you have " +
                    "write permission in\n" +
                    jRunDirectory + File.separator + "classes");
            return;
        }

        // Issue a done request
        Application.application().performCommandLater(this, "done", null);        
    }    
    
        
    
    /**
     * Edits local.properties line by line through ASCIIFile, so other lines stay in place. Each
     * removeLine/addLine pair comes right after the getValue of the same key, with no other
     * getValue in between; keep that order when adding edits. Nothing reaches disk until save.
     */
    void integrateWithJRunThree() {
        String jRunDirectory = (String) context.get("JRunDirectory");
        
        boolean localPropertiesNeedsChange = false;
        
        // local.properties sits directly in the selected server directory, the same place
        // directory selection checks for it.
        String localPropertiesFilePath = jRunDirectory + File.separator +
            "local.properties";

        // Open the file local.properties
        ASCIIFile localPropertiesFile = null;

        try {
            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // the reverse order the second catch would not compile.
            localPropertiesFile = new ASCIIFile(localPropertiesFilePath);
        }
        catch (java.io.FileNotFoundException e) {
            Application.application().performCommandLater(this, "error",
                "Cannot find " + localPropertiesFilePath);
            return;
        }
        catch (java.io.IOException e) {
            Application.application().performCommandLater(this, "error",
                "Error while reading " + localPropertiesFilePath +
                "\nMake sure you have the correct rights for that file.");
            return;        
        }
        
        // Look for java.exe property
        setStatus("Testing the virtual machine...");
                
        // A null result aborts the run. A value that trims to "{default}" sends the lookup to
        // global.properties instead.
        String javaExecutable = localPropertiesFile.getValue("java.exe");
        
        if (javaExecutable == null) {
            Application.application().performCommandLater(this, "error",
                "The java.exe property could not be found in " +
                localPropertiesFilePath);
            return;            
        }
        else {
            // If the javaExecutable is equal to {default}, look into
            // global.properties
            
            if (javaExecutable.trim().equals("{default}")) {
                // Open global.properties to look for the default
                // jdk in there
                String globalPropertiesFilePath = jRunDirectory + File.separator +
                    ".." + File.separator + ".." + File.separator + "lib" +
                    File.separator + "global.properties";
        
                // Open the file global.properties
                ASCIIFile globalPropertiesFile = null;
        
                // For example, a server directory of C:\JRun\servers\default resolves to
                // C:\JRun\lib\global.properties, two levels up and then into lib.
                try {
                    globalPropertiesFile = new ASCIIFile(globalPropertiesFilePath);
                }
                catch (java.io.FileNotFoundException e) {
                    Application.application().performCommandLater(this, "error",
                        "Cannot find " + globalPropertiesFilePath);
                    return;
                }
                catch (java.io.IOException e) {
                    Application.application().performCommandLater(this, "error",
                        "Error while reading " + globalPropertiesFilePath +
                        "\nMake sure you have the correct rights for that file.");
                    return;        
                }
                
                // Look in that file for the java.exe property
                javaExecutable = globalPropertiesFile.getValue("java.exe");                                
            }
            
        }
         
        
        // We found java.exe, check the virtual machine       
        JavaTester javaTester = new JavaTester(javaExecutable);
        // Same test as the 2.x path, but the VM may come from global.properties.
        int javaVersion = javaTester.test();        
        // if javaVersion == 0, javaExe is not working
        
        if (javaVersion == 0) {
            Application.application().performCommandLater(this, "error",
                FileOpError.getErrorDescription(javaTester.getErrorCode(), javaExecutable));
            return;                        
        }

        // What kind of auditing system do we have for this jvm?
        int defaultAuditSystem = javaTester.defaultAuditSystem();
        
        setStatus("Modifying the local.properties file...");
        
        // Get the current value of user.javaargs property
        String javaArgs = localPropertiesFile.getValue("user.javaargs");
        
        // Create an argList object with this argument list
        if (javaArgs == null)
            javaArgs = "";
            
        // An absent user.javaargs becomes "", so ArgList never gets null.
        ArgList argumentList = new ArgList(javaArgs);

        // Remove all OptimizeIt arguments
        argumentList.removeArgumentStartingWith("-classic");
        // Flags are stripped by prefix before the chosen set is re-added, so repeated runs do not
        // duplicate them.
        argumentList.removeArgumentStartingWith("-native");
        argumentList.removeArgumentStartingWith("-green");
        argumentList.removeArgumentStartingWith("-noclassgc");
        argumentList.removeArgumentStartingWith("-Xnoclassgc");
        argumentList.removeArgumentStartingWith("-Xrunoii");
        argumentList.removeArgumentStartingWith("-Djava.compiler=");
        argumentList.removeArgumentStartingWith("-DOPTITTHR=");
        
        
        // Add the OptimizeIt arguments that matter
        if (defaultAuditSystem == 1) {
            // As in the 2.x path, the flag set depends only on the tester's value of 1, 2 or
            // anything else.
            argumentList.appendArgumentIfAbsent("-Djava.compiler=NONE");
            argumentList.prependArgumentIfAbsent("-noclassgc");            
        }
        else if (defaultAuditSystem == 2) {
	        argumentList.appendArgumentIfAbsent("-Djava.compiler=NONE");
	        argumentList.prependArgumentIfAbsent("-Xnoclassgc");
	        argumentList.prependArgumentIfAbsent("-Xrunoii");
	        argumentList.prependArgumentIfAbsent("-classic");        
        }
        else {
            argumentList.prependArgumentIfAbsent("-Xrunoii");
            argumentList.prependArgumentIfAbsent("-classic");
        }
            
        // Always append OptimizeIt directory
        argumentList.appendArgumentIfAbsent("-DOPTITDIR=" +
            ((OptIt)Application.application()).optimizeItDirectory());
    
        // If user.javaargs property is modified, replace its line in the file
        if (! javaArgs.equals(argumentList.toString())) {
            // Only the in-memory copy changes here; an error further down returns without saving,
            // leaving the file on disk as it was.
            localPropertiesFile.removeLine();            
            localPropertiesFile.addLine("user.javaargs=" + argumentList.toString());
            localPropertiesNeedsChange = true;
        }
        
        // Fix user.classpath property with optit.jar
        
        String optimizeItJar = ((OptIt)Application.application()).optimizeItDirectory() +
            "/lib/optit.jar";

        // Use forward slashes only
        optimizeItJar = optimizeItJar.replace('\\', '/');
                
        // Unlike user.javaargs, which defaults to empty, a missing user.classpath stops the run
        // with an error.
        String userClasspath = localPropertiesFile.getValue("user.classpath");
        if (userClasspath == null) {
            Application.application().performCommandLater(this, "error",
                "The user.classpath property could not be found in " +
                localPropertiesFilePath);
            return;            
        }
        
        // indexOf finds the jar anywhere in the value, including inside a longer entry; it is
        // appended only when the result is -1. For example, "a.jar" with install directory
        // C:\Tools becomes "a.jar;C:/Tools/lib/optit.jar" on Windows, where the separator is ';'.
        int pathIndex = userClasspath.indexOf(optimizeItJar);
        if (pathIndex == -1) {
            // pathSeparatorChar is the separator of the machine running the wizard.
            userClasspath = userClasspath + File.pathSeparatorChar + optimizeItJar;

            localPropertiesFile.removeLine();            
            localPropertiesFile.addLine("user.classpath=" + userClasspath);
            localPropertiesNeedsChange = true;
        }

        // Fix user.jnipath
        
        String optimizeItLib = ((OptIt)Application.application()).optimizeItDirectory() +
            "/lib";

        // Use forward slashes only
        optimizeItLib = optimizeItLib.replace('\\', '/');
                
        // A missing user.jnipath also stops the run, with user.javaargs and user.classpath changed
        // only in memory.
        String userJnipath = localPropertiesFile.getValue("user.jnipath");
        if (userJnipath == null) {
            Application.application().performCommandLater(this, "error",
                "The user.jnipath property could not be found in " +
                localPropertiesFilePath);
            return;            
        }
        
        // Same substring test as for the classpath, this time against the forward-slash lib
        // directory.
        pathIndex = userJnipath.indexOf(optimizeItLib);
        if (pathIndex == -1) {
            userJnipath = userJnipath + File.pathSeparatorChar + optimizeItLib;

            localPropertiesFile.removeLine();            
            localPropertiesFile.addLine("user.jnipath=" + userJnipath);
            localPropertiesNeedsChange = true;    
        }

        // Backup and save local.properties if needed
        if (localPropertiesNeedsChange) {
            // The backup comes before the save, so a failed copy leaves local.properties as it
            // was.
            setStatus("Saving original local.properties file...");
            
            Copier copyFileUtility = new Copier(localPropertiesFilePath,
                localPropertiesFilePath + ".oibackup");
                    
            if (! copyFileUtility.copy()) {
                Application.application().performCommandLater(this, "error",
                    "Cannot backup local.properties\n" +
                    copyFileUtility.getErrorDescription() +
                    "\nPlease check you have the write permission in " +
                    "the directory:\n" +
                    OptItUtil.stringByRemovingLastPathComponent(localPropertiesFilePath));
                return;                        
            }
            
            setStatus("Saving local.properties file...");
            // Only a return of -1 is treated as failure.
            if (localPropertiesFile.save() == -1) {
                Application.application().performCommandLater(this, "error",
                    "Cannot save the file " + localPropertiesFilePath +
                    "\nPlease check you have the write permission for that "+
                    "file.");
                return;                                    
            }            
        }

        setStatus("Copying OptimizeIt servlet...");
        // For example, C:\JRun\servers\default gives C:\JRun\servlets, two levels above the server
        // directory.
        String servletDirectory = jRunDirectory + File.separator + ".." +
            File.separator + ".." + File.separator + "servlets";
            
        Copier copyFileUtility = new Copier(((OptIt) Application.application()).optimizeItDirectory() +
            File.separator + "lib" + File.separator + "servlet" +
            File.separator + "OptimizeIt.class",
            servletDirectory + File.separator + "OptimizeIt.class");

        // As in the 2.x path, the copy runs even when no property changed, and only its success
        // leads to the "done" command.
        if (! copyFileUtility.copy()) {
                Application.application().performCommandLater(this, "error",
                "Cannot copy the OptimizeIt servlet.\n" +
                copyFileUtility.getErrorDescription() +
                "\nPlease check you have the write permission in " +
                "the directory:\n" +
                servletDirectory);
            return;
        }
        
        // All went well, issue a done request
        Application.application().performCommandLater(this, "done", null);                
    }
}
