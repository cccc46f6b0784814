/*
 * splashonoff: the Linux bridge for intuitive.optit.NativeSplash. There is no splash screen here,
 * so hiding it does nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_intuitive_optit_NativeSplash_hideSplashScreen(JNIEnv *env, jclass c)
{
}
