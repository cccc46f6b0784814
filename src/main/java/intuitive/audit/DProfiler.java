/*
 * Profiler backed by native methods that sample or instrument the running VM. start and stop flip
 * the inherited isRunning flag under the object's lock before calling the native start and stop,
 * and stop keeps the returned duration. Thread groups and threads are exchanged with native code
 * as int ids. The query methods wrap these ids in Integer objects inside Vectors and unwrap them
 * when callers pass them back. Group paths cross the boundary as '~'-joined strings, and
 * dumpSnapshot archives this object's settings into an AuditOutputStream.
 */
package intuitive.audit;

import intuitive.msg.MethodAnswer;
import intuitive.msg.PNodeChildrenAnswer;
import intuitive.msg.ProfileAnswer;

import java.io.IOException;

import netscape.util.Archive;
import netscape.util.Archiver;
import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Vector;

public class DProfiler extends Profiler implements Codable
  {
  int           profilerType;   // SAMPLER, INSTRUMENTATION
  /**
   * Value returned by stopCPUProfiler, or 0 until the first stop.
   */
  long          duration;
  int           precision;    // PROFILE_MILLISECONDS or PROFILE_MICROSECONDS
  boolean       includesWaitState;
  boolean       filterEnabled;
  boolean       methodPrecision;
  int           filterDelay;

  public DProfiler()
    {
    super();
    }

  /**
   * The group argument is not stored, so this behaves like the no-argument constructor.
   */
  public DProfiler(ThreadGroup tgroup)
    {
    super();
    }

  public void setProfilerType(int type)
    {
    profilerType = type;
    }

  public void setMethodPrecision(boolean val)
    {
    methodPrecision = val;
    }

  public void setIncludesWaitState(boolean val)
    {
    includesWaitState = val;
    }

  public void setPrecision(int prec)
    {
    precision = prec;
    }

  public void setFilterEnabled(boolean val)
    {
    filterEnabled = val;
    }

  public void setFilterDelay(int delay)
    {
    filterDelay = delay;
    }

  public void start()
    {
    synchronized (this)
      {
      isRunning = true;
      }
    // The flag is set first, so isRunning reports true while the native profiler starts.
    startCPUProfiler();
    }

  public void stop()
    {
    synchronized (this)
      {
      isRunning = false;
      }
    // The native stop's int result is widened to long and kept for profileDuration and the
    // archive.
    duration = stopCPUProfiler();
    }

  public boolean isRunning()
    {
    return isRunning;
    }

  public int totalSampleCount()
    {
    return totalSampleCount0();
    }

  /**
   * Reports the period held by native code, not any Java field.
   */
  public long delay()
    {
    return samplingPeriod0();
    }

  public long profileDuration()
    {
    return duration;
    }

  public Vector threadGroups()
    {
    // Native ids are wrapped as Integer; threads, descriptionForGroup and the per-thread methods
    // expect these Integer objects back and cast them.
    int[] rawnums = getThreadGroups();
    Vector ht = new Vector();
    for (int i = 0, len = rawnums.length; i < len; i++)
      {
      ht.addElement(new Integer(rawnums[i]));
      }
    return ht;
    }

  /**
   * Splits on each separator without trimming: "main~sys~" yields main and sys with no empty last
   * element, "a~~b" yields a, an empty string and b, and "" yields an empty Vector.
   */
  static Vector componentsSeparatedBy(String str, char separatorChar)
    {
    Vector vec = new Vector();
    int len = str.length();
    int start = 0;
    int idx;

    while (start < len)
      {
      idx = str.indexOf(separatorChar, start);
      if (idx == -1)
        {
        vec.addElement(str.substring(start));
        break;
        }
      vec.addElement(str.substring(start, idx));
      // Trace for "main~sys~": idx 4 gives main and start 5, then idx 8 gives sys and start 9,
      // which equals the length and ends the loop.
      start = idx+1;
      }
    return vec;
    }

  public Vector descriptionForGroup(Object group)
    {
    // A group that is not an Integer throws ClassCastException here.
    String path = getPathForThreadGroup(((Integer)group).intValue());
    return componentsSeparatedBy(path, '~');
    }

  public Vector threads(Object group)
    {
    int[] rawnums = getThreads(((Integer)group).intValue());
    Vector ht = new Vector();
    for (int i = 0, len = rawnums.length; i < len; i++)
      {
      ht.addElement(new Integer(rawnums[i]));
      }
    return ht;
    }

  /**
   * The group is not used, because the native call needs only the thread id.
   */
  public int busyCoefForThread(Object thread, Object group)
    {
    return busyCoefForThread0(((Integer)thread).intValue());
    }

  public String getNameForThread(Object thread)
    {
    return getThreadName(((Integer)thread).intValue());
    }

  public int[] usagePatternForThread(Object thread, Object group)
    {
    return usagePatternForThread0(((Integer)thread).intValue());
    }

  public void fillProfileAnswer(ProfileAnswer answer,
                                Vector groupPath, String threadName,
                                boolean detailed, boolean methodOnly)
    {
    // Inverse of descriptionForGroup: main and sys join to "main~sys", with no separator after the
    // last element.
    StringBuffer buf = new StringBuffer();
    int count = groupPath.count();
    for (int i=0; i<count; i++)
      {
      buf.append(groupPath.elementAt(i));
      if (i < count-1)
        {
        buf.append("~");
        }
      }
    fillProfileAnswer0(answer, buf.toString(), threadName, detailed, methodOnly);
    }

  public void setProcessPaused(boolean val)
    {
    // The base state is updated before the native pause is applied.
    super.setProcessPaused(val);
    setProcessPaused0(val);
    }

  public int threadCount()
    {
    return threadCount0();
    }

  public int activeThreadCount()
    {
    return activeThreadCount0();
    }

  public void dumpSnapshot()
    {
    AuditOutputStream out = new AuditOutputStream();
    Archive archive = new Archive();
    Archiver archiver;

    try
      {
      archiver = new Archiver(archive);
      // Archiver calls describeClassInfo and encode on this object, so the archive holds the
      // fields listed there.
      archiver.archiveRootObject(this);
      // Coding and I/O errors are printed and swallowed, so the caller gets no sign of failure.
      archive.write(out);
      }
    catch (CodingException e)
      {
      System.err.println(String.valueOf(e));
      }
    catch (IOException e)
      {
      System.err.println(String.valueOf(e));
      }
    }

  // Field type codes: 0 = boolean, 8 = int, 10 = long.
  public void describeClassInfo(ClassInfo info)
    {
    // Version 1; keys and type codes must stay in step with encode and decode.
    info.addClass("intuitive.audit.DProfiler", 1);
    info.addField("t", (byte) 8);
    info.addField("d", (byte) 10);
    info.addField("p", (byte) 8);
    info.addField("w", (byte) 0);
    info.addField("f", (byte) 0);
    info.addField("m", (byte) 0);
    info.addField("fd", (byte) 8);

    }

  public void encode(Encoder encoder) throws CodingException
    {
    encoder.encodeInt("t", profilerType);
    encoder.encodeLong("d", duration);
    encoder.encodeInt("p", precision);
    encoder.encodeBoolean("w", includesWaitState);
    encoder.encodeBoolean("f", filterEnabled);
    encoder.encodeBoolean("m", methodPrecision);
    encoder.encodeInt("fd", filterDelay);
    }

  public void decode(Decoder decoder) throws CodingException
    {
    profilerType = decoder.decodeInt("t");
    duration = decoder.decodeLong("d");
    precision = decoder.decodeInt("p");
    includesWaitState = decoder.decodeBoolean("w");
    filterEnabled = decoder.decodeBoolean("f");
    methodPrecision = decoder.decodeBoolean("m");
    filterDelay = decoder.decodeInt("fd");
    }

  public void finishDecoding() throws CodingException
    {
    }
  
  /**
   * Native entry points; thread and group ids are the ints returned by getThreadGroups and
   * getThreads.
   */
  native void processMethodAnswer(MethodAnswer ma);
  native void processPNodeChildrenAnswer(PNodeChildrenAnswer pnca,
                                           int[] lineNumbers);

  native void fillProfileAnswer0(ProfileAnswer answer,
      String groupPath, String threadName, boolean detailed, boolean methodOnly);

  native void startCPUProfiler();
  native int stopCPUProfiler();
  native int[] getThreadGroups();
  native int[] getThreads(int tgid);
  native String getPathForThreadGroup(int tgid);
  native String getThreadName(int tid);
  native int busyCoefForThread0(int tid);
  native int[] usagePatternForThread0(int tid);
  native int totalSampleCount0();
  native int samplingPeriod0();
  native void setProcessPaused0(boolean val);
  native int threadCount0();
  native int activeThreadCount0();

  }
