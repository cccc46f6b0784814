import intuitive.applet.AuditStarterThread;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that the application server setup wizards install (the build ships it as
 * lib/servlet/OptimizeIt.class; the wizards copy it into the server's servlet directory or put
 * that directory on the server's class path, next to optit.jar). Opened in a browser
 * (/servlet/OptimizeIt, /OptimizeIt.dyn on Dynamo), it shows the form of the applet
 * intuitive.applet.AuditStarter and starts the agent in the server's VM the same way, on the port
 * entered, for the profiler to attach to. One class file: no inner classes.
 */
public class OptimizeIt extends HttpServlet
{
    /** The port of the agent started from this servlet, 0 before. */
    static int startedPort = 0;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String failure = "";
        String port = request.getParameter("port");
        synchronized (OptimizeIt.class)
        {
            if (startedPort == 0 && port != null)
            {
                int number;
                try
                {
                    number = Integer.parseInt(port.trim());
                }
                catch (NumberFormatException e)
                {
                    number = 1470;
                }
                if (new AuditStarterThread(number, request.getParameter("disableMemoryProfiler") != null,
                                           request.getParameter("enableAuditAPI") != null).start())
                    startedPort = number;
                else
                    failure = "<p><b>Cannot start profiler.</b> The server's VM needs optit.jar on its class path"
                              + " and the installation's lib directory in its library path (PATH, LD_LIBRARY_PATH).</p>";
            }
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Audit system</title></head><body>");
        if (startedPort != 0)
            out.println("<p><b>Profiler running.</b> Attach the profiler on port " + startedPort
                        + " (Program &gt; Attach).</p>");
        else
            out.println(failure + "<form method=\"get\">Port number: <input name=\"port\" value=\"1470\"><br>"
                        + "<input type=\"checkbox\" name=\"disableMemoryProfiler\"> Disable memory profiler<br>"
                        + "<input type=\"checkbox\" name=\"enableAuditAPI\"> Enable audit API<br>"
                        + "<input type=\"submit\" value=\"Start audit system\"></form>");
        out.println("</body></html>");
    }
}
