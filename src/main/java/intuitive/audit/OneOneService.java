/*
 * Redirects the JVM's standard output and error by replacing the System streams with the given
 * print streams.
 */
package intuitive.audit;

import java.io.PrintStream;

/** Service implementation for 1.1 vms.
 */

public class OneOneService extends Service {
    public void redirectStdoutAndStderr(PrintStream out, PrintStream err) {
	System.setOut(out);
	System.setErr(err);
    }
}
