/*
 * libthreadd: the natives of the thread debugger agent intuitive.audit.ThreadD, with JVMTI, and
 * the two natives of intuitive.audit.Main that its reporter and listener call (machineID,
 * exitNow). The JVMTI environment is the one libtdi made at the VM's start (-Xruntdi) when it is
 * there, else one of its own.
 *
 * The program's threads are those of the thread group that started the agent (the parent of the
 * spy group) and its subgroups, less the spy group's: the VM's own threads (group "system") are
 * never suspended.
 */
#include <jni.h>
#include <jvmti.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "machineid.h"

static jvmtiEnv *jvmti;
static jclass threadDClass;     /* intuitive.audit.ThreadD */
static jobject spyGroup;        /* the agent's threads */
static jobject programGroup;    /* the program's threads: the spy group's parent */
static jobject globalFilter;    /* the last filter the GUI sent */
static jmethodID parentOf;      /* ThreadGroup.parentOf */
static jboolean exitGuarded;    /* -noexit: System.exit goes through intuitive.audit.ExitGuard */
static jthread *paused;         /* the threads pauseAllThreads suspended, until resumed */
static jint pausedCount;
static pthread_mutex_t pausedLock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_init0(JNIEnv *env, jclass c, jobject tg,
                                                          jboolean noexit)
{
    void *tdi = dlopen("libtdi.so", RTLD_LAZY | RTLD_NOLOAD);
    jvmtiEnv *(*onload)(void) = tdi == NULL ? NULL : (jvmtiEnv *(*)(void)) dlsym(tdi, "tdi_jvmti");
    jclass groupClass = (*env)->FindClass(env, "java/lang/ThreadGroup");
    jmethodID getParent = (*env)->GetMethodID(env, groupClass, "getParent", "()Ljava/lang/ThreadGroup;");

    parentOf = (*env)->GetMethodID(env, groupClass, "parentOf", "(Ljava/lang/ThreadGroup;)Z");

    if (onload != NULL)
        jvmti = onload();
    if (jvmti == NULL) {
        jvmtiCapabilities capabilities = { 0 };
        JavaVM *vm;

        (*env)->GetJavaVM(env, &vm);
        if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) == JNI_OK) {
            capabilities.can_suspend = 1;
            (*jvmti)->AddCapabilities(jvmti, &capabilities);
        }
    }
    threadDClass = (*env)->NewGlobalRef(env, c);
    spyGroup = (*env)->NewGlobalRef(env, tg);
    programGroup = (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, tg, getParent));
    /* With -noexit the spy threads keep the VM after the program's main (ThreadD.init), and the
       program's System.exit is refused, as the profiler's agent does. */
    if (noexit) {
        jclass guard = (*env)->FindClass(env, "intuitive/audit/ExitGuard");
        jclass system = (*env)->FindClass(env, "java/lang/System");

        (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system,
            "setSecurityManager", "(Ljava/lang/SecurityManager;)V"),
            (*env)->NewObject(env, guard, (*env)->GetMethodID(env, guard, "<init>", "()V")));
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
        else
            exitGuarded = JNI_TRUE;
    }
}

JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_runProgramWithClass(JNIEnv *env, jclass c,
                                                                        jstring name, jobjectArray args)
{
    const char *slashName = (*env)->GetStringUTFChars(env, name, NULL);
    jclass program = (*env)->FindClass(env, slashName);
    jmethodID main = program == NULL ? NULL
        : (*env)->GetStaticMethodID(env, program, "main", "([Ljava/lang/String;)V");

    (*env)->ReleaseStringUTFChars(env, name, slashName);
    if (main != NULL)
        (*env)->CallStaticVoidMethod(env, program, main, args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
}

/* Sets a static boolean of ThreadD to false and wakes the thread waiting on its lock. */
static void release(JNIEnv *env, const char *flag, const char *lockName)
{
    jobject lock = (*env)->GetStaticObjectField(env, threadDClass,
        (*env)->GetStaticFieldID(env, threadDClass, lockName, "Ljava/lang/Object;"));

    (*env)->MonitorEnter(env, lock);
    (*env)->SetStaticBooleanField(env, threadDClass,
        (*env)->GetStaticFieldID(env, threadDClass, flag, "Z"), JNI_FALSE);
    (*env)->CallVoidMethod(env, lock, (*env)->GetMethodID(env,
        (*env)->FindClass(env, "java/lang/Object"), "notifyAll", "()V"));
    (*env)->MonitorExit(env, lock);
}

/* The filter is kept for the agent; its arrival releases a -wait. */
JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_setGlobalFilter(JNIEnv *env, jclass c, jobject filter)
{
    if (globalFilter != NULL)
        (*env)->DeleteGlobalRef(env, globalFilter);
    globalFilter = filter == NULL ? NULL : (*env)->NewGlobalRef(env, filter);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "filterUpdated", "()V"));
}

static jboolean isProgramThread(JNIEnv *env, jthread thread)
{
    jvmtiThreadInfo info;

    if ((*env)->IsSameObject(env, thread, NULL)
        || (*jvmti)->GetThreadInfo(jvmti, thread, &info) != JVMTI_ERROR_NONE)
        return JNI_FALSE;
    (*jvmti)->Deallocate(jvmti, (unsigned char *) info.name);
    if (info.thread_group == NULL)      /* ended */
        return JNI_FALSE;
    return (*env)->CallBooleanMethod(env, programGroup, parentOf, info.thread_group)
        && !(*env)->CallBooleanMethod(env, spyGroup, parentOf, info.thread_group);
}

JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_pauseAllThreads(JNIEnv *env, jclass c)
{
    jthread *threads, current;
    jvmtiError *errors;
    jint count, n = 0, i;

    if (jvmti == NULL || (*jvmti)->GetAllThreads(jvmti, &count, &threads) != JVMTI_ERROR_NONE)
        return;
    (*env)->PushLocalFrame(env, 4 * count + 16);
    (*jvmti)->GetCurrentThread(jvmti, &current);
    for (i = 0; i < count; i++)
        if (!(*env)->IsSameObject(env, threads[i], current) && isProgramThread(env, threads[i]))
            threads[n++] = threads[i];
    errors = malloc((n + 1) * sizeof *errors);
    pthread_mutex_lock(&pausedLock);
    paused = realloc(paused, (pausedCount + n + 1) * sizeof *paused);
    (*jvmti)->SuspendThreadList(jvmti, n, threads, errors);
    for (i = 0; i < n; i++)
        if (errors[i] == JVMTI_ERROR_NONE)
            paused[pausedCount++] = (*env)->NewGlobalRef(env, threads[i]);
    pthread_mutex_unlock(&pausedLock);
    free(errors);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    (*env)->PopLocalFrame(env, NULL);
}

static void resume(JNIEnv *env)
{
    jvmtiError *errors;
    jint i;

    pthread_mutex_lock(&pausedLock);
    if (pausedCount > 0) {
        errors = malloc(pausedCount * sizeof *errors);
        (*jvmti)->ResumeThreadList(jvmti, pausedCount, paused, errors);
        for (i = 0; i < pausedCount; i++)
            (*env)->DeleteGlobalRef(env, paused[i]);
        free(errors);
        pausedCount = 0;
    }
    pthread_mutex_unlock(&pausedLock);
}

/* Resumes what pauseAllThreads suspended, and lets a program started with -pause begin. */
JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_resumeAllThreads(JNIEnv *env, jclass c)
{
    resume(env);
    release(env, "waitingForReporter", "waitingForReporterLock");
}

/* Ends the VM, -noexit or not; suspended threads are resumed first, since they may hold locks
 * that the exit needs. */
static void exitVM(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");

    resume(env);
    if (exitGuarded) {
        jclass guard = (*env)->FindClass(env, "intuitive/audit/ExitGuard");
        (*env)->SetStaticBooleanField(env, guard, (*env)->GetStaticFieldID(env, guard, "exitAllowed", "Z"), JNI_TRUE);
    }
    (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, "exit", "(I)V"), 0);
}

JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_exitNow(JNIEnv *env, jclass c)
{
    exitVM(env);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_exitNow(JNIEnv *env, jclass c)
{
    exitVM(env);
}

JNIEXPORT void JNICALL Java_intuitive_audit_ThreadD_runGC(JNIEnv *env, jclass c)
{
    if (jvmti != NULL)
        (*jvmti)->ForceGarbageCollection(jvmti);
}

/* The same as the GUI's Native.machineID (machineid.h). */
JNIEXPORT jstring JNICALL Java_intuitive_audit_Main_machineID(JNIEnv *env, jclass c)
{
    char id[256];

    return (*env)->NewStringUTF(env, machine_id(id, sizeof id));
}
