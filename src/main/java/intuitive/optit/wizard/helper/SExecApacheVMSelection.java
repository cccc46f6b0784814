/*
 * Guesses the Java VM directory from the ServletExec start script chosen earlier. It opens
 * StartServletExec.bat or ServletExecApache.bat, depending on the version key. The first token of
 * the script's first line is taken as the java command, and two path components are removed from
 * it. A script that cannot be opened gives "My computer".
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.OptItUtil;
import intuitive.optit.fileop.ASCIIFile;

import java.io.File;
import java.io.IOException;

import netscape.util.Hashtable;

public class SExecApacheVMSelection extends VMDirectorySelection {

public String defaultDirectorySelection(Hashtable context)
{
	String path = null;
	int version = 0;
	String v3 = ((String) context.get("SExecApacheVersion"));
	if (v3 != null)
		version = 1;
	String name = version != 0 ? "StartServletExec.bat" : "ServletExecApache.bat";
	String sexecScript = (String)context.get("SExecApacheDirectory") + File.separator + name;
	ASCIIFile f = null;
	try {
		f = new ASCIIFile(sexecScript);
	}
	catch(IOException ex)
	{
		f = null;
	}
	if (f == null) {
		// Could not guess anything from the servlet directory
		// select my computer
	} else {
		String line = f.getLine(0).trim();
		// For the line "C:\jdk\bin\java.exe" -cp x, i points just past the closing quote. An
		// unquoted line is cut at its first space, and a line with no break point (i <= 0) is used
		// whole.
		int i = line.startsWith("\"") ? line.indexOf('"', 1) + 1 : line.indexOf(' ');
		path = i > 0 ? line.substring(0, i) : line;
		
		/* Strip out the quotes if they exist */
		if (path.startsWith("\"") && path.endsWith("\""))
			path = path.substring(1, (path.length() - 1));
	}
	if (path == null)
		return "My computer";
	else {
		path = OptItUtil.stringByRemovingLastPathComponent(path);
		// Removing two components turns C:\jdk\bin\java.exe into C:\jdk.
		return OptItUtil.stringByRemovingLastPathComponent(path);
	}
}
}
