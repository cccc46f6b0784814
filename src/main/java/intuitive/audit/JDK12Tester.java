/*
 * Declares one boolean query, isRunningJDK12, for an implementation to answer at runtime.
 */
package intuitive.audit;

//------------------------------------------------------------------------
public interface JDK12Tester
  {
  public boolean isRunningJDK12();
  }
