/*
 * Builds the flag word for Audit.start from the applet's choices, calls it on the caller's own
 * thread, and reports success as a boolean.
 */
package intuitive.applet;

import intuitive.audit.Audit;

public class AuditStarterThread
  {
  int portNumber;
  boolean shouldDisableMemoryProfiler;
  boolean shouldEnableAuditAPI;
  boolean success = true;

  public AuditStarterThread(int portNumber, boolean shouldDisable, boolean shouldEnableAuditAPI)
    {
    this.portNumber = portNumber;
    shouldDisableMemoryProfiler = shouldDisable;
    this.shouldEnableAuditAPI = shouldEnableAuditAPI;
    }

  public boolean start()
    {
    // Resulting values: disabling the memory profiler without the audit API gives 5, neither
    // option gives 4, audit API only gives 0.
    int flags = 0;

    // bit 1: memory profiler disabled
    if (shouldDisableMemoryProfiler)
      flags |= 1;

    // bit 4: audit API disabled
    if (shouldEnableAuditAPI)
      {
      flags &= ~4;
      }
    else
      {
      flags |= 4;
      }

    // Any Throwable from Audit.start, errors included, is printed and turned into false so the
    // applet shows its failure text.
    try
      {
      Audit.start(portNumber, flags);
      success = true;
      }
    catch (Throwable e)
      {
      // Just in case...
      //
      System.err.println(String.valueOf(e));
      e.printStackTrace();
      success = false;
      }

    return success;
    }

  }
