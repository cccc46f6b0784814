/*
 * Contract for objects that handle ReporterRequests and can be stopped.
 */
package intuitive.audit;

public interface RequestProcessor
{
    public void processRequest(ReporterRequest request);

    public void stop();
}
