/*
 * Answers true when System.mapLibraryName("audit12") returns normally, and false when it throws
 * anything.
 */
package intuitive.audit;

//------------------------------------------------------------------------
public class JDK12TesterImpl implements JDK12Tester
  {
  public boolean isRunningJDK12()
    {
    try {
      System.mapLibraryName("audit12");
      return true;
      }
    catch(Throwable e)
      {
      return false;
      }
    }
  }
