/*
 * Defines the callback contract for objects notified about changes in a VMProcess. Each constant
 * has its own bit, so several notification kinds can be combined with bitwise OR into the mask an
 * observer returns from VMProcessNotificationInterest, and tested with bitwise AND.
 * computeVMProcessNotification receives the process, a long value and an accompanying object.
 */
package intuitive.optit;

public interface VMProcessObserver {
    public final static long STATUS_CHANGED = 0x1;
    public final static long HEAP_CHANGED = 0x2;
    public final static long STDOUT_CHANGED = 0x4;
    public final static long STDERR_CHANGED = 0x8;
    public final static long INSTANCE_COUNT_CHANGED = 0x10;
    public final static long ALLOC_BACKTRACE_RECEIVED = 0x20;
    public final static long ALLOC_GRAPH_RECEIVED = 0x40;
    public final static long PCS_RECEIVED = 0x80;
    public final static long INSTANCES_RECEIVED = 0x100;
    public final static long INSTANCE_DESCRIPTIONS_RECEIVED = 0x200;
    public final static long PROFILED_THREADS_RECEIVED = 0x400;
    public final static long PROFILED_GRAPH_RECEIVED = 0x800;
    public final static long RETAINED_INSTANCE_RECEIVED = 0x1000;
    public final static long OBJECTS_RETAINING_RECEIVED = 0x2000;
    public final static long PROFILE_ANSWER_RECEIVED = 0x4000;
    public final static long PNODE_CHILDREN_RECEIVED = 0x8000;
    public final static long METHOD_RECEIVED = 0x10000;
    public final static long VMINFO_RECEIVED = 0x20000;
    public final static long ROOTS_ANSWER_RECEIVED = 0x40000;
    public final static long WILL_GENERATE_SNAPSHOT = 0x80000;
    public final static long SIGNATURE_RECEIVED = 0x100000;

    /**
     * Returns the bitmask of notification kinds this observer wants; for example STATUS_CHANGED |
     * HEAP_CHANGED gives 0x3.
     */
    public abstract long VMProcessNotificationInterest();

    public abstract void computeVMProcessNotification(VMProcess vmprocess, long l, Object object);
}
