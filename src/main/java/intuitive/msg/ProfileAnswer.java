/*
 * Carries a finished profile back in a message. Its parts are a call tree rooted at a PNode,
 * settings such as precision, sampling period and profiler type, and three arrays of method ids,
 * invocation counts and inner times. encode writes the base Message fields first, then each own
 * field by key, skipping the tree and the arrays when they are null; decode reads the same keys
 * back. Only profileDuration and tree have setters here; the other fields get their values from
 * decode.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class ProfileAnswer extends Message {
    int profilerType;
    int samplingPeriod;
    boolean methodPrecision;
    long profileDuration;
    int precision;
    boolean includesWaitState;
    PNode tree;
    /**
     * These three arrays are encoded and decoded one by one; nothing here checks their lengths
     * against each other.
     */
    int methodIDS[];
    int invocationCounts[];
    long innerTimes[];

    /**
     * Keys
     */ 
    public static final String PROFILER_TYPE_KEY        = "ptk";
    public static final String SAMPLING_PERIOD_KEY      = "spk";
    public static final String METHOD_PREC_KEY          = "mpk";
    public static final String PROFILE_DURATION_KEY     = "pdk";
    public static final String TREE_KEY                 = "tk";
    public static final String PRECISION_KEY            = "pk";
    public static final String INCLUDES_WAIT_STATE_KEY  = "iwsk";
    public static final String METHOD_IDS_KEY           = "midks";
    public static final String INVOCATION_COUNTS_KEY    = "ick";
    public static final String INNER_TIMES_KEY          = "itk";

    public ProfileAnswer() {
        super(1019);
    }

    public int getProfilerType() {
        return profilerType;
    }

    public int getSamplingPeriod() {
        return samplingPeriod;
    }

    public boolean isMethodPrecision() {
        return methodPrecision;
    }

    public int[] getMethodIDS() {
        return methodIDS;
    }

    public int[] getInvocationCounts() {
        return invocationCounts;
    }

    public long[] getInnerTimes() {
        return innerTimes;
    }

    public boolean includesWaitState() {
        return includesWaitState;
    }

    public int precision() {
        return precision;
    }

    public void setProfileDuration(long profileDuration) {
        this.profileDuration = profileDuration;
    }

    public long profileDuration() {
        return profileDuration;
    }

    public void setTree(PNode tree) {
        this.tree = tree;
    }

    /**
     * Never returns null. When no tree was set or decoded, it creates a node with an empty label
     * and keeps it, so later calls and a later encode see that same node.
     */
    public PNode tree() {
        if (tree == null)
            tree = new PNode("");
        return tree;
    }

    /**
     * codable protocol
     */
    public void describeClassInfo(ClassInfo ci) {
        // The base class describes its fields first, in the same order in which encode and decode
        // call super.
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.ProfileAnswer", 1);
        ci.addField(PROFILE_DURATION_KEY, (byte) 10);
        ci.addField(TREE_KEY, (byte) 18);
        ci.addField(PRECISION_KEY, (byte) 8);
        ci.addField(INCLUDES_WAIT_STATE_KEY, (byte) 0);
        ci.addField(METHOD_IDS_KEY, (byte) 9);
        ci.addField(INVOCATION_COUNTS_KEY, (byte) 9);
        ci.addField(INNER_TIMES_KEY, (byte) 11);
        ci.addField(PROFILER_TYPE_KEY, (byte) 8);
        ci.addField(SAMPLING_PERIOD_KEY, (byte) 8);
        ci.addField(METHOD_PREC_KEY, (byte) 0);
    }
    
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeLong(PROFILE_DURATION_KEY, profileDuration);
        // A null tree skips its key; on the receiving side tree() still supplies a node if decode
        // leaves the field null.
        if (tree != null)
            encoder.encodeObject(TREE_KEY, tree);
        encoder.encodeInt(PRECISION_KEY, precision);

        encoder.encodeBoolean(INCLUDES_WAIT_STATE_KEY, includesWaitState);

        // Each array is written whole, from index 0 to its length, and only when non-null.
        if (methodIDS != null)
            encoder.encodeIntArray(METHOD_IDS_KEY, methodIDS, 0, methodIDS.length);
        if (invocationCounts != null)
            encoder.encodeIntArray(INVOCATION_COUNTS_KEY, invocationCounts, 0, invocationCounts.length);
        if (innerTimes != null)
            encoder.encodeLongArray(INNER_TIMES_KEY, innerTimes, 0, innerTimes.length);

        encoder.encodeInt(PROFILER_TYPE_KEY, profilerType);
        encoder.encodeInt(SAMPLING_PERIOD_KEY, samplingPeriod);
        encoder.encodeBoolean(METHOD_PREC_KEY, methodPrecision);
    }

    /**
     * Reads the keys in a different order from encode; lookups are by key, so the order does not
     * need to match.
     */
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        profileDuration     = decoder.decodeLong(PROFILE_DURATION_KEY);
        tree                = (PNode) decoder.decodeObject(TREE_KEY);
        precision           = decoder.decodeInt(PRECISION_KEY);
        
        includesWaitState   = decoder.decodeBoolean(INCLUDES_WAIT_STATE_KEY);
        methodIDS           = decoder.decodeIntArray(METHOD_IDS_KEY); 		
        invocationCounts    = decoder.decodeIntArray(INVOCATION_COUNTS_KEY); 	
        innerTimes          = decoder.decodeLongArray(INNER_TIMES_KEY);	 		
        profilerType        = decoder.decodeInt(PROFILER_TYPE_KEY);
        samplingPeriod      = decoder.decodeInt(SAMPLING_PERIOD_KEY);
        methodPrecision     = decoder.decodeBoolean(METHOD_PREC_KEY);
    }

    /**
     * Nothing is left to resolve after decode, so this does no work.
     */
    public void finishDecoding() throws CodingException {
    }
}
