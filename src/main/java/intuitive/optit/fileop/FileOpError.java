/*
 * Holds numeric error codes for locating an executable and maps each code, together with a file
 * name, to a readable message.
 */
package intuitive.optit.fileop;

/**
 * Class used to represent the possible errors when looking for an executable
 */

public class FileOpError
{
	public FileOpError()
	{
	}
	
	static public final int NO_ERROR=0;
	static public final int FILE_NOT_FOUND=1;
	static public final int CANNOT_EXECUTE=2;
	static public final int FILE_IS_DIRECTORY=3;
	
	/**
	 * The case labels equal the constants' values; any other code gives 'Unknown error' plus the
	 * number.
	 */
	public static String getErrorDescription(int errorID,String fname)
	{
		switch(errorID)
		{
			case 0:
				return "No error found";
			case 1:
				return "Virtual machine "+fname+" not found.";
			case 2:
				return "Cannot execute "+fname;
			case 3:
				return fname+" is a directory. It should be an executable";
			default:
				return "Unknown error "+errorID;
		}
	}
}
