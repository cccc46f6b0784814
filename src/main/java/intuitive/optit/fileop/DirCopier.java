/*
 * Recursively copies a file or directory into an existing destination directory under the source's
 * own name, so copying /a/docs to /b yields /b/docs with the same tree. Files go through Copier
 * one at a time; each directory is created with mkdir and its entries are copied in turn.
 */
package intuitive.optit.fileop;

import java.io.File;

/**
 * Class used to copy the content of a directory to another diretory.
 */

public class DirCopier
{
	String source,destination;

	public DirCopier(String src,String dest)
	{
		source=src;
		destination=dest;
	}

	public boolean copy()
	{
		File srcFile=new File(source);
		if(!srcFile.exists())
		{
			System.out.println("Error: Source directory doesn't exist");
			return false;
		}
		File destFile=new File(destination);
		if(!destFile.exists())
		{
			System.out.println("Error: Dest directory doesn't exist");
			return false;
		}
		// Both paths must already exist; made absolute, the joined child paths no longer depend on
		// the working directory.
		source=srcFile.getAbsolutePath();
		destination=destFile.getAbsolutePath();
		return copy(source,destination);
	}

	private boolean copy(String src,String dest)
	{
		File srcFile=new File(src);
		if(!srcFile.exists())
		{
			System.out.println("Error: File "+src+" does not exist");
			return false;
		}
		if(srcFile.isFile())
		{
			Copier c=new Copier(src,dest+File.separator+srcFile.getName());
			if(!c.copy())
			{
				System.out.println("Copying file "+src+" "+dest+File.separator+srcFile.getName()+" failed.");
				return false;
			}
			return true;
		}	
		// nous sommes donc en face d'un repertoire a  copier. Nous creeons donc le repertoire
		String destDirPath=dest+File.separator+srcFile.getName();
		File destDir=new File(destDirPath);
		if(!destDir.exists())
		{
			// mkdir makes one level, enough because dest exists at each level of the recursion.
			if(!destDir.mkdir())
			{
				System.out.println("Error while making dir "+destDirPath);
				return false;
			}
		}
		
		String dirContent[]=null;
		try
		{
			dirContent=srcFile.list();
		}
		catch(SecurityException ex)
		{
			System.out.println("Security Exeception: "+ex);
		}
		
		// list() gives null for a non-directory or an I/O error, and that case counts as failure.
		if(dirContent==null)
		{
			System.out.println("Error while listing "+src);
			return false;
		}
		
		// A failed entry is reported without stopping the loop, and any failure makes the result
		// false.
		boolean result=true;
		
		for(int i=0;i<dirContent.length;i++)
		{
			if(!copy(src+File.separator+dirContent[i],destDirPath))
			{
				System.out.println("Error while copying "+src+File.separator+dirContent[i]+" to "+destDirPath);
				result=false;
			}
		}
		return result;
	}

	public static void main(String[] args)
	{
		if(args.length<2)
		{
			System.out.println("DirCopier usage: DirCopier source destination");
			return;
		}
		DirCopier dc=new DirCopier(args[0],args[1]);
		if(!dc.copy())
		{
			System.out.println("Copier error.");
		}
		System.out.println("Main finished.");
	}
}
