/*
 * Serves one TCP client at a time on a listening port. start() launches the daemon thread and
 * blocks until run() signals that it has begun. run() loops: it opens the ServerSocket once,
 * accepts a client and buffers its streams. It then reads Message objects and hands each one, with
 * the output stream, to the RequestProcessor as a ReporterRequest. A failed read or request drops
 * the connection and, outside offline profiling, also stops the loop and the processor. Bind or
 * accept errors exit through Main. stopRunning() closes everything from another thread.
 */
package intuitive.audit;

import intuitive.msg.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

//------------------------------------------------------------------------
/**
 * Attend une connexion sur le port d'écoute et transmet chaque message
 * reçu au RequestProcessor.
 */
public class Listener implements Runnable
  {
  Thread thread;
  RequestProcessor reporter;
  int listenPort;
  boolean stdioDisabled = false;
  /**
   * True once the server socket is bound and about to accept, and false after any connection
   * failure.
   */
  boolean accepting = false;
  boolean running = true;
  boolean offLineProfiling = false;
  ServerSocket srv;
  Socket socket;
  InputStream input;
  OutputStream output;

  public Listener(ThreadGroup threadGroup,RequestProcessor report,int portNumber)
    {
    thread = new Thread(threadGroup,this);
    thread.setDaemon(true);
    thread.setPriority(Main.SPY_THREAD_PRI);
    reporter = report;
    listenPort = portNumber;
    }

  protected OutputStream output()
    {
    return output;
    }
  public void stopRunning()
    {
    // Closing the sockets makes a blocked accept or read in run() throw, which lets the loop
    // notice that running is false.
    running = false;
    if(srv != null)
      {
      try { srv.close(); } catch(IOException e) {}
      srv = null;
      }
    if(socket != null)
      {
      try { socket.close(); } catch(IOException e) {}
      socket = null;
      }
    if(input != null)
      {
      try { input.close(); } catch(IOException e) {}
      input = null;
      }
    if(output != null)
      {
      try { output.close(); } catch(IOException e) {}
      output = null;
      }
    }
  public boolean accepting()
    {
    return accepting;
    }

  public int portNumber()
    {
    return listenPort;
    }
  public void setShouldDisableStdio(boolean b)
    {
    stdioDisabled = b;
    }
  public void start()
    {
    synchronized(this)
      {
      // The thread starts while this lock is held, so run()'s notify cannot fire until wait()
      // below releases the lock, and the signal is never missed.
      thread.start();
      while(true)
	{
	try
	  {
	  this.wait();
	  break;
	  }
	catch(InterruptedException e) {}
	}
      }
    }
  public void run()
    {
    // A status of 0 means there is no connection and one must be (re)opened; 1 means connected and
    // reading messages.
    int status = 0;
    synchronized(this) { notify(); }
    while(running)
      {
      if(status == 0)
	{
	// (Re)initialise le socket et les streams
	if(socket != null)
	  {
	  try { socket.close(); } catch(IOException e) {}
	  socket = null;
	  }
	if(input != null)
	  {
	  try { input.close();} catch(IOException e) {}
	  input = null;
	  }
	if(output != null)
	  {
	  try { output.close(); } catch(IOException e) {}
	  output = null;
	  }
	try {
	  // srv is kept across reconnections, so each new client is accepted on the same port.
	  if(srv == null)
	    srv = new ServerSocket(listenPort);
	  // When the listen port is 0, this records the port the system actually assigned, so
	  // portNumber() reports it.
	  listenPort = srv.getLocalPort();
	  accepting = true;
	  socket = srv.accept();
	  input = new BufferedInputStream(socket.getInputStream());
	  output = new BufferedOutputStream(socket.getOutputStream());
	  status = 1;
	  if(stdioDisabled)
	    redirectOutput(output);
	  }
	catch(BindException e)
	  {
	  System.err.println("The port "+listenPort+" is already used, the audit system cannot start.");
	  status = 0;
	  accepting = false;
	  if(!offLineProfiling)
	    {
	    Main.exitNow();
	    }
	  // In offline profiling there is no exit, so the loop retries the bind and accept.
	  continue;
	  }
	catch(IOException e)
	  {
	  System.err.println("An exception was thrown while connceting:\n"+e);
	  status = 0;
	  accepting = false;
	  if(!offLineProfiling)
	    {
	    Main.exitNow();
	    }
	  continue;
	  }
	}
      else
	{
	Message msg = null;
	try {
	  msg = Message.messageFromStream(input);
	  reporter.processRequest(new ReporterRequest(output,msg));
	  }
	catch(Throwable e)
	  {
	  // Resetting to 0 makes the next pass close this client and wait for a new one.
	  status = 0;
	  accepting = false;
	  if(!offLineProfiling)
	    {
	    running = false;
	    reporter.stop();
	    }
	  }
	}
      }
    // Ferme et nullifie les files descriptor
    if(socket != null)
      {
      try { socket.close(); } catch(IOException e) {}
      socket = null;
      }
    if(input != null)
      {
      try { input.close();} catch(IOException e) {}
      input = null;
      }
    if(output != null)
      {
      try { output.close(); } catch(IOException e) {}
      output = null;
      }
    // Redémarre l'écoute en mode offline
    if(offLineProfiling && running)
      {
      System.out.println("Restarting listener...");
      run();
      }
    }

  /**
   * Flushes and captures any text already held in Main's stdout and stderr buffers. It then
   * installs PrintStreams over TransfertStream wrappers of the socket output (false for stdout,
   * true for stderr) and reprints the captured text, so it reaches the client.
   */
  void redirectOutput(OutputStream out)
    {
    TransfertStream stdout = new TransfertStream(false,out);
    TransfertStream stderr = new TransfertStream(true,out);
    Service serv = Service.defaultService();
    // Récupère le contenu déjà émis dans les buffers de Main afin de
    // le réémettre après la redirection.
    String text_out = null;
    String text_err = null;
    ByteArrayOutputStream temp;
    System.out.flush();
    temp = Main.outputBuffer();
    if(temp != null && temp.size() > 0)
      text_out = temp.toString();
    System.err.flush();
    temp = Main.errorBuffer();
    if(temp != null && temp.size() > 0)
      text_err = temp.toString();
    serv.redirectStdoutAndStderr(new PrintStream(stdout),
				 new PrintStream(stderr));
    if(text_out != null)
      System.out.println(text_out);
    if(text_err != null)
      System.err.println(text_err);
    }

  void setOffLineProfiling(boolean b)
    {
    offLineProfiling = b;
    }
  }
