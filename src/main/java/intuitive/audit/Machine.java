package intuitive.audit;

import java.io.File;

import netscape.util.Vector;

public class Machine
  {
  /**
   * Charge la bibliothèque native depuis le répertoire donné, sinon depuis
   * OPTITDIR/lib, sinon depuis le répertoire courant; en cas d'échec,
   * passe par System.loadLibrary.
   */
  public static void loadNativeCode(String libDir,String libName)
    {
    try
      {
      if(libDir != null)
	{
	System.load(new StringBuffer(libDir).append(File.separatorChar).append(libName).append(".dll").toString());
        }
      else
	{
        String path = System.getProperty("OPTITDIR");
	if(path != null)
	  {
	  System.load(new StringBuffer(path).append(File.separator)
                                            .append("lib")
		                            .append(File.separator)
		                            .append(libName).append(".dll").toString());
	  }
	else
	  {
	  System.load(new File(new StringBuffer(String.valueOf(libName)).append(".dll").toString()).getAbsolutePath());
	  }
        }
      }
    catch(Throwable e)
      {
      System.loadLibrary(libName);
      }   
    }
  public static void updateDoNotSuspendList(Vector vector)
    {
    }
  }
