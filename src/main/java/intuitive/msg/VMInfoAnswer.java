/*
 * Reports virtual machine figures as eight ints: total and free memory, active and total thread
 * counts, class count and three GC values. Each field is written and read under a short key, and
 * init lets an existing answer be refilled with new figures before it is encoded again.
 */
package intuitive.msg;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;

public class VMInfoAnswer extends Message {
    int totalMemory;
    int freeMemory;
    int activeThreadCount;
    int threadCount;
    int classCount;
    int GCTime;
    int GCGeneration;
    int GCLoadFactor;

    /**
     * Passes 1022 to Message; no fields are set until init or decode runs.
     */
    public VMInfoAnswer() {
        super(1022);
    }

    /**
     * Calls this() first so the Message part is set up, then fills the fields through init.
     */
    public VMInfoAnswer(int totalMemory, int freeMemory, int classCount, int activeThreadCount, int threadCount,
                        int GCTime, int GCGeneration, int GCLoadFactor) {
        this();
        init(totalMemory, freeMemory, classCount, activeThreadCount, threadCount, GCTime, GCGeneration, GCLoadFactor);
    }

    /**
     * Parameters arrive as totalMemory, freeMemory, classCount, activeThreadCount, threadCount,
     * which is not the order the fields are stored or encoded in; a call that follows the encode
     * order would put the active thread count into classCount.
     */
    public void init(int totalMemory, int freeMemory, int classCount, int activeThreadCount, int threadCount,
                     int GCTime, int GCGeneration, int GCLoadFactor) {
        this.totalMemory = totalMemory;
        this.freeMemory = freeMemory;
        this.activeThreadCount = activeThreadCount;
        this.threadCount = threadCount;
        this.classCount = classCount;
        this.GCTime = GCTime;
        this.GCGeneration = GCGeneration;
        this.GCLoadFactor = GCLoadFactor;
    }

    public int totalMemory() {
        return totalMemory;
    }

    public int freeMemory() {
        return freeMemory;
    }

    public int activeThreadCount() {
        return activeThreadCount;
    }

    public int threadCount() {
        return threadCount;
    }

    public int classCount() {
        return classCount;
    }

    public int GCTime() {
        return GCTime;
    }

    public int GCGeneration() {
        return GCGeneration;
    }

    public int GCLoadFactor() {
        return GCLoadFactor;
    }

    public void describeClassInfo(ClassInfo info) {
        super.describeClassInfo(info);
        info.addClass("intuitive.msg.VMInfoAnswer", 1);
        info.addField("tm", (byte) 8);
        info.addField("fm", (byte) 8);
        info.addField("atc", (byte) 8);
        info.addField("tc", (byte) 8);
        info.addField("cc", (byte) 8);
        info.addField("gcti", (byte) 8);
        info.addField("gcge", (byte) 8);
        info.addField("gclf", (byte) 8);
    }

    /**
     * Keys must match describeClassInfo and decode exactly; the order here and in decode is the
     * same, tm through gclf.
     */
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeInt("tm", totalMemory);
        encoder.encodeInt("fm", freeMemory);
        encoder.encodeInt("atc", activeThreadCount);
        encoder.encodeInt("tc", threadCount);
        encoder.encodeInt("cc", classCount);
        encoder.encodeInt("gcti", GCTime);
        encoder.encodeInt("gcge", GCGeneration);
        encoder.encodeInt("gclf", GCLoadFactor);
    }

    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        // Every field is read unconditionally, matching encode, which always writes all eight.
        totalMemory = decoder.decodeInt("tm");
        freeMemory = decoder.decodeInt("fm");
        activeThreadCount = decoder.decodeInt("atc");
        threadCount = decoder.decodeInt("tc");
        classCount = decoder.decodeInt("cc");
        GCTime = decoder.decodeInt("gcti");
        GCGeneration = decoder.decodeInt("gcge");
        GCLoadFactor = decoder.decodeInt("gclf");
    }
}
