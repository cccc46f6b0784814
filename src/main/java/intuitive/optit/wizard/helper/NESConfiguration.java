/*
 * Edits four files in the server instance's config directory so the server runs with the profiler:
 * magnus.conf, jvm12.conf, servlets.properties and rules.properties, in that order. Each file is
 * loaded, changed in memory, copied to a .oibackup file and only then saved. Any read, backup or
 * save failure posts an "error" command to the application and returns, leaving files already
 * saved in their edited state. Reaching the end posts "done". The instance directory comes from
 * "HTTPSDirectory" in the shared context, and progress is shown through setStatus.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.ArgList;
import intuitive.optit.fileop.Copier;
import intuitive.optit.fileop.PathList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import netscape.application.Application;

public class NESConfiguration extends Configuration {
    public String productName() { return "iPlanet Web Server"; }
    public void run() {
	String nesConfigDirectory = (String) context.get("HTTPSDirectory") +
	    File.separator + "config";

	// The profiler install directory is the source of every path written below.
	OptIt app = (OptIt) Application.application();
	String optItDirectory = app.optimizeItDirectory();
	boolean modified;
	
	setStatus("Modifying magnus.conf...");
	// Starts true so that a newly appended ExtraPath line gets saved; only an existing line that
	// needs no change clears it.
	modified = true;
	String magnusPath = nesConfigDirectory + File.separator +
	    "magnus.conf";

	ASCIIFile magnusFile;
	try {
	    magnusFile = new ASCIIFile(magnusPath);
	} catch (FileNotFoundException error) {
	    app.performCommandLater(this, "error", "Cannot find " + magnusPath);
	    return;
	} catch (IOException error) {
	    app.performCommandLater(this, "error", "Error while reading " + magnusPath);
	    return;
	}
	String pathToInsert = null;
	// On Windows the install path is rewritten with forward slashes, e.g. C:\opt\tool becomes
	// C:/opt/tool/lib.
	if (File.separator.equals("\\")) {
	    /* Generate paths with forward slashes */
	    pathToInsert = optItDirectory.replace('\\','/') + "/lib";
	} else {
	    pathToInsert = optItDirectory + "/lib";
	}
	{
	    int idx=0;
	    if ((idx = magnusFile.find("ExtraPath", true, true, true, false, true)) != -1) {
		String line = magnusFile.getLine(idx);
		String extraPath;
		// Skips the 10-character "ExtraPath " prefix, e.g. "ExtraPath /a;/b" gives "/a;/b". A line
		// no longer than the prefix gives an empty list.
		if (line.length() > 10)
		    extraPath = line.substring(10);
		else
		    extraPath = "";
		// ExtraPath entries are split on ";" on every platform, unlike the classpath below, which
		// uses File.pathSeparator.
		PathList pathList = new PathList(extraPath, ";");
		pathList.appendPathIfAbsent(pathToInsert);
		String newExtraPath = pathList.toString();
		// Comparing the rebuilt string with the original shows whether the lib path was already
		// listed; in that case the file is neither backed up nor saved.
		if (extraPath.equals(newExtraPath)) {
		    modified = false;
		} else {
		    magnusFile.removeLine();
		    magnusFile.addLine("ExtraPath " + newExtraPath);
		}
	    } else {
		magnusFile.addLineAtEnd("ExtraPath " + pathToInsert);
	    }
	}
	// The backup is made before the save, so the .oibackup copy holds the unedited file on disk;
	// if the backup fails, nothing is written.
	if (modified) {
	    /* Back up the file, then save it */
	    Copier copier = new Copier(magnusPath,magnusPath + ".oibackup");
	    if (!copier.copy())  {
		app.performCommandLater(this, "error", "Cannot backup magnus.conf\n" + 
			  copier.getErrorDescription() +
			  "\nPlease check you have the write permission in the directory:\n" +
			  OptItUtil.stringByRemovingLastPathComponent(magnusPath));
		return;
	    }
	    if (magnusFile.save() == -1) {
		app.performCommandLater(this, "error", "Cannot save the file:\n"
			  + magnusPath + "\nPlease check you have the correct "+
					"permissions for that file.");
		return;
	    }
	} 
	setStatus("Modifying jvm12.conf...");
	String jvmConfigFile = nesConfigDirectory + File.separator +
	    "jvm12.conf";
	// For jvm12.conf the flag starts false, and each of the four edits below sets it only when it
	// changes or adds a line.
	modified = false;
	
	ASCIIFile jvmFile;
	try {
	    jvmFile = new ASCIIFile(jvmConfigFile);
	} catch (FileNotFoundException error) {
	    app.performCommandLater(this, "error", "Cannot find " + jvmConfigFile);
	    return;
	} catch (IOException error)  {
	    app.performCommandLater(this, "error", "Error while reading " + jvmConfigFile);
	    return;
	}
	{
	    int idx=0;
	    if ((idx = jvmFile.find("jvm.enableClassGC", true, true, true, false, true)) != -1) {
		// Any value other than exactly 0 is replaced.
		if (!jvmFile.getLine(idx).equals("jvm.enableClassGC=0")) {
		    jvmFile.removeLine();
		    jvmFile.addLine("jvm.enableClassGC=0");
		    modified = true;
		}
	    } else {
		jvmFile.addLineAtEnd("jvm.enableClassGC=0");
		modified = true;
	    }
	}
	jvmFile.resetCurrentLine(); /* Page up */
	{
	    int idx=0;
	    if ((idx = jvmFile.find("jvm.option", true, true, true, false, true)) != -1) {
		String line = jvmFile.getLine(idx);
		int  eqidx = line.indexOf('=');
		// A line with no '=' or with nothing after it is replaced outright by a line holding only
		// the profiler option.
		if (eqidx == -1 || eqidx >= line.length()-1) {
		    jvmFile.removeLine();
		    jvmFile.addLine("jvm.option=-Xrunoii");
		    modified = true;
		} else {
		    String value = line.substring(eqidx+1);
		    ArgList argList = new ArgList(value);
		    // Existing options are kept and the profiler option goes in front only when missing;
		    // the line is rewritten only if the resulting string differs.
		    argList.prependArgumentIfAbsent("-Xrunoii");
		    String newValue = argList.toString();
		    if (!value.equals(newValue)) {
			jvmFile.removeLine();
			jvmFile.addLine("jvm.option="+newValue);
			modified = true;
		    }
		}
	    } else {
		jvmFile.addLineAtEnd("jvm.option=-Xrunoii");
		modified = true;
	    }
	}
	jvmFile.resetCurrentLine(); /* Page up */
	{
	    int idx = 0;
	    if ((idx = jvmFile.find("java.compiler", true, true, true, false, true)) != -1) {
		// The line must read exactly NONE; any other setting is replaced.
		if (!jvmFile.getLine(idx).equals("java.compiler=NONE")) {
		    jvmFile.removeLine(idx);
		    jvmFile.addLine("java.compiler=NONE");
		    modified = true;
		}
	    } else {
		jvmFile.addLineAtEnd("java.compiler=NONE");
		modified = true;
	    }
	}
	jvmFile.resetCurrentLine(); /* Page up */
	{
	    int idx=0;
	    String stringToAdd = null;
	    if (File.separator.equals("\\"))
		stringToAdd = optItDirectory.replace('\\','/');
	    else
		stringToAdd = optItDirectory;
	    // Holds the install directory, with forward slashes on Windows, and is rewritten whenever
	    // it names a different directory.
	    if ((idx = jvmFile.find("OPTITDIR=", true, true, true, false, true)) != -1) {
		if (!jvmFile.getLine(idx).equals("OPTITDIR="+stringToAdd)) {
		    jvmFile.removeLine(idx);
		    jvmFile.addLine("OPTITDIR="+stringToAdd);
		    modified = true;
		}
	    } else {
		jvmFile.addLineAtEnd("OPTITDIR="+stringToAdd);
		modified = true;
	    }
	}
	jvmFile.resetCurrentLine(); /* Page up */
	{
	  /* Add the necessary information to the classpath */
	    String toAddToClasspath = null;
	    String toAddToClasspath2 = null;
	    // The length of this prefix is used to cut the current value out of the matched line.
	    String cnt = "jvm.classpath=";
	    if (File.separator.equals("\\")) {
		toAddToClasspath = optItDirectory.replace('\\','/') + "/lib/optit.jar";
		toAddToClasspath2 = optItDirectory.replace('\\','/') + "/lib/servlet";
	    } else {
		toAddToClasspath = optItDirectory + "/lib/optit.jar";
		toAddToClasspath2 = optItDirectory + "/lib/servlet";
	    }
	    int idx=0;
	    if ((idx = jvmFile.find(cnt, true, true, true, false, true)) != -1) {
		String currentClasspath = jvmFile.getLine(idx).substring(cnt.length());
		PathList pathList = new PathList(currentClasspath,File.pathSeparator);
		pathList.appendPathIfAbsent(toAddToClasspath);
		pathList.appendPathIfAbsent(toAddToClasspath2);
		String newClasspath = pathList.toString();
		if (!currentClasspath.equals(newClasspath)) {
		    jvmFile.removeLine();
		    jvmFile.addLine(cnt + newClasspath);
		    modified = true;
		}
	    } else {
		// A new entry lists both paths, e.g. install /opt/t on Unix gives
		// jvm.classpath=/opt/t/lib/optit.jar:/opt/t/lib/servlet.
		jvmFile.addLineAtEnd(cnt + toAddToClasspath + File.pathSeparator
				     + toAddToClasspath2);
		modified = true;
	    }
	}
	// Uses the same backup-then-save order as magnus.conf, with all four jvm12.conf edits written
	// in one save.
	if (modified) {
	    /* Back up the file, then save it */
	    Copier copier = new Copier(jvmConfigFile,jvmConfigFile + ".oibackup");
	    if (!copier.copy())  {
		app.performCommandLater(this, "error", "Cannot backup jvm12.conf\n" +
			  copier.getErrorDescription() +
			  "\nPlease check you have the write permission in the directory:\n" +
			  OptItUtil.stringByRemovingLastPathComponent(jvmConfigFile));
		return;
	    }
	    if (jvmFile.save() == -1) {
		app.performCommandLater(this, "error", "Cannot save the file:\n"
			  + jvmConfigFile + "\nPlease check you have the correct "+
					"permissions for that file.");
		return;
	    }
	} 

	setStatus("Modifying servlet.properties...");
	modified = false;

	String servletProperties = nesConfigDirectory + File.separator +
	    "servlets.properties";
	ASCIIFile servletsFile;
	try {
	    servletsFile = new ASCIIFile(servletProperties);
	} catch (FileNotFoundException error) {
	    app.performCommandLater(this, "error", "Cannot find " + servletProperties);
	    return;
	} catch (IOException error) {
	    app.performCommandLater(this, "error", "Error while reading " +
				    servletProperties);
	    return;
	}
	int idx;
	// The servlet registration is appended only when this exact line is absent, and only then is
	// the file backed up and saved.
	if ((idx = servletsFile.find("servlet.OptimizeIt.code=OptimizeIt",true,true,true,false,true))== -1) {
	    servletsFile.addLineAtEnd("servlet.OptimizeIt.code=OptimizeIt");
	    /* Back up the file, then save it */
	    Copier copier = new Copier(servletProperties,servletProperties + ".oibackup");
	    if (!copier.copy())  {
		app.performCommandLater(this, "error", "Cannot backup servlet.properties\n" +
			  copier.getErrorDescription() +
			  "\nPlease check you have the write permission in the directory:\n" +
			  OptItUtil.stringByRemovingLastPathComponent(servletProperties));
		return;
	    }
	    if (servletsFile.save() == -1) {
		app.performCommandLater(this, "error", "Cannot save the file:\n"
			  + servletProperties + "\nPlease check you have the correct "+
					"permissions for that file.");
		return;
	    }
	}
	setStatus("Modifying rules.properties...");
	modified = false;

	String ruleProperties = nesConfigDirectory + File.separator + "rules.properties";

	ASCIIFile rulesFile;
	try {
	    rulesFile = new ASCIIFile(ruleProperties);
	} catch (FileNotFoundException error) 
	    {
		app.performCommandLater(this, "error", "Cannot find " + ruleProperties);
		return;
	    }
	catch(IOException error) 
	    {
		app.performCommandLater(this, "error", "Error while reading " + ruleProperties);
		return;
	    }
	// The URL mapping follows the same rule: an existing entry leaves rules.properties untouched.
	if ((idx = rulesFile.find("/OptimizeIt=OptimizeIt", true, true, true, false, true)) == -1) {
	    rulesFile.addLineAtEnd("/OptimizeIt=OptimizeIt");
	    /* Back up the file, then save it */
	    Copier copier = new Copier(ruleProperties,ruleProperties + ".oibackup");
	    if (!copier.copy())  {
		app.performCommandLater(this, "error", "Cannot backup rules.properties\n" +
			  copier.getErrorDescription() +
			  "\nPlease check you have the write permission in the directory:\n" +
			  OptItUtil.stringByRemovingLastPathComponent(ruleProperties));
		return;
	    }
	    if (rulesFile.save() == -1) {
		app.performCommandLater(this, "error", "Cannot save the file:\n"
			  + ruleProperties + "\nPlease check you have the correct "+
					"permissions for that file.");
		return;
	    }
	} 
	// Reached only when every file was either already configured or backed up and saved
	// successfully.
	app.performCommandLater(this, "done", null);
    }
}
