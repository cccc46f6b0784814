/*
 * Configures a profiler start: profiler type, method precision, whether wait states count, a
 * sampling period, a precision value, and an optional filter with its delay. Each field has a key
 * constant used by describeClassInfo, encode and decode, and samplingPeriod is written under two
 * of them.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class StartProfilerRequest extends Message {
    int samplingPeriod;

    int profilerType;
    boolean methodPrecision;
    boolean includeWaitState;
    int precision;
    boolean filterEnabled;
    int filterDelay;

    public static final String PROF_TYPE_KEY = "ptk";
    public static final String METHOD_PREC_KEY = "mpk";
    public static final String SAMPLING_PERIOD_KEY = "spk";
    public static final String DELAY_KEY = "dk";
    public static final String PRECISION_KEY = "pk";
    public static final String INCLUDE_WAIT_KEY = "iwk";
    public static final String FILTER_ENABLED = "fek";
    public static final String FILTER_DELAY = "fdk";

    public StartProfilerRequest() {
        super(12);
    }

    /**
     * Sets only the sampling period; every other setting stays at its default of 0 or false.
     */
    public StartProfilerRequest(int samplingPeriod) {
        super(12);
        this.samplingPeriod = samplingPeriod;
    }

    /**
     * The parameter order differs from the field declarations and from the encode order, so
     * callers must pass arguments in the order listed here.
     */
    public StartProfilerRequest(int profilerType, boolean methodPrecision, boolean includeWaitState, 
                                int samplingPeriod, int precision, boolean filterEnabled, int filterDelay) {
        super(12);
        this.profilerType = profilerType;
        this.methodPrecision = methodPrecision;
        this.includeWaitState = includeWaitState;
        this.samplingPeriod = samplingPeriod;
        this.precision = precision;
        this.filterEnabled = filterEnabled;
        this.filterDelay = filterDelay;
    }

    public int profilerType() {
        return profilerType;
    }

    public boolean methodPrecision() {
        return this.methodPrecision;
    }

    public int samplingPeriod() {
        return this.samplingPeriod;
    }

    public boolean includeWaitState() {
        return this.includeWaitState;
    }

    public int precision() {
        return this.precision;
    }

    public boolean filterEnabled() {
        return this.filterEnabled;
    }

    public int filterDelay() {
        return this.filterDelay;
    }

    /**
     * Declares eight keys, the same set that encode writes and decode reads.
     */
    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.StartProfilerRequest", 1);
        info.addField(DELAY_KEY, (byte) 8);
        info.addField(PRECISION_KEY, (byte) 8);
        info.addField(INCLUDE_WAIT_KEY, (byte) 0);
        info.addField(FILTER_ENABLED, (byte) 0);
        info.addField(FILTER_DELAY, (byte) 8);
        info.addField(PROF_TYPE_KEY, (byte) 8);
        info.addField(METHOD_PREC_KEY, (byte) 0);
        info.addField(SAMPLING_PERIOD_KEY, (byte) 8);
    }

    /**
     * samplingPeriod goes out under both DELAY_KEY and SAMPLING_PERIOD_KEY, so a reader that knows
     * either key finds the period; there is no separate delay field.
     */
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt(DELAY_KEY, samplingPeriod);
        encoder.encodeInt(PRECISION_KEY, precision);
        encoder.encodeBoolean(INCLUDE_WAIT_KEY, includeWaitState);
        encoder.encodeBoolean(FILTER_ENABLED, filterEnabled);
        encoder.encodeInt(FILTER_DELAY, filterDelay);
        encoder.encodeInt(PROF_TYPE_KEY, profilerType);
        encoder.encodeBoolean(METHOD_PREC_KEY, methodPrecision);
        encoder.encodeInt(SAMPLING_PERIOD_KEY, samplingPeriod);        
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // DELAY_KEY is read into samplingPeriod first and SAMPLING_PERIOD_KEY overwrites it last,
        // so if the two differ the later one wins; for example, 10 under DELAY_KEY and 20 under
        // SAMPLING_PERIOD_KEY leaves 20.
        samplingPeriod = decoder.decodeInt(DELAY_KEY);
        precision = decoder.decodeInt(PRECISION_KEY);
        includeWaitState = decoder.decodeBoolean(INCLUDE_WAIT_KEY);
        filterEnabled = decoder.decodeBoolean(FILTER_ENABLED);
        filterDelay = decoder.decodeInt(FILTER_DELAY);
        profilerType = decoder.decodeInt(PROF_TYPE_KEY);
        methodPrecision = decoder.decodeBoolean(METHOD_PREC_KEY);
        samplingPeriod = decoder.decodeInt(SAMPLING_PERIOD_KEY);
    }
}
