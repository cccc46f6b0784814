/*
 * What the files of libauditjni share. main.c holds the agent's boot, threads and GC; main_heap.c
 * the classes, the objects and their counts; memory.c the allocation sites and the reference
 * graph; filter.c the global filter; cpu.c the CPU profiler.
 */
#ifndef AUDITJNI_H
#define AUDITJNI_H

#include <jni.h>
#include <jvmti.h>

/* Set by DProfiler.setProcessPaused0 (main.c): no CPU sample is counted while it is true. */
extern volatile jboolean audit_process_paused;

/* The JVMTI environment made by liboii's Agent_OnLoad (-Xrunoii), with the capabilities that can
   only be had at the VM's start, or NULL when the VM was started without it (main.c). */
jvmtiEnv *audit_onload_jvmti(void);

/* True when the thread belongs to the spy thread group given to Main.start (main.c). */
jboolean audit_is_spy_thread(JNIEnv *env, jthread thread);

/* False when the Audit API turned the CPU profiler off for this thread or its group (main.c). */
jboolean audit_cpu_enabled_for(JNIEnv *env, jthread thread);

/* ---- main.c, for the other files ---- */

/* The JVMTI environment of main.c and main_heap.c (live phase; tags, suspension, GC and allocation
   events), made on first use. It holds can_suspend and can_generate_sampled_object_alloc_events,
   which only one environment of the VM may have. */
jvmtiEnv *audit_jvmti(JNIEnv *env);

/* The raw monitor that guards the class table, the thread records and the enable lists. */
void audit_lock(void);
void audit_unlock(void);

/* True when the memory profiler counts the allocations of the current thread (not a spy thread,
   not turned off through the Audit API). */
jboolean audit_memory_enabled_for_current(JNIEnv *env);

/* ---- main_heap.c: the allocation store, for the memory graph natives ---- */

/* Every object the memory profiler saw carries a JVMTI tag in audit_jvmti()'s environment. Its
   low 32 bits are the object id (1 .. audit_last_object_id(), the id the GUI gets); the high 32
   bits of a java.lang.Class object's tag are the id of the class it stands for, so in
   IterateThroughHeap callbacks AUDIT_CLASS_ID(class_tag) is the object's class id. */
#define AUDIT_OBJECT_ID(tag) ((jint) ((tag) & 0xffffffff))
#define AUDIT_CLASS_ID(tag) ((jint) ((jlong) (tag) >> 32))

/* What is kept for an object id. classId is 0 once the object was freed (or for an unused id),
   minus the class id for an object that the global filter left out of the counts. */
typedef struct {
    jint classId;
    jint size;
    jint backtrace; /* what audit_alloc_backtrace answered, 0 without it */
} audit_object;

audit_object *audit_object_at(jint objectId); /* NULL for an id never given */
jint audit_last_object_id(void);
extern volatile jint audit_mark_object_id; /* ids above it were given after the last mark */

/* Class ids run from 1 to audit_class_count(); names are in slash form ("java/lang/String", "[I",
   "[Ljava/lang/String;"). audit_class_id_for gives a class its id on first sight. */
jint audit_class_count(void);
const char *audit_class_name(jint classId);
jint audit_class_id_for(JNIEnv *env, jclass klass);

/* Gives ids to the objects that have none yet (their classes must have ids), counting them as
   allocated. */
void audit_count_untagged(JNIEnv *env);

/* The counts of class id classId: allocations, allocated bytes, frees, freed bytes, then the
   allocations, allocated bytes and frees at the last mark. */
void audit_class_counts(jint classId, jlong counts[7]);

/* Defined by the file that records allocation sites, if any: called on the allocating thread for
   each counted allocation; the answer is kept as the object's backtrace. */
jint audit_alloc_backtrace(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) __attribute__((weak));

/* main_heap.c's part of Main.start: the GC events, and unless the memory profiler is off the
   allocation and free events (countExisting: the objects that exist are counted too). */
void audit_heap_start(JNIEnv *env, jboolean countAllocations, jboolean countExisting);

/* ---- memory.c: the reference graph, for the snapshot's heap dump (snapshot.c) ---- */

/* A reference of the heap. */
typedef struct {
    jint from;  /* the referrer's object id, 0 for a root */
    jint to;    /* the object's id */
    jint kind;  /* jvmtiHeapReferenceKind; a live thread counts as held by its stack */
    jint index; /* field or array index */
    jlong extra; /* field, static field and constant pool: the class id of the holder; stack and JNI
                    local: the thread's tag */
    jint referent; /* the referent of a soft, weak, phantom or finalizer reference: its option bit
                      of setReferenceGraphOptions (1, 2, 4, 8), else 0 */
} audit_edge;

/* Every reference that the reference pages follow from the roots (the GUI's retained instances
   left out), each soft, weak, phantom and finalizer referent included; *count of them, to free.
   Every object gets its id first. main is intuitive.audit.Main. */
audit_edge *audit_references(JNIEnv *env, jclass main, jint *count);

/* The name of field index (in FollowReferences' numbering) of class id classId, or NULL. */
const char *audit_field_name(JNIEnv *env, jint classId, jint index);

/* out[i]: a local reference to the object of ids[i], NULL when it is no longer in the heap. */
void audit_objects_for_ids(JNIEnv *env, jint n, const jint *ids, jobject *out);

/* The description of object o as the instances page shows it (Main.objectOrArrayToString: its
   toString() under the string preferences' length and timeout), or a placeholder. */
jstring audit_object_description(JNIEnv *env, jclass main, jobject o);

/* The line pc ids (as processPCSToStringRequest describes them) of an allocation backtrace,
   innermost frame first, in ids (room for 16); their count, 0 for an unknown backtrace. */
jint audit_backtrace_pcs(JNIEnv *env, jint backtraceId, jint *ids);

/* ---- filter.c: the global filter of Main.setGlobalFilter0, for the profilers ---- */

#define AUDIT_FILTER_CPU 0
#define AUDIT_FILTER_MEMORY 1

/* True when a condition of the global filter is on for that profiler. */
jboolean audit_filter_affects(int profiler);

/* The filter in force when a condition of it is on for that profiler, else NULL; each update
   gives a new one, so answers kept for one can be dropped when it changes. */
const void *audit_filter_for(int profiler);

/* True when the global filter makes the profiler ignore what method methodName of class
   className (slash or dotted form) does in the thread named threadName (NULL when unknown: only
   the conditions for every thread apply): a condition on for that profiler, for every thread or
   for that one, has any (OR) or all (AND) of its patterns matching "a.b.C.methodName()". */
jboolean audit_filter_ignores(int profiler, const char *className, const char *methodName, const char *threadName);

/* The same for a method run by thread (NULL: the current one). */
jboolean audit_filter_ignores_method(jvmtiEnv *jvmti, JNIEnv *env, int profiler, jmethodID method, jthread thread);

/* True when the method that makes the current allocation of thread is ignored by the memory
   profiler (for SampledObjectAlloc). */
jboolean audit_filter_ignores_allocation(jvmtiEnv *jvmti, JNIEnv *env, jthread thread);

#endif
