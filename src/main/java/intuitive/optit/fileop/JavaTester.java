/*
 * Classifies a Java executable by launching it with command-line flags through
 * Native.executeProcessAndReturnErrorOutput and reading the text that call returns. test() has to
 * run first: it resolves the path, stores the -version text in versionOutput, and returns a JDK
 * generation code, while getErrorCode gives the reason for a failure. version, isIBMVM, is118 and
 * the audit-system methods all parse that stored text, so before test stores it they see no
 * version lines. availableRuntimes, VMDefaultRuntime and the thread checks launch more processes
 * and cache their answers in fields guarded by -1 or threadTested. main turns the outcome into an
 * exit status.
 */
package intuitive.optit.fileop;

import intuitive.optit.Native;
import intuitive.optit.OptItUtil;
import intuitive.optit.VirtualMachineView;

import java.io.File;

import netscape.util.Vector;

public class JavaTester {
    String VMPath;
    String versionOutput;
    /**
     * Reason for a TEST_FAILED result: test() sets 1 when the path is null or neither it nor path
     * plus ".exe" exists, 3 when it is a directory, and 2 when a launch returns null.
     */
    int errorCode;
    /**
     * -1 means not yet probed; otherwise a bit set of CLASSIC_RUNTIME and HOTSPOT_RUNTIME, 0 when
     * neither flag is accepted.
     */
    int availableRuntimes;
    int VMDefaultRuntime;
    boolean greenThreadsOK;
    boolean nativeThreadsOK;
    boolean threadTested;

    public static final int TEST_FAILED = 0;
    public static final int JDK10_FOUND = 1;
    public static final int JDK11_FOUND = 2;
    public static final int JDK12_FOUND = 3;
    public static final int UNKNOWN_VM_FOUND = 100;

    /**
     * Powers of two, so the values can be combined: requiredAuditSystems returns AUDIT12+AUDITJNI,
     * which is 6.
     */
    public static final int AUDIT11 = 0x1;
    public static final int AUDIT12 = 0x2;
    public static final int AUDITJNI = 0x4;

    /**
     * CLASSIC_RUNTIME and HOTSPOT_RUNTIME also serve as separate bits in availableRuntimes, so
     * they must not overlap.
     */
    public static final int UNKNOWN_RUNTIME = 0;
    public static final int CLASSIC_RUNTIME = 1;
    public static final int HOTSPOT_RUNTIME = 2;


public JavaTester (final String aPath) {
    errorCode = TEST_FAILED;
    availableRuntimes = -1;
    VMDefaultRuntime = -1;
    greenThreadsOK = false;
    nativeThreadsOK = false;
    threadTested = false;
    VMPath = aPath;
    versionOutput = "";
    // A path with this prefix stands for the VM found on PATH, so it is replaced by the computed
    // path before any probe uses VMPath.
    if (VMPath.startsWith("Default virtual machine in PATH: "))
    	VMPath = VirtualMachineView.computeDefaultVMPath();
    }
    


/**
 * Checks the version as a prefix. "1.1.8" gives AUDIT11. "1.2.2" gives AUDIT12 unless the stored
 * output mentions IBM, which gives AUDITJNI. Anything else, including "Unknown", falls to
 * AUDITJNI.
 */
public int defaultAuditSystem() {
    String aVersion = version();
    if (aVersion.startsWith("1.1"))
	return AUDIT11;
    else if (aVersion.startsWith("1.2")) {
        if (isIBMVM())
	    return AUDITJNI;
	return AUDIT12;
	}
    else
	return AUDITJNI;
    }


/**
 * Unlike defaultAuditSystem, this uses indexOf, so "1.1" anywhere in the version string counts.
 * Non-IBM later VMs need both AUDIT12 and AUDITJNI.
 */
public int requiredAuditSystems() {
    String aVersion = version();
    if (aVersion.indexOf("1.1") != -1)
	return AUDIT11;
    else if (isIBMVM()) {
	return AUDITJNI;
	}
    else
	return AUDIT12+AUDITJNI;
    }


/**
 * Returns 0 (UNKNOWN_RUNTIME) for 1.1 VMs. Otherwise it returns CLASSIC_RUNTIME only when the
 * -classic probe succeeded, and the first call can launch the VM twice through availableRuntimes.
 */
public int defaultRuntime() {
    String aVersion = version();
    if (aVersion.indexOf("1.1") != -1)
	return 0;
    else if ((availableRuntimes() & CLASSIC_RUNTIME) > 0)
	return CLASSIC_RUNTIME;
    else return 0;
    }


public int availableRuntimes() {
    // The sentinel is replaced by 0 before any early exit, so an IBM VM, a null or missing path,
    // or a directory caches 0 and later calls do not probe again.
    if (availableRuntimes==-1) {
	availableRuntimes = 0;
        if (isIBMVM()) {
	    availableRuntimes = 0;
	    return availableRuntimes;
	    }
	if (VMPath == null) {
	    availableRuntimes = 0;
	    return availableRuntimes;
	    }
	    
	File testPath = new File(VMPath);
	if (testPath==null || !testPath.exists()) {
	    // The ".exe" retry lets a path given without an extension name a Windows executable.
	    testPath = new File(VMPath+".exe");
	    if (testPath==null || !testPath.exists()) {
		availableRuntimes = 0;
		return availableRuntimes;
		}
	    }
	if (testPath.isDirectory()) {
	    availableRuntimes = 0;
	    return availableRuntimes;
	    }
	/* case of javaw.exe */
	if (VMPath.toUpperCase().endsWith("JAVAW.EXE")) {
	    // Tries java.exe, then jre.exe, in the same directory, and falls back to javaw.exe when
	    // neither exists. VMPath itself is overwritten, so both probes below and every later
	    // launch use the substitute.
	    VMPath = OptItUtil.stringByRemovingLastPathComponent(VMPath)+File.separator+"java.exe";
    	    if (!(new File(VMPath).exists())) {
	        VMPath = OptItUtil.stringByRemovingLastPathComponent(VMPath)+File.separator+"jre.exe";
    	        if (!(new File(VMPath).exists()))
	            VMPath = OptItUtil.stringByRemovingLastPathComponent(VMPath)+File.separator+"javaw.exe";
		}
	    }
	String output;
	StringBuffer classicCommand = new StringBuffer();
	classicCommand.append(VMPath); classicCommand.append(" -classic -version");
	// Java writes its -version banner to the error stream, which this call returns. The -classic
	// flag counts as available only if that text names the Classic VM.
	output = Native.executeProcessAndReturnErrorOutput(classicCommand.toString());
	if (output != null && output.indexOf("Classic VM") != -1)
	    availableRuntimes|=CLASSIC_RUNTIME;
	StringBuffer hotspotCommand = new StringBuffer();
	hotspotCommand.append(VMPath); hotspotCommand.append(" -hotspot -version");
	output = Native.executeProcessAndReturnErrorOutput(hotspotCommand.toString());
	if (output != null && output.indexOf("HotSpot") != -1)
	    availableRuntimes|=HOTSPOT_RUNTIME;
        }
    return availableRuntimes;
    }


public int VMDefaultRuntime() {
    // Runs plain -version once and caches the answer. HotSpot wins when both names appear, and
    // null output or neither name gives UNKNOWN_RUNTIME.
    if (VMDefaultRuntime==-1) {
        String output;
        StringBuffer versionCommand = new StringBuffer();
        versionCommand.append(VMPath); versionCommand.append(" -version");
        output = Native.executeProcessAndReturnErrorOutput(versionCommand.toString());
        if (output != null && output.indexOf("HotSpot") != -1)
            VMDefaultRuntime = HOTSPOT_RUNTIME;
        else if (output != null && output.indexOf("Classic") != -1)
            VMDefaultRuntime = CLASSIC_RUNTIME;
	else VMDefaultRuntime = UNKNOWN_RUNTIME;
        }
    return VMDefaultRuntime;
    }


public boolean isIBMVM() {
    // Reads only the text test() stored, so it returns false until test has run successfully.
    if (versionOutput.toUpperCase().indexOf("IBM") != -1)
	return true;
    return false;
    }


public boolean is118() {
    if (version().startsWith("1.1.8"))
	return true;
    return false;
    }


/**
 * Scans each line of the stored -version text. A line starting "java version" or "openjdk version"
 * yields the text between its first pair of double quotes, for example 1.2.2 from java version
 * "1.2.2", and a later such line overrides an earlier one. Any other line containing " Version
 * 1.1" returns at once: adding 9, the length of " Version ", starts the result at "1.1", so "...
 * Version 1.1.8" gives "1.1.8".
 */
public String version () {
    Vector components,quotedParts;
    String component,answer = "Unknown";
    components = OptItUtil.componentsSeparatedBy(versionOutput,'\n');
    int index,compCount = components.count();
    for (index=0;index<compCount;index++) {
	component = (String)components.elementAt(index);
	if (component.startsWith("java version") || component.startsWith("openjdk version")) {
	    quotedParts = OptItUtil.componentsSeparatedBy(component,'\"');
	    if (quotedParts.count() > 1) {
		answer = (String)(quotedParts.elementAt(1));
		}
	    }
	else {
	    int anIndex = component.indexOf (" Version 1.1");
	    if (anIndex!=-1)
		return component.substring(anIndex+9);
	    }
	}
    return answer;
    }

/**
 * After the path checks, it runs -version and keeps its text, then runs -X. A VM that rejects -X
 * predates 1.2, and a second -version run separates 1.0.2 from 1.1. A VM whose -X listing includes
 * -Xnoclassgc is JDK12_FOUND, and any other VM is UNKNOWN_VM_FOUND.
 */
public int test() {
    // Success paths leave this at 0, so getErrorCode is meaningful only after TEST_FAILED.
    errorCode = TEST_FAILED;
    if (VMPath == null) {
	errorCode = 1;
	return TEST_FAILED;
	}
    File testPath = new File(VMPath);
    if (testPath==null || !testPath.exists()) {
	testPath = new File(VMPath+".exe");
	if (testPath==null || !testPath.exists()) {
	    errorCode = 1;
	    return TEST_FAILED;
	    }
	}
    if (testPath.isDirectory()) {
	errorCode = 3;
	return TEST_FAILED;
	}
    /* case of javaw.exe */
    if (VMPath.toUpperCase().endsWith("JAVAW.EXE")) {
	VMPath = OptItUtil.stringByRemovingLastPathComponent(VMPath)+File.separator+"java.exe";
	if (!(new File(VMPath).exists())) {
	    VMPath = OptItUtil.stringByRemovingLastPathComponent(VMPath)+File.separator+"jre.exe";
	    if (!(new File(VMPath).exists()))
		VMPath = OptItUtil.stringByRemovingLastPathComponent(VMPath)+File.separator+"javaw.exe";
	    }
	}
    StringBuffer test1 = new StringBuffer();
    test1.append(VMPath); test1.append(" -version");
    // This local shadows the field. Only non-null text is copied into this.versionOutput, so a
    // failed launch keeps the earlier text.
    String versionOutput = Native.executeProcessAndReturnErrorOutput(test1.toString());
    if (versionOutput==null) {
	errorCode = 2;
	return TEST_FAILED;
	}
    this.versionOutput = versionOutput;
    StringBuffer test2 = new StringBuffer();
    test2.append(VMPath); test2.append(" -X");
    String fullVersionOutput = Native.executeProcessAndReturnErrorOutput(test2.toString());
    if (fullVersionOutput==null) {
	errorCode = 2;
	return TEST_FAILED;
	}
    // Older VMs answer -X with an illegal argument or illegal option message, and either one
    // routes to the 1.0/1.1 check.
    if (fullVersionOutput.indexOf("-X: illegal argument")!=-1
	|| (fullVersionOutput.indexOf("Illegal option")!=-1)) {
	StringBuffer test3 = new StringBuffer();
        test3.append(VMPath); test3.append(" "); test3.append("-version");
        String oldVersionOutput = Native.executeProcessAndReturnErrorOutput(test3.toString());
	if (oldVersionOutput==null) {
	    errorCode = 2;
	    return TEST_FAILED;
	    }
	// Any occurrence of "1.0.2" in the output counts as JDK 1.0, and every other VM that rejected
	// -X is taken as 1.1.
	if (oldVersionOutput.indexOf("1.0.2")!=-1)
	    return JDK10_FOUND;
	else return JDK11_FOUND;
	}
    if (fullVersionOutput.indexOf("-Xnoclassgc") != -1)
	return JDK12_FOUND;
    return UNKNOWN_VM_FOUND;
    }


public int getErrorCode() {
    return errorCode;
    }


public boolean greenThreadsOK() {
    // Both thread getters share one checkThreads run, and threadTested keeps it from repeating.
    if (threadTested)
	return greenThreadsOK;
    checkThreads();
    return greenThreadsOK;
    }


public boolean nativeThreadsOK() {
    if (threadTested)
	return nativeThreadsOK;
    checkThreads();
    return nativeThreadsOK;
    }


/**
 * Launches the VM with -green and then with -native. A flag works when its launch returns text
 * mentioning neither "not supported" nor "not available", and null output counts as unsupported.
 * Calling this directly runs both probes again.
 */
public void checkThreads() {
    String greenOutput = Native.executeProcessAndReturnErrorOutput(VMPath+" -green");
    if (greenOutput != null && ((greenOutput.indexOf("not supported") == -1) && (greenOutput.indexOf("not available") == -1)))
	greenThreadsOK = true;
    else greenThreadsOK = false;
    String nativeOutput = Native.executeProcessAndReturnErrorOutput(VMPath+" -native");
    if (nativeOutput != null && (nativeOutput.indexOf("not supported") == -1) && (nativeOutput.indexOf("not available") == -1))
	nativeThreadsOK = true;
    else nativeThreadsOK = false;
    threadTested = true;
    }
    

/**
 * The exit status carries the outcome: -1 after printing FileOpError's description on failure,
 * otherwise 1, 2 or 3 for AUDIT11, AUDIT12 or any other audit system, with the matching label
 * printed first.
 */
public static void main (String arg[]) {
    String outputString,pathString;
    if (arg==null || arg.length==0)
	return;
    pathString = arg[0];
    JavaTester aTest = new JavaTester(pathString);
    if (aTest.test() == TEST_FAILED) {
	outputString = FileOpError.getErrorDescription(aTest.getErrorCode(),pathString);
	System.out.println(outputString);
	System.exit(-1);
	}
    switch (aTest.defaultAuditSystem()) {
	case AUDIT11:
	    System.out.println("11");
	    System.exit(1);
	    break;
	case AUDIT12:
	    System.out.println("12");
	    System.exit(2);
	    break;
	default:
	    System.out.println("JNI");
	    System.exit(3);
	}
    }
}
