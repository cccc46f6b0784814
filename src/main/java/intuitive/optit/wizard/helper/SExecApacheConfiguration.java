/*
 * Generates a batch script that starts ServletExec for Apache under OptimizeIt, using the
 * installation chosen earlier in the wizard. run first looks for a VM executable under
 * VMDirectory/bin, trying java.exe, then jre.exe, then java, and tests it. It then reads the
 * existing ServletExec start script and pulls the -root, -mimetypes, -port and -name values from
 * it. Next it copies a template from OptimizeIt's Tutorial/scripts directory into the ServletExec
 * directory and rewrites that template's set lines. Inputs come from the context keys
 * SExecApacheDirectory, SExecApacheVersion and VMDirectory, and ScriptPath is written there for
 * the start step. Every outcome is posted as an "error" or "done" command through
 * performCommandLater, not returned.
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

public class SExecApacheConfiguration extends Configuration {

/**
 * Method called by the wizard to describe which wizard this configuration
 * is for.
 */
public String productName()
{
	return "ServletExec for Apache";
}

public void run()
{
	String	scriptName;
	String	sexecDir = (String)context.get("SExecApacheDirectory");
	OptIt optit = (OptIt)Application.application();
	String optitDir = optit.optimizeItDirectory();

	// version becomes 1 whenever the SExecApacheVersion key is present at all, whatever its value,
	// and it chooses both the script that is read and the SEDIR and SEVERSION3 edits below.
	int version = 0;
	String v3 = ((String) context.get("SExecApacheVersion"));
	if (v3 != null)
		version = 1;

	scriptName = "ServletExecWithOptimizeIt.bat";

	String VMDir = (String)context.get("VMDirectory");
	String path = VMDir + File.separator + "bin" + File.separator + "java.exe";
	boolean exists = Native.pathExists(path);
	if (!exists)
	{
		path = VMDir + File.separator + "bin" + File.separator + "jre.exe";
		exists = Native.pathExists(path);
	}
	if (!exists)
	{
		path = VMDir + File.separator + "bin" + File.separator + "java";
		exists = Native.pathExists(path);
	}
	// Reached only when none of the three candidate names exists under the bin directory.
	if (!exists)
	{
		String message = "Could not find any executable virtual machine in the directory:\n" + VMDir;
		Application.application().performCommandLater(this, "error", message);
		return;
	}
	setStatus("Testing vm...");
	JavaTester tester = new JavaTester(path);

	// A result of 0 from test is treated as failure, and the tester's error code is turned into
	// the message shown.
	if (tester.test() == 0) 
	{
		String message = FileOpError.getErrorDescription(tester.getErrorCode(), path);
		Application.application().performCommandLater(this, "error", message);		
		return;
	}

	setStatus("Parsing " + scriptName + "...");
	int index;
	String		fileName;
	String		rootDirectory = "";
	String		mimeTypes = "";
	String		host = "";
	String		port = "";
	String 		name = "";
	if (version != 0) 
	{
		fileName = sexecDir + File.separator + "StartServletExec.bat";
	}	
	else 
	{
		fileName = sexecDir + File.separator + "ServletExecApache.bat";
	}
	ASCIIFile file = null;
	try {
		file = new ASCIIFile(fileName);
	}
	catch(FileNotFoundException ex) {
		Application.application().performCommandLater(this, "error", "Cannot find " + fileName);
		return;
	}
	catch(IOException ex2) {
		Application.application().performCommandLater(this, "error", "Error while reading " + fileName);
		return;
	}

	// We first extract the root for the doc and mime files.
	String sexecRoot = sexecDir;
	// The code relies on find leaving the matching line current, so that getCurrentLine returns
	// the line holding " -root ".
	if (file.find(" -root ") == -1) {
		String message = "Cannot find the -root statement in the script:\n" + fileName + 
						 "Make sure that script is working.";
		Application.application().performCommandLater(this, "error", message);
		return;
	}
	else {
		String command = file.getCurrentLine();
		index = command.indexOf(" -root ");
		int len = command.indexOf(" -mimetypes ");
		if (len == -1)
			len = command.length();
		// 7 is the length of " -root ". For a line ending in -root "C:\SE\docs" -mimetypes m, the
		// slice is "C:\SE\docs" with its quotes, which the next step strips to C:\SE\docs.
		rootDirectory = command.substring(index + 7, len).trim(); 
		if (rootDirectory.startsWith("\"") && rootDirectory.endsWith("\""))
			rootDirectory = rootDirectory.substring(1, rootDirectory.length() - 1);
	}
	// We then extract mime information.
	if (file.find(" -mimetypes ") != -1) {
		String command = file.getCurrentLine();
		index = command.indexOf(" -mimetypes ");
		// 12 is the length of " -mimetypes ". The value ends just after "mime.types" (10
		// characters), or before the next option (or the line's end) when that name is absent.
		int mimeEnd = command.indexOf("mime.types");
		if (mimeEnd != -1)
			mimeEnd += 10;
		else if ((mimeEnd = command.indexOf(" -", index + 12)) == -1)
			mimeEnd = command.length();
		// For -mimetypes "C:\SE\mime.types" -port 80, the slice runs to just after mime.types and
		// gives "C:\SE\mime.types, whose leading quote is then removed.
		mimeTypes = command.substring(index + 12, mimeEnd).trim();
		// A leading quote is removed, and a closing quote too when the name is not mime.types.
		if (mimeTypes.startsWith("\""))
			mimeTypes = mimeTypes.substring(1);
		if (mimeTypes.endsWith("\""))
			mimeTypes = mimeTypes.substring(0, mimeTypes.length() - 1);
	}

	// Extract the port number following -port.
	if (file.find(" -port ") != -1) {
		StringBuffer temp = new StringBuffer();
		String command = file.getCurrentLine();
		index = command.indexOf(" -port ");
		// Characters are copied from just after " -port " until a space or the line's end, so "
		// -port 8080 -name se" yields 8080.
		int end = index+7;
		int commandLength = command.length();
		while (command.charAt(end) != ' ') {
			temp.append(command.charAt(end));
			end++;
			if (end >= commandLength)
				break;
		}
		port = temp.toString();
	}

	if (file.find(" -name ") != -1) {
		String command = file.getCurrentLine();
		index = command.indexOf(" -name ");
		// The name is the token after " -name " up to the following space or the end of the line.
		int nameEnd = command.indexOf(' ', index+7);
		if (nameEnd == -1)
			nameEnd = command.length();
		name = command.substring(index + 7, nameEnd).trim();
	}

	setStatus("Generating the script " + scriptName + "...");
	fileName = sexecDir + File.separator + scriptName;
	// ScriptPath is stored before the copy, so it is set even when a later step fails;
	// SExecApacheStartNow reads it to launch the script.
	context.put("ScriptPath", fileName);

	Copier copier = new Copier(optit.optimizeItDirectory() + File.separator + 
							   "Tutorial" + File.separator + "scripts" +
							   File.separator + scriptName,
							   fileName);
	if (!copier.copy()) {
		String message = "Cannot copy the script in the ServletExec directory.\n" +
						 "Please check thet the disk is not full and" +
						 " that you have the write permission in the directory:\n" +
						 sexecDir;
		Application.application().performCommandLater(this, "error", message);
		return;
	}

	try {
		// The copied template is reopened so that its lines can be edited in memory.
		file = new ASCIIFile(fileName);
	}
	catch(FileNotFoundException ex) {
		Application.application().performCommandLater(this, "error", "Cannot find " + fileName);
		return;
	}
	catch(IOException ex2) {
		Application.application().performCommandLater(this, "error", "Error while reading " + fileName);
		return;
	}

	// correct the script:
	if (file.find("JAVAHOME=") != -1) {
		file.removeLine();
		file.addLine("set JAVAHOME=" + VMDir);
	}

	if (file.find("SEDIR=") != -1) {
		file.removeLine();
		if (version != 0) 
			file.addLine("set SEDIR=" + sexecRoot);
		else
			file.addLine("set SEDIR=" + sexecDir);
	}
	// For the older ServletExec layout, the SEVERSION3=false line is uncommented in the template.
	if (version == 0) {
		index = file.find("SEVERSION3=false");
		file.uncommentLine();
	}
	
	//Let the tutorial directory know where OptimizeIt is
	if (file.find("OPTITDIR=") != -1) {
		file.removeLine();
		file.addLine("set OPTITDIR=" + optitDir);
	}
	// search for variables and replace them
	if (file.find("ADOC=") != -1) {
		file.removeLine();
		file.addLine("set ADOC=" + rootDirectory);
	}
	if (file.find("AMIME=") != -1) {
		file.removeLine();
		file.addLine("set AMIME=" + mimeTypes);
	}

	if (file.find("HOSTADDR=") != -1) {
		file.removeLine();
		file.addLine("set HOSTADDR=" + host);
	}

	if (file.find("SENAME=") != -1) {
		file.removeLine();
		file.addLine("set SENAME=" + name);
	}

	if (file.find("SEPORT=") != -1) {
		file.removeLine();
		file.addLine("set SEPORT=" + port);
	}

	// The edits stay in memory until save, and a result of -1 means the file was not written.
	if (file.save() == -1) {
		String message = "Cannot save the file " + fileName + "\n" +
						 "Please check you have the write permission for that file.";
		Application.application().performCommandLater(this, "error", message);
		return;
	}

	Application.application().performCommandLater(this, "done", null);
}

}
