/*
 * Lets separate tool launches talk to one long-lived server inside the workspace process over a
 * loopback socket. The server side binds a system-chosen localhost port, stores it in the
 * workspace tool options under OptItDaemonPort, and hands each accepted connection to a new thread
 * running VAge2Plugin. The client side, sendMessage, reads that port and connects; if no daemon
 * answers, it starts a new one in-process and connects again. It then writes one line and returns
 * true only when the one-line reply is OK.
 */
package intuitive.ide.ibm;

import com.ibm.ivj.util.base.IvjException;
import com.ibm.ivj.util.base.ToolData;
import com.ibm.ivj.util.base.ToolEnv;
import com.ibm.ivj.util.base.Workspace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import netscape.util.Hashtable;
import netscape.util.Serializer;

/**
 * OptimizeIt daemon
 */
public class VAge2Daemon implements Runnable {
    /**
     * Command words sent as the first part of a message line; options, when given, follow after a
     * | separator.
     */
    public final static String START_GUI = "START_GUI";
    public final static String STOP_GUI = "STOP_GUI";
    public final static String TO_FRONT = "TO_FRONT";
    public final static String SET_PARAM = "SET_PARAM";
    public final static String START_PROFILING = "START_PROFILING";
    public final static String STOP_PROFILING = "STOP_PROFILING";

    private static boolean debugMode = false;

    ServerSocket srv;
    Thread t;
    /**
     * Holds the port of the daemon most recently created here; sendMessage reads the stored tool
     * option instead.
     */
    public static int port = 0;
    
    VAge2Daemon() {
        Workspace ws = ToolEnv.connectToWorkspace();
        try {
            // Let the system pick a free port on the local host
            srv = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
            port = srv.getLocalPort();
            
            // store the port used by the daemon
            ws.setToolOptions(new ToolData("OptItDaemonPort",String.valueOf(port)));
            // The thread is created only after the port is stored, so start must follow a
            // successful construction.
            t = new Thread(this);
        }
        catch (Exception e) {
            System.out.println("Daemon error " + e);
        }
    }
    
    public void start(){
        t.start();
    }
    
    public void run() {
        // An IOException from accept is printed and the outer loop goes back to accepting, so the
        // thread does not end on its own.
        while (true) try {
            Socket s;
            while (true) {
                printDebug(" ** Daemon : Accepting... **");
                s = srv.accept();
                printDebug("Daemon : Accepted...");
                // Each connection gets its own thread, so a slow client does not hold up further
                // accepts.
                new Thread(new VAge2Plugin(s)).start();
                printDebug("Daemon : after connection");
            }
        }
        catch (IOException e) {
            System.out.println("Daemon error " + e + "\\nThread won't be launch");
        }
    }
    
    public static boolean sendMessage(String mess){
        return sendMessage(mess,null);
    }

    /**
     * synchronized makes concurrent sends run one at a time, so two callers cannot both start a
     * daemon at once.
     */
    public static synchronized boolean sendMessage(String mess,Hashtable options){
        Socket s = null;
        boolean lancerDaemon = false;
        boolean valid = false;
        Workspace ws = ToolEnv.connectToWorkspace();
        int port;

             printDebug("*** sending message ***");
             try{
                 valid = ws.testToolOptions("OptItDaemonPort");
             } catch (IvjException e){
                System.out.println("StartGUI, error while testing tool options : " + e);
                valid = false;
             }
             // lancerDaemon becomes true only when a connection to the stored port succeeds. A
             // refused connection, such as a stored port whose daemon is gone, is logged only in
             // debug mode and falls through to starting a new daemon.
             if (valid) {
                 try{
                     port = Integer.parseInt((String)(ws.getToolOptions("OptItDaemonPort")).getData());
                     printDebug ("OptItDaemonPort exists " + Integer.parseInt((String)(ws.getToolOptions("OptItDaemonPort")).getData()));
                     s = new Socket ("localhost",port);
                     lancerDaemon = true;
                 }
                 catch (IOException e) {
                     printDebug ("StartGUI, socket outdated : " + e);
                 }
                 catch  (Exception e) {
                     System.out.println ("StartGUI, error : " + e);
                 }
             }
             if (!lancerDaemon) {
                 // Launch new daemon...
                 VAge2Daemon dem = new VAge2Daemon();
                 // The constructor has already bound the server socket and rewritten the stored
                 // port. The reconnect below can therefore succeed before the accept thread runs,
                 // because the connection waits in the backlog.
                 dem.start();
                 printDebug("Creating new daemon!!!");
                 try {
                     printDebug("Sending message " + mess);
                     port = Integer.parseInt((String)(ws.getToolOptions("OptItDaemonPort")).getData());
                     s = new Socket ("localhost",port);
                 }
                 catch (Exception e)
                 {
                     System.out.println ("StartGUI, error : " + e);
                     System.out.println ("Can't start OptimizeIt.");
                     return false;
                 }
             }

        if(options!=null){
        // For example, SET_PARAM with options is sent as SET_PARAM, a |, then the serialized
        // table, all on a single line.
        mess = mess + "|" + Serializer.serializeObject(options);
        printDebug ("Message = " + mess);
        }

        try {
            PrintWriter out= new PrintWriter(s.getOutputStream(),true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             out.println(mess);
             printDebug ("Waiting aknowledgement");
             // A closed connection (a null line) or any reply other than OK yields false.
             if ((mess=in.readLine())!=null){
                  if (mess.equals("OK")){
                      printDebug ("Aknowledgement OK.");
                      return true;
                  }
                  printDebug ("Aknowledgement KO.");              
             }
        }catch (IOException e){
            System.out.println("StartGUI, error while writing on socket");
            return false;
        } finally {
            // The socket is closed on every exit path, including the successful return.
            try {
                if (s != null) s.close();
            } catch (IOException e) {
            }
        }
        return false;
    }
    
  /**
  * Print a debug message if debug mode is on.
  *
  * @param  message  Debug message to print
  */
   public static void printDebug(String message)
  {
      if (debugMode) {
          System.out.println(message);
      }
  }
}
