package intuitive.audit;

import intuitive.filter.Filter;
import intuitive.optit.Native;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.util.Deserializer;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * This class can be used to turn on and off the memory and CPU
 * profiler on a per thread group or per thread basis.
 * It can also be used to start the audit system.
 */

public class Audit {

    /**
     * Flag set once the audit system has been started through main().
     */
    private static boolean isRunning = false;
    
    /** Flag set to true when the offline profiling option was used. */
    private static boolean offLineProfiling = false;

    /**
     * null means not looked up yet, or not found.
     */
    private static String demoLicenseNumber = null;
    /**
     * -1 means the build file has not been read yet.
     */
    private static int buildVersion = -1;
    
    /**
     * These option lists are embedded in DETAILED_USAGE_MESSAGE, so edits show up in the -help
     * output.
     */
    protected static final String CPUProfOptionsStr =
        "\ttype=[sampler,instrumentation]\n" +
        "\tdisplayPrecision=[method,line]\n" +
        "\tsamplingPeriod=[1...1000]\n" +
        "\tonlyCPU=[true,false]\n" +
        "\tprecision=[micro,milli]\n" +
        "\tfilterEnabled=[true,false]\n" +
        "\tfilterDelay=[0...10000]\n";

    protected static final String snapshotOptionsStr =    
        "\tinitialDelay=<value>[h,m,s,ms]\n"+
        "\tdelay=<value>[h,m,s,ms]\n"+
        "\tcounter=<value>\n" +
        "\tdirectory=<directory>\n" +
        "\tfilename=<filename>\n" +
        "\tupdateFile=[true,false]\n" +
        "\tappendTime=[true,false]\n" +
        "\tincludeCPU=[true,false]\n" +
        "\tincludeMemory=[true,false]\n" +
        "\tincludeReferences=[true,false]\n" +
        "\tcomment=\"<comment>\"";

    public static final String filterOptionsStr =    
        "\tpatternList=(pattern1,pattern2...)\n"+
        "\toperation=[and,or]\n"+
        "\tCPU=[true,false]\n" +
        "\tmemory=[true,false]";


    private static final String USAGE_MESSAGE =
    "Options: [-port <portNumber>] [-dllpath <dir>] [-pause] [-wait] [-dmp] [-noexit] [-startCPUprofiler[:<CPUProfilerOptions>]] [-offlineprofiling[:<snapshotOptions>]] [-filter[:<filterOptions>]] [-enableAPI] ClassName arg1,arg2,...";

    private static final String DETAILED_USAGE_MESSAGE = "\n"+
    "-port <portNumber>\n"+
    "Specifies the port you want to use for the communication link between the audit system and OptimizeIt user interface.\n"+ 
    "\n"+
    "-dllpath <dir>\n" +
    "Specifies the location of OptimizeIt shared libraries, if different from your environment variables.\n"+
    "\n"+
    "-pause\n"+
    "Causes the tested program to be paused just before its main() method.\n"+
    "\n"+
    "-dmp\n"+
    "Disables the memory profiler.\n"+
    "\n"+
    "-noexit\n"+
    "Disables the method System.exit() in the virtual machine.\n"+
    "\n"+
    "-startCPUprofiler:<option1>,<option2>,...\n"+
    "Causes the CPU profiler to be started before the tested program is started.\n"+
    "Options are:\n"+
    CPUProfOptionsStr +
    "\n\n" +
    "-offlineprofiling:<option1>,<option2>,...\n"+
    "Causes the audit system to generate snapshots during the profiling session at fixed intervals.\n" +
    "Options are:\n" +
    snapshotOptionsStr +  
    "\n\n" +
    "-filter:<option1>,<option2>,...\n"+
    "Causes the audit system to filter resources used by specified packages, classes or methods.\n" +
    "Options are:\n " +
    filterOptionsStr + 
    "\n\n" +
    "-enableAPI\n"+
    "Enables the OptimizeIt audit system API. " + 
    "When the API is enabled, OptimizeIt memory and CPU profiler are disabled until the " + 
    "tested program enables profilers from OptimizeIt API.\n"+
    "\n"+
    "Examples:\n" +
    "\n"+
    "JDK 1.3:\n"+ 
    "# Starts the HelloWorld program, with the CPU profiler started\n"+
    "# and pauses the program.\n"+
    "java -classic -Xrunoii intuitive.audit.Audit -pause -startCPUprofiler:type=sampler,samplingPeriod=10,onlyCPU=true HelloWorld\n"+
    "\n"+
    "JDK 1.2:\n"+
    "# Starts the HelloWorld program.\n"+
    "java -classic -Xrunoii -Xnoclassgc -Djava.compiler=NONE intuitive.audit.Audit HelloWorld\n"+
    "\n"+
    "JDK 1.1:\n"+
    "# Starts the HelloWorld program.\n"+
    "# the port 1472, with the System.exit() method disabled.\n"+
    "java -noclassgc -Djava.compiler=NONE intuitive.audit.Audit -port 1472 -noexit HelloWorld\n";




    /**
     * With this value start passes no -port, so main keeps its default port.
     */
    public static final int DEFAULT_PORT_NUMBER = -1;

    /**
     * Powers of two so they can be combined with |; these are the flags accepted by start.
     */
    public static final int DEFAULT_OPTIONS = 0;
    public static final int MEMORY_PROFILER_ALWAYS_DISABLED = 1;
    public static final int SYSTEM_EXIT_DISABLED = 2;
    public static final int PROFILERS_ALWAYS_ENABLED = 4;
    public static final int WAIT_FOR_OPTIMIZEIT = 8;
    public static final int WAIT_FOR_FILTERS = 16;

    /**
     * A separate mask for enableProfiler. MEMORY_PROFILER has the same value as
     * MEMORY_PROFILER_ALWAYS_DISABLED, so the two sets must not be mixed.
     */
    public static final int MEMORY_PROFILER = 0x01;
    public static final int CPU_PROFILER = 0x02;


    /**
     * INCLUDE_MEMORY | INCLUDE_CPU | APPEND_TIME_TO_FILENAME = 1 | 2 | 8 = 11. The reference graph
     * is left out.
     */
    public static final int DEFAULT_SNAPSHOT_OPTIONS = (1 << 0) | (1 << 1) | (1 << 3);
    public static final int INCLUDE_MEMORY = (1 << 0);
    public static final int INCLUDE_CPU = (1 << 1);
    public static final int INCLUDE_REFERENCE_GRAPH = (1 << 2);
    public static final int APPEND_TIME_TO_FILENAME = (1 << 3);

    /**
     * Starts the audit system.
     * @param port the TCP/IP port of OptimizeIt connection, or DEFAULT_PORT_NUMBER
     *  for default port number.
     * @param optionsFlags DEFAULT_OPTIONS or a combination of
     *                               MEMORY_PROFILER_ALWAYS_DISABLED,
     *                               SYSTEM_EXIT_DISABLED,
     *                               PROFILERS_ALWAYS_ENABLED,
     *                               WAIT_FOR_OPTIMIZEIT,
     *                               WAIT_FOR_FILTERS.
     */
    public static void start(int port,  int optionsFlags) {
      // isRunning is set by main itself, so a second start, or start after a command-line launch,
      // only prints a warning.
      if (!isRunning) {
          Vector args = new Vector();
          if (port != DEFAULT_PORT_NUMBER) {  args.addElement("-port"); args.addElement(String.valueOf(port)); }
          if ((optionsFlags & MEMORY_PROFILER_ALWAYS_DISABLED) == MEMORY_PROFILER_ALWAYS_DISABLED) args.addElement("-dmp");
          if ((optionsFlags & SYSTEM_EXIT_DISABLED) == SYSTEM_EXIT_DISABLED) args.addElement("-noexit");
          // The flag is inverted. -enableAPI is passed unless PROFILERS_ALWAYS_ENABLED is set, and
          // in API mode the profilers stay off until enabled through this class.
          if ((optionsFlags & PROFILERS_ALWAYS_ENABLED) != PROFILERS_ALWAYS_ENABLED) args.addElement("-enableAPI");
          if ((optionsFlags & WAIT_FOR_OPTIMIZEIT) == WAIT_FOR_OPTIMIZEIT) args.addElement("-pause");
          if ((optionsFlags & WAIT_FOR_FILTERS) == WAIT_FOR_FILTERS) args.addElement("-wait");
          // NullProgram makes main set runNullProgram. The native system is booted and main
          // returns to the caller without loading or running any program class.
          args.addElement("intuitive.audit.NullProgram");
          // main takes a String[], so the collected Vector is copied into an array.
          String[] stringArgs = new String[args.count()];
          for (int i=0, cnt = args.count(); i<cnt; i++)
              stringArgs[i] = (String) args.elementAt(i);
          main(stringArgs);
      } else {
          System.err.println("Audit system already running. start invocation ignored");
      }
    }

    /**
     * Can be used to enable or disable memory or CPU profiler for a specific thread group or thread.
     * The MEMORY_PROFILER or CPU_PROFILER or MEMORY_PROFILER | CPU_PROFILER can 
     * be specified in the profilerFlagsMask to enable or disable one or 
     * both of the profiler.
     * @param object a ThreadGroup or a Thread
     * @param profilerFlagsMask Audit.MEMORY_PROFILER | Audit.CPU_PROFILER 
     * @param profilerState true for turning the specified profiler(s) on or false for turning it off
     */
    public static void enableProfiler(Object object, int profilerFlagsMask, boolean profilerState) {
    // Each bit is handled on its own, so MEMORY_PROFILER | CPU_PROFILER switches both. Any object
    // that is not a Thread is cast to ThreadGroup, so other types throw ClassCastException. A mask
    // with neither bit does nothing.
    if ((profilerFlagsMask & MEMORY_PROFILER) == MEMORY_PROFILER) {
        if (object instanceof Thread) {
            Main.enableMemoryProfilerForThread((Thread)object, profilerState);
        } else {
            Main.enableMemoryProfilerForThreadGroup((ThreadGroup)object, profilerState);
        }
    }
    if ((profilerFlagsMask & CPU_PROFILER) == CPU_PROFILER) {
        if (object instanceof Thread) {
            Main.enableCPUProfilerForThread((Thread)object, profilerState);
        } else {
            Main.enableCPUProfilerForThreadGroup((ThreadGroup)object, profilerState);
        }
    }
    }

    /****** Facility Methods to enable/disable profilers *****/

    /**
     * Facility Method to enable Memory Profiler on a thread group
     * @param group the thread group.
     */
    public static void enableMemoryProfiler(ThreadGroup group) {
        enableProfiler(group, MEMORY_PROFILER, true);
    }

    /**
     * Facility Method to enable Memory Profiler on a thread
     * @param thread the thread
     */
    public static void enableMemoryProfiler(Thread thread) {
        enableProfiler(thread, MEMORY_PROFILER, true);
    }

    /**
     * Facility Method to enable the Memory Profiler on the current thread
     */
    public static void enableMemoryProfiler() {
        enableProfiler(Thread.currentThread(), MEMORY_PROFILER, true);
    }

    /**
     * Facility method to disable Memory Profiler on a thread group.
     * @param group the thread group.
     */
    public static void disableMemoryProfiler(ThreadGroup group) {
        enableProfiler(group, MEMORY_PROFILER, false);
    }

    /**
     * Facility method to disable Memory Profiler on a thread.
     * @param thread the thread.
     */
    public static void disableMemoryProfiler(Thread thread) {
        enableProfiler(thread, MEMORY_PROFILER, false);
    }

    /**
     * Facility method to disable the Memory Profiler on the current thread
     */
    public static void disableMemoryProfiler() {
        enableProfiler(Thread.currentThread(), MEMORY_PROFILER, false);
    }

    /**
     * Facility method to enable CPU Profiler on a thread group
     * @param group the thread group.
     */
    public static void enableCPUProfiler(ThreadGroup group) {
        enableProfiler(group, CPU_PROFILER, true);
    }

    /**
     * Facility method to enable CPU Profiler on a thread.
     * @param thread the thread.
     */
    public static void enableCPUProfiler(Thread thread) {
        enableProfiler(thread, CPU_PROFILER, true);
    }

    /**
     * Facility method to enable the CPU Profiler on the current thread.
     */
    public static void enableCPUProfiler() {
        enableProfiler(Thread.currentThread(), CPU_PROFILER, true);
    }

    /**
     * Facility method to disable CPU Profiler on a thread group
     * @param group the thread group.
     */
    public static void disableCPUProfiler(ThreadGroup group) {
        enableProfiler(group, CPU_PROFILER, false);
    }

    /**
     * Facility method to disable CPU Profiler on a thread.
     * @param thread the thread.
     */
    public static void disableCPUProfiler(Thread thread) {
        enableProfiler(thread, CPU_PROFILER, false);
    }

    /**
     * Facility method to disable the CPU Profiler on the current thread.
     */
    public static void disableCPUProfiler() {
        enableProfiler(Thread.currentThread(), CPU_PROFILER, false);
    }

    /**
     * Facilty Method to run the optimized garbage collector.
     * Causes the garbage collector to be run.
     */
    public static void runGarbageCollector() {
        Main.runGarbageCollector();
    }

    /**
     * Facility method to generate a snapshot of the state of the program at the moment of the call 
     * @param path the specified directory.
     * @param filename filename for the snapshot.
     * @param options or
     *                    INCLUDE_MEMORY | include the memory informatino in the snapshot.
     *                    INCLUDE_CPU   | include the CPU information in the snapshot.
     *                    INCLUDE_REFERENCE_GRAPH | include the memory references information in the snapshot.
     *                    APPEND_TIME_TO_FILENAME | the time of the snapshot is added to the filename.
     */
    public static void generateSnapshot(String path, String filename, final int options) {
        Main.generateSnapshot(path, filename, options);
    }

    /**
     * Facility Method to generate a snapshot in the default directory.
     * @param filename filename for the snapshot.
     * @param options or
     *                    INCLUDE_MEMORY | include the memory informatino in the snapshot.
     *                    INCLUDE_CPU   | include the CPU information in the snapshot.
     *                    INCLUDE_REFERENCE_GRAPH | include the memory references information in the snapshot.
     *                    APPEND_TIME_TO_FILENAME | the time of the snapshot is added to the filename.
     */
    public static void generateSnapshot(String filename, final int options) {
        generateSnapshot(null, filename, options);
    }

    /**
     * Facility Method to generate a snapshot in the default directory. The filename will be the default one.
     * @param options or
     *                    INCLUDE_MEMORY | include the memory informatino in the snapshot.
     *                    INCLUDE_CPU   | include the CPU information in the snapshot.
     *                    INCLUDE_REFERENCE_GRAPH | include the memory references information in the snapshot.
     *                    APPEND_TIME_TO_FILENAME | the time of the snapshot is added to the filename.
     */
    public static void generateSnapshot(final int options) {
        generateSnapshot(null, null, options);
    }


    /**
     * Displays the usage. 
     */
    static void usage(boolean help) {
                System.out.println(USAGE_MESSAGE);
        if (help) {
            System.out.println(DETAILED_USAGE_MESSAGE);
                } else {
                        System.out.println("Use -help for more information on the different options.");
        }
    }

    /**
     * Removes double quote when present in the string.
     * E.g. "abc" is converted to abc.
     * A string that is just a "" or no double quotes at the beginning
     * or end is returned unmodified.
     */
    static String withoutDoubleQuote(String argument) {
        // The length check keeps a lone quote character (length 1) and "" (length 2) unchanged.
        // For a single quote, substring(1, 0) would throw.
        if (argument != null && argument.startsWith("\"") && 
            argument.endsWith("\"") && argument.length() > 2) 
            return argument.substring(1, argument.length()-1);
        else return argument;
    }
    protected static String getDemoLicenseNumber() {
       // The result is cached once non-null. A failure of the native lookup of any kind falls back
       // to the OIDEMO system property. If both give null, the lookup is repeated on the next
       // call.
       if (demoLicenseNumber == null) {
          try {
             demoLicenseNumber = Native.getInstallationValue("DemoLicenseNumber");
          } catch (Throwable t) {
          }
          if (demoLicenseNumber == null)
            demoLicenseNumber = System.getProperties().getProperty("OIDEMO");
       }
       return demoLicenseNumber;
    }

    public static int buildVersion() {
        // -1 marks a build number not yet read. Read and parse errors store 0, so they are not
        // retried.
        if (buildVersion == -1) { 
            String location = null;
            String version = System.getProperties().getProperty("java.class.path");
            // Look for OptimizeIt directory location from CLASSPATH
            StringTokenizer pathTok = new StringTokenizer(version, File.pathSeparator);
            while (pathTok.hasMoreElements()) {
                String item = pathTok.nextToken();
                // Matches the jar case-insensitively with either separator style. Both suffixes
                // are 14 characters long, so the same length strips either one.
                if (item.toLowerCase().endsWith("/lib/optit.jar".toLowerCase()) ||
                    item.toLowerCase().endsWith("\\lib\\optit.jar".toLowerCase())) {
                    location = item.substring(0, item.length() - "/lib/optit.jar".length());
                    break;
                }
            }
            // Without optit.jar on the class path, 0 is returned but not stored, so the search
            // runs again on the next call.
            if (location == null) {
                return 0;
            }
            FileInputStream fileInputStream = null;
            try {
                version = location + File.separator + "lib" + File.separator + "build_version";
                File buildVersionFile = new File(version); 
                // When the file is missing, nothing is stored and -1 is returned.
                if (buildVersionFile.exists()) {
                    fileInputStream = new FileInputStream(version);
                    // Only the first 10 bytes of the file are considered.
                    byte[] buffer = new byte[10];
                    int bytesRead = fileInputStream.read(buffer, 0, buffer.length);
                    // Each byte becomes one char with a zero high byte. Line breaks become spaces,
                    // and the text is cut at the first space. Example: "412\r\n" gives 412.
                    version = new String(buffer, 0, 0, bytesRead).replace('\n', ' ').replace('\r', ' ');
                    int j = 0;
                    if ((j = version.indexOf(' ')) != -1)
                        version = version.substring(0, j); // cleanup extra spaces
                    buildVersion = Integer.parseInt(version);
                }
            } catch (IOException ioe) {
                System.out.println("Cannot read version file");
                buildVersion = 0;
            } catch (NumberFormatException nfe) {
                System.out.println("Cannot parse version number");
                buildVersion = 0;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return buildVersion;
    }

    /**
     * Audit program starter
     * @param args command args.
     */
    public static void main(String[] args) {
        // Default port, used unless -port is given.
        int port = 1470;
        String mainClassName = null;
        Vector programArgs = null;
        String dllPath = null;
        boolean foundMainClass = false;
        boolean doPause = false;
        boolean doWait = false;
        boolean dontEnableMemoryProfiler = false;
        boolean noStdio = false;
        boolean noExit = false;
        boolean allowAPI = false;
        boolean startCPUProfiler = false;
        String cpuProfilerArgument = null;
        boolean startOfflineProfiling = false;
        boolean startFilter = false;
        String filterOptions = null;
        String offlineProfilingOptions = null;
        String classLoadingError = null;
        boolean jarFileWithoutMainClass = false;

        // Parse command line arguments
        isRunning = true;
        for(int i=0,len=args.length; i<len; i++) {
            String arg = args[i];
            // Options are recognised only before the class name. Every later argument, even one
            // starting with '-', goes to the tested program.
            if ((foundMainClass == false) && (arg.charAt(0) == '-')) {
                // An option
                if (arg.equals("-port") && i < len - 1) {
                    // User asked for a specific port number
                    port = Integer.parseInt(args[++i]);

                } else if (arg.equals("-pause")) {
                    // Pause the debugged program at the very beginning
                    doPause = true;

                } else if (arg.equals("-wait")) {
                    doWait = true;

                } else if (arg.equals("-dmp")) {
                    // Disable memory metering entirely
                    dontEnableMemoryProfiler = true;

                } else if (arg.equals("-nostdio")) {
                    // Don't mess with the standard input and standard output streams
                    noStdio = true;

                } else if (arg.equals("-dllpath") && i < len - 1) {
                    // Location of the native libraries
                    dllPath = args[++i];

                } else if (arg.equals("-noexit")) {
                    noExit = true;

                } else if (arg.equals("-enableAPI")) {
                    allowAPI = true;

                } else if (arg.startsWith("-startCPUprofiler")) {
                    // arg may be -startCPUprofiler or -startCPUprofiler:<option1>,<option2>,...
                    startCPUProfiler = true;
                    // The whole argument, including the option name, is kept; the colon prefix is
                    // stripped when the options are parsed.
                    cpuProfilerArgument = arg;
                } else if (arg.startsWith("-offlineprofiling")) {
                    startOfflineProfiling = true;
                    offlineProfilingOptions = arg;
                } else if (arg.startsWith("-filter")) {
                    // arg may be -filter or -filter:<option1>,<option2>,...
                    startFilter = true;
                    filterOptions = arg;
                } else if (arg.equals("-help")) {
                    // Both -help and an unknown option exit with status 1 after printing usage.
                    usage(true);
                    Runtime.getRuntime().exit(1);
                } else {
                    usage(false);
                    Runtime.getRuntime().exit(1);
                }
            } else if (foundMainClass == false) {
                // Program is launched from a main class
                mainClassName = arg;
                foundMainClass = true;
                // programArgs is created together with mainClassName, so it is non-null whenever
                // the check below lets execution continue.
                programArgs = new Vector();

            } else {
                // Argument of the debugged program
                programArgs.addElement(arg);
            }
        }
        // No class name means there is nothing to run. Runtime.exit does not return, so
        // programArgs is never read while null.
        if (mainClassName == null) {
            usage(false);
            Runtime.getRuntime().exit(1);
        }

        // Remove double quotes from the arguments of the tested program
        String[] fixedProgramArgs = new String[programArgs.count()];
        for (int k=0,c=programArgs.count(); k<c; k++) {
            fixedProgramArgs[k] = withoutDoubleQuote((String)programArgs.elementAt(k));
        }

        System.out.println("OptimizeIt 4.02 build " + buildVersion() + " Audit System.\n(c) 1997, 1998, 1999, 2000 Example Corp.");
        System.out.println("Port is " + port);

        // Select platform specific releae
        String auditLib;
        // The native library is chosen by VM generation code. Code 0 is rejected. Code 1 uses
        // audit11 and rejects IBM VMs. Code 2 uses auditjni on IBM, rejects Symantec, and
        // otherwise uses audit12. Code 3 and any unknown code use auditjni.
        switch(Main.vmVersion()) {
          case 0  : // JDK 1.02
              System.err.println("OptimizeIt 4.02 does not support JDK 1.02. Use OptimizeIt 1.05");
              Runtime.getRuntime().exit(0);
              return;
          case 1   : // JDK 1.1
              if (Main.runningIBM()) {
                  System.err.println("OptimizeIt does not support IBM JDK 1.1.7 and IBM JDK 1.1.8");
                  System.err.println("You need to use Sun's JDK with OptimizeIt.");
                  System.err.println("Sun's JDK can be downloaded from http://java.sun.com/products/jdk/1.1/");
                  Runtime.getRuntime().exit(1);
              }
              auditLib = "audit11";
              break;
          case 2   : // JDK 1.2
              if (Main.runningIBM())  {
                  auditLib = "auditjni";
              } else {
                  if (Main.runningSymantec()) {
                      System.err.println("OptimizeIt does not support Symantec JDK 1.2.");
                      System.err.println("Please use Sun or IBM's JDK 1.2 with OptimizeIt.");
                      Runtime.getRuntime().exit(1);
                  }
                  auditLib = "audit12";
              }
              break;
          case 3  : // JDK 1.3
              auditLib = "auditjni"; 
              break;
          default :
              auditLib = "auditjni"; 
        }

        if (dllPath != null) dllPath = withoutDoubleQuote(dllPath);
        // Load the audit shared library
        Properties p = System.getProperties();
        String auditLibExt = p.getProperty("AUDIT");
        // The AUDIT system property replaces the chosen suffix. Example: -DAUDIT=12 loads audit12
        // whatever the VM generation.
        if (auditLibExt != null) {
            // Override audit lib extension
            Machine.loadNativeCode(dllPath, "audit" + auditLibExt);
        } else {
            Machine.loadNativeCode(dllPath, auditLib);
        }

        // Override GC operation pool with a user specified value 
        String GCSize = p.getProperty("GCOPSIZE");
        if (GCSize != null) {
            int size = 0;
            try {
                size = Integer.parseInt(GCSize);
            } catch (NumberFormatException nfe) {
                size = 0;
            }
            // GCOPSIZE is in megabytes. A non-numeric value counts as 0, and only values above 1
            // are applied. Example: -DGCOPSIZE=64 prints "Using 64MB for GC operation pool".
            if (size > 1) {
                System.out.println("Using " + size + "MB for GC operation pool");
                Main.setGCOperationBufferSize(size);
            }
        }

        // Support for running directly a jar file
        // The given jar name must have a length greater than "xxxx.jar"
        // To be considered as a jar name.
        if ((mainClassName.length() > 4 && mainClassName.indexOf('.') != -1) && 
            mainClassName.toUpperCase().endsWith(".JAR")) {

            JarUtil jarUtil = null;
            Throwable jarThrowable = null;

            try {
                // Probes for the JDK jar support first. If it is missing, or the helper cannot be
                // created, jarUtil stays null and the launch exits. The helper is loaded by name,
                // so this class does not link to it directly.
                Class.forName("java.util.jar.JarFile");

                jarUtil = (JarUtil)Class.forName("intuitive.audit.JarUtilImplementation").newInstance();
            } catch (Throwable e) {
                jarThrowable = e;
            }
            if (jarUtil == null) {
                System.err.println(String.valueOf(jarThrowable));
                System.err.println("JDK 1.1 does not support running jar files. Use the main class instead.");
                Runtime.getRuntime().exit(1);
            }

            String explicitMain = mainClassName;
            mainClassName = jarUtil.getMainClassForJarFileNamed(mainClassName);
            // With no main class in the manifest, the jar name is kept as the class name. Loading
            // then fails, and the flag adds the missing main-class message.
            if (mainClassName == null) {
                jarFileWithoutMainClass = true;                
                mainClassName = explicitMain;
            }
        }    

        // Load the user application
        boolean classFound = true;
        boolean runNullProgram = false;
        // NullProgram is never loaded here. An empty classLoadingError tells vmSpyBoot the class
        // was found; otherwise it carries the exception text.
        if (!mainClassName.equals("intuitive.audit.NullProgram")) {
            try {
                // Load the explicitly given class
                Class.forName(mainClassName);
                classLoadingError = "";
            } catch (Throwable e) {
                classFound = false;
                classLoadingError = e.toString();
                runNullProgram = false;
            }
        } else {
            runNullProgram = true;
        }
    
        // Disable standard input and output if asked by the user (-nostdio argument)
        if (noStdio) Main.disableStdio();

        // Parse filter options
        if (startFilter) {
            // Everything up to the first ':' is dropped. When the option has no colon, indexOf
            // gives -1, so the whole argument is kept and wrapped as it is.
            filterOptions = filterOptions.substring(filterOptions.indexOf(':') + 1).trim();
            // Braces turn the comma-separated key=value list into a Hashtable literal for
            // Deserializer. Example: -filter:operation=or,CPU=true becomes
            // {operation=or,CPU=true}. Any other result type is reported and the filter is
            // skipped.
            filterOptions = '{' + filterOptions + '}';
            Object result = Deserializer.readObject(new StringBufferInputStream(filterOptions));
            if (!(result instanceof Hashtable)) {
                System.out.println("Filters specified not recognized. Ignored.");
            } else {
                Filter filter = new Filter((Hashtable)result);
                Main.setFilter(filter);
            }
        }

        // Parsing offline profiling options
        SnapshotOptions snapOpts;
        if (startOfflineProfiling) {
            offLineProfiling = true;
            offlineProfilingOptions = offlineProfilingOptions.substring(offlineProfilingOptions.indexOf(':') + 1).trim();
            offlineProfilingOptions = '{' + offlineProfilingOptions + '}';
            // Double the backslashes before handing the string to the deserializer
            int i = 0;
            // Each backslash is doubled so the deserializer reads it as one literal backslash. The
            // search resumes at i+2 to step over the pair just created, so each backslash is
            // doubled once. Example: {directory=C:\tmp} becomes {directory=C:\\tmp}.
            while (i<offlineProfilingOptions.length() && (i = offlineProfilingOptions.indexOf('\\', i+2)) != -1) {
                offlineProfilingOptions = offlineProfilingOptions.substring(0, i+1) + '\\' + offlineProfilingOptions.substring(i+1);
            }
            // Quote the directory and comment values
            int directory = offlineProfilingOptions.indexOf("directory=");
            int comma = offlineProfilingOptions.indexOf(',', directory);
            if (comma == -1) comma = offlineProfilingOptions.indexOf('"', directory);
            if (comma == -1) comma = offlineProfilingOptions.indexOf('}', directory);
            if (directory != -1) {
                // Wraps the directory value in double quotes; 10 is the length of "directory=".
                // The value ends at the next comma, else a quote, else the closing brace, so a
                // last directory keeps its spaces. Example: {directory=C:\\tmp,delay=5s} becomes
                // {directory="C:\\tmp",delay=5s}. The end index is searched even when directory is
                // -1, but it is only used when the key was found.
                offlineProfilingOptions = offlineProfilingOptions.substring(0, directory + 10) + '"' + offlineProfilingOptions.substring(directory + 10, comma) + '"' + offlineProfilingOptions.substring(comma);
            }
            int comment = offlineProfilingOptions.indexOf("comment=");
            comma = offlineProfilingOptions.indexOf(',', comment);
            if (comma == -1) comma = offlineProfilingOptions.indexOf('}', comment);
            if (comment != -1) {
                // Same quoting for the comment value; 8 is the length of "comment=". The value
                // ends at the next comma, or at the closing brace when the comment is last.
                offlineProfilingOptions = offlineProfilingOptions.substring(0, comment + 8) + '"' + offlineProfilingOptions.substring(comment + 8, comma) + '"' + offlineProfilingOptions.substring(comma);
            }

            Object result = Deserializer.readObject(new StringBufferInputStream(offlineProfilingOptions));
            System.out.println("Offline profiling selected:");
            if (!(result instanceof Hashtable)) {
                System.out.println("Provided options not recognized. Using defaults...");
                snapOpts = new SnapshotOptions();
            } else {
                snapOpts = new SnapshotOptions((Hashtable)result);
            }
            snapOpts.setMainClassName(mainClassName);
            // With -dmp no memory data exists, so memory is removed from the snapshot contents
            // before the options are printed and handed to Main.
            if (dontEnableMemoryProfiler && snapOpts.includeMemory()) {
                System.out.println("Warning! You have disabled the memory profiler, the snapshots will not include the memory information."); 
                snapOpts.setIncludeMemory(false);
            }
            System.out.println(snapOpts.toString());
            // Snapshots that include CPU data need the CPU profiler running. This forces it on
            // with an empty option list, which becomes "{}" below. Offline options must therefore
            // be parsed before the CPU profiler options.
            if (!startCPUProfiler && snapOpts.includeCPU()) {
                // Make sure the CPU profiler will be started from Audit.main()
                startCPUProfiler = true;
                cpuProfilerArgument = "";
            }
            Main.setSnapshotOptions(snapOpts);
        }
        CPUProfilerOptions cpuProfilerOpts;

        // Parse the CPU profiler options
        if (startCPUProfiler) {
            // Same colon stripping as for filters. The empty argument set for snapshot-driven CPU
            // profiling wraps to "{}".
            cpuProfilerArgument = cpuProfilerArgument.substring(cpuProfilerArgument.indexOf(':') + 1).trim();
            // Add brackets of the hashtable
            cpuProfilerArgument = '{' + cpuProfilerArgument + '}';
            // Parse
            Object result = Deserializer.readObject(new StringBufferInputStream(cpuProfilerArgument));
            // offlineProfilingOptions is non-null only when -offlineprofiling was given, and that
            // selects the full option printout over the one-line message.
            if (offlineProfilingOptions != null) System.out.println("CPU profiler started with options:");
            if (!(result instanceof Hashtable)) {
                System.out.println("Provided options not recognized. Using defaults...");
                cpuProfilerOpts = new CPUProfilerOptions();
            } else {
                cpuProfilerOpts = new CPUProfilerOptions((Hashtable)result);
            }
            if (offlineProfilingOptions != null) 
                System.out.println(cpuProfilerOpts.toString());
            else {
                // type 0 is the sampler
                System.out.println("CPU profiler (" + (cpuProfilerOpts.type()==0?"sampler":"instrumentation") + " mode) started.");
            }
        } else {
            cpuProfilerOpts = null;
        }

        // Boot the native audit system
        Main.vmSpyBoot(port, doPause, doWait, dontEnableMemoryProfiler, 
                       startCPUProfiler, cpuProfilerOpts, noStdio, classFound,
                       classLoadingError, noExit, allowAPI, offLineProfiling);
        Main.auditInitDone = true;
        Main.auditInitDone0();
        if (!runNullProgram) {
            // Change class name to the java format
            String programClassName = Main.javaClassNameFormat(mainClassName);
            if (classFound == true) {
                // The user application was found: run it
                Thread.currentThread().setPriority(2);
                Main.runProgramWithClass(programClassName, fixedProgramArgs);
            } else {
                if (jarFileWithoutMainClass) System.out.println("Error : this Jar file does not contain any main-class.");
                System.out.println("Class " + mainClassName +   " not found.");
                // Don't just stop: keep on running, sleep forever.
                boolean done = false;
                // done is never set, so this thread never leaves main and the VM keeps running
                // after a failed class load.
                while(!done) {
                    try {
                        Thread.sleep(10000000L);
                    } catch(InterruptedException ex) {
                        // Ignore it and keep on sleeping
                    }
                }//end of while
            }//end of else
        }

    }

    public static native void invokeSamplerThread();
    public static void createSamplerThreadForIBMVM() {
       // The thread's only work is the native sampler call. It runs under a fixed name at the
       // highest thread priority.
       Thread samplerThread = new Thread(new Runnable() {
             public void run() {
                 Audit.invokeSamplerThread();
             }
           }, "__OI__Sampler");
       samplerThread.setPriority(Thread.MAX_PRIORITY);
       samplerThread.start();
    }
}
