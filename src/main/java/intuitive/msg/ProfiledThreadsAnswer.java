/*
 * Lists profiled threads grouped by thread group, with the total sample count, sample period and
 * profile duration. addThreadForGroup builds a Hashtable keyed by each path's toString text. Each
 * group in it is a Hashtable holding its thread list under "T" and its path under "P". Each thread
 * entry is a Hashtable with its name under "N", its index as a string under "B" and, when given,
 * path indexes under "P". threadGroups and threadsForGroup read that layout back, and encode
 * writes the whole table as one object.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class ProfiledThreadsAnswer extends Message {
    /*
     * Instance data    
     */
    Hashtable threadGroups; 
    int totalSampleCount;
    int samplePeriod;
    long profileDuration;

    /*
     * Keys
     */
    public static final String THREAD_GROUPS_KEY        = "tgk";
    public static final String TOTAL_SAMPLE_COUNT_KEY   = "tsc";
    public static final String SAMPLE_PERIOD_KEY        = "sp";
    public static final String PROFILE_DURATION_KEY     = "pd";

    /*
     * Constructors
     */
    public ProfiledThreadsAnswer() {
        super(1010);
    }

    /*
     * Set / Get methods
     */
    public void setTotalSampleCount(int total) {
        totalSampleCount = total;
    }

    public int totalSampleCount() {
        return totalSampleCount;
    }

    public void setSamplePeriod(int period) {
        samplePeriod = period;
    }

    public int samplePeriod() {
        return samplePeriod;
    }


    public void setProfileDuration(long profileDuration) {
        this.profileDuration = profileDuration;
    }

    public long profileDuration() {
        return profileDuration;
    }


    /*
     * Public Methods
     */

    public Vector threadGroups() {
        // Returns the group tables themselves, each with its "T" and "P" entries, in whatever
        // order the Hashtable gives; with no groups yet it returns a new empty Vector.
        if (threadGroups != null)
            return threadGroups.elementsVector();
        return new Vector();
    }

    /**
     * The key must be a path's toString text, as built in addThreadForGroup; a key with no group
     * gives a new empty Vector.
     */
    public Vector threadsForGroup(String key) {
        Hashtable tg = (Hashtable) threadGroups.get(key);
        if (tg != null)
            return (Vector) tg.get("T");
        return new Vector();    
    }

    public void addThreadForGroup(String threadName, Vector threadGroupPath, int index, int[] threadGroupPathIdxs) {
        // Groups are matched by this text, not by Vector identity, so two calls with equal paths
        // append to one thread list.
        String key = threadGroupPath.toString();

        if (threadGroups == null)
            threadGroups = new Hashtable();

        Vector v;
        Hashtable tg = (Hashtable) threadGroups.get(key);
        if (tg == null) {
            tg = new Hashtable();
            // Starts with room for one thread and grows as more are added.
            v = new Vector(1);
            tg.put("T", v); // threads
            // The first path seen for a key is the one stored; later calls with the same key leave
            // it in place.
            tg.put("P", threadGroupPath);  // path
            threadGroups.put(key, tg);
        } else {
            v = (Vector) tg.get("T");
        }

        Hashtable infoh = new Hashtable();
        infoh.put("N", threadName);
        // The index is stored as its decimal string, so readers must parse it; index 3 is stored
        // as "3".
        infoh.put("B", String.valueOf(index));

        // A null index array leaves the thread entry without a "P" key.
        if (threadGroupPathIdxs != null)
            infoh.put("P", threadGroupPathIdxs);

        v.addElement(infoh);
    }

    /* 
     * codable methods
     */
    public void describeClassInfo(ClassInfo ci) {
        super.describeClassInfo(ci);
        ci.addClass("intuitive.msg.ProfiledThreadsAnswer", 1);
        ci.addField(THREAD_GROUPS_KEY,      (byte) 18);
        ci.addField(TOTAL_SAMPLE_COUNT_KEY, (byte) 8);
        ci.addField(SAMPLE_PERIOD_KEY,      (byte) 8);
        ci.addField(PROFILE_DURATION_KEY,   (byte) 10);
    }
    
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeObject(THREAD_GROUPS_KEY,         threadGroups);
        encoder.encodeInt(TOTAL_SAMPLE_COUNT_KEY,       totalSampleCount);
        encoder.encodeInt(SAMPLE_PERIOD_KEY,            samplePeriod);
        encoder.encodeLong(PROFILE_DURATION_KEY,        profileDuration);
    }
    
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        threadGroups        = (Hashtable) decoder.decodeObject(THREAD_GROUPS_KEY);
        totalSampleCount    = decoder.decodeInt(TOTAL_SAMPLE_COUNT_KEY);
        samplePeriod        = decoder.decodeInt(SAMPLE_PERIOD_KEY);
        profileDuration     = decoder.decodeLong(PROFILE_DURATION_KEY);
    }

    /**
     * Prints the whole thread group table, followed by the sample count and period; the profile
     * duration is not included.
     */
    public String toString() {
        return threadGroups
            + " totalSampleCount= "
            + totalSampleCount
            + " period="
            + samplePeriod
            ;
    }
}
