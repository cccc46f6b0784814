/*
 * Calls an AuditTimerInterface target repeatedly from a daemon thread created in a given
 * ThreadGroup. After start, run sleeps initialDelay milliseconds. It then calls the target forever
 * when counter is -1, or counter times otherwise, sleeping delay milliseconds after every call.
 * The last counted call is flagged isLast.
 */
package intuitive.audit;

class AuditTimer implements Runnable {

  private AuditTimerInterface target;

  private int delay;
  private int initialDelay;
  
  private int counter;

  private Thread thread;
  
  private ThreadGroup threadGroup;

  private Object argument;

  public AuditTimer(ThreadGroup tgroup, AuditTimerInterface target, int initialDelay, int delay, int counter, Object argument)
  {
    this.target = target;
    
    this.initialDelay = initialDelay;
    this.delay = delay;

    this.counter = counter;

    this.threadGroup = tgroup;

    this.argument = argument;
  }

  public void start()
  {
    thread = new Thread(threadGroup, this, "AuditTimer");
    // Daemon, so a timer running forever does not keep the VM alive.
    thread.setDaemon(true);
    thread.start();
  }

  public void run()
  {
    try
    {
      if (initialDelay > 0) {
        thread.currentThread().sleep(initialDelay);
      }

      if (counter == -1) {
        // Forever.
        //
        for (;;) {
          target.performAuditTimerAction(argument, false);
          thread.currentThread().sleep(delay);
        }
      }

      // With counter 3 the target sees isLast false, false, true; counter 0, or any negative other
      // than -1, makes no call.
      while (counter > 0) {
        boolean isLast = false;
        if (counter == 1) {
          isLast = true;
        }
        target.performAuditTimerAction(argument, isLast);
        counter--;
        thread.currentThread().sleep(delay);
      }
    } catch (InterruptedException e) {
      // An interrupt during any sleep ends the timer, and no further calls are made.
      System.out.println("AuditTimer exception "+e);
    }
  }
}
