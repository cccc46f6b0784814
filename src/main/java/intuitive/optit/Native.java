/*
 * Wraps the oinative library behind static methods: the static initializer loads it once, from the
 * plugin directory when OptIt sets one or else from the library path, and records success in
 * hasNativeImplementation. Most public wrappers test that flag and either call the matching native
 * method, usually suffixed 0, or return a fallback such as null, false, true or a plain
 * java.io.File result. Other methods return fixed answers for Windows. The path helpers
 * canonicalize paths and raise drive letters to uppercase; OptItUtil relies on them.
 */
package intuitive.optit;

import intuitive.audit.Machine;

import java.io.File;
import java.io.IOException;

import netscape.util.Vector;

public class Native
{
    /* Boolean to tell if we have the necesssary native
     * support, set in the static initializer
	 */
    static boolean hasNativeImplementation;
    
	/**
	 * Fixed to the Windows separator whatever the running platform, unlike the File.separatorChar
	 * checks further down.
	 */
	public static final String pathSeparator = ";";	// for Windows
	
	/**
	 * The trailing space is part of the prefix, so callers append the variable name directly; the
	 * same holds for the comment prefix below.
	 */
	public static final String scriptSetCommand = "set ";
	public static final String scriptCommentString = "rem ";	// Windows batch.
	
	/**
	 * Runs once, when the class is first used. Catching Throwable also covers UnsatisfiedLinkError
	 * from a missing library, which leaves the flag false so each flag-checking wrapper below
	 * takes its fallback.
	 */
	static
	{
		try
		{
			// Load from the plugin directory when running as a plugin
			if(OptIt.pluginOptimizeItDirectory != null)
				Machine.loadNativeCode(OptIt.pluginOptimizeItDirectory,
								"oinative");
			// Else load from the library path
			else
				System.loadLibrary("oinative");
			// Reached only if the load returned without throwing.
			hasNativeImplementation = true;
		}
		catch(Throwable e)
		{
			System.out.println(String.valueOf(e));
			hasNativeImplementation = false;
		}
	}
	
	public static String systemClasspath()
	{ 
		if(hasNativeImplementation)
			return systemClasspath0();
		else
			return null;
	} 
	
	/**
	 * The fallback reads a Java system property, such as one given with -D, not an environment
	 * variable.
	 */
	public static String installDirectory()
	{ 
		if(hasNativeImplementation)
			return installDirectory0();
		else
			return System.getProperties().getProperty("OPTITDIR");
	}
	
	public static byte[] readPreferences()
	{ 
		if(hasNativeImplementation)
			return readPreferences0();
		else
			return null;
	}
	
	public static boolean writePreferences(byte[] buffer)
	{ 
		if(hasNativeImplementation)
			return writePreferences0(buffer);
		else
			return false;
	}
	
	/**
	 * Counts as demo when either native check says so; without the library this, isDemoCDVersion
	 * and isStandardVersion all answer true.
	 */
	public static boolean isDemoVersion()
	{ 
		if(hasNativeImplementation)
			return isDemoVersion0()
			       || isDemoCDVersion0();
		else
			return true;
	}
	
	public static boolean isDemoCDVersion()
	{ 
		if(hasNativeImplementation)
			return isDemoCDVersion0();
		else
			return true;
	}
	
	/**
	 * Unlike systemClasspath, this reads the CLASSPATH environment variable through the native
	 * getenv.
	 */
	public static String getSystemClassPath()
	{ 
		if(hasNativeImplementation)
			return getenv("CLASSPATH");
		else
			return null;
	}
	
	/**
	 * Returns the first of PATH, Path and path that getenv finds, or null if none is set or the
	 * library is missing.
	 */
	public static String getSystemPath()
	{
		if(!hasNativeImplementation)
			return null;
		
		// Try each spelling of the variable name in turn
		String result = getenv("PATH");	// Try PATH first
		
		if(result == null)
		{
			// Next try Path
			result = getenv("Path");
		}
		
		if(result == null)
		{
			// Next try path
			result = getenv("path");
		}
		
		return result;
	}
	
	public static boolean isStandardVersion()
	{ 
		if(hasNativeImplementation)
			return isStandardVersion0();
		else
			return true;
	}
	
	public static String getCDKey()
	{ 
		if(hasNativeImplementation)
			return getCDKey0();
		else
			return null;
	}
	
	/**
	 * With the library loaded and no demo CD, the key is stored as the installation value
	 * DemoLicenseNumber and that call's result is returned. Otherwise setDemoKey0 receives the key
	 * and the method returns true whatever happened.
	 */
	public static boolean setDemoKey(String demoKey)
	{	
		// Outside the demo CD, store the key as an installation value
		if(hasNativeImplementation && !isDemoCDVersion0())
		{
			if(hasNativeImplementation)
				return setInstallationValue0(
					"DemoLicenseNumber", demoKey);
			else
				return false;
		}
		
		setDemoKey0(demoKey);	// demo key
		return true;
	} 
	
	public static String getInstallationValue(String key)
	{ 
		if(hasNativeImplementation)
			return getInstallationValue0(key);
		else
			return null;
	}
	
	public static boolean setInstallationValue(String key, String value)
	{ 
		if(hasNativeImplementation)
			return setInstallationValue0(key, value);
		else
			return false;
	}
	
	/**
	 * Has no effect in this implementation.
	 */
	public static void resetInstallationValues()
	{ 
	}
	
	/**
	 * These natives have no flag-checking wrapper, so callers should use them only once the
	 * library has loaded; calling a native whose library is absent throws UnsatisfiedLinkError.
	 */
	public static native int initDemoVersion();
	public static native String getenv(String name);
	public static native int getDay(String key);
	public static native int getMonth(String key);
	public static native int getYear(String key);
    
    // * Natives in the implementation for Win32
	
	public static native String systemClasspath0();
	public static native String installDirectory0();
	public static native byte[] readPreferences0();
	/**
	 * Being static and synchronized, concurrent calls serialize on the Native class object.
	 */
	public static native synchronized boolean writePreferences0(byte[] buffer);
	public static native boolean isDemoVersion0();
	public static native boolean isStandardVersion0();
	public static native boolean isDemoCDVersion0();
	public static native void setDemoKey0(String demoKey);
	public static native String getCDKey0();
	public static native String getInstallationValue0(String key);
	public static native boolean setInstallationValue0(String key, String value);
	
	public static boolean shouldUseInternalMenus()
	{
		return true;	// Win32 supports us using our own menus
	}
	
	/**
	 * The native form receives the name encoded with the platform default charset; the fallback
	 * asks java.io.File.
	 */
	public static boolean pathExists(String name)
	{
		if(hasNativeImplementation)
			return pathExists0(name.getBytes());
		else
			return (new File(name)).exists();
	}
	
	public static native boolean pathExists0(byte[] name);
	
	public static boolean pathIsDirectory(String name)
	{
		if(hasNativeImplementation)
			return pathIsDirectory0(name.getBytes());
		else
			return (new File(name)).isDirectory();
	}
	
	public static native boolean pathIsDirectory0(byte[] name);
    
    public static String[] listDirectory(String name)
    {
        if(hasNativeImplementation)
            {
                // The native returns one byte array per entry, each decoded with the default
                // charset, the same one used to encode the name. The fallback File.list returns
                // null when the name is not a readable directory.
                Object[] filenameBytes = listDirectory0(name.getBytes());
                String[] result = new String[filenameBytes.length];

                for(int index = 0, count = filenameBytes.length; index < count;
                   index++)
                    result[index] = new String((byte[]) filenameBytes[index], 0,
                      ((byte[]) filenameBytes[index]).length);

                return result;
            }
        else
            return (new File(name)).list();
    }

    public static native Object[] listDirectory0(byte[] name);
	
	/**
	 * A bare drive such as "c:" skips getCanonicalPath and only has its letter raised, giving
	 * "C:". Any other path is canonicalized, keeping the input on IOException, and then a
	 * lowercase drive letter is raised: 'd' - 'a' + 'A' gives 'D', so "d:\work" becomes "D:\work".
	 * Paths shorter than two characters come back canonicalized but otherwise unchanged.
	 */
	public static String makePathCanonical(String path)
	{
		// Special case:
		if(path != null
			&& path.length() == 2
			&& path.charAt(1) == ':')	// drive letter
		{
			char letter = path.charAt(0);
			
			if(path.charAt(1) == ':'
				&& letter >= 'a'
				&& letter <= 'z')	// Convert drive letter
				return String.valueOf(
					(char) (letter - 'a' + 'A'))
						+ path.substring(1);
			else
				return path;
		}
		
		// Make canonical
		String canonicalPath;
		
		try
		{
			canonicalPath = (new File(path)).getCanonicalPath();
		}
		catch(IOException e)
		{
			canonicalPath = path;
		}
		
		path = canonicalPath;
		
		// Ensure an upper case drive letter
		if(path != null && path.length() >= 2)
		{
			char letter = path.charAt(0);
			
			if(path.charAt(1) == ':'
		   		&& letter >= 'a'
		   		&& letter <= 'z')	// Convert drive letter
				return String.valueOf(
					(char) (letter - 'a' + 'A'))
						+ path.substring(1);
			else
				return path;
		}
		else
			return path;
	}
	
	/**
	 * Probes C: through Z: in letter order, never A: or B:. Returns an empty array when no drive
	 * answers. A file system without drive letters has the single root "/".
	 */
	public static String[] availableDrives()
	{
		if(File.separatorChar == '/')
			return new String[] { "/" };
		// Drives are gathered in a Vector and copied into an array afterwards, since their number
		// is known only after probing.
		Vector result = new Vector();
		
		int letter;
		for(letter = (int) 'C'; letter <= 'Z'; letter++)
		{
			String drive = String.valueOf((char) letter) + ":";
			
			// Goes through pathExists, so the native check is used whenever the library loaded.
			if(pathExists(drive))
				result.addElement(drive);
		}
		
		String[] resultArray = new String[result.count()];
		
		for(int index = 0; index < result.count(); index++)
			resultArray[index] = (String) result.elementAt(index);
		
		return resultArray;
	}
	
	/**
	 * Demo builds launch oldjava.exe instead of java.exe. Without drive letters the names have no
	 * .exe.
	 */
	public static String javaExecutableName(boolean isDemoVersion)
	{
		// A backslash separator is taken to mean Windows, the only case that gets the .exe suffix.
		String exe = File.separatorChar == '\\' ? ".exe" : "";
		if(isDemoVersion)
			return "oldjava" + exe;
		else
			return "java" + exe;
	}
	
	public static String jreExecutableName()
	{
		return File.separatorChar == '\\' ? "jre.exe" : "jre";
	}
	
	public static String hpName()
	{
		// Carries .exe on every platform, unlike the two executable names above.
		return "hp.exe";
	}
	
	public static boolean supportsCutPaste()
	{
		return true;
	}
	
	public static String newLineString()
	{
		// CRLF whatever the running platform.
		return "\r\n";
	}
	
	public static boolean shouldDisableJIT()
	{
		return true;
	}
	
	/**
	 * The native result has its last path component removed, which also canonicalizes it; a null
	 * result stays null.
	 */
	public static String getVCafeDirectory()
	{
		String dir = getVCafeDirectory0();
		
		if(dir != null)
			return OptItUtil.stringByRemovingLastPathComponent(dir);
		else
			return null;
	}
	
	public static native String getVCafeDirectory0();
	public static native String getVAgeDirectory();
	public static native String getJDeveloperDirectory();
	
	public static boolean shouldUseInternalAlert()
	{
		return false;	// No need to supply internal alert on Win32
	}
	
	public static boolean openDocument(String documentFilename)
	{
		if(hasNativeImplementation)
			return openDocument0(documentFilename);
		else
			return false;
	}
	
	public static native boolean openDocument0(String documentFilename);
	
	public static boolean needsInstaller()
	{
		return false;
	}
	
	public static String getWebLogicDirectory()
	{
		String dir = getWebLogicDirectory0();
		
		if(dir != null)
			return OptItUtil.stringByRemovingLastPathComponent(dir);
		else
			return null;
	}
	
	public static native String getWebLogicDirectory0();
	
	public static native String getJRunDirectory();
	
	/**
	 * This and the platform queries below give fixed answers for the Windows build and probe
	 * nothing at run time.
	 */
	public static boolean isWindows()
	{
		return true;
	}
	
	public static boolean isUnix()
	{
		return false;
	}
	
	public static boolean isSolaris()
	{
		return false;
	}
	
	public static boolean isSolarisi386()
	{
		return false;
	}
	
	public static boolean isLinux()
	{
		return false;
	}
	
	public static boolean supportsMultipleThreadType()
	{
		return false;
	}
	
	public static boolean shouldUseNativeThreads()
	{
		return false;
	}
	
	/**
	 * The fallback ignores wait and workingDirectory: Runtime.exec starts the process without
	 * waiting, so true means only that it started.
	 */
	public static boolean executeProcess(String executable,
							int wait, String workingDirectory)
	{
		if(hasNativeImplementation)
			return executeProcess0(executable, wait, workingDirectory);
		else
			try
			{
				Runtime.getRuntime().exec(executable);
				return true;
			}
			catch(IOException e)
			{
				return false;
			}
	}
	
	public static String executeProcessAndReturnErrorOutput(String executable)
	{
		if(hasNativeImplementation)
			return executeProcessAndReturnErrorOutput0(executable);
		else
			return null;	// No information without native support
	}
	
	public static native boolean executeProcess0(String executable,
							int wait, String workingDirectory);
	public static native String executeProcessAndReturnErrorOutput0(String executable);
	
	/**
	 * TEMP is consulted only with the library loaded; a missing or empty value gives C:\TEMP.
	 */
	public static String temporaryDirectory()
	{
		String directory = hasNativeImplementation ? getenv("TEMP") : null;
		
		if(directory != null && directory.length() > 0)
			return directory;
		else
			return "C:\\TEMP";
	}
	
	public static native String getDynamoDirectory();
	public static native String machineID();
	public static native String getWindowsSystemDirectory();
	
	public static String xtermPath()
	{
		return null;	// Not available on Win32
	}
	
	public static native String getJavaWebServerDirectory();
	
	/**
	 * A non-null result from the first native lookup is returned as is; only otherwise is the
	 * second lookup used, with its last path component removed.
	 */
	public static String getJBuilderDirectory()
	{
		String dir = getJBuilder35Directory0();
		
		if(dir != null)
			return dir;
			
		dir = getJBuilderDirectory0();
		if(dir != null)
			return OptItUtil.stringByRemovingLastPathComponent(dir);
		else
			return null;
	}
	
	public static native String getJBuilderDirectory0();
	public static native String getJBuilder35Directory0();

	public static native String getServletExecApacheDirectory();
	public static native String getNESDirectory();
	
	// Hide the native splash screen.
	public static void hideSplashScreen()
	{
		// The first call loads NativeSplash, whose static initializer loads its own library apart
		// from oinative; if that load failed it only printed a message, and this call then throws
		// UnsatisfiedLinkError.
		NativeSplash.hideSplashScreen();
	}
	
	// Not supported under Win32
	public static int chmod(String file, int mode)
		{ return 0; }
}
