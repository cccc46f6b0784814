/*
 * Static helpers for formatting percentages and times, splitting and joining path and name
 * strings, finding a Java file's source root and prompting for a file with a modal chooser. Path
 * helpers use File.separatorChar and Native.makePathCanonical, so Windows results carry an
 * uppercase drive letter. The only shared state is tilde, which caches HOME on the first use of
 * stringByExtandingTilde.
 */
package intuitive.optit;

import java.io.File;
import java.io.IOException;

import netscape.application.FileChooser;
import netscape.application.RootView;
import netscape.util.Vector;

public class OptItUtil
{
	/**
	 * Filled from HOME on the first stringByExtandingTilde call and never reread.
	 */
	static String tilde = null;

	public static String percentageString(int value, int total)
	{
		return percentageString((long) value, (long) total);
	}

	public static String percentageString(long value, long total)
	{
		// Scales by 10000 and truncates before dividing by 100, keeping two decimals without
		// rounding: 2 of 3 gives 6666.6, then 6666, then "66.66". Any string longer than five
		// characters is cut to five.
		double d = (((double) value / (double) total) * 100.0 * 100.0);
		String s = String.valueOf((long) (int) d / 100.0);

		// Prevent long string:
		if(s.length() > 5)
			s = s.substring(0, 5);

		return s;
	}

	public static String stringForTime(int milliseconds)
	{
		return stringForTime(milliseconds, false);
	}

	public static String stringForTime(long milliseconds)
	{
		return stringForTime(milliseconds, false);
	}

	public static String stringForTime(
		long milliseconds, boolean showTenths)
	{
		if(showTenths)
			return String.valueOf(milliseconds / 1000.0) + " ms";
		else
			return String.valueOf(milliseconds) + " ms";
	}

	/**
	 * A trailing separator is dropped by recursing on the prefix, so "C:\a\b\" gives "b". A name
	 * without a separator comes back whole, and an empty name gives "".
	 */
	public static String lastPathComponent(String pathname)
	{
		// Find last separator:
		int separatorIndex = -1;

		if((separatorIndex
			= pathname.lastIndexOf(
				File.separatorChar)) == pathname.length() - 1
			&& pathname.length() > 0)
			// Ends in separator (directory), return next to last
			return lastPathComponent(
				pathname.substring(0, separatorIndex));
		else if(separatorIndex != -1)
			return pathname.substring(separatorIndex + 1);
		else
			return pathname;
	}

	/**
	 * The path is canonicalized first, so a relative name is resolved before its last component is
	 * cut: "C:\a\b" gives "C:\a". With no separator, as for a bare drive, the result is "".
	 */
	public static String stringByRemovingLastPathComponent(String pathname)
	{
		// Find last separator
		String canonical = Native.makePathCanonical(pathname);
		int separatorIndex = canonical.lastIndexOf(File.separatorChar);

		if(separatorIndex != -1)
			return canonical.substring(0, separatorIndex);
		else
			return "";
	}

	/**
	 * A dot in the final position yields "", so "name." has no extension while "a.tar.jar" gives
	 * "jar".
	 */
	public static String extension(String pathname)
	{
		int dotIndex = -1;

		if((dotIndex = pathname.lastIndexOf('.')) != -1
			&& dotIndex < pathname.length() - 1)
			return pathname.substring(dotIndex + 1);
		else
			return "";
	}

	public static String stringByRemovingExtension(String pathname)
	{
		int dotIndex = -1;

		// Cuts at the last dot even when it is the final character, so "name." gives "name".
		if((dotIndex = pathname.lastIndexOf('.')) != -1)
			return pathname.substring(0, dotIndex);
		else
			return pathname;
	}

	/**
	 * Empty parts between separators are kept but a trailing one is not: "a;;b" gives a, empty, b;
	 * ";a" gives empty, a; "a;" gives only a; an empty string gives an empty Vector.
	 */
	public static Vector componentsSeparatedBy(
		String s, char separator)
	{
		Vector resultVector = new Vector();

		// Walk the string from separator to separator, as long as we
		// don't go beyond string length:
		int lastSeparatorIndex = 0;
		int length = s.length();

		for(int index = 0; index < length;
				lastSeparatorIndex = index + 1)
		{
			int separatorIndex = s.indexOf(separator, index);
			
			// Is this the last component (no match)?
			if(separatorIndex == -1)
			{
				resultVector.addElement(s.substring(index));
				break;	// We're done
			}
			
			resultVector.addElement(s.substring(index, separatorIndex));
			
			// Update, skipping the separator:
			index = separatorIndex + 1;
		}
		
		// Return result vector
		return resultVector;
	}

	/**
	 * The separator goes only between items, so an empty Vector gives "" and a single item comes
	 * back alone.
	 */
	public static String componentsUnionBy(
		Vector components, char separator)
	{
		StringBuffer resultBuffer = new StringBuffer();
		int count = components.count();
		
		for(int index = 0; index < count; index++)
		{
			resultBuffer.append((String)
								components.elementAt(index));
			
			// Don't add separator to last item
			if(index < count - 1)
				resultBuffer.append(String.valueOf(separator));
		}
			
		return resultBuffer.toString();
	}

	/**
	 * Finds the source root by matching the class name's dot-separated parts against the path's
	 * trailing components, ignoring case. For C:\src\com\x\Foo.java with class com.x.Foo, Foo, x
	 * and com are stripped in turn, leaving C:\src. If fullClassName throws, a part differs or the
	 * path runs out first, the file's parent directory is returned.
	 */
	public static String pathDirectoryForJavaFile(String pathname)
	{
		String className = null;
		boolean hadVelvetRope = false;

		try
		{
			className = ClassName.fullClassName(pathname);
		}
		catch(IOException e)
		{
			hadVelvetRope = true;
		}

		// Handle common case:
		if(!hadVelvetRope)
		{
			Vector resultClassNameVector
				= componentsSeparatedBy(className, '.');

			// The extension is removed so the last path component can match the simple class name.
			Vector pathNameVector
				= componentsSeparatedBy(
					stringByRemovingExtension(pathname),
													File.separatorChar);
	
			// Remove as many common elements from the end of both
			// vectors as possible:
			while(true)
			{
				String classElement
					= (String) resultClassNameVector.lastElement();
				String pathElement
					= (String) pathNameVector.lastElement();
	
				if(classElement.toUpperCase().equals(
					pathElement.toUpperCase()))
				{
					// Remove, keep going:
					resultClassNameVector.removeLastElement();
					pathNameVector.removeLastElement();
	
					// Check length:
					if(resultClassNameVector.count() == 0)
					{
						// Okay, use this directory:
						return componentsUnionBy(
							pathNameVector, File.separatorChar);
					}
	
					// Done with this search?
					if(pathNameVector.count() == 0)
						break;
				}
				else
					break;	// No more matches
			}
	
			// No happy common directory, so just use the parent
			// directory after all
		}
	
		return stringByRemovingLastPathComponent(pathname);
	}

	public static String stringByExtandingTilde(String s)
	{
		if(tilde == null)
			tilde = Native.getenv("HOME");

		// Input is trimmed and only a leading ~ is replaced, so " ~/docs" becomes HOME followed by
		// "/docs".
		s = s.trim();

		if(s.startsWith("~"))
			return new String(tilde).concat(s.substring(1));
		else
			return s;
	}

	public static String stringByNormalizingPath(String s)
	{
		return Native.makePathCanonical(s);
	}

	public static String quoteIfNecessary(String s)
	{
		// Only quote if we find a space character
		if(s.indexOf(' ') == -1)
			return s;
		else
			return new StringBuffer(String.valueOf('"')).append(s).append(
				'"').toString();
	}

	public static String browseForJarFile(
		RootView rootView, String prompt, String directoryName)
	{
		return OptItUtil.browseForFile(
			rootView, prompt, directoryName, "*.jar");
	}

	public static String browseForFile(RootView rootView,
		String prompt, String directoryName, String filterString)
	{
		// The filter string is set as the chooser's initial file entry. After the modal dialog
		// closes, a null file yields null; otherwise directory and file name are concatenated with
		// no separator added between them.
		FileChooser fileChooser
			= new FileChooser(rootView, prompt, 0);

		fileChooser.setDirectory(directoryName);
		fileChooser.setFile(filterString);
		fileChooser.showModally();

		String filename = fileChooser.file();

		if(filename == null)
			return null;
		else
			return new StringBuffer(
				String.valueOf(fileChooser.directory())).append(
					filename).toString();
	}
}
