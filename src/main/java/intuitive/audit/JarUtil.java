/*
 * Declares one lookup that returns the main class name for a named jar file.
 */
package intuitive.audit;

public interface JarUtil
  {
  String getMainClassForJarFileNamed(String name);
  }
