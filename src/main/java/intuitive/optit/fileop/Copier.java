/*
 * Copies one file by streaming its bytes into a temporary file in the destination's directory,
 * then deleting any existing destination and renaming the temporary file onto it, so a failed read
 * or write never leaves a half-written destination. Each failure sets the error code, deletes the
 * temporary file and makes copy return false; getErrorDescription turns the code into a message.
 */
package intuitive.optit.fileop;

import intuitive.optit.OptItUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to make a file copy. 
 */



public class Copier
{
	String source,destination;
	/**
	 * 0 means no error; otherwise one of the constants below.
	 */
	int error=0;
	
	static final int READ_ERROR=100;
	static final int WRITE_ERROR=101;
	static final int CANNOT_OPEN_SOURCE=102;
	static final int CANNOT_OPEN_TMPDEST=103;
	static final int CANNOT_OPEN_DEST=104;
	
	public Copier(String src,String dest)
	{
		source=src;
		destination=dest;
	}
	
	public boolean copy()
	{
		File sourceFile=new File(source);
		File tmpFileDest;
		String tmpFileDestPath;
		while(true)
		{
		    // The suffix is the clock in milliseconds modulo 10000, from 0 to 9999; a time ending
		    // in 123456 gives oitmp_3456. The loop retries until the name is free.
		    tmpFileDestPath=OptItUtil.stringByRemovingLastPathComponent(destination)+File.separator+"oitmp_"+((System.currentTimeMillis()%10000));
		    tmpFileDest=new File(tmpFileDestPath);
		    if(!tmpFileDest.exists())
			{
				break;
			}
		}
		FileInputStream fis;
		BufferedInputStream bis;
		
		try
		{
			FileInputStream fisx=new FileInputStream(source);
			fis=fisx;
			bis=new BufferedInputStream(fis);
		}
		catch(IOException e)
		{
			error=CANNOT_OPEN_SOURCE;
			return false;
		}
		
		FileOutputStream fos;
		BufferedOutputStream bos;
		
		try
		{
			FileOutputStream fosx=new FileOutputStream(tmpFileDestPath);
			fos=fosx;
			bos=new BufferedOutputStream(fosx);
		}
		catch(IOException e)
		{
			error=CANNOT_OPEN_TMPDEST;
			try
			{
				bis.close();
				fis.close();
			}
			catch(IOException e1)
			{
			}
			return false;
		}
		
		int byteRead=0;
		while(true)
		{
			try
			{
				byteRead=bis.read();
			}
			catch(IOException e)
			{
				error=READ_ERROR;
				break;
			}
			if(byteRead==-1)
			{
				break;
			}
			try
			{
				bos.write(byteRead);
			}
			catch(IOException e)
			{
				error=WRITE_ERROR;
				break;
			}
		}
		
		
		// first of all we close the destination
		if(error!=0)
		{
			// A read or write error closes both streams and deletes the temporary file; the
			// destination is untouched.
			handleError(fis,fos,tmpFileDestPath);
			return false;
		}
		try
		{
			bos.flush();
			fos.flush();
			bos.close();
			fos.close();
		}
		catch(IOException e)
		{
			error=WRITE_ERROR;
			handleError(fis,fos,tmpFileDestPath);
			return false;
		}
		
		// close the input
		try
		{
			fis.close();
		}
		catch(IOException e)
		{
			error=READ_ERROR;
			// The output is already closed, so only the temporary file is deleted.
			handleError(null,null,tmpFileDestPath);
			return false;
		}
		
		// delete the destination if it exists
		File destFile=new File(destination);
		if(destFile.exists())
		{
			// What renameTo does when the target exists depends on the platform, so the old
			// destination is removed first.
			deleteFile(destination);
		}
		
		// now the destination is closed, so we can rename the file
		if(!tmpFileDest.renameTo(destFile))
		{
			// The old destination was deleted above, and handleError now deletes the temporary
			// file as well.
			error=CANNOT_OPEN_DEST;
			handleError(null,null,tmpFileDestPath);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Close failures are ignored; the file at dest is deleted in every case.
	 */
	void handleError(FileInputStream fis,FileOutputStream fos,String dest)
	{
		if(fis!=null)
		{
			try
			{
				fis.close();
			}
			catch(IOException e)
			{
			}
		}
		if(fos!=null)
		{
			try
			{
				fos.close();
			}
			catch(IOException e)
			{
			}
		}
		deleteFile(dest);	
	}
		
	void deleteFile(String dest)
	{
		File df=new File(dest);
		df.delete();
	}

	public String getErrorDescription()
	{
		switch(error)
		{
			case 0:
				return "No error";
			case READ_ERROR:
				return "Cannot read file "+source;
			case WRITE_ERROR:
				return "Cannot write to temporary file";
			case CANNOT_OPEN_SOURCE:
				return "Cannot open "+source;
			case CANNOT_OPEN_TMPDEST:
				return "Cannot open temporary file";
			case CANNOT_OPEN_DEST:
				return "Cannot open destination "+destination;
		}
		return "Unknown Error";
	}	
}
