/*
 * Finds, reads and caches Java source text for classes of a VM process, keyed by full class name.
 * sourceCodeForClass tries several relative file names in turn, and findSourceForClass resolves
 * each one against searchPath() (the settings' source path, a "src" directory derived from the VM
 * path, and the working directory) and then against directories recorded after manual browsing.
 * browseSourceCodeForClass lets the user pick a file, caches its text, works out its root
 * directory and may add that directory to the source path in settings and preferences. As a
 * process observer, it marks the cache stale on a status of 0 and clears it on a later
 * notification.
 */
package intuitive.optit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.FileChooser;
import netscape.application.RootView;
import netscape.application.View;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class SourceCodeManager implements VMProcessObserver {
    Hashtable fullClassNameToSourceCache;
    Vector additionalSearchPath;
    VMProcess vmp;
    /**
     * Set when a status of 0 is seen; computeVMProcessNotification clears both caches on the next
     * flagged notification with a nonzero status, then resets this flag.
     */
    boolean cleanCache = false;

    public SourceCodeManager(VMProcess p) {
        fullClassNameToSourceCache = new Hashtable();
        vmp=p;
        vmp.addObserver(this);
    } 
    /**
     * A new process is taken only when one is already set; with vmp null the argument is ignored.
     */
    public void setProcess(VMProcess p) {
	if (vmp != null) {
	    vmp.removeObserver(this);
	    vmp = p;
	    vmp.addObserver(this);
	}
    }
    /**
     * Reads the process from the application rather than from vmp. The settings list is cloned so
     * that appending the derived entries leaves the settings unchanged.
     */
    public Vector searchPath() {
	/*
	 * The search path is based on the following: the settings'
	 * source path, the VM path with its last two components
	 * removed and the component "src" appended, and the working
	 * directory of the process.
	 */
	VMProcess p = ((OptIt)Application.application()).VMProcess();
	Vector s =	(Vector)((OptIt)Application.application()).settings().
	    sourcepath().clone();
	String vmpath = p.javaVMPath();
	if (vmpath != null) {
	    vmpath = OptItUtil.stringByRemovingLastPathComponent(vmpath); // /bin
	    vmpath = OptItUtil.stringByRemovingLastPathComponent(vmpath); // / 
	    vmpath += File.separator+"src";
	    s.addElement(vmpath);
	}
	String wd = p.workingDirectory();
	if (wd != null) 
	    s.addElement(wd);
	// Every entry is made to end with a separator, because findSourceForClass joins directory and
	// relative name by plain concatenation.
	int i, count = s.count();
	for (i=0; i<count; i++) {
	    String pd = (String)s.elementAt(i);
	    if (pd.charAt(pd.length()-1) != File.separatorChar) {
		pd = pd  + File.separator;
		s.replaceElementAt(i,pd);
	    }
	}

	return s;
    }
    public void addAdditionalSourceCodePath(String path) {
	if (additionalSearchPath == null) {
	    additionalSearchPath = new Vector();
	}
	additionalSearchPath.addElement(path);
    }
    /**
     * Bit 1 is the only notification kind requested, matching the test in
     * computeVMProcessNotification.
     */
    public long VMProcessNotificationInterest() {
        return 1L;
    } 
    public void computeVMProcessNotification(VMProcess vmp,long what,Object info) {
        if ((what & 1L)==1L) {
	    //
	    // A status of 0 only marks the cache for flushing, to preserve
	    // old code listings. The cache is cleaned on the next
	    // notification.
	    //
            if (vmp.status == 0) {
		cleanCache = true;
		return;
	    }
	    if (cleanCache) {
		fullClassNameToSourceCache = new Hashtable();
		SourceWindow.sharedInstance().cleanCache();
		cleanCache = false;
	    }
        }
    }
    /**
     * The order of attempts is: package path plus sourceName, package path plus class name,
     * sourceName alone, and simple class name. For "a.b.Outer$Inner" with "Outer.java" the first
     * two are "a/b/Outer.java" and "a/b/Outer$Inner.java" (with '/' as separator). Only hits are
     * cached, so a failed lookup searches the disk again on every call.
     */
    public String sourceCodeForClass(String className, String sourceName) {
	String text;
	//
	// Check the cache first
	//
	if ((text = (String)fullClassNameToSourceCache.get(className)) != null) {
	    return text;
	}
	String altPath = fullClassNameToPath(className);
	String path = fullClassNameToPath(className, sourceName);
	//
	// Find the file
	//
	if ((text = findSourceForClass(path)) != null) {
	    fullClassNameToSourceCache.put(className, text);
	    return text;
	}
	// For an ordinary class such as "a.b.C" with "C.java" both names are "a/b/C.java", so the
	// second search is skipped.
	if (!path.equals(altPath) &&
	    (text = findSourceForClass(altPath)) != null)  {
	    fullClassNameToSourceCache.put(className, text);
	    return text;
	}
	if (sourceName != null && sourceName.length() > 0 &&
	    (text = findSourceForClass(sourceName)) != null) {
	    fullClassNameToSourceCache.put(className, text);
	    return text;
	}
	/*
	 * Last, try the simple class name with ".java" appended.
	 */
	Vector vnames = OptItUtil.componentsSeparatedBy(className, '.');
	int count = vnames.count();
	if (count > 0) {
	    String name = (String)(vnames.lastElement());
	    if ((text = findSourceForClass(name + ".java")) != null) {
		fullClassNameToSourceCache.put(className, text);
		return text;
	    }
	}
	return null;
    }
    /**
     * filePath is relative. The search path is rebuilt on each call, and the first existing file
     * that reads without error wins.
     */
    public  String findSourceForClass(String filePath) {
	String text = null;
	//
	//	Look in the search path
	//
	Vector v;
	
	v = searchPath();
	int i, count = v.count();
	for (i=0; i<count; i++) {
	    String pd = (String)v.elementAt(i);
	    String path = pd + filePath;
	    if (!Native.pathExists(path)) 
		continue;
	    if ((text = readSourceCode(path)) != null) {
		break;
	    }
	}
	// Directories from browsing are consulted only when the main search path found nothing.
	if (text != null || additionalSearchPath == null || additionalSearchPath.count() <= 0) 
	    return text;
	//
	// Look at the additional source search path (directories of
	// browsed source files).
	//
	count = additionalSearchPath.count();
	for (i=0; i<count; i++) {
	    String pd = (String)additionalSearchPath.elementAt(i);
	    String path = pd + filePath;
	    if (!Native.pathExists(path)) 
		continue;
	    if ((text = readSourceCode(path)) != null) {
		return text;
	    }
	}
	return text;
    }
    /**
     * Keeps the package directories and replaces the simple name with sourcePath, e.g. "a.b.C" and
     * "C.java" give "a/b/C.java". A name with no dot returns sourcePath unchanged, which may be
     * null.
     */
    private String fullClassNameToPath(String className, String sourcePath) {
	int i;
	i = className.lastIndexOf('.');
	if (i == -1)
	    return sourcePath;
	StringBuffer sb = new StringBuffer(className.substring(0,i));
	int j, count=sb.length();
	for (j=0; j<count; j++) {
	    if (sb.charAt(j) == '.') 
		sb.setCharAt(j, File.separatorChar);
	}
	sb.append(File.separator);
	sb.append(sourcePath);
	return sb.toString();
    }
    /**
     * Turns every dot into a separator and appends ".java", e.g. "a.b.C" gives "a/b/C.java".
     */
    private String fullClassNameToPath(String className) {
	StringBuffer sb = new StringBuffer();

	int i, k;
	int count = className.length();
	for (i=0; i<count; ) {
	    k = i;
	    if ((i = className.indexOf('.',i)) == -1) {
		sb.append(className.substring(k));
		i = count;
	    } else {
		sb.append(className.substring(k,i));
		sb.append(File.separatorChar);
		i += 1;
	    }
	}
	sb.append(".java");
	return sb.toString();
    }
    /**
     * Reads 1024 bytes at a time, doubling the buffer whenever under 1024 bytes are free, so the
     * next read always fits. From 2048 bytes, two full reads leave 0 free and grow it to 4096.
     * Returns an exact-length copy.
     */
    private byte[] fileContents(String path) throws IOException {
	int nread, off = 0, totalread = 0;
	byte[] b = new byte[2048];
	FileInputStream fis = new FileInputStream(path);
	BufferedInputStream bis = new BufferedInputStream(fis);
	try {
	while ((nread = bis.read(b, off, 1024)) != -1) {
	    off += nread;
	    totalread += nread;
	    if (b.length-totalread < 1024) {
		byte[] tmp = new byte[2*b.length];
		System.arraycopy(b, 0, tmp, 0, totalread);
		b = tmp;
	    }
	}
	} finally {
	    bis.close();
	    fis.close();
	}
	byte[] tmp = new byte[totalread];
	if (totalread > 0) 
	    System.arraycopy(b, 0, tmp, 0, totalread);
	return tmp;
    }
    /**
     * Converts each CR LF pair to LF and keeps lone CRs, so "a\r\nb" becomes "a\nb". This String
     * constructor maps each byte to one char with a zero high byte. An I/O error yields null.
     */
    private String readSourceCode(String path) {
	String text = null;
	try {
	    byte[] b = fileContents(path);
	    //
	    // fix \r\n pairs
	    //
	    int count = b.length;
	    byte[] array = new byte[count];
	    int i, k;
	    for (i=0,k=0; i < count; i++) {
		if (b[i] == '\r' && i+1 < count && b[i+1] == '\n') {
		    array[k++] = '\n';
		    i += 1;
		} else {
		    array[k++] = b[i];
		}
	    }
	    /* compacting */
	    text = new String(array, 0, 0, k);
	} catch (IOException e) {}
	return text;
    }
    /**
     * With a separator other than '/', each '/' is replaced by it, so "/a/b" becomes "\a\b" where
     * the separator is a backslash.
     */
    private String convertPathToLocalPath(String path) {
	if (File.separatorChar == '/') 
	    return path;
	StringBuffer sb = new StringBuffer();
	int i, count;
	for (i=0,count=path.length(); i<count; ) {
	    int j = i;
	    if ((i = path.indexOf('/',i)) == -1) {
		sb.append(path.substring(j));
		break;
	    } else {
		if (i > 0)
		    sb.append(path.substring(j,i));
		i += 1;
		sb.append(File.separator);
	    }
	}
	return sb.toString();
    }
    void setSourceCodeDirectory(String path) {
	((OptIt)Application.application()).preferences().
	    setStringValue("SourceCodeDirectory", path);
    }
    /**
     * Falls back to the user's home directory, then to an empty string.
     */
    String sourceCodeDirectory() {
	String path;
	path = ((OptIt)Application.application()).preferences().
	    stringValue("SourceCodeDirectory");
	if (path == null || path.equals("")) {
	    path = System.getProperties().
		getProperty("user.home");
	    if (path == null)
		path = "";
	}
	return path;
    }
    /**
     * Returns the chosen file's text, or null on cancel, refusal, a missing file or a read error.
     */
    public String browseSourceCodeForClass(String className, String sourceName,
	View v) 
    {
	RootView rv = null;
	if (v != null) {
	    rv = v.rootView();
	} else {
	    rv = ((OptIt)Application.application()).window().rootView();
	}
	FileChooser fc = new FileChooser(rv, "Load source code", 0);
	fc.setDirectory(sourceCodeDirectory());
	fc.setFile(sourceName);
	fc.showModally();
	// An empty or absent file name means the dialog was cancelled.
	if (fc.file() == null || fc.file().length() <= 0) {
	    return null;
	}
	String text;
	int i;
	boolean askFlag = false;
	i = fc.file().lastIndexOf('.');
	if (i != -1) {
	    String ext = fc.file().substring(i);
	    if (!ext.toLowerCase().equals(".java"))
		askFlag = true;
	} else {
	    askFlag = true;
	}
	// A result of 1 from the alert abandons the load; any other answer goes on to read the file.
	if (askFlag == true) {
	    String msg;
	    msg = fc.directory() + fc.file()+"\nis not a java source code file.";
	    if (((OptIt)Application.application()).
		runAlert("Error", msg, 
		    "OK", "Load anyway",null) == 1) 
	    {
		    return null;
	    }
	}
	// The directory is remembered before the file is checked for existence.
	setSourceCodeDirectory(fc.directory());
	String path = fc.directory()+fc.file();
	String simpleAltPath, altPath;
	String searchPath;
	if (!Native.pathExists(path)) {
	    return null;
	}
	if ((text = readSourceCode(path)) != null) {
	    simpleAltPath = fullClassNameToPath(className);
	    altPath = fullClassNameToPath(className, sourceName);
	    fullClassNameToSourceCache.put(className, text);
	    /* search of path of directory where class is */
	    i = path.lastIndexOf(altPath);
	    if (i != -1) {
		searchPath = path.substring(0, i);
	    } else {
		i = path.lastIndexOf(simpleAltPath);
		if (i != -1) {
		    searchPath = path.substring(0, i);
		} else {
		    searchPath = null;
		}
	    }
	    // With no package match, the file's own directory is used, with a separator added.
	    if (searchPath == null) {
		searchPath = OptItUtil.stringByRemovingLastPathComponent(path);
		if (searchPath != null && !searchPath.endsWith(File.separator))
		    searchPath += File.separator;
	    }
	    if (searchPath != null) { 
		// Appended without a duplicate check, so repeated browsing can list one directory more
		// than once.
		this.addAdditionalSourceCodePath(searchPath);
		SettingsModel sm = ((OptIt)Application.application()).settings();
		// Asks only when the root is not yet in the settings' source path. On 1, it adds the root
		// to settings and, when absent, to the preferences, then reverts the preferences panel so
		// it reloads the new list.
		if (sm.sourcepath().indexOf(searchPath) == -1 && 
		    ((OptIt)Application.application()).
		    runAlert(Bitmap.bitmapNamed("netscape/application/alertNotification.gif",
			true,true), 
			"Add source code path", 
			"Would you like to add the path "+searchPath+
			"\nto the source code path list?",
			"Yes", "No", null) == 1) 
		{
		    sm.addSourcepathLocation(searchPath);
		    Vector sc = ((OptIt)Application.application()).
				    preferences.sourceCodePath();
		    if (sc.indexOf(searchPath) == -1) {
			sc.addElement(searchPath);
			((OptIt)Application.application()).
			   preferences.setSourceCodePath((Vector)sc.clone());
		    	((OptIt)Application.application()).preferencesPanel().revert();
		    }
		}
	    }

	    return text;
	}
	return null;
    }
}
