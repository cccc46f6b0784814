/*
 * Bundles status values into one message: pause and snapshot flags, CPU profiler flags and
 * version, a class-not-found string, an optional signature table, an optional options object and a
 * machine id. The full constructor sets every field except programExited and signature, and it
 * always sets supportsHeapDump to true. setSignature and setSupportsHeapDump adjust those two
 * afterwards. describeClassInfo, encode and decode list the same twelve keys in the same order.
 * encode leaves out the class-not-found string, the signature and the options when they are null.
 */
package intuitive.msg;

import intuitive.audit.CPUProfilerOptions;

import netscape.util.ClassInfo;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Hashtable;

public class HiThereAnswer extends Message {
    /**
     * This constructor leaves every field at its default, so supportsHeapDump is false here,
     * unlike after the full constructor.
     */
    public HiThereAnswer() {
        super(1012);
    }
    public HiThereAnswer(boolean isPaused, 
                         boolean memoryProfilerDisabled,
                         boolean mainClassFound, 
                         String classNotFoundError,
                         int CPUProfilerVersion,
                         boolean reducedRefGraphSupported,
                         boolean isSnapshot,
                         boolean CPUProfStarted,
                         CPUProfilerOptions CPUProfOptions,
                         String machineID) 
    {
        super(1012);
        this.isPaused = isPaused;
        this.memoryProfilerDisabled = memoryProfilerDisabled;
        this.mainClassFound = mainClassFound;
        // May be null; in that case encode writes nothing under ERROR.
        this.classNotFoundError = classNotFoundError;
        this.CPUProfilerVersion = CPUProfilerVersion;
        this.reducedRefGraphSupported = reducedRefGraphSupported;
        this.isSnapshot = isSnapshot;
        this.CPUProfStarted = CPUProfStarted;
        this.CPUProfOptions = CPUProfOptions;

        // Set to true whatever the arguments are; only setSupportsHeapDump can change it before
        // encode.
        this.supportsHeapDump = true;
        this.machineID = machineID;
    }
    boolean isPaused;
    boolean memoryProfilerDisabled; 
    boolean CPUProfStarted;
    boolean programExited;
    boolean mainClassFound;
    String classNotFoundError;
    int CPUProfilerVersion;
    boolean reducedRefGraphSupported;
    boolean isSnapshot;
    Hashtable signature;
    boolean supportsHeapDump;
    CPUProfilerOptions CPUProfOptions;
    String machineID;

    /**
     * Overrides the true set by the full constructor, and is the public way to report false.
     */
    public void setSupportsHeapDump(boolean shd) {
        supportsHeapDump = shd;
    }

    public boolean supportsHeapDump() {
        return supportsHeapDump;
    }

    /**
     * Both constructors leave signature null, so it is encoded only after this setter has supplied
     * a table.
     */
    public void setSignature(Hashtable signature) {
        this.signature = signature;
    }

    public Hashtable signature() {
        return signature;
    }

    public int CPUProfilerVersion() {
        return CPUProfilerVersion;
    }

    public boolean isPaused() {
        return isPaused;
    }
    public boolean memoryProfilerDisabled() {
        return memoryProfilerDisabled;
    }
    public boolean mainClassFound() {
        return mainClassFound;
    }
    public String classNotFoundError() {
        return classNotFoundError;
    }
    public boolean supportsReducedReferenceGraph() {
        return reducedRefGraphSupported;
    }
    public boolean isSnapshot() {
        return isSnapshot;
    }
    public boolean isCPUProfilerStarted() {
        return CPUProfStarted;
    }
    public CPUProfilerOptions CPUProfilerOptions() {
        return CPUProfOptions;
    }
    public String machineID() {
        return machineID;
    }
    /**
     * Each key declared here is the same constant that encode writes and decode reads. A new field
     * needs a key constant plus matching lines in all three methods.
     */
    public void describeClassInfo(ClassInfo ds) {
        super.describeClassInfo(ds);
        ds.addClass("intuitive.msg.HiThereAnswer", 1);
        ds.addField(IS_PAUSED_KEY, (byte) 0);    
        ds.addField(MEM_PROF_DISABLED, (byte) 0);
        ds.addField(MAIN_CLASS_FOUND, (byte) 0);
        ds.addField(ERROR, (byte) 16);
        ds.addField(CPU_PROF_VERSION, (byte) 8);
        ds.addField(REDUCED_REF_GRAPH_SUPPORTED, (byte) 0);
        ds.addField(IS_SNAPSHOT, (byte) 0); 
        ds.addField(SIGNATURE, (byte) 18);
        ds.addField(SUPPORTS_HEAP_DUMP, (byte) 0);
        ds.addField(CPU_PROF_STARTED, (byte) 0);
        ds.addField(CPU_PROF_OPTIONS, (byte) 18);
        ds.addField(MACHINE_ID, (byte) 16);
    }
    public void encode(Encoder encoder) throws CodingException {
        super.encode(encoder);
        encoder.encodeBoolean(IS_PAUSED_KEY, isPaused);
        encoder.encodeBoolean(MEM_PROF_DISABLED, memoryProfilerDisabled);
        encoder.encodeBoolean(MAIN_CLASS_FOUND, mainClassFound);
        // Null string and object values are skipped here, while machineID is written even when
        // null.
        if (classNotFoundError != null) {
            encoder.encodeString(ERROR, classNotFoundError);
        }
        encoder.encodeInt(CPU_PROF_VERSION, CPUProfilerVersion);   
        encoder.encodeBoolean(REDUCED_REF_GRAPH_SUPPORTED, reducedRefGraphSupported);
        encoder.encodeBoolean(IS_SNAPSHOT, isSnapshot);
        if (signature != null) {
            encoder.encodeObject(SIGNATURE, signature);
        }

        encoder.encodeBoolean(SUPPORTS_HEAP_DUMP, supportsHeapDump);
        encoder.encodeBoolean(CPU_PROF_STARTED, CPUProfStarted);
        if (CPUProfOptions != null)
            encoder.encodeObject(CPU_PROF_OPTIONS, CPUProfOptions);
        encoder.encodeString(MACHINE_ID, machineID);
    }
    /**
     * Keys are read in the order encode wrote them. The three optional values are read even when
     * encode skipped them.
     */
    public void decode(Decoder decoder) throws CodingException {
        super.decode(decoder);
        isPaused = decoder.decodeBoolean(IS_PAUSED_KEY);
        memoryProfilerDisabled = decoder.decodeBoolean(MEM_PROF_DISABLED);
        mainClassFound = decoder.decodeBoolean(MAIN_CLASS_FOUND);
        classNotFoundError = decoder.decodeString(ERROR);
        CPUProfilerVersion = decoder.decodeInt(CPU_PROF_VERSION);
        reducedRefGraphSupported = decoder.decodeBoolean(REDUCED_REF_GRAPH_SUPPORTED);
        isSnapshot = decoder.decodeBoolean(IS_SNAPSHOT);
        // The decoded object is cast to netscape.util.Hashtable, so any other decoded type throws
        // ClassCastException.
        signature = (Hashtable)decoder.decodeObject(SIGNATURE);

        supportsHeapDump = decoder.decodeBoolean(SUPPORTS_HEAP_DUMP);
        CPUProfStarted = decoder.decodeBoolean(CPU_PROF_STARTED);       
        // Same cast rule as the signature: a decoded object that is not a CPUProfilerOptions
        // throws ClassCastException.
        CPUProfOptions = (CPUProfilerOptions)decoder.decodeObject(CPU_PROF_OPTIONS);
        machineID = decoder.decodeString(MACHINE_ID);
    }
    static final String IS_PAUSED_KEY = "ipk";
    static final String MEM_PROF_DISABLED = "mpd";
    static final String MAIN_CLASS_FOUND = "mcf";
    static final String ERROR = "err";
    static final String CPU_PROF_VERSION = "cpv";
    static final String REDUCED_REF_GRAPH_SUPPORTED = "rrjs";
    static final String IS_SNAPSHOT = "iss";
    static final String SIGNATURE = "sig";
    static final String SUPPORTS_HEAP_DUMP = "shd";
    static final String CPU_PROF_STARTED = "cps";
    static final String CPU_PROF_OPTIONS = "cpo";
    static final String MACHINE_ID = "mid";
    public static final int CPU_PROF_1 = 0;
    public static final int CPU_PROF_2 = 1;
;
}
