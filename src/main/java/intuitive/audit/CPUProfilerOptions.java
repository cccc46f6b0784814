/*
 * Holds the CPU profiler settings: sampler or instrumentation mode, display precision, sampling
 * period, whether wait time counts, timing precision and a delay filter. An instance starts either
 * with defaults or from a Hashtable mapping String option names to String values. That Hashtable
 * is parsed and clamped, and unknown names are reported. describeClassInfo, encode and decode let
 * the archiving library store and restore the same seven fields under short keys. toString
 * summarizes the settings that apply to the current type.
 */
package intuitive.audit;

import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Enumeration;
import netscape.util.Hashtable;

public class CPUProfilerOptions implements Codable {
  public static final int SAMPLER = 0;
  public static final int INSTRUMENTATION = 1;

  public static final int PROFILE_MILLISECONDS = 0;
  public static final int PROFILE_MICROSECONDS = 1;

  /**
   * Sampling periods parsed from options are kept between 1 and 1000, and 50 is used when the
   * value does not parse.
   */
  public static final int DEFAULT_SAMPLING_PERIOD = 50;
  public static final int DEFAULT_FILTER_DELAY = 100;
  
  int  type = SAMPLER;
  boolean methodPrecision = true;
  int  samplingPeriod = DEFAULT_SAMPLING_PERIOD;
  boolean  includeWaitState = true;
  int  precision = PROFILE_MILLISECONDS;
  boolean filterEnabled = false;
  int  filterDelay = DEFAULT_FILTER_DELAY;

  /**
   * Repeats the field initializers; precision, filterEnabled and filterDelay keep their declared
   * defaults (milliseconds, off, 100).
   */
  public  CPUProfilerOptions() 
  {
    this.type = SAMPLER;
    this.methodPrecision = true;
    this.samplingPeriod = DEFAULT_SAMPLING_PERIOD;
    this.includeWaitState = true;
  }

  public  CPUProfilerOptions(Hashtable opts) 
  {
    Enumeration keys;
    boolean error = false;
    boolean displayUsage = false;
    
    // Keys are matched exactly after trimming and values mostly by prefix, so "instrumentation"
    // and "instr" both select INSTRUMENTATION.
    for (keys = opts.keys(); keys.hasMoreElements(); /* void */) {
      Object key = keys.nextElement();
      // Processing stops at the first key or value that is not a String, and options applied
      // before it are kept.
      if (! (key instanceof String)) {
        error = true;
        break;
      }
      Object val = opts.get(key);
      if (! (val instanceof String)) {
        error = true;
        break;
      }
      String stringKey = ((String)key).trim();
      String stringVal = ((String)val).trim();
      if (stringKey.equals("type")) {
        if (stringVal.startsWith("instr")) {
          type = INSTRUMENTATION;
        } else {
          type = SAMPLER;
        }        
      } else if (stringKey.equals("displayPrecision")) {
        if (stringVal.startsWith("method")) {
          methodPrecision = true;
        } else {
          methodPrecision = false;
        }        
      } else if (stringKey.equals("samplingPeriod")) {
        // An unparsable value becomes -1 so it shares the default branch; a literal "-1" also
        // gives 50, "0" gives 1 and "5000" gives 1000.
        try {
          samplingPeriod = Integer.parseInt(stringVal);
        } catch (NumberFormatException e) {
          samplingPeriod = -1;
        }
        if (samplingPeriod == -1) {
          samplingPeriod = DEFAULT_SAMPLING_PERIOD;
        } else if (samplingPeriod < 1) {
          samplingPeriod = 1;
        } else if (samplingPeriod > 1000) {
          samplingPeriod = 1000;
        }        
      } else if (stringKey.equals("onlyCPU")) {
        // Only a value beginning with lowercase "t" turns wait time off; "True" or "yes" leave it
        // on.
        if (stringVal.startsWith("t")) {
          includeWaitState = false;
        } else {
          includeWaitState = true;
        }        
      } else if (stringKey.equals("precision")) {
        if (stringVal.startsWith("micro")) {
          precision = PROFILE_MICROSECONDS;
        } else {
          precision = PROFILE_MILLISECONDS;
        }
      } else if (stringKey.equals("filterEnabled")) {
        if (stringVal.startsWith("t")) {
          filterEnabled = true;
        } else {
          filterEnabled = false;
        }
      } else if (stringKey.equals("filterDelay")) {
        // Giving a delay turns the filter on. If filterEnabled is also given, the final state
        // depends on the order in which the Hashtable yields the keys.
        filterEnabled = true;
        try {
          filterDelay = Integer.parseInt(stringVal);
        } catch (NumberFormatException e) {
          filterDelay = -1;
        }
        // Unparsable or negative delays become 0.
        if (filterDelay < 0) {
          filterDelay = 0;
        }
      } else {
        // Each unknown name gets its own warning, and the usage text is printed once after the
        // loop.
        displayUsage = true;
        System.out.println("Warning: "+key+" is not a valid CPU profiler option (ignored).");
      }
    }
    if (displayUsage) {
      System.out.println("CPU profiler options are:\n"+
                         "\ttype=[sampler,instrumentation]\n"+
                         "\tdisplayPrecision=[method,line]\n"+
                         "\tsamplingPeriod=[1...1000]\n"+
                         "\tonlyCPU=[true,false]\n"+
                         "\tprecision=[micro,milli]\n"+
                         "\tfilterEnabled=[true,false]\n"+
                         "\tfilterDelay=[0...10000]\n");                         
    }
  }

  public String toString() {
    String result = "profiler type = ";
    // Only the fields relevant to the type are listed; a type other than the two constants yields
    // just the prefix.
    switch (type) {
    case SAMPLER:
      result += "sampler\n"+
        "Sampling period = "+samplingPeriod+"\n"+
          "Display precision = ";
      if (methodPrecision) {
        result += "method\n"; 
      } else {
        result += "line\n";
      }
      if (! includeWaitState) {
        result += "Only record CPU usage"; 
      }
      break;
    case INSTRUMENTATION:
      result += "instrumentation\nPrecision = ";
      if (precision == PROFILE_MICROSECONDS) {
        result += "microseconds";
      } else {
        result += "milliseconds";
      }
      if (filterEnabled) {
        result += "\nFilter enabled, delay="+filterDelay;
      } else {
        result += "\nFilter disabled";
      }
      if (! includeWaitState) {
        result += "\nOnly record CPU usage"; 
      }
      break;
    }
    return result;
  }

  /**
   * Setters store values unchecked, bypassing the clamping done by the Hashtable constructor.
   */
  public void setType(int arg) {
    type = arg;
  }

  public int type() {
    return type;
  }
  
  public void setMethodPrecision(boolean arg) {
    methodPrecision = arg;
  }

  public boolean methodPrecision() {
    return methodPrecision;
  }

  public void setSamplingPeriod(int arg) {
    samplingPeriod = arg;
  }

  public int samplingPeriod() {
    return samplingPeriod;
  }

  public void setIncludeWaitState(boolean arg) {
    includeWaitState = arg;
  }

  public boolean includeWaitState() {
    return includeWaitState;
  }

  public void setPrecision(int arg) {
    precision = arg;
  }

  public int precision() {
    return precision;
  }

  public void setFilterEnabled(boolean arg) {
    filterEnabled = arg;
  }

  public boolean filterEnabled() {
    return filterEnabled;
  }

  public void setFilterDelay(int arg) {
    filterDelay = arg;
  }

  public int filterDelay() {
    return filterDelay;
  }

  /**
   * Short archive keys shared by describeClassInfo, encode and decode; renaming one means decode
   * no longer finds values stored under the old name.
   */
  public static final String TYPE_KEY = "t";
  public static final String METHOD_PRECISION_KEY = "mp";
  public static final String SAMPLING_PERIOD_KEY = "sp";
  public static final String INCLUDE_WAIT_STATE_KEY = "iws";
  public static final String PRECISION_KEY = "p";
  public static final String FILTER_ENABLED_KEY = "fe";
  public static final String FILTER_DELAY_KEY = "fd";

  // Field type codes: 0 = boolean, 8 = int.
  public void describeClassInfo(ClassInfo info) {
    // Declares version 1 and one entry per encoded field; each key and type code here must match
    // what encode writes and decode reads.
    info.addClass("intuitive.audit.CPUProfilerOptions", 1);
    info.addField(TYPE_KEY, (byte) 8);
    info.addField(METHOD_PRECISION_KEY, (byte) 0);
    info.addField(SAMPLING_PERIOD_KEY, (byte) 8);
    info.addField(INCLUDE_WAIT_STATE_KEY, (byte) 0);
    info.addField(PRECISION_KEY, (byte) 8);
    info.addField(FILTER_ENABLED_KEY, (byte) 0);
    info.addField(FILTER_DELAY_KEY, (byte) 8);
  }

  public void encode(Encoder encoder) throws CodingException {
    encoder.encodeInt(TYPE_KEY, type);
    encoder.encodeBoolean(METHOD_PRECISION_KEY, methodPrecision);
    encoder.encodeInt(SAMPLING_PERIOD_KEY, samplingPeriod);
    encoder.encodeBoolean(INCLUDE_WAIT_STATE_KEY, includeWaitState);
    encoder.encodeInt(PRECISION_KEY, precision);
    encoder.encodeBoolean(FILTER_ENABLED_KEY, filterEnabled);
    encoder.encodeInt(FILTER_DELAY_KEY, filterDelay);
  }

  /**
   * Reads the same key set encode writes and overwrites every field, including the constructor
   * defaults.
   */
  public void decode(Decoder decoder) throws CodingException {
    type = decoder.decodeInt(TYPE_KEY);
    methodPrecision = decoder.decodeBoolean(METHOD_PRECISION_KEY);
    samplingPeriod = decoder.decodeInt(SAMPLING_PERIOD_KEY);
    includeWaitState = decoder.decodeBoolean(INCLUDE_WAIT_STATE_KEY);
    precision = decoder.decodeInt(PRECISION_KEY);
    filterEnabled = decoder.decodeBoolean(FILTER_ENABLED_KEY);
    filterDelay = decoder.decodeInt(FILTER_DELAY_KEY);
  }

  /**
   * Nothing to resolve after decoding, since all fields are primitives.
   */
  public void finishDecoding() throws CodingException {
  }
}
