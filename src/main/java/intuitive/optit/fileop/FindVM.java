package intuitive.optit.fileop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Class used to find the virtual machine of the current platform.
 */


public class FindVM
{
	// name of the temporary directories
	// almost all windows have a /temp; elsewhere the system's temporary directory
	static final String dirs[] = {"c:\\Temp","c:\\",System.getProperty("java.io.tmpdir")};
	
	// name of the temporary file
	static final String fileName="_oi_vcafe_plugin_vm.tmp";
	
	public FindVM()
	{
	}
	
	/**
	 * Writes java.home to the file in the first directory of dirs that can be written. If none
	 * can, nothing is written and nothing is reported.
	 */
	public static void main(String args[])
	{
		String vm=System.getProperty("java.home");
		boolean finished=false,fail=false;
		int i=0;
		
		if(vm==null)
		{
			vm="";
		}
		while(!finished)
		{
			fail=false;
			if(i<dirs.length)
			{
				try
				{
					String vmFile=dirs[i]+File.separator+fileName;
					FileWriter fw=new FileWriter(vmFile);
					fw.write(vm);
					fw.close();
				}
				catch(IOException e)
				{
					fail=true;
					i++;
				}
				// stop at the first directory that could be written
				finished=!fail;
			}
			else
			{
				finished=true;
			}
		}
	}
	
	/**
	 * Returns the first line of the file from the first readable directory, or "" if none can be
	 * read. An empty file makes readLine return null, which is returned as is.
	 */
	public static String vmPath()
	{
		boolean finished=false,fail=false;
		int i=0;
		String vm="";
		while(!finished)
		{
			fail=false;
			if(i<dirs.length)
			{
				try
				{
					String vmFile=dirs[i]+File.separator+fileName;
					BufferedReader br=new BufferedReader(new FileReader(vmFile));
					vm=br.readLine();
					br.close();
				}
				catch(IOException e)
				{
					fail=true;
					i++;
					if(vm==null)
					{
						vm="";
					}
				}
				// stop at the first directory that could be read
				finished=!fail;
			}
			else
			{
				finished=true;
				return "";
			}
		}
		return vm;
	}
}
