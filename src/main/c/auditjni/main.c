/*
 * The agent's natives of intuitive.audit.Main (boot, running the program, threads, GC, exit) and
 * the thread figures of DProfiler. The heap counts are in main_heap.c, the CPU profiler in cpu.c.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "auditjni.h"
#include "../machineid.h"

volatile jboolean audit_process_paused;

static jvmtiEnv *jvmti;
static jrawMonitorID lock;
static jobject spyGroup;        /* the ThreadGroup given to Main.start */
static jobject gcRetainer;      /* the array given to Main.setDisableGCRetainer */
static jboolean apiMode;        /* -enableAPI: the profilers are off until the program turns them on */
static jboolean exitGuarded;    /* -noexit: System.exit goes through intuitive.audit.ExitGuard */
static jboolean gcEnabled = JNI_TRUE;

jvmtiEnv *audit_jvmti(JNIEnv *env)
{
    JavaVM *vm;
    jvmtiEnv *e;
    jvmtiCapabilities potential, wanted;

    if (jvmti != NULL)
        return jvmti;
    if ((*env)->GetJavaVM(env, &vm) != 0 || (*vm)->GetEnv(vm, (void **) &e, JVMTI_VERSION_1_2) != JNI_OK)
        return NULL;
    memset(&wanted, 0, sizeof wanted);
    (*e)->GetPotentialCapabilities(e, &potential);
    wanted.can_tag_objects = potential.can_tag_objects;
    wanted.can_suspend = potential.can_suspend;
    wanted.can_generate_object_free_events = potential.can_generate_object_free_events;
    wanted.can_generate_sampled_object_alloc_events = potential.can_generate_sampled_object_alloc_events;
    wanted.can_generate_garbage_collection_events = potential.can_generate_garbage_collection_events;
    (*e)->AddCapabilities(e, &wanted);
    (*e)->CreateRawMonitor(e, "auditjni", &lock);
    __atomic_store_n(&jvmti, e, __ATOMIC_RELEASE);
    return e;
}

void audit_lock(void)
{
    (*jvmti)->RawMonitorEnter(jvmti, lock);
}

void audit_unlock(void)
{
    (*jvmti)->RawMonitorExit(jvmti, lock);
}

jvmtiEnv *audit_onload_jvmti(void)
{
    void *oii = dlopen("liboii.so", RTLD_NOW | RTLD_NOLOAD);
    jvmtiEnv *(*get)(void) = oii == NULL ? NULL : (jvmtiEnv *(*)(void)) dlsym(oii, "oii_jvmti");

    return get == NULL ? NULL : get();
}

/* ---- Threads: spy threads and the Audit API's switches ---- */

/* A switch of the Audit API for a thread or a group: -1 untouched, else off (0) or on (1). */
typedef struct {
    jweak object;
    signed char memory, cpu, spy;
} switches;

static switches *threadSwitches, *groupSwitches;
static int threadSwitchCount, groupSwitchCount;
static volatile jint generation = 1; /* bumped by every switch, so the records are computed again */

typedef struct {
    jint generation;
    jboolean spy, memory, cpu;
} thread_record;

static void set_switch(JNIEnv *env, switches **list, int *count, jobject object, int which, int value)
{
    int i;
    signed char *s;

    audit_lock();
    for (i = 0; i < *count && !(*env)->IsSameObject(env, (*list)[i].object, object); i++)
        ;
    if (i == *count) {
        *list = realloc(*list, (*count + 1) * sizeof(switches));
        (*list)[i].object = (*env)->NewWeakGlobalRef(env, object);
        (*list)[i].memory = (*list)[i].cpu = (*list)[i].spy = -1;
        (*count)++;
    }
    s = which == 0 ? &(*list)[i].memory : which == 1 ? &(*list)[i].cpu : &(*list)[i].spy;
    *s = (signed char) value;
    generation++;
    audit_unlock();
}

static void apply(switches *s, signed char *memory, signed char *cpu, signed char *spy)
{
    if (*memory < 0)
        *memory = s->memory;
    if (*cpu < 0)
        *cpu = s->cpu;
    if (*spy < 0)
        *spy = s->spy;
}

/* The record of a thread (NULL: the current one), computed again when a switch changed. */
static thread_record *record_for(JNIEnv *env, jthread thread)
{
    static thread_record unknown = { 0, JNI_FALSE, JNI_FALSE, JNI_FALSE };
    thread_record *r = NULL;
    jvmtiThreadInfo info;
    jvmtiThreadGroupInfo groupInfo;
    jthread current = NULL;
    jthreadGroup group;
    signed char memory = -1, cpu = -1, spy = -1;
    int i;

    (*jvmti)->GetThreadLocalStorage(jvmti, thread, (void **) &r);
    if (r != NULL && r->generation == generation)
        return r;
    if ((*env)->PushLocalFrame(env, 16) != 0)
        return r != NULL ? r : &unknown;
    audit_lock();
    (*jvmti)->GetThreadLocalStorage(jvmti, thread, (void **) &r);
    if (r == NULL) {
        r = calloc(1, sizeof *r);
        (*jvmti)->SetThreadLocalStorage(jvmti, thread, r);
    }
    if (thread == NULL && (*jvmti)->GetCurrentThread(jvmti, &current) == JVMTI_ERROR_NONE)
        thread = current;
    r->generation = generation;
    for (i = 0; i < threadSwitchCount; i++)
        if ((*env)->IsSameObject(env, threadSwitches[i].object, thread))
            apply(&threadSwitches[i], &memory, &cpu, &spy);
    if (thread != NULL && (*jvmti)->GetThreadInfo(jvmti, thread, &info) == JVMTI_ERROR_NONE) {
        (*jvmti)->Deallocate(jvmti, (unsigned char *) info.name);
        for (group = info.thread_group; group != NULL; group = groupInfo.parent) {
            if (spyGroup != NULL && (*env)->IsSameObject(env, group, spyGroup))
                spy = 1;
            for (i = 0; i < groupSwitchCount; i++)
                if ((*env)->IsSameObject(env, groupSwitches[i].object, group))
                    apply(&groupSwitches[i], &memory, &cpu, &spy);
            if ((*jvmti)->GetThreadGroupInfo(jvmti, group, &groupInfo) != JVMTI_ERROR_NONE)
                break;
            (*jvmti)->Deallocate(jvmti, (unsigned char *) groupInfo.name);
        }
    }
    r->spy = spy == 1;
    r->memory = !r->spy && (memory < 0 ? !apiMode : memory);
    r->cpu = !r->spy && (cpu < 0 ? !apiMode : cpu);
    audit_unlock();
    (*env)->PopLocalFrame(env, NULL);
    return r;
}

jboolean audit_is_spy_thread(JNIEnv *env, jthread thread)
{
    return audit_jvmti(env) != NULL && record_for(env, thread)->spy;
}

jboolean audit_cpu_enabled_for(JNIEnv *env, jthread thread)
{
    return audit_jvmti(env) != NULL && record_for(env, thread)->cpu;
}

jboolean audit_memory_enabled_for_current(JNIEnv *env)
{
    return record_for(env, NULL)->memory;
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_registerAuditThread(JNIEnv *env, jclass c)
{
    jthread current;

    if (audit_jvmti(env) != NULL && (*jvmti)->GetCurrentThread(jvmti, &current) == JVMTI_ERROR_NONE)
        set_switch(env, &threadSwitches, &threadSwitchCount, current, 2, 1);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_enableMemoryProfilerForThread(JNIEnv *env, jclass c,
                                                                               jobject thread, jboolean on)
{
    if (thread != NULL && audit_jvmti(env) != NULL)
        set_switch(env, &threadSwitches, &threadSwitchCount, thread, 0, on);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_enableMemoryProfilerForThreadGroup(JNIEnv *env, jclass c,
                                                                                    jobject group, jboolean on)
{
    if (group != NULL && audit_jvmti(env) != NULL)
        set_switch(env, &groupSwitches, &groupSwitchCount, group, 0, on);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_enableCPUProfilerForThread(JNIEnv *env, jclass c,
                                                                            jobject thread, jboolean on)
{
    if (thread != NULL && audit_jvmti(env) != NULL)
        set_switch(env, &threadSwitches, &threadSwitchCount, thread, 1, on);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_enableCPUProfilerForThreadGroup(JNIEnv *env, jclass c,
                                                                                 jobject group, jboolean on)
{
    if (group != NULL && audit_jvmti(env) != NULL)
        set_switch(env, &groupSwitches, &groupSwitchCount, group, 1, on);
}

/* ---- Boot ---- */

/* Called as start(spyGroup, memoryProfilerDisabled, noStdio, noExit, apiMode, port) (the
   declared names differ, see Audit.main). Standard I/O is the Java side's work. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_start(JNIEnv *env, jclass c, jobject group,
        jboolean memoryDisabled, jboolean noStdio, jboolean noExit, jboolean api, jint port)
{
    if (audit_jvmti(env) == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/InternalError"), "no JVMTI environment");
        return;
    }
    spyGroup = (*env)->NewGlobalRef(env, group);
    apiMode = api;
    generation++;
    if (noExit) {
        /* System.exit is turned into Main.exitCalled by a security manager. */
        jclass guard = (*env)->FindClass(env, "intuitive/audit/ExitGuard");
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jmethodID make = guard == NULL ? NULL : (*env)->GetMethodID(env, guard, "<init>", "()V");
        jmethodID set = (*env)->GetStaticMethodID(env, system, "setSecurityManager", "(Ljava/lang/SecurityManager;)V");
        if (make == NULL || set == NULL)
            return;
        (*env)->CallStaticVoidMethod(env, system, set, (*env)->NewObject(env, guard, make));
        if ((*env)->ExceptionCheck(env))
            return;
        exitGuarded = JNI_TRUE;
    }
    audit_heap_start(env, !memoryDisabled, !memoryDisabled && !api);
}

/* The counts already run since start(): the boot's own allocations are few. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_auditInitDone0(JNIEnv *env, jclass c)
{
}

/* Runs slashName's main(argv) on this thread; an exception it throws is printed. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_runProgramWithClass(JNIEnv *env, jclass c,
                                                                     jstring slashName, jobjectArray argv)
{
    const char *name = (*env)->GetStringUTFChars(env, slashName, NULL);
    jclass program = name == NULL ? NULL : (*env)->FindClass(env, name);
    jmethodID main = program == NULL ? NULL
        : (*env)->GetStaticMethodID(env, program, "main", "([Ljava/lang/String;)V");

    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, slashName, name);
    if (main != NULL)
        (*env)->CallStaticVoidMethod(env, program, main, argv);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
}

/* Ends the VM, also under -noexit. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_exitNow(JNIEnv *env, jclass c)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");

    if (exitGuarded) {
        jclass guard = (*env)->FindClass(env, "intuitive/audit/ExitGuard");
        (*env)->SetStaticBooleanField(env, guard, (*env)->GetStaticFieldID(env, guard, "exitAllowed", "Z"), JNI_TRUE);
    }
    (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, "exit", "(I)V"), 0);
}

/* The same answer as the GUI's Native.machineID (machineid.h). */
JNIEXPORT jstring JNICALL Java_intuitive_audit_Main_machineID(JNIEnv *env, jclass c)
{
    char id[256];

    return (*env)->NewStringUTF(env, machine_id(id, sizeof id));
}

/* 1: the CPU profiler is DProfiler, whose natives are in cpu.c. */
JNIEXPORT jint JNICALL Java_intuitive_audit_Main_CPUProfilerVersion(JNIEnv *env, jclass c)
{
    return 1;
}

/* The JVMPI buffer of GC operations has no counterpart under JVMTI. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_setGCOperationBufferSize(JNIEnv *env, jclass c, jint size)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_setDisableGCRetainer(JNIEnv *env, jclass c, jobjectArray retainer)
{
    if (gcRetainer != NULL)
        (*env)->DeleteGlobalRef(env, gcRetainer);
    gcRetainer = (*env)->NewGlobalRef(env, retainer);
}

/* Nothing is held for the UI here (the instances are kept by Main.retainObjectForUI). */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_releaseHeap(JNIEnv *env, jclass c)
{
}

/* ---- GC ---- */

JNIEXPORT jboolean JNICALL Java_intuitive_audit_Main_canRunGC(JNIEnv *env, jclass c)
{
    return audit_jvmti(env) != NULL;
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_runGC(JNIEnv *env, jclass c)
{
    (*audit_jvmti(env))->ForceGarbageCollection(jvmti);
}

/* JVMTI cannot hold the collector off: the setting is only remembered. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_setGCEnabled(JNIEnv *env, jclass c, jboolean enabled)
{
    gcEnabled = enabled;
}

JNIEXPORT jboolean JNICALL Java_intuitive_audit_Main_isGCEnabled(JNIEnv *env, jclass c)
{
    return gcEnabled;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_Main_loadedClassCount(JNIEnv *env, jclass c)
{
    jint n = 0;
    jclass *classes;

    if (audit_jvmti(env) == NULL || (*env)->PushLocalFrame(env, 16) != 0)
        return 0;
    if ((*jvmti)->GetLoadedClasses(jvmti, &n, &classes) == JVMTI_ERROR_NONE)
        (*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
    (*env)->PopLocalFrame(env, NULL);
    return n;
}

/* ---- Pause and resume ---- */

/* The threads of the array that may be suspended: not the current one, not the spy threads, not
   the VM's own helpers. */
static jint suspendable(JNIEnv *env, jobjectArray threads, jthread **list)
{
    static const char *helpers[] = { "Signal Dispatcher", "Common-Cleaner", "Notification Thread",
                                     "Attach Listener", "Reference Handler", "Finalizer" };
    jint n = threads == NULL ? 0 : (*env)->GetArrayLength(env, threads), count = 0, i;
    jthread current = NULL;
    jvmtiThreadInfo info;
    size_t h;

    *list = malloc((n + 1) * sizeof(jthread));
    (*jvmti)->GetCurrentThread(jvmti, &current);
    for (i = 0; i < n; i++) {
        jthread t = (*env)->GetObjectArrayElement(env, threads, i);
        jboolean skip = t == NULL || (*env)->IsSameObject(env, t, current) || audit_is_spy_thread(env, t)
            || (*jvmti)->GetThreadInfo(jvmti, t, &info) != JVMTI_ERROR_NONE;

        if (!skip) {
            for (h = 0; h < sizeof helpers / sizeof helpers[0] && !skip; h++)
                skip = info.name != NULL && strcmp(info.name, helpers[h]) == 0;
            (*jvmti)->Deallocate(jvmti, (unsigned char *) info.name);
            (*env)->DeleteLocalRef(env, info.thread_group);
            (*env)->DeleteLocalRef(env, info.context_class_loader);
        }
        if (skip)
            (*env)->DeleteLocalRef(env, t);
        else
            (*list)[count++] = t;
    }
    return count;
}

/* Suspends (or resumes) the threads that suspendable keeps of threads. */
static void suspend_all(JNIEnv *env, jobjectArray threads, jboolean resume)
{
    jthread *list;
    jint n;
    jvmtiError *results;

    if (audit_jvmti(env) == NULL || (*env)->PushLocalFrame(env, 16) != 0)
        return;
    n = suspendable(env, threads, &list);
    results = malloc((n + 1) * sizeof(jvmtiError));
    if (n > 0 && resume)
        (*jvmti)->ResumeThreadList(jvmti, n, list, results);
    else if (n > 0)
        (*jvmti)->SuspendThreadList(jvmti, n, list, results);
    free(results);
    free(list);
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_pauseAllThreads(JNIEnv *env, jclass c, jobjectArray threads)
{
    suspend_all(env, threads, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_resumeAllThreads(JNIEnv *env, jclass c, jobjectArray threads)
{
    suspend_all(env, threads, JNI_TRUE);
}

/* ---- DProfiler: the VM info page's thread figures and the pause flag ---- */

/* The live threads outside the spy group; with runnableOnly, those that run. */
static jint count_threads(JNIEnv *env, jboolean runnableOnly)
{
    jint n = 0, count = 0, i, state;
    jthread *threads;

    if (audit_jvmti(env) == NULL || (*env)->PushLocalFrame(env, 16) != 0)
        return 0;
    if ((*jvmti)->GetAllThreads(jvmti, &n, &threads) == JVMTI_ERROR_NONE) {
        for (i = 0; i < n; i++)
            if (!audit_is_spy_thread(env, threads[i])
                    && (!runnableOnly
                        || ((*jvmti)->GetThreadState(jvmti, threads[i], &state) == JVMTI_ERROR_NONE
                            && (state & JVMTI_THREAD_STATE_RUNNABLE)
                            && !(state & JVMTI_THREAD_STATE_SUSPENDED))))
                count++;
        (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    }
    (*env)->PopLocalFrame(env, NULL);
    return count;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_threadCount0(JNIEnv *env, jobject p)
{
    return count_threads(env, JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_activeThreadCount0(JNIEnv *env, jobject p)
{
    return count_threads(env, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_setProcessPaused0(JNIEnv *env, jobject p, jboolean paused)
{
    audit_process_paused = paused;
}
