/*
 * Holds an ordered list of filter conditions. Each condition is paired by index with a
 * CPU-profiler flag, a memory-profiler flag and a thread name, all kept in parallel arrays that
 * adding, removing, encoding and decoding resize or restore together. A filter starts empty, is
 * built from a command-style key/value table, or is decoded, and conditions are then appended or
 * removed by index. Rerun validateAffectationFlags after any edit, because affectsCPUProfiler and
 * affectsMemoryProfiler only return the values it last cached. A static helper collects conditions
 * from the files in the application's filters directory.
 */
package intuitive.filter;

import intuitive.optit.OptIt;
import intuitive.optit.OptItUtil;

import java.io.File;

import netscape.application.Application;
import netscape.util.ClassInfo;
import netscape.util.Codable;
import netscape.util.CodingException;
import netscape.util.Decoder;
import netscape.util.Encoder;
import netscape.util.Enumeration;
import netscape.util.Hashtable;
import netscape.util.Vector;

public class Filter implements Codable {
    /**
     * The four arrays below are parallel: entry i of each belongs to condition i, so every change
     * must keep their lengths equal.
     */
    Condition[] conditions = {};
    boolean[] enabledForCPUProfiler = {};
    boolean[] enabledForMemoryProfiler = {};
    String[] threadName = {};
    /**
     * Cached results of validateAffectationFlags; both stay false until it runs.
     */
    boolean affectsCPUProfiler, affectsMemoryProfiler;

   /**
     * Creates a new filter object with no conditions.
     */
    public Filter() {
    }

    /**
     * Creates a filter according to the given Hashtable.
     */
    public Filter(Hashtable hash) {
        // The flag and thread-name arrays are sized for the single condition this table can
        // describe, and both flags default to true.
        enabledForCPUProfiler = new boolean[]{true};
        enabledForMemoryProfiler = new boolean[]{true};
        threadName = new String[1];
        String error = null;
        Enumeration keys;
        Object obj;
        boolean displayHelp = false;
        // The condition is built from the same table, and this loop skips patternList; the loop
        // itself only reads the profiler switches.
        Condition currentCondition = new Condition(hash);

        keys = hash.keys();
        while(keys.hasMoreElements()) {
            obj = keys.nextElement();
            // A non-String key stops the whole scan, so any keys after it are not read.
            if(!(obj instanceof String)) {error = "Incorrect key"; break;}
            String nextKeyValue = ((String)obj).trim();
            if(nextKeyValue.equals("patternList")) continue;
            obj = hash.get(obj);
            // A non-String value is recorded as an error and then treated as an empty string,
            // which turns a CPU or memory switch off.
            if(!(obj instanceof String)) {
                error = "Incorrect value for the key "+nextKeyValue;
                obj = "";
            }
            String nextValue = ((String)obj).trim();
            if(nextKeyValue.equals("CPU")) {
                // The test is a case-sensitive prefix match on the trimmed value: "true" or "t"
                // enable, while "TRUE", "false" or "" disable.
                if(nextValue.startsWith("t")) enabledForCPUProfiler[0] = true;
                else enabledForCPUProfiler[0] = false;
            } else if(nextKeyValue.equals("memory")) {
                if(nextValue.startsWith("t")) enabledForMemoryProfiler[0] = true;
                else enabledForMemoryProfiler[0] = false;
            } else if(!nextKeyValue.equals("operation")) {
                System.out.println("Warning: "+nextKeyValue+" is not a valid filter option (ignored).");
                displayHelp = true;
            }
        }

        // The condition is kept only if it has at least one pattern; otherwise the filter ends up
        // with no conditions.
        if(currentCondition.patternCount()>0) {
            conditions = new Condition[1];
            conditions[0] = currentCondition;
        } else conditions = new Condition[0];

        // Only the last error met is reported, as a single warning after the scan.
        if(error!=null) {
            System.out.println("Warning: error processing the filter command: "+error);
        }

        if(displayHelp) {
            System.out.println("Filter options are:\n\tpatternList=(pattern1,pattern2...)\n\toperation=[and,or]\n\tCPU=[true,false]\n\tmemory=[true,false]");
        }
    }

    /**
     * Recomputes both cached flags from scratch. A profiler counts as affected when some condition
     * has a non-empty pattern array and is enabled for it. For example, a first condition with
     * patterns and CPU only, plus a second with no patterns but memory on, gives CPU true and
     * memory false.
     */
    public void validateAffectationFlags() {
        affectsMemoryProfiler = false;
        affectsCPUProfiler = false;
        int i, l = conditions.length;
        for(i=0;i<l;i++) {
            if(conditions[i].patterns.length>0&&enabledForCPUProfiler[i]) affectsCPUProfiler = true;
            if(conditions[i].patterns.length>0&&enabledForMemoryProfiler[i]) affectsMemoryProfiler = true;
        }
    }

    public boolean affectsCPUProfiler() {return affectsCPUProfiler;}

    public boolean affectsMemoryProfiler() {return affectsMemoryProfiler;}

    /**
     * Appends by growing each parallel array by one, copying the old entries and placing the new
     * values at the end. With two existing conditions, arrays of length 3 are made and the new
     * values land at index 2. The cached affect flags are not updated here.
     */
    public void addCondition(Condition newCondition, boolean enabledCPU, boolean enabledMemory, String name) {
        int l = conditions.length+1;
        Condition[] newConditions = new Condition[l];
        boolean[] newEnabledCPU = new boolean[l];
        boolean[] newEnabledMemory = new boolean[l];
        String[] newThreadNames = new String[l];
        if(l>1) {
            System.arraycopy(conditions, 0, newConditions, 0, l-1);
            System.arraycopy(enabledForCPUProfiler, 0, newEnabledCPU, 0, l-1);
            System.arraycopy(enabledForMemoryProfiler, 0, newEnabledMemory, 0, l-1);
            System.arraycopy(threadName, 0, newThreadNames, 0, l-1);
        }
        newConditions[l-1] = newCondition;
        conditions = newConditions;
        newEnabledCPU[l-1] = enabledCPU;
        enabledForCPUProfiler = newEnabledCPU;
        newEnabledMemory[l-1] = enabledMemory;
        enabledForMemoryProfiler = newEnabledMemory;
        newThreadNames[l-1] = name;
        threadName = newThreadNames;
    }

    /**
     * Removes by building arrays one shorter and copying the entries before and after index around
     * the gap. For four conditions and index 1, entry 0 is copied first, then entries 2 and 3 move
     * to slots 1 and 2 (a count of 4-1-1=2). index must lie in 0..length-1.
     */
    public void removeConditionAtIndex(int index) {
        int l = conditions.length-1;
        Condition[] newConditions = new Condition[l];
        boolean[] newEnabledCPU = new boolean[l];
        boolean[] newEnabledMemory = new boolean[l];
        String[] newThreadNames = new String[l];
        if(index>0) {
            System.arraycopy(conditions, 0, newConditions, 0, index);
            System.arraycopy(enabledForCPUProfiler, 0, newEnabledCPU, 0, index);
            System.arraycopy(enabledForMemoryProfiler, 0, newEnabledMemory, 0, index);
            System.arraycopy(threadName, 0, newThreadNames, 0, index);
        }
        if(index<conditions.length-1) {
            System.arraycopy(conditions, index+1, newConditions, index, conditions.length-index-1);
            System.arraycopy(enabledForCPUProfiler, index+1, newEnabledCPU, index, conditions.length-index-1);
            System.arraycopy(enabledForMemoryProfiler, index+1, newEnabledMemory, index, conditions.length-index-1);
            System.arraycopy(threadName, index+1, newThreadNames, index, conditions.length-index-1);
        }
        conditions = newConditions;
        enabledForCPUProfiler = newEnabledCPU;
        enabledForMemoryProfiler = newEnabledMemory;
        threadName = newThreadNames;
    }

    public int conditionCount() {return conditions.length;}

    public Condition conditionAtIndex(int index) {return conditions[index];}

    public boolean isCPUProfilerEnabled(int index) {return enabledForCPUProfiler[index];}

    public void setCPUProfilerEnabled(int index, boolean enabled) {enabledForCPUProfiler[index] = enabled;}

    public boolean isMemoryProfilerEnabled(int index) {return enabledForMemoryProfiler[index];}

    public void setMemoryProfilerEnabled(int index, boolean enabled) {enabledForMemoryProfiler[index] = enabled;}

    public String threadNameAtIndex(int index) {return threadName[index];}

    public void setThreadNameAtIndex(int index, String name) {threadName[index] = name;}

    // Codable methods

    public void describeClassInfo(ClassInfo info) {
        // The field names registered here must match the keys used in encode and decode.
        info.addClass("intuitive.filter.Filter", 1);
        info.addField("co", (byte) 19);
        info.addField("ec", (byte) 1);
        info.addField("em", (byte) 1);
        info.addField("tn", (byte) 17);
    }

    public void encode(Encoder coder) throws netscape.util.CodingException {
        coder.encodeObjectArray("co", (Object[])conditions, 0, conditions.length);
        coder.encodeBooleanArray("ec", enabledForCPUProfiler, 0, enabledForCPUProfiler.length);
        coder.encodeBooleanArray("em", enabledForMemoryProfiler, 0, enabledForMemoryProfiler.length);
        coder.encodeStringArray("tn", threadName, 0, threadName.length);
    }

    public void decode(Decoder coder) throws netscape.util.CodingException {
        // Decoded objects are copied into a Condition array, so an element of any other type makes
        // arraycopy throw ArrayStoreException.
        Object[] objects = coder.decodeObjectArray("co");
        conditions = new Condition[objects.length];
        System.arraycopy(objects, 0, conditions, 0, objects.length);
        // The flag and name arrays are taken as decoded, so their lengths follow the encoded data.
        // The cached affect flags are not restored, so validateAffectationFlags must run after
        // decoding.
        enabledForCPUProfiler = coder.decodeBooleanArray("ec");
        enabledForMemoryProfiler = coder.decodeBooleanArray("em");
        threadName = coder.decodeStringArray("tn");
    }

    public void finishDecoding() throws netscape.util.CodingException {
    }

    /**
     * Adds one condition to the vector for each entry whose extension, as given by
     * OptItUtil.extension, is oif, reading it through Condition.conditionFromFileNamed. A path
     * that is not a directory, an empty listing or a null result adds nothing.
     */
    static void addConditionsFromDirectory(String path, Vector conditions) {
        File dir = new File(path);
        if(!dir.isDirectory()) return;
        String[] items = dir.list();
        if(items==null||items.length<=0) return;
        Condition newCondition;
        int i, l = items.length;
        for(i=0; i<l; i++) if(OptItUtil.extension(items[i]).equals("oif")) {
            newCondition = Condition.conditionFromFileNamed(path+File.separator+items[i]);
            if(newCondition!=null) conditions.addElement(newCondition);
        }
    }

    public static Vector conditionList() {
        Vector vector = new Vector();
        // Conditions come from the filters subdirectory of the directory reported by the running
        // application object, which must be an OptIt or the cast fails.
        addConditionsFromDirectory(((OptIt)Application.application()).optimizeItDirectory()+File.separator+"filters", vector);
        vector.sort(true);
        return vector;
    }

    /**
     * Builds one line per condition in the form condition-cpuFlag-memoryFlag, such as a
     * condition's text followed by -true-false; thread names are left out.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        int i, l = conditions.length;
        for(i=0;i<l;i++) buffer.append(conditions[i].toString()+"-"+enabledForCPUProfiler[i]+"-"+enabledForMemoryProfiler[i]+"\n");
        return buffer.toString();
    }
}
