/*
 * Installs the profiler plugin into an IDE install as a background wizard step. It creates
 * ide/TOOLS/OptimizeItPlugin and unpacks the profiler's lib/optit.jar there by running the jar
 * tool. It then writes a default.ini that declares the plugin menu, and finally writes five .dat
 * option files, each holding a single serialized string. The install directory and JDK level come
 * from the context keys VAgeDirectory and VAgeJDK, set by the directory page; the level, 1 or 2,
 * picks the class library used for extraction and the Options/About classes in the menu. Each
 * failure posts an error command and stops, and only a full run posts done.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.fileop.ASCIIFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import netscape.application.Application;

public class VAgeConfiguration extends Configuration
{
    public String productName() {
        return "Visual Age";
    }

    public void run() {
        File toolDirFile = null;
        boolean result = false;
        String iniFilePath = null;
        ASCIIFile iniFile = null;
        String vaVersion = (String) context.get( "VAgeDirectory" );
        String optItDir = (( OptIt ) Application.application() ).optimizeItDirectory();
        String toolDir = vaVersion + File.separator +
                         "ide" + File.separator +
                         "TOOLS" + File.separator +
                         "OptimizeItPlugin";
        String vaJDKLevel;

        // Any VAgeJDK value other than 2 yields level 1; the directory page stores only 1 or 2.
        if( ((String)context.get("VAgeJDK")).equals("2") )
            vaJDKLevel = "2";
        else
            vaJDKLevel =  "1";

        // Create dir
        setStatus( "Creating OptimizeIt directory..." );
        toolDirFile = new File( toolDir );
        // mkdir returns false when the directory already exists, so success is judged by existence
        // afterwards, which accepts both a new directory and a leftover one.
        toolDirFile.mkdir();

        if ( ! toolDirFile.exists() )
        {
            Application.application().performCommandLater( this, "error",
                                                           "Could not create OptimizeIt directory in " +
                                                           vaVersion + File.separator + "ide" + File.separator + "TOOLS" );
            return;
        }

        setStatus( "Extracting OptimizeIt files..." );

        String vaClasses;
        // Level 1 selects LIB/Classes.zip, anything else LIB/rt.jar, matching the two libraries
        // the directory page checks for.
        if( ((String)context.get("VAgeJDK")).equals("1") )
            vaClasses = vaVersion + File.separator + "ide" + File.separator + "PROGRAM" + File.separator + "LIB" + File.separator + "Classes.zip";
        else
            vaClasses = vaVersion + File.separator + "ide" + File.separator + "PROGRAM" + File.separator + "LIB" + File.separator + "rt.jar";

        // The installation's bundled JRE (or, without it, the VM running this one) runs the jar
        // tool ("xf") with Visual Age's class library on the classpath. It unpacks optit.jar into
        // toolDir, its working directory. The quotes keep paths with spaces as single arguments.
        result = Native.executeProcess( "\"" + (( OptIt ) Application.application() ).oneTwoVMPath() + File.separator + "bin" + File.separator + Native.javaExecutableName(false) + "\"" +
                                        " -classpath \"" + vaClasses + "\"" +
                                        " sun.tools.jar.Main xf " +
                                        "\"" + optItDir + File.separator + "lib" + File.separator + "optit.jar" + "\"",
                                        0,
                                        toolDir);
        // Only a false result from executeProcess counts as failure; the unpacked files themselves
        // are not checked.
        if( !result )
        {
            Application.application().performCommandLater( this, "error",
                                                           "Could not extract OptimizeIt files in " +
                                                           vaVersion + File.separator + "ide" + File.separator + "TOOLS" );
            return;
        }

        // Create default.ini
        iniFilePath = toolDir + File.separator + "default.ini";
        try {
            // The file is created empty before ASCIIFile opens it, and an IOException from either
            // call aborts the step with one message.
            ASCIIFile.createEmptyFile(iniFilePath);
            iniFile = new ASCIIFile(toolDir + File.separator + "default.ini");
        } catch( IOException e ) {
            Application.application().performCommandLater( this, "error",
                                                           "Could not create default.ini file in " + toolDir );
            return;
        }

        // Header lines name the plugin, its version and its menu group; the menu items follow as a
        // single line.
        iniFile.addLine("Name=OptimizeIt");
        iniFile.addLine("Version=4.01");
        iniFile.addLine("Menu-Group=OptimizeIt");

        // Menu-Items is one semicolon-separated list of entries, each with three comma-separated
        // fields: a label, a class and a flag of -P, -p or -c. The two branches differ only in the
        // Options and About classes. Entries whose label and class are both - follow each group of
        // three flags.
        if( vaJDKLevel.equals("1") ) {
        iniFile.addLine("Menu-Items=" +
                        "Start Profiling...,intuitive.ide.ibm.VAge2StartProfiling,-P;" +
                        "Stop Profiling...,intuitive.ide.ibm.VAge2StopProfiling,-P;" +
                        "-,-,-P;" +
                        "Start Profiling...,intuitive.ide.ibm.VAge2StartProfiling,-p;" +
                        "Stop Profiling...,intuitive.ide.ibm.VAge2StopProfiling,-p;" +
                        "-,-,-p;" +
                        "Start Profiling...,intuitive.ide.ibm.VAge2StartProfiling,-c;" +
                        "Stop Profiling...,intuitive.ide.ibm.VAge2StopProfiling,-c;" +
                        "-,-,-c;" +
                        "To Front...,intuitive.ide.ibm.VAge2ToFront,-P;" +
                        "Close...,intuitive.ide.ibm.VAge2Close,-P;" +
                        "-,-,-P;" +
                        "To Front...,intuitive.ide.ibm.VAge2ToFront,-p;" +
                        "Close...,intuitive.ide.ibm.VAge2Close,-p;" +
                        "-,-,-p;" +
                        "To Front...,intuitive.ide.ibm.VAge2ToFront,-c;" +
                        "Close...,intuitive.ide.ibm.VAge2Close,-c;" +
                        "-,-,-c;" +
                        "Options...,intuitive.ide.ibm.VAge2Options,-P;" +
                        "About...,intuitive.ide.ibm.VAge2About,-P;" +
                        "Options...,intuitive.ide.ibm.VAge2Options,-p;" +
                        "About...,intuitive.ide.ibm.VAge2About,-p;" +
                        "Options...,intuitive.ide.ibm.VAge2Options,-c;" +
                        "About...,intuitive.ide.ibm.VAge2About,-c");
        }
        else {
        iniFile.addLine("Menu-Items=" +
                        "Start Profiling...,intuitive.ide.ibm.VAge2StartProfiling,-P;" +
                        "Stop Profiling...,intuitive.ide.ibm.VAge2StopProfiling,-P;" +
                        "-,-,-P;" +
                        "Start Profiling...,intuitive.ide.ibm.VAge2StartProfiling,-p;" +
                        "Stop Profiling...,intuitive.ide.ibm.VAge2StopProfiling,-p;" +
                        "-,-,-p;" +
                        "Start Profiling...,intuitive.ide.ibm.VAge2StartProfiling,-c;" +
                        "Stop Profiling...,intuitive.ide.ibm.VAge2StopProfiling,-c;" +
                        "-,-,-c;" +
                        "To Front...,intuitive.ide.ibm.VAge2ToFront,-P;" +
                        "Close...,intuitive.ide.ibm.VAge2Close,-P;" +
                        "-,-,-P;" +
                        "To Front...,intuitive.ide.ibm.VAge2ToFront,-p;" +
                        "Close...,intuitive.ide.ibm.VAge2Close,-p;" +
                        "-,-,-p;" +
                        "To Front...,intuitive.ide.ibm.VAge2ToFront,-c;" +
                        "Close...,intuitive.ide.ibm.VAge2Close,-c;" +
                        "-,-,-c;" +
                        "Options...,intuitive.ide.ibm.VAgeJ2Options,-P;" +
                        "About...,intuitive.ide.ibm.VAgeJ2About,-P;" +
                        "Options...,intuitive.ide.ibm.VAgeJ2Options,-p;" +
                        "About...,intuitive.ide.ibm.VAgeJ2About,-p;" +
                        "Options...,intuitive.ide.ibm.VAgeJ2Options,-c;" +
                        "About...,intuitive.ide.ibm.VAgeJ2About,-c");
        }

        // A save result of -1 is failure, and none of the option files below are then written.
        if( iniFile.save() == -1 )
        {
            Application.application().performCommandLater( this, "error",
                                                           "Could not save default.ini file in " + toolDir );
            return;
        }

        // Create template/tool options
        setStatus( "Creating tool options..." );

        // The export directory is the first non-null of TEMP, Temp and TMP. A blank value does not
        // pass on to the next variable, but a null or blank result falls back to the plugin
        // directory.
        String exportDir = Native.getenv("TEMP");
        if(exportDir == null)
          exportDir = Native.getenv("Temp");
        if(exportDir == null)
          exportDir = Native.getenv("TMP");
        if(exportDir == null || exportDir.trim().equals(""))
          exportDir = toolDir;

        String toolOptionDir = vaVersion + File.separator +
                               "ivjtools" + File.separator +
                               "tooldata" + File.separator +
                               "OptimizeItPlugin";

        // Option files go to ivjtools/tooldata/OptimizeItPlugin only when that directory already
        // exists, since it is never created here. Otherwise they share the plugin directory with
        // default.ini.
        File optDir = new File(toolOptionDir);
        if(!(optDir.exists() && optDir.isDirectory()))
           toolOptionDir = toolDir;

        // The || chain stops at the first failing write, so later options are not written while
        // earlier ones remain on disk. On success five files result: OILocation, VALocation,
        // PrependOption, ExportDir and JDK, each with .dat added.
        if( !createToolOption("OILocation", optItDir, toolOptionDir) ||
            !createToolOption("VALocation", vaVersion, toolOptionDir) ||
            !createToolOption("PrependOption", "true", toolOptionDir) ||
            !createToolOption("ExportDir", exportDir, toolOptionDir) ||
            !createToolOption("JDK", vaJDKLevel, toolOptionDir) )
        {
            Application.application().performCommandLater( this, "error",
                                                           "Could not create tool option files in " + toolOptionDir );
            return;
        }

        Application.application().performCommandLater( this, "done", null );
    }


    /**
     * Writes one String as a Java serialization stream: AC ED, version 00 05, TC_STRING (0x74), a
     * two-byte length, then the characters. Example: "true" gives AC ED 00 05 74 00 04 74 72 75
     * 65. The header is written as raw bytes and the value as its byte length plus modified UTF-8.
     */
    public boolean createToolOption(String name, String value, String dir)
    {
        try
        {
            // The option name becomes the file name with .dat added, and an existing file of that
            // name is overwritten.
            File optFile = new File(dir + File.separator + name + ".dat");
            DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(optFile)));
            //-21267 = AC ED in hex
            fos.write(172);
            fos.write(237);
            //5 = serial version
            fos.write(0);
            fos.write(5);
            //116 = TC_STRING
            fos.write(116);
            //first two bytes being string length in bytes, then the modified UTF-8 bytes
            // For example, a 20-character ASCII path writes 00 14.
            fos.writeUTF(value);
            //save the file
            fos.flush();
            // Closing the outer stream also closes the wrapped file stream; reaching the return
            // means every byte was written without an exception.
            fos.close();
            return true;
        }
        catch(Exception e)
        {
            // Any exception, including a value over 65535 UTF-8 bytes that writeUTF rejects, is
            // reported only as false, so the caller's message names the directory and not the
            // file.
            return false;
        }
    }

}
