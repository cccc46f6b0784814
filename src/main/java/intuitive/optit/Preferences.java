package intuitive.optit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.application.Application;
import netscape.application.ApplicationObserver;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.Timer;
import netscape.application.View;
import netscape.application.Window;
import netscape.util.Archiver;
import netscape.util.CodingException;
import netscape.util.Hashtable;
import netscape.util.Unarchiver;
import netscape.util.Vector;

/**
* <code>Preferences</code> stores the preferences of OptIt. Preferences are
* properties that the user may want to customize.
* <p>
* All the preferences must have default values. Any value that is not stored
* is taken to have its default value.
*/

public class Preferences implements Target, ApplicationObserver {
	/**
	 * Created on first use by flushLater and reused afterwards, so at most one flush is pending at
	 * a time.
	 */
	Timer flushTimer;
	/**
	 * Holds every preference. Getters treat a missing key as "use the default", and values are
	 * Strings or Vectors, except the Hashtable under "MRUHash".
	 */
	protected Hashtable values;
	/**
	 * Set by every change and cleared by flush. flush does nothing while this is false.
	 */
	boolean isDirty = false;
/**
 * Stored values are used when they can be read. Otherwise reset installs defaults and schedules
 * them to be written. The application observer lets applicationDidStop write pending changes.
 */
public Preferences () {
	if (!load ())
		reset ();
	Application.application ().addObserver (this);
	}
/**
 * Applet parameters replace stored values, and because they go through setKeyValue they are
 * persisted too. Parameter names differ from the keys they fill. List parameters must be Vectors,
 * MRUHash a Hashtable of them, and the rest Strings, or the cast throws ClassCastException.
 */
void initFromParameters (Hashtable parameters) {
	// Applet parameters overwrite the user's values.
	Object object = null;
	if ((object = parameters.get ("MRUList")) != null)
		setKeyValue ("MRUList", (Vector) object);
	if ((object = parameters.get ("MRUHash")) != null)
		setKeyValue ("MRUHash", (Hashtable) object);
	// Goes through setDefaultPage, so the value is stored under "DefaultPage".
	if ((object = parameters.get ("defaultDisplay")) != null)
		setDefaultPage ((String) object);
	// Stored as given, so this parameter is read as milliseconds, unlike setConnectionTimeout,
	// which takes seconds.
	if ((object = parameters.get ("timeout")) != null)
		setKeyValue ("ConnectionTimeout", (String) object);
	if ((object = parameters.get ("port")) != null)
		setKeyValue ("DefaultPortNumber", (String) object);
	if ((object = parameters.get ("sourceCodePath")) != null)
		setKeyValue ("SourceCodePath", (Vector) object);
	if ((object = parameters.get ("usesDefaultVM")) != null)
		setKeyValue ("UsesDefaultVM", (String) object);
	if ((object = parameters.get ("usesDefaultClasspath")) != null)
		setKeyValue ("UsesDefaultClasspath", (String) object);
	if ((object = parameters.get ("JDKLocation")) != null)
		setKeyValue ("JDKLocation", (String) object);
	if ((object = parameters.get ("classpath")) != null)
		setKeyValue ("CLASSPATH", (String) object);
	if ((object = parameters.get ("hostname")) != null)
		setKeyValue ("DefaultHostname", (String) object);
	}
/**
 * Batches writes. Any number of changes within one second of the first produce a single flush,
 * delivered to performCommand as the "flush" command. If the timer fires again with nothing
 * changed, flush returns at once.
 */
void flushLater () {
	if (flushTimer == null)
		flushTimer = new Timer (this, "flush", 1000);
	if (!flushTimer.isRunning ())
		flushTimer.start ();
	}
public void performCommand (String command, Object object) {
	// Only the timer's "flush" command is handled. Any other command is ignored.
	if (command.equals ("flush"))
		flush ();
	}
/**
 * Writes the whole table as one archive through the native layer. Without a native implementation
 * nothing is persisted and values live only in memory.
 */
public void flush () {
	if (isDirty == false) return;
	ByteArrayOutputStream stream = null;
	try {
		// 128 is only the initial capacity; the stream grows as needed.
		stream = new ByteArrayOutputStream (128);
		Archiver.writeObject (stream, values);
		stream.flush ();
		byte array[] = stream.toByteArray ();
		if (Native.hasNativeImplementation)
			Native.writePreferences0 (array);
		}
	catch (IOException ex) {}
	catch (CodingException ex) {}
	finally {
		try {
			if (stream != null) {
				stream.close ();
				stream = null;
				}
			}
		catch (IOException ex1) {}
		}
	// isDirty is cleared whatever happened above. A failed or skipped write is not retried until
	// another value changes.
	isDirty = false;
	}
/**
 * Returns true only when the native layer supplies bytes that decode to a non-null Hashtable. On
 * false, values may still be null, so the caller must call reset before any getter runs.
 */
boolean load () {
	try {
		byte[] array = null;
		if (Native.hasNativeImplementation)
			array = Native.readPreferences0 ();
		boolean sucess = true;
		// Null when there is no native implementation or nothing has been stored.
		if (array == null) return false;
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream (array);
			values = (Hashtable) Unarchiver.readObject (stream);
		} catch (IOException ex) {
			System.err.println (String.valueOf (ex));
			sucess = false;
		} catch (CodingException ex) {
			System.err.println (String.valueOf (ex));
			sucess = false;
		} finally {
			try {
				if (stream != null) stream.close ();
			}catch (IOException ex1) {}
		}
	if (sucess == false) return false;
	if (values == null) {
		System.err.println ("Cannot read preferences (null)");
		sucess = false;
		}
	return sucess;
	} catch (Throwable e) {
		System.out.println ("Cannot read preferences");
		return false;
	}
}
public void applicationDidStart (Application application) {}
/**
 * Writes pending changes at once instead of waiting for the timer.
 */
public void applicationDidStop (Application application) {
	flush ();
	}
public void focusDidChange (Application application, View view) {}
public void currentDocumentDidChange (Application application, Window window) {}
public void applicationDidPause (Application application) {}
public void applicationDidResume (Application application) {}
/**
* Set all fields to default values.
*/
public void reset () {
	// Replaces every value, including ones the user changed. OptIt may then add its own defaults
	// before the table is marked dirty, so the defaults get written.
	values = new Hashtable ();
	values.put ("DefaultPortNumber", "1470");
	values.put ("ConnectionTimeout", "10000"); // Milliseconds, 10 seconds
	values.put ("OneOTwoPath", "");
	values.put ("OneOneXPath", "");
	values.put ("SourceCodePath", new Vector ());
	values.put ("DefaultHostname", "localhost");
	values.put ("PrependsCorePackage", "true");
	values.put ("UsesDefaultVM", "true");
	values.put ("UsesDefaultClasspath", "true");
	values.put ("MaximumStringRepresentationSize", "140");
	values.put ("exportFilename", "C:\\TEMP\\data.html");
	((OptIt) Application.application ()).initializeDefaultPreferences (values);
	isDirty = true;
	flushLater ();
	}
/**
* Sets a <code>String</code> value for the key specified. It is equivalent to the
* <code>setKeyValue</code> method.
* @param key the key of the preference.
* @param value the value for that key.
*/
public void setStringValue (String key, String value) {
	setKeyValue (key, value);
	}
/**
* Returns the <code>String</code> value associated to the key specified. 
* The result and the value can only be
* <code>String</code> values. If no value is set, an empty
* <code>String</code> is returned.
* @param key the key of the preference.
* @return the value associated to the key specified.
*/
public String stringValue (String key) {
	// A missing key gives "". A stored value that is not a String throws ClassCastException.
	String value = (String) valueForKey (key);
	if (value == null) return "";
	return value;
	}
public String stringValue (String key, String defaultValue)
{
	String value = (String) valueForKey (key);
	// Unlike stringValue(key), an empty stored value also yields the default.
	if (value == null || value.length () == 0) return defaultValue;
	return value;
}
/**
* Sets a value of any type for the key specified.
* @param key the key of the preference.
* @param value the value for that key.
*/
public void setKeyValue (String key, Object value) {
	// Every write marks the table dirty and schedules a flush about one second later.
	values.put (key, value);
	isDirty = true;
	flushLater ();
	}
/**
* Returns the  value associated to the key specified. 
* The result and the value can be
* any type. This method requires that the value associated to the key was 
* previously set.
* @param key the key of the preference.
* @return the value associated to the key specified.
*/
public Object valueForKey (String key) {
	return values.get (key);
	}
/**
* Sets a <code>boolean</code> value for the key specified.
* @param key the key of the preference.
* @param value the value for that key.
*/
public void setBooleanValue (String key, boolean value) {
	// Booleans are stored as the Strings "true" and "false".
	setKeyValue (key, value ? "true" : "false");
	}
public void setIntValue (String key, int value) {
	setKeyValue (key, String.valueOf (value));
	}
/**
 * The default applies only to a missing key. A stored non-numeric String throws
 * NumberFormatException.
 */
public int intValue (String key, int defaultValue) {
	String value = (String) valueForKey (key);
	if (value != null) return (Integer.parseInt (value));
	return defaultValue;
	}
/**
 * Returns 0 for a missing key, with the same parse rule as above.
 */
public int intValue (String key) {
	String value = (String) valueForKey (key);
	if (value != null) return (Integer.parseInt (value));
	return 0;
	}
/**
* Sets a <code>Rect </code> value for the key specified.
* @param key the key of the preference.
* @param rect the value for that key.
*/
public void setRectValue (String key, Rect rect) {
	// Stored as four Strings in the order x, y, width, height. For example, a Rect at (10, 20)
	// sized 300 by 200 becomes "10", "20", "300", "200".
	Vector vector =  new Vector ();
	vector.addElement (String.valueOf(rect.x));
	vector.addElement (String.valueOf(rect.y));
	vector.addElement (String.valueOf(rect.width));
	vector.addElement (String.valueOf(rect.height));
	setKeyValue (key, vector);
	}
/**
* Returns the <code>Rect</code> value associated to the key specified. 
* The result and the value can only be
* <code>Rect</code> values. If no value is set, an empty
* <code>Rect</code> is returned.
* @param key the key of the preference.
* @return the value associated to the key specified.
*/
public Rect rectValue (String key) {
	// A missing key gives a new Rect. A Vector with fewer than four elements or with non-numeric
	// entries throws.
	Vector vector = (Vector) values.get (key);
	if (vector == null) return new Rect ();
	Rect rect = new Rect ();
	rect.x = Integer.parseInt ((String) vector.elementAt (0));
	rect.y = Integer.parseInt ((String) vector.elementAt (1));
	rect.width = Integer.parseInt ((String) vector.elementAt (2));
	rect.height = Integer.parseInt ((String) vector.elementAt (3));
	return rect;
	}
/**
* Returns the <code>boolean</code> value associated to the key specified. 
* If no value is set, the default value is returned.
* @param key the key of the preference.
* @param defaultValue the value returned when the key is not set.
* @return the value associated to the key specified.
*/
public boolean booleanValue (String key, boolean defaultValue) {
	// Only the exact, case-sensitive "true" gives true. Any other stored String, "TRUE" included,
	// gives false. The default applies only when the key is missing.
	String value = (String) values.get (key);
	if (value == null) return defaultValue;
	else if (value.equals ("true")) return true;
	else return false;
	}
/**
* Set a <code>String</code> value for the default page. This 
* <code>String</code> represents
* the class name of the page.
* @param stringValue the <code>String</code> value of the page.
*/
public void setDefaultPage (String stringValue) {
	setKeyValue ("DefaultPage", stringValue);
	}
/**
* Returns the class name of the default page.
*/
public String defaultPage () {
	String page = (String) values.get ("DefaultPage");
	if (page == null)
		page = ((OptIt) Application.application ()).preferencesDefaultPage ();
	// Names ending in optit.VMInfo, optit.InstanceCount or optit.ProfilerDisplay are redirected to
	// the intuitive.optit.profiler package. Names already in that package end in "profiler.", so
	// they pass through unchanged. The rewritten name is not stored back.
	if (page.endsWith ("optit.VMInfo"))
		page = "intuitive.optit.profiler.VMInfo";
	if (page.endsWith ("optit.InstanceCount"))
		page = "intuitive.optit.profiler.InstanceCount";
	if (page.endsWith ("optit.ProfilerDisplay"))
		page = "intuitive.optit.profiler.ProfilerDisplay";
	return page;
	}
public void setStartupOpen (String stringValue) {
	setKeyValue ("StartupOpen", stringValue);
	}
public String startupOpen () {
	String value = (String) values.get ("StartupOpen");
	if (value == null) value = "settingsEditor";
	return value;
	}
/**
* Sets the time out for trying to connect in seconds.
* @param intValue the time out value for trying to connect.
*/
public void setConnectionTimeout (int intValue) {
	// Takes seconds and stores milliseconds, so 10 becomes "10000". Above 2147483 seconds the
	// product overflows int.
	setKeyValue ("ConnectionTimeout", String.valueOf (intValue * 1000));
	}
/**
* Returns the current connection time out.
* @return the current connection time out.
*/
public int connectionTimeoutSeconds () {
	String value = (String)values.get ("ConnectionTimeout");
	// This fallback is used only when the key is missing. reset stores 10000 ms, so the usual
	// result is 10.
	if (value == null) return 2; 
	// Integer division drops the remainder, so a stored 2500 gives 2.
	return (Integer.parseInt (value) / 1000);
	}
public int connectionTimeoutMillis () {
	String value = (String)values.get ("ConnectionTimeout");
	if (value == null) return 2000; 
	return Integer.parseInt (value);
	}
/**
* Sets the default port number for either TCP or UDP connections.
* @param intValue the default value for TCP and UDP connections.
*/
public void setDefaultPortNumber (int intValue) {
	setKeyValue ("DefaultPortNumber", String.valueOf (intValue));
	}
/**
* Returns the default port number for TCP and UDP connections.
* @return the default port number for TCP and UDP connections.
*/
public int defaultPortNumber () { 
	String value = (String)values.get ("DefaultPortNumber");
	if (value == null) return 1470;
	return Integer.parseInt (value);
	}
/**
* Sets the default directory where all the snapshots are stored.
* @param stringPathValue the path for the snapshots directory.
*/
public void setSnapshotDirectory (String stringPathValue) {
	setKeyValue ("SnapshotDirectory", stringPathValue);
	}
/**
* Returns the default path where all the snapshots are stored.
* @return the default path where all the snapshots are stored.
*/
public String snapshotDirectory () {
	// Returns null when never set.
	return (String)values.get ("SnapshotDirectory");
	}
/**
* Sets the default directory where all the saved settings are stored.
* @param stringPathValue the path for the settings directory.
*/
public void setSettingsDirectory (String stringPathValue) {
	setKeyValue ("SettingsDirectory", stringPathValue);
	}
/**
* Returns the directory where all the saved settings are contained.
* @return the directory where all the saved settings are contained.
*/
public String settingsDirectory () {
	return (String)values.get ("SettingsDirectory");
	}
/**
* Sets the most recently used file list to the one specified.
* @param mruList a <code>Vector</code> containing the most recently used files.
*/
public void setMRUList (Vector mruList) {
	setKeyValue ("MRUList", mruList);
	}
/**
* Returns the most recently used file list.
* @return the most recently used file list.
*/
public Vector MRUList () {
	Vector MRUList = (Vector)values.get ("MRUList");
	if (MRUList != null)
		return MRUList;
	return new Vector ();
	}
public void setMRUListGeneric (String type, Vector mruList) {
	// Lists are kept per type in one Hashtable under "MRUHash". The table is set again afterwards
	// so the change is marked dirty and flushed.
	Hashtable MRUHash = (Hashtable) values.get ("MRUHash");
	if (MRUHash == null) MRUHash = new Hashtable ();
	MRUHash.put (type, mruList);
	setKeyValue ("MRUHash", MRUHash);
	}
public Vector MRUListGeneric (String type) {
	Hashtable MRUHash = (Hashtable) values.get ("MRUHash");
	// A missing table or type gives a new empty Vector, which is not stored.
	if (MRUHash == null) return new Vector ();
	Vector MRUList = (Vector)MRUHash.get (type);
	if (MRUList != null)
		return MRUList;
	return new Vector ();
}
/**
* Sets the paths from where all the sources came from.
* @param array a <code>Vector</code> containing the source code paths.
*/
public void setSourceCodePath (Vector array) {
	setKeyValue ("SourceCodePath", array);
	}
/**
* Returns the paths from where all the sources came from.
* If not set, an empty <code>Vector</code> is returned.
* @return the source code path.
*/
public Vector sourceCodePath () {
	Vector array = (Vector)values.get ("SourceCodePath");
	if (array != null) return array;
	else return new Vector ();
	}
/**
* This method allows the user to set the JDK location (path) tobe used for opening the real-time profiler. 
* If that's the case, the user must provide a correct path.
* @param stringPathValue a string containing the JDK to Java
* executable and .jar, .lib, etc. files.
*/
public void setJDKLocation (String stringPathValue) {
	setKeyValue ("JDKLocation", stringPathValue);
	}
/**
* This method returns the JDK location (path) 
* set by the user for running the real-time profiler.
* If not set, an empty <code>String</code> is returned.
* @return the JDK's JRE location
*/
public String JDKLocation () {
	String stringPathValue = (String)values.get ("JDKLocation");
	if (stringPathValue != null) return stringPathValue;
	else return "";
	}
/**
* This method allows the user to set the classpath to be used for opening the real-time profiler. 
* If that's the case, the user must provide a correct path.
* @param stringPathValue a string containing the classpath paths with classes, 
* sources, etc.
*/
public void setClasspath (String stringPathValue) {
	setKeyValue ("CLASSPATH", stringPathValue);
	}
/**
* This method returns the classpath 
* set by the user for running the real-time profiler.
* If not set, an empty <code>String</code> is returned.
* @return the classpath
*/
public String classpath () {
	String stringPathValue = (String)values.get ("CLASSPATH");
	if (stringPathValue != null) return stringPathValue;
	else return "";
	}
/**
* This method allows the real-time profiler to use 
* default core packages in case the 
* user is not using the default classpath.
* @param booleanValue an object representing the desired state.
*/
public void setPrependsCorePackages (boolean booleanValue) {
	setBooleanValue ("PrependsCorePackages", booleanValue);
	}
/**
* Returns the boolean value that says weather or not the real-time profiler
* will use the core packages in case the user is not using the default classpath
*/
public boolean prependsCorePackages () {
	return booleanValue ("PrependsCorePackages", true);
	}
/**
* Sets whether or not the real-time profiler
* should use the default virtual machine provided with the installation of 
* OptIt.
* @param booleanValue an object representing the desired state.
*/
public void setUsesDefaultVM (boolean booleanValue) {
	setBooleanValue ("UsesDefaultVM", booleanValue);
	}
/**
* Returns the value that lets usesdecide where the real-time profiler
* should use the default virtual machine provided with the installation of 
* OptIt or any other virtual machine.
* @return the boolean value that decided what type of virtual machine we are searching for.
*/
public boolean usesDefaultVM () {
	return booleanValue ("UsesDefaultVM", true);
	}
/**
* Sets whether or not the user wants to display the Garbage Collector chart.
* @param booleanValue an object representing the desired state.
*/
public void setDisplayGCChart (boolean booleanValue) {
	setBooleanValue ("DisplayGCChart", booleanValue);
	}
/**
* Returns the value that decides weather or not the Garbage Collector chart
* must be displayed.
* @return whether or not the Garbage Collector chart must be displayed.
*/
public boolean displayGCChart () {
	return booleanValue ("DisplayGCChart", false);
	}
/**
* Sets whether or not the real-time profiler
* should use the default classpath.
* @param booleanValue an object representing the desired state.
*/
public void setUsesDefaultClasspath (boolean booleanValue) {
	setBooleanValue ("UsesDefaultClasspath", booleanValue);
	}
/**
* Returns the value that lets decide if the real-time profiler
* should use the default classpath, or not.
* @return the boolean value that decides what classpath we are searching for.
*/
public boolean usesDefaultClasspath () {
	return booleanValue ("UsesDefaultClasspath", true);
	}
public void setDefaultHostname (String value) {
	setKeyValue ("DefaultHostname", value);
	}
public String defaultHostname () {
	String defaultHostname =  (String) values.get ("DefaultHostname");
	if (defaultHostname == null) return "localhost"; 
	return defaultHostname;
	}
public void setICAlwaysSorted (boolean booleanValue) {
	setBooleanValue ("ICAlwaysSorted", booleanValue);
	}
public boolean isICAlwaysSorted () {
	return booleanValue ("ICAlwaysSorted", false);
	}
public void setICDisplaysFreedInstances (boolean booleanValue) {
	setBooleanValue ("ICDisplaysFreedInstances", booleanValue);
	}
public boolean isICDisplayingFreedInstances () {
	return booleanValue ("ICDisplaysFreedInstances", false);
	}
public void setICSortingRelative (boolean booleanValue) {
	setBooleanValue ("ICSortingRelative", booleanValue);
	}
public boolean isICSortingRelative () {
	return booleanValue ("ICSortingRelative", false);
	}
public void setICDisplaysClassesWithoutInstances (boolean booleanValue) {
	setBooleanValue ("ICDisplaysClassesWithoutInstances", booleanValue);
	}
public boolean isICDisplayingClassesWithoutInstances () {
	return booleanValue ("ICDisplaysClassesWithoutInstances", false);
	}
public void setICDisplaysSizes (boolean booleanValue) {
	setBooleanValue ("ICDisplaysSizes", booleanValue);
	}
public boolean isICDisplayingSizes () {
	return booleanValue ("ICDisplaysSizes", false);
	}
public void setDisplaysSinceLastMark (boolean booleanValue) {
	setBooleanValue ("DisplaysSinceLastMark", booleanValue);
	}
public boolean isDisplayingSinceLastMark () {
	return booleanValue ("DisplaysSinceLastMark", false);
	}
/**
* Sets the ReferenceGraphOptions value.
* @param intValue the reference graph options.
*/
public void setReferenceGraphOptions (int intValue) {
	setIntValue ("ReferenceGraphOptions", intValue);
	}
/**
* Returns the ReferenceGraphOptions value, 1 if not set.
* @return the reference graph options.
*/
public int referenceGraphOptions () {
	return intValue ("ReferenceGraphOptions", 1);
	}
public void setDisplaysInverted (boolean booleanValue) {
	setBooleanValue ("GraphInverted", booleanValue);
	}
public boolean isDisplayingInverted () {
	return booleanValue ("GraphInverted", false);
	}
public void setUsingMethodPrecision (boolean booleanValue) {
	setBooleanValue ("MethodPrecision", booleanValue);
	}
public boolean isUsingMethodPrecision () {
	return booleanValue ("MethodPrecision", true);
	}
public void setCPUUsingMethodPrecision (boolean booleanValue) {
	setBooleanValue ("CPUMethodPrecision", booleanValue);
	}
public boolean isCPUUsingMethodPrecision () {
	return booleanValue ("CPUMethodPrecision", true);
	}
public void setCPUDisplaysInverted (boolean booleanValue) {
	setBooleanValue ("CPUGraphInverted", booleanValue);
	}
public boolean isCPUDisplayingInverted () {
	return booleanValue ("CPUGraphInverted", false);
	}
public void setCPUSamplingPeriod (int newPeriod) {
	setKeyValue ("CPUSamplingPeriod", 
							String.valueOf (newPeriod));
	}
public int CPUSamplingPeriod () {
	String value = (String) values.get ("CPUSamplingPeriod");
	if (value == null) return 5;
	return Integer.parseInt (value);
	}
public boolean VMInfoShouldUpdateWhenInvisible () {
	return booleanValue ("VMInfoShouldUpdateWI", false);
	}
public void setVMInfoShouldUpdateWhenInvisible (boolean booleanValue) {
	setBooleanValue ("VMInfoShouldUpdateWI", booleanValue);
	}
public void setVMInfoSamplingPeriod (int newPeriod) {
	setKeyValue ("VMInfoSamplingPeriod", 
							String.valueOf (newPeriod));
	}
public int VMInfoSamplingPeriod () {
	String value = (String) values.get ("VMInfoSamplingPeriod");
	if (value == null) return TimeBasedChartView.DEFAULT_SAMPLING_PERIOD;
	return Integer.parseInt (value);
	}
public void setCPUProfilerIncludesWaitState (boolean booleanValue) {
	setBooleanValue ("CPUProfilerIncludesWS", booleanValue);
	}
public boolean isCPUProfilerIncludingWaitState () {
	return booleanValue ("CPUProfilerIncludesWS", false);
	}
public void setGCDisabled (boolean booleanValue) {
	setBooleanValue ("GCDisabled", booleanValue);
	}
public boolean isGCDisabled () {
	return booleanValue ("GCDisabled", false);
	}
public void setAvailableVirtualMachines (Vector value) {
	setKeyValue ("AvailableVM", value);
	}
/**
 * Appends only items not already present, compared with indexOf, and keeps the existing order. The
 * result is then stored so it gets flushed. Items must be Strings.
 */
public void addAvailableVirtualMachines (Vector value) {
	Vector result = availableVirtualMachines ();
	String item;
	int count = value.count ();
	for (int i = 0; i < count; i++) {
		item = (String) value.elementAt (i);
		if (result.indexOf (item) == -1) 
			result.addElement (item);
		}
	setAvailableVirtualMachines (result);
	}
public Vector availableVirtualMachines () {
	Vector result = (Vector)valueForKey ("AvailableVM");
	if (result == null) return new Vector ();
	return result;
	}
public void setMaximumStringRepresentationSize (int value) {
	setIntValue ("MaximumStringRepresentationSize", value);
	}
public int maximumStringRepresentationSize () {
	// This fallback of 140 matches the default written by reset.
	if (valueForKey ("MaximumStringRepresentationSize") != null)
		return intValue ("MaximumStringRepresentationSize");
	return 140;
	}

public void setStringRepresentationTimeout (int value) {
	setIntValue ("StringRepresentationTimeout", value);
	}
public int stringRepresentationTimeout () {
	if (valueForKey ("StringRepresentationTimeout") != null)
		return intValue ("StringRepresentationTimeout");
	return 5;
	}

public void setProfilePrecision (int value) {
	setIntValue ("ProfilePrecision", value);
	}
public int profilePrecision () {
	// Returns 0 when not set.
	return intValue ("ProfilePrecision");
	}
public void setProfileFilterEnabled (boolean value) {
	setBooleanValue ("ProfileFilterEnabled", value);
	}
public boolean profileFilterEnabled () {
	return booleanValue ("ProfileFilterEnabled", true);
	}
public void setProfileFilterDelay (int value) {
	setIntValue ("ProfileFilterDelay", value);
	}
public int profileFilterDelay () {
	return intValue ("ProfileFilterDelay", 1000);
	}
public void setProfilerType (int value) {
	setIntValue ("ProfilerType", value);
	}
public int profilerType () {
	return intValue ("ProfilerType", 0);
	}
public void setProfileHotSpotSortType (int value) {
	setIntValue ("ProfileSortType", value);
	}
public int profileHotSpotSortType () {
	return intValue ("ProfileSortType", 2);
	}

public void setServletRunnerPath (String value) {
	setKeyValue ("ServletRunnerPath", value);
	}
public String servletRunnerPath () {
	return (String) valueForKey ("ServletRunnerPath");
	}
public void setServletRunnerPort (int intValue) {
	setIntValue ("ServletRunnerPort", intValue);
	}
public int servletRunnerPort () {
	return intValue ("ServletRunnerPort", 8080);
	}
public void setSnapDirectory (String value) {
	setKeyValue ("SnapDir", value);
	}
public String snapDirectory () {
	// Falls back to the temporary directory when the value is missing or empty.
	return stringValue ("SnapDir", Native.temporaryDirectory ());
	}
public void setSnapName (String value) {
	setKeyValue ("SnapName", value);
	}
public String snapName () {
	return stringValue ("SnapName", "snapshot");
	}
public void setSnapShouldAppendTime (boolean value) {
	setBooleanValue ("snapShouldAppendTime", value);
	}
public boolean snapShouldAppendTime () {
	return booleanValue ("snapShouldAppendTime", true);
	}
public void setSnapShouldIncludeCPUData (boolean value) {
	setBooleanValue ("snapShouldIncludeCPUData", value);
	}
public boolean snapShouldIncludeCPUData () {
	return booleanValue ("snapShouldIncludeCPUData", true);
	}
public void setSnapShouldIncludeMemoryData (boolean value) {
	setBooleanValue ("snapShouldIncludeMemoryData", value);
	}
public boolean snapShouldIncludeMemoryData () {
	return booleanValue ("snapShouldIncludeMemoryData", true);
	}
public void setSnapShouldIncludeRefGraph (boolean value) {
	setBooleanValue ("snapShouldIncludeRefGraph", value);
	}
public boolean snapShouldIncludeRefGraph () {
	return booleanValue ("snapShouldIncludeRefGraph", false);
	}
}
