/*
 * liboii.so: the library that the profiler's -Xrunoii option loads at the VM's start. Its
 * Agent_OnLoad makes a JVMTI environment with the capabilities that can only be had in the OnLoad
 * phase (method entry and exit events, monitor information); libauditjni finds it through
 * oii_jvmti() once the agent boots.
 */
#include <string.h>
#include <jvmti.h>

static jvmtiEnv *jvmti;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jvmtiCapabilities potential, wanted;

    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        jvmti = NULL;
        return JNI_OK; /* the VM runs without the OnLoad capabilities */
    }
    memset(&wanted, 0, sizeof wanted);
    if ((*jvmti)->GetPotentialCapabilities(jvmti, &potential) == JVMTI_ERROR_NONE) {
        wanted.can_generate_method_entry_events = potential.can_generate_method_entry_events;
        wanted.can_generate_method_exit_events = potential.can_generate_method_exit_events;
        wanted.can_get_owned_monitor_info = potential.can_get_owned_monitor_info;
        wanted.can_get_current_contended_monitor = potential.can_get_current_contended_monitor;
        (*jvmti)->AddCapabilities(jvmti, &wanted);
    }
    return JNI_OK;
}

/* The environment made at the VM's start, or NULL. */
JNIEXPORT jvmtiEnv *oii_jvmti(void)
{
    return jvmti;
}
