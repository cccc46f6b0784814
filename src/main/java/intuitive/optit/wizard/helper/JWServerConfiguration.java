/*
 * Prepares a Java Web Server installation for profiling. It locates and tests a VM under the
 * chosen VM directory. For version 2 installs it appends a grant block for the OptimizeIt jar to
 * security/jserv.policy. It then copies the OptimizeIt servlet into the servlets directory and
 * writes a batch script that starts the server with the OptimizeIt library on PATH and the jar on
 * CLASSPATH. Inputs come from the context keys JavaWebServerDirectory, productVersion,
 * VMDirectory, ScriptName and JServExecutableName. A failure posts a deferred "error" command and
 * stops; success posts "done".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.OptIt;
import intuitive.optit.fileop.ASCIIFile;
import intuitive.optit.fileop.Copier;
import intuitive.optit.fileop.FileOpError;
import intuitive.optit.fileop.JavaTester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import netscape.application.Application;

/**
 * Configures Java Web Server.
 */

public class JWServerConfiguration extends Configuration {
	
	public String productName() { return "Java Web Server"; }

	public void run() {
		String webServerDirectory;
		String vmDir, vmPathName;
		String optItDir;
		int webServerVersion;
		JavaTester javaTester;
		int vmFound;
		int status;
		String pathToAdd;
		boolean policyWritten;
		ASCIIFile policyFile;
		StringBuffer linueTuffer;
		String createFile;
		Copier copier;
		int mappedLine;
		String scriptName; 
		String[] dirContent;
		ASCIIFile file;
		
		webServerDirectory = (String)context.get("JavaWebServerDirectory");
		vmDir = (String)context.get("VMDirectory");
		optItDir = ((OptIt)Application.application()).optimizeItDirectory();
		// productVersion is "2" when the selected directory has a security subdirectory, as
		// decided by JWServerDirectorySelection.getVersion. Any other value counts as version 1,
		// which skips the policy step.
		if (((String)context.get("productVersion")).equals("2")) {
			webServerVersion = 2;
		}
		else {
			webServerVersion = 1;
		}
		
		// Find vm
		vmFound = 0;
		vmPathName = vmDir +File.separator+ "bin";
		dirContent = Native.listDirectory(vmPathName);
		// Takes the first entry in bin named java.exe or jre.exe in any letter case, or exactly
		// java. For example, C:\jdk\bin holding java.exe gives C:\jdk\bin\java.exe. The listing
		// order decides which match wins.
		for (int i=0; i<dirContent.length; i++) {
			if ("java.exe".equalsIgnoreCase(dirContent[i].toLowerCase()) || dirContent[i].equals("java")) {
				vmPathName = vmPathName +File.separator+ dirContent[i];
				vmFound = 1;
				break;
			}
			else if("jre.exe".equalsIgnoreCase(dirContent[i].toLowerCase())) {
				vmPathName = vmPathName +File.separator+ dirContent[i];
				vmFound = 1;
				break;
			}
		}
		// No match was found, so vmPathName still names only the bin directory, and the message
		// shows that directory.
		if (vmFound == 0) {
			Application.application().performCommandLater(this, "error",
				"Could not find any executable vm in "+ vmPathName
			);
			return;
		}
		
		
		// Check vm
		setStatus("Testing vm...");
		javaTester = new JavaTester(vmPathName);
		// Result codes are the same as in the JServ check: 0 means the tester failed, 1 too old,
		// 100 unknown. status is kept afterwards to choose the script's vm arguments.
		status = javaTester.test();
		if (status == 0) {
			Application.application().performCommandLater(this, "error",
				FileOpError.getErrorDescription(javaTester.getErrorCode(), vmPathName)
			);
			return;
		}
		if (status == 1) {
			Application.application().performCommandLater(this, "error",
				"The vm you have specified is too old.\nPlease use at least a 1.1 compliant vm."
			);
			return;
		}
		if (status == 100) {
			Application.application().performCommandLater(this, "error",
				"The vm you have specified is unknown."
			);
			return;
		}
		
		if (webServerVersion == 2) {
			// Check policy file
			try {
				policyFile = new ASCIIFile(
								webServerDirectory+
								File.separator+
								"security"+
								File.separator+
								"jserv.policy"
				);
			}
			catch (FileNotFoundException fnfe) {
				Application.application().performCommandLater(this, "error",
					"Cannot find "+
					webServerDirectory+
					File.separator+
					"security"+
					File.separator+
					"jserv.policy"
				);
				return;
			}
			catch (IOException ioe) {
				Application.application().performCommandLater(this, "error",
					"Error while reading "+
					webServerDirectory+
					File.separator+
					"security"+
					File.separator+
					"jserv.policy"
				);
				return;
			}
			
			setStatus("Reading jserv.policy file...");
			// Policy codeBase URLs use forward slashes, so C:\OptimizeIt becomes
			// C:/OptimizeIt/lib/optit.jar.
			pathToAdd = optItDir.replace('\\', '/') + "/lib/optit.jar";
			// find returns -1 when no grant block for this jar exists. Any match skips the write,
			// backup and save, so a rerun does not append a second block.
			policyWritten = (policyFile.find("grant codeBase \"file:" + pathToAdd + "\" {") != -1);
			
			if (policyWritten == false) {
				// Write policy file
				policyFile.addLineAtEnd("/* Permissions for OptimizeIt */");
				policyFile.addLineAtEnd("grant codeBase \"file:" + pathToAdd + "\" {");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
											+" \"accessClassInPackage.sun.net.www\";");
				policyFile.addLineAtEnd("permission java.io.FilePermission"
										+ " \"<<ALL FILES>>\", \"read, write, delete, execute\";");
				policyFile.addLineAtEnd("permission java.util.PropertyPermission"
										+ " \"*\", \"read, write\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"createClassLoader\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"modifyThread\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"modifyThreadGroup\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"readFileDescriptor\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"writeFileDescriptor\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"loadLibrary.*\";");
				policyFile.addLineAtEnd("permission java.lang.RuntimePermission"
										+ " \"queuePrintJob\";");
				policyFile.addLineAtEnd("permission java.net.SocketPermission"
										+ " \"*\", \"accept, connect, listen, resolve\";");
				policyFile.addLineAtEnd("};");
	            
	            setStatus("Saving original jserv.policy file...");
				// The backup is copied from disk before save(), so it holds the policy file as it
				// was before the appended block.
				copier = new Copier(
									webServerDirectory+
									File.separator+
									"security"+
									File.separator+
									"jserv.policy",
	
									webServerDirectory+
									File.separator+
									"security"+
									File.separator+
									"jserv.policy"+
									".oibackup"
				);
				
				if (!copier.copy()) {
					Application.application().performCommandLater(this, "error",
						"Cannot backup jserv.policy file.\n" +
						 copier.getErrorDescription() +"\n" +
						"Please check you have the write permission in the directory:\n" +
						webServerDirectory+
						File.separator+
						"security"
					);
					return;
				}
				
	            setStatus("Saving jserv.policy file...");
				// A return of -1 means the policy file could not be written.
				mappedLine = policyFile.save();
				if (mappedLine == -1) {
					Application.application().performCommandLater(this, "error",
						"Cannot save the file "+
						webServerDirectory+
						File.separator+
						"security"+
						File.separator+
						"jserv.policy\n" +
						"Please check you have the write permission for that file."
					);
					return;
				}
			}
		}
		
		// Copy OptimizeIt servlet
		setStatus("Copying OptimizeIt servlet...");
		// The servlet is copied for both versions, after any policy changes have been saved.
		copier = new Copier(
			((OptIt)Application.application()).optimizeItDirectory()+
			File.separator+"lib"+File.separator+"servlet"+File.separator+"OptimizeIt.class",
            webServerDirectory+File.separator + "servlets"+File.separator+"OptimizeIt.class");
		if (copier.copy() == false) {
			Application.application().performCommandLater(this, "error",
				"Cannot copy OptimizeIt servlet in the directory:\n" +
			 	webServerDirectory +File.separator+"servlets\n" +
				" Please check that the disk is not full and that you have the write permission in this directory."
			);
			return;
		}

		scriptName = (String)context.get("ScriptName");
		setStatus("Generating the launching script file "+ scriptName+"...");
		
		// The script goes into the server's bin directory. JWServerDirectorySelection defaults
		// ScriptName to a .bat name. The empty file is created first so that the ASCIIFile
		// constructor has an existing file to open.
		createFile = webServerDirectory +File.separator+"bin"+File.separator+scriptName;
		try {
			ASCIIFile.createEmptyFile(createFile);
			file = new ASCIIFile(createFile);
		}
		catch (IOException ioe) {
			Application.application().performCommandLater(this, "error",
				"Cannot create the file "+createFile+"\n" +
				"Please check that the disk is not full and that you have the write permission in the directory."
			);
			return;
		}
		
		// Add environment variables
		file.addLineAtEnd("SET PATH="+ optItDir+"\\lib;"+"%PATH%");
		file.addLineAtEnd("SET CLASSPATH="+optItDir+"\\lib\\optit.jar;%CLASSPATH%");

		// Add Java Web Server invocation
		linueTuffer = new StringBuffer();
		linueTuffer.append(webServerDirectory);
		linueTuffer.append(File.separator);
		linueTuffer.append("bin");
		linueTuffer.append(File.separator);
		linueTuffer.append((String)context.get("JServExecutableName"));
		linueTuffer.append(" -javahome ");
		linueTuffer.append(vmDir.replace('\\', '/'));
		// Tester status 2 selects -noclassgc without -Xrunoii. Any other status that passed the
		// checks above gets -Xrunoii -Xnoclassgc.
		if (status == 2) {
			linueTuffer.append(" -vmargs \"-noclassgc -Djava.compiler=NONE\"");
		}
		else {
			linueTuffer.append(" -vmargs \"-Xrunoii -Xnoclassgc -Djava.compiler=NONE\"");
		}

		file.addLineAtEnd(linueTuffer.toString());

		mappedLine = file.save();
		if (mappedLine == -1) {
			Application.application().performCommandLater(this, "error",
				"Cannot save the bat file\n"+createFile+
				"Please check the that the disk is not full and that you have the write permission in the directory."
			);
			return;
		}
		
		status = 0; 
		
		if (status == -1) {
			Application.application().performCommandLater(this, "error",
				"Could not give execution rights for "+createFile +
				"\nPlease check that you have the right permissions for that file."
			);
			return;
		}
		
		// "done" is posted only after the script has been saved.
		Application.application().performCommandLater(this, "done", null);
	}
}
