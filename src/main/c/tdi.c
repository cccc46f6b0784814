/*
 * libtdi: the agent that the thread debugger GUI loads into the debugged VM at its start with
 * -Xruntdi (ThreadDProcess.oiiDLLOption). It takes the JVMTI environment of the thread debugger,
 * with the capability to suspend threads, before any code of the program runs; libthreadd (the
 * natives of intuitive.audit.ThreadD) picks it up through tdi_jvmti().
 */
#include <jvmti.h>

static jvmtiEnv *jvmti;

/* The environment made at the VM's start, or NULL when none could be had. */
JNIEXPORT jvmtiEnv *tdi_jvmti(void)
{
    return jvmti;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jvmtiCapabilities capabilities = { 0 };

    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK)
        return JNI_ERR;
    capabilities.can_suspend = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE) {
        (*jvmti)->DisposeEnvironment(jvmti);
        jvmti = NULL;
        return JNI_ERR;
    }
    return JNI_OK;
}
