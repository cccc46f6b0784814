/*
 * What the files of libauditjni share. main.c holds the agent's boot, threads, GC and heap counts;
 * cpu.c the CPU profiler.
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

#endif
