package intuitive.optit;

import intuitive.audit.Machine;

/**
 * Loads "splashonoff" separately from Native. A load failure is only logged.
 */
public class NativeSplash
{
	static
	{
		try
		{
			// Load from the plugin directory when running as a plugin
			if(OptIt.pluginOptimizeItDirectory != null)
				Machine.loadNativeCode(OptIt.pluginOptimizeItDirectory,
								"splashonoff");
			// Else load from the library path
			else
				System.loadLibrary("splashonoff");
		}
		catch(Throwable e)
		{
			System.err.println("Splash: "
				+ String.valueOf(e));
		}
	}
	
	// Hide the native splash screen.
	public static native void hideSplashScreen();
}
