/*
 * Reads an INI-style file into sections, each a table of key to value strings, so one property of
 * one section can be looked up. A "[name]" line opens a section; a line with "=" adds to the
 * current section, or to "unnamed" before any header. A missing file or a read error leaves no
 * sections.
 */
package intuitive.ide.oracle;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

public class PropertyParser
{
	Hashtable sections;
	
	File file;
	
	public PropertyParser(File file)
	{
		this.file = file;
		if ( this.file.exists())
			parse();
		else
			sections = new Hashtable();
	}
	
	
	public void parse()
	{
		FileReader fileRdr = null;
		try
		{
			Hashtable table = null;
			String key = null;
			
			fileRdr = new FileReader(this.file);
			LineNumberReader lineRdr = new LineNumberReader(fileRdr);
			sections = new Hashtable();
			String line;
			while ( (line = lineRdr.readLine()) != null)
			{
				if ( line.startsWith("[") && line.endsWith("]") )
				{
					// The brackets are stripped; a repeated header replaces the earlier section.
					key = line.substring(1, line.length() - 1);
					table = new Hashtable();
					sections.put(key, table);
				}
				if ( line.indexOf('=') != -1 )
				{
					int idx = line.indexOf('=');
					// entries before any section header go to "unnamed"
					if (table == null)
					{
						table = new Hashtable();
						sections.put("unnamed", table);
					}
					// Split at the first "=" without trimming: "JavaExe=a=b" gives key JavaExe and
					// value a=b, while "Key=" gives an empty value.
					String meth = line.substring(0, idx);
					String value;
					if ( (line.length() - 1) > idx )
						value =    line.substring(idx + 1, line.length());
					else
						value = "";
					table.put(meth, value);
				}
			}
		}
		catch (IOException ioExc)
		{
			sections = new Hashtable();
			System.out.println(String.valueOf(ioExc));
		}
		finally
		{
			if (fileRdr != null)
			{
				try
				{
					fileRdr.close();
				}
				catch (IOException closeExc)
				{
				}
			}
		}
	}
	
	
	public String toString()
	{
		return sections.toString();
	}
	
	
	
	public String getPropertyForSection(String section, String property)
	{
		// Null when either the section or the key is absent.
		Hashtable table = (Hashtable) sections.get(section);
		if ( table != null )
			return (String) table.get(property);
		return null;
	}
	
}
