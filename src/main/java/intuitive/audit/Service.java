/*
 * Picks the Service implementation once, by the java.version system property, and loads it by
 * reflection; subclasses provide stdout and stderr redirection.
 */
package intuitive.audit;

import java.io.PrintStream;

public abstract class Service {

    public abstract void redirectStdoutAndStderr(PrintStream out, 
                                                 PrintStream err);

    /**
     * Cached result of defaultService. It stays null when loading failed, so the next call tries
     * again.
     */
    public static Service defService = null;

    public static Service defaultService() {
         if ( defService == null ) {
            String version = System.getProperties().getProperty("java.version");
            System.out.println("version is " + version);
            try {
                // Exactly one version string selects OneOhTwoService; every other value gets
                // OneOneService.
                if ( version.equals("1.0.2") ) {
                    defService = (Service)Class.forName("intuitive.audit.OneOhTwoService").newInstance();
                } else {
                    defService = (Service)Class.forName("intuitive.audit.OneOneService").newInstance();
                }
            } catch ( ClassNotFoundException ex ) {
                System.out.println("Cannot find service class");
            } catch ( IllegalAccessException ex ) {
                System.out.println("Cannot load service class (illegal access)");
            } catch ( InstantiationException ex ) {
                System.out.println("Cannot load service class (InstantiationException)");
            }
        }
        return defService;
    }

}
