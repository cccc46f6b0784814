/*
 * Patches a JServ properties file so the VM it launches loads OptimizeIt profiling support, then
 * copies the OptimizeIt servlet class into the JServ servlets directory. run reads the install
 * directory and properties path from the shared context and tests the VM named by wrapper.bin. It
 * rewrites wrapper.bin.parameters for the VM kind the tester reports, and makes sure wrapper.path
 * and wrapper.classpath point at the OptimizeIt lib directory and jar. The file is saved, after a
 * backup, only if something changed. Each failure posts a deferred "error" command with a message
 * and stops; success posts "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.ArgList;
import intuitive.optit.fileop.Copier;
import intuitive.optit.fileop.FileOpError;
import intuitive.optit.fileop.JavaTester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import netscape.application.Application;

/**
 * Configures Apache JServ.
 */

public class JServConfiguration extends Configuration {

	public String productName() { return "Apache JServ"; }

	/**
	 * Context keys "JServDirectory" and "JServPropertiesFilePath" are put there by
	 * JServDirectorySelection when a directory is accepted. The properties path is the first
	 * existing file among conf, etc and conf/jserv under that directory.
	 */
	public void run() {
		OptIt optit = (OptIt)Application.application();
		String oiDirectory = optit.optimizeItDirectory();
		String JServDirectory, JServPropertiesFilePath;
		ASCIIFile jservPropertiesFile;
		String vmPathName;
		JavaTester javaTester;
		int vmVersion;
		int status;
		String parameterLine, pathLine, classpathLine;
		ArgList argList;
		String pathToAdd;
		boolean pathFound;
		Copier copier;
		int lineNumber;
		boolean needSaving = false;
		
		// Check property file
		JServDirectory = (String)context.get("JServDirectory");
		JServPropertiesFilePath = (String)context.get("JServPropertiesFilePath");
		setStatus("Reading jserv.properties...");
		try {
			// ASCIIFile loads the file when it is constructed. A missing file and a read failure
			// get different messages, and both end run before anything is changed.
			jservPropertiesFile = new ASCIIFile(JServPropertiesFilePath);
		}
		catch (FileNotFoundException fnfe) {
			Application.application().performCommandLater(this, "error",
				 "Cannot open " +JServPropertiesFilePath+ 
				" for writing.\n" +
				"Please check that the file exists and that you have read and write permission on it.");
			return;
		}
		catch (IOException ioe) {
			Application.application().performCommandLater(this, "error",
				 "Error while reading " +JServPropertiesFilePath
			);
			return;
		}
		
		// Check virtual machine
		vmPathName = jservPropertiesFile.getValue("wrapper.bin");
		setStatus("Testing vm...");
		// A null value means jserv.properties has no wrapper.bin key; the message then prints
		// "null" as the vm name.
		if (vmPathName == null || !(new File(vmPathName)).exists()) {
			Application.application().performCommandLater(this, "error",
				"The vm " + vmPathName + " specified in jserv.properties does not exist."
			);
			return;
		}
		javaTester = new JavaTester(vmPathName);
		// test() results handled here: 0 means the tester itself failed, and its error code
		// supplies the text; 100 is an unrecognised vm; 1 is a vm older than 1.1. Any other value
		// continues.
		status = javaTester.test();
		if (status == 0) {
			Application.application().performCommandLater(this, "error",
				 "An error occured while testing the vm specified in the jserv.properties file:\n" +
				 FileOpError.getErrorDescription(javaTester.getErrorCode(), vmPathName)
			);
			return;
		}
		if (status == 100) {
			Application.application().performCommandLater(this, "error",
				"The vm "+vmPathName+ " specified in jserv.properties is unknown."
			);
			return;
		}
		if (status == 1) {
			Application.application().performCommandLater(this, "error",
				"The vm "+vmPathName+ " specified in jserv.properties is too old.\n" +
				"A fully compliant Java 1.1 Runtime Environment is required for Apache JServ to execute."
			);
			return;
		}
		
		// Add options to jserv.properties
		setStatus("Modifying wrapper.bin.parameters...");
		// This position is captured before wrapper.bin.parameters is read. If that key is missing,
		// the new line is inserted one past it.
		lineNumber = jservPropertiesFile.currentLine();
		parameterLine = jservPropertiesFile.getValue("wrapper.bin.parameters");
		// This value chooses the option set. 1 gets -noclassgc and -Djava.compiler=NONE; 2 also
		// gets -classic, -Xnoclassgc and -Xrunoii; any other value gets only -classic and
		// -Xrunoii. All three add -DOPTITDIR with the OptimizeIt directory.
		vmVersion = javaTester.defaultAuditSystem();
		
		if (parameterLine == null) {
			// No preexisting parameterLine: add a parameters line
			parameterLine = "wrapper.bin.parameters=" + "";
			// Example: vmVersion 3 with directory /opt/oi gives wrapper.bin.parameters=-classic
			// -Xrunoii -DOPTITDIR="/opt/oi".
			if (vmVersion == 1) {
				// add -noclassgc -Djava.compiler=NONE to disable JIT
				parameterLine += "-noclassgc -Djava.compiler=NONE" + 
								" -DOPTITDIR=\"" + oiDirectory + "\"";
			}
			else {
				if (vmVersion == 2) {
					// add -classic -Xnoclassgc -Xrunoii -Djava.compiler=NONE
					// to disable JIT
					parameterLine += "-classic -Xnoclassgc -Xrunoii -Djava.compiler=NONE" + 
					" -DOPTITDIR=\"" + oiDirectory + "\"";
				}
				else {
					// Otherwise, add -classic -Xrunoii
					parameterLine += "-classic -Xrunoii" + 
					" -DOPTITDIR=\"" + oiDirectory + "\"";
				}
			}
			needSaving = true;
			lineNumber++;
			jservPropertiesFile.addLine(parameterLine, lineNumber);
		}
		else {
			// Preexisting parameterLine: modify it if necessary
			argList = new ArgList(parameterLine);
			if (vmVersion == 1) {
				// Remove options conflicting 
				argList.removeArgumentStartingWith("-classic");
				argList.removeArgumentStartingWith("-native");
				argList.removeArgumentStartingWith("-green");
				argList.removeArgumentStartingWith("-X");
				argList.removeArgumentStartingWith("-DOPTITDIR");
				// Prepend needed options
				argList.prependArgumentIfAbsent("-DOPTITDIR=" + oiDirectory);
				argList.prependArgumentIfAbsent("-Djava.compiler=NONE");
				argList.prependArgumentIfAbsent("-noclassgc");
				argList.prependArgumentIfAbsent("");
			}
			else {
				if (vmVersion == 2) {
					// Remove options conflicting 
					argList.removeArgumentStartingWith("-noclassgc");
					argList.removeArgumentStartingWith("-classic");
					argList.removeArgumentStartingWith("-native");
					argList.removeArgumentStartingWith("-green");
					argList.removeArgumentStartingWith("-DOPTITDIR");
					// Prepend needed options
					argList.prependArgumentIfAbsent("-Djava.compiler=NONE");
					argList.prependArgumentIfAbsent("-DOPTITDIR=" + oiDirectory);
					argList.prependArgumentIfAbsent("-Xrunoii");
					argList.prependArgumentIfAbsent("-Xnoclassgc");
					argList.prependArgumentIfAbsent("-classic");
					argList.prependArgumentIfAbsent("");
				}
				else {
					// Remove options conflicting 
					argList.removeArgumentStartingWith("-classic");
					argList.removeArgumentStartingWith("-native");
					argList.removeArgumentStartingWith("-green");
					argList.removeArgumentStartingWith("-X");
					argList.removeArgumentStartingWith("-noclassgc");
					argList.removeArgumentStartingWith("-Djava.compiler=NONE");
					argList.removeArgumentStartingWith("-DOPTITDIR");
					// Prepend needed options
					argList.prependArgumentIfAbsent("-DOPTITDIR=" + oiDirectory);
					argList.prependArgumentIfAbsent("-Xrunoii");
					argList.prependArgumentIfAbsent("-classic");
				}
			}
			// The line is rewritten only when the rebuilt list differs from the original text.
			// Rerunning on an already configured file therefore leaves needSaving false for this
			// step.
			if (parameterLine.equals(argList.toString()) == false) {
				needSaving = true;
				jservPropertiesFile.removeLine();
				jservPropertiesFile.addLine("wrapper.bin.parameters=" + argList.toString());
			}
		}

		// Add path for optit shared libraries
		setStatus("Modifying wrapper.path...");
		// Example: directory /opt/oi on Unix gives /opt/oi/lib.
		pathToAdd = oiDirectory +File.separator+ "lib";
		pathFound = false;
		pathLine = jservPropertiesFile.getValue("wrapper.path");
		// Walks every wrapper.path entry; an entry that contains pathToAdd anywhere as a substring
		// counts as present. lineNumber follows each entry examined, so a missing path goes right
		// after the existing wrapper.path lines, or after the earlier position if there are none.
		while (pathLine != null) {
			if (pathLine.indexOf(pathToAdd) != -1) {
				pathFound = true;
				break;
			}
			else {
				lineNumber = jservPropertiesFile.currentLine();
				pathLine = jservPropertiesFile.getNextValue("wrapper.path");
			}
		}
		if (pathFound == false) {
			needSaving = true;
			lineNumber++;
			jservPropertiesFile.addLine("wrapper.path="+pathToAdd, lineNumber);
		}
		
		// Add optit.jar to classpath
		setStatus("Modifying wrapper.classpath...");
		pathToAdd = oiDirectory +File.separator+ "lib" +File.separator+  "optit.jar";
		pathFound = false;
		classpathLine = jservPropertiesFile.getValue("wrapper.classpath");
		// Same scan as for wrapper.path, here looking for the jar, e.g. /opt/oi/lib/optit.jar.
		while (classpathLine != null) {
			if (classpathLine.indexOf(pathToAdd) != -1) {
				pathFound = true;
				break;
			}
			else {
				lineNumber = jservPropertiesFile.currentLine();
				classpathLine = jservPropertiesFile.getNextValue("wrapper.classpath");
			}
		}
		if (pathFound == false) {
			needSaving = true;
			lineNumber++;
			jservPropertiesFile.addLine("wrapper.classpath="+pathToAdd, lineNumber);
		}

		// Save property file
		if (needSaving) {
			// Backup the original properties file
			setStatus("Saving original jserv.properties file...");
			// The copy is made from disk before save(), so jserv.properties.oibackup holds the
			// contents from before these edits. If the backup fails, run stops with nothing
			// written.
			copier = new Copier(JServPropertiesFilePath, JServPropertiesFilePath+".oibackup");
			if (!copier.copy()) {
				Application.application().performCommandLater(this, "error",
					"Cannot backup jserv.properties file.\n" +
					copier.getErrorDescription() +"\n" +
					"Please check you have the write permission in the directory:\n" +
					OptItUtil.stringByRemovingLastPathComponent(JServPropertiesFilePath)
				);
				return;
			}
			
			// Write the file
	        if (jservPropertiesFile.save() == -1) {
	    		// A return of -1 from save() signals that writing the file failed.
	    		Application.application().performCommandLater(this, "error",
					"Cannot save " +JServPropertiesFilePath +"\n" +
    				"Please make sure you have the write permission on the file."
    			);
	    		return;
			}
		}
	
		// Copy servlet
		setStatus("Copying OptimizeIt servlet...");
		// The servlet copy runs whether or not the properties file needed changes, so a rerun
		// still refreshes it.
		copier = new Copier(
			((OptIt)Application.application()).optimizeItDirectory()+
			File.separator+"lib"+File.separator+"servlet"+File.separator+"OptimizeIt.class",
            JServDirectory+File.separator+"servlets"+File.separator+"OptimizeIt.class"
        );
        if (!copier.copy()) {
        	Application.application().performCommandLater(this, "error",
        		"Cannot copy OptimizeIt servlet in the servlet directory.\n" +
        		copier.getErrorDescription() +
        		"\nPlease check you have the write permission in the directory:\n" +
        		JServDirectory+File.separator+"servlets"
        	);
        	return;
    	}
		
		// "done" is posted only once every earlier step has succeeded.
		Application.application().performCommandLater(this, "done", null);
	}
}
