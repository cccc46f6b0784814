/*
 * Runs one garbage collection on its own daemon thread, so the caller need not wait for it. run()
 * turns GC on in Main and calls Main.runGC() if Main.canRunGC() allows it, otherwise calls
 * System.runFinalization() and System.gc(). isRunning() reads the flag under the same lock.
 */
package intuitive.audit;

//------------------------------------------------------------------------
/**
 * Créé un thread distinct dans lequel le GC est déclenché.
 */
public class GCTrigger implements Runnable
  {
  Thread thread;
  static ThreadGroup threadGroup = null;
  boolean isRunning = false;

  static
    {
    threadGroup = new ThreadGroup("Main GC Trigger");
    threadGroup.setDaemon(false);
    }
  public void start()
    {
    thread = new Thread(threadGroup,this);
    thread.setDaemon(true);
    thread.setPriority(Thread.NORM_PRIORITY);
    thread.start();
    Thread.yield();
    }

  public void run()
    {
    boolean bg = Main.isGCEnabled();
    synchronized(this)
      {
      isRunning = true;
      }
    Main.setGCEnabled(true);
    if(Main.canRunGC())
      Main.runGC();
    else
      {
      System.runFinalization();
      System.gc();
      }
    synchronized(this)
      {
      isRunning = false;
      }
    // If GC was off before run() began and is still on, it is switched back off.
    if(!bg && Main.isGCEnabled())
      Main.setGCEnabled(false);
    }
  public synchronized boolean isRunning()
    {
    return isRunning;
    }
  }
