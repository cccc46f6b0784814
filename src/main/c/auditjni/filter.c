/*
 * The global filter (Main.setGlobalFilter0): its conditions name code, packages, classes or
 * methods ("java.*", "a.B.*", "a.B.m()", '*' matching any characters), and each one's check
 * boxes say whether the CPU and the memory profilers ignore what that code does ("Ignore CPU
 * usage", "Ignore Memory usage"), in every thread or in the thread of the condition's name. A
 * condition matches a method "a.B.m()" when any (OR) or all (AND) of its patterns do. The memory
 * profiler leaves out the objects that a matched method allocates (main_heap.c), the CPU profiler
 * the frames of a matched method (cpu.c).
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "auditjni.h"

typedef struct {
    char **patterns;
    jint count;
    jboolean all;         /* AND */
    jboolean on[2];       /* by AUDIT_FILTER_CPU, AUDIT_FILTER_MEMORY */
    char *thread;         /* NULL: every thread */
} condition;

typedef struct {
    jint count;
    jboolean affects[2], byThread[2];
    condition conditions[];
} filter;

/* Replaced whole by each update; the old ones are kept, a reader may still use them. */
static filter *current;

static char *utf(JNIEnv *env, jstring s)
{
    const char *chars = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = chars == NULL ? NULL : strdup(chars);

    if (chars != NULL)
        (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* JNI call helpers on a Filter or a Condition */
static jint int_call(JNIEnv *env, jobject o, const char *name, const char *sig, jint i)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    return m == NULL ? 0 : (*env)->CallIntMethod(env, o, m, i);
}

static jboolean boolean_call(JNIEnv *env, jobject o, const char *name, jint i)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "(I)Z");
    return m != NULL && (*env)->CallBooleanMethod(env, o, m, i);
}

static jobject object_call(JNIEnv *env, jobject o, const char *name, const char *sig, jint i)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    return m == NULL ? NULL : (*env)->CallObjectMethod(env, o, m, i);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_setGlobalFilter0(JNIEnv *env, jclass c, jobject f)
{
    jint n = f == NULL ? 0 : int_call(env, f, "conditionCount", "()I", 0), i, j, p;
    filter *made = calloc(1, sizeof(filter) + (n + 1) * sizeof(condition));

    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        condition *k = &made->conditions[made->count];
        jobject o = object_call(env, f, "conditionAtIndex", "(I)Lintuitive/filter/Condition;", i);

        if (o == NULL || (*env)->PushLocalFrame(env, 16) != 0)
            break;
        k->on[AUDIT_FILTER_CPU] = boolean_call(env, f, "isCPUProfilerEnabled", i);
        k->on[AUDIT_FILTER_MEMORY] = boolean_call(env, f, "isMemoryProfilerEnabled", i);
        k->thread = utf(env, object_call(env, f, "threadNameAtIndex", "(I)Ljava/lang/String;", i));
        if (k->thread != NULL && k->thread[0] == 0) {
            free(k->thread);
            k->thread = NULL;
        }
        k->all = int_call(env, o, "operation", "()I", 0) == 1; /* Condition.AND_OPERATION */
        p = int_call(env, o, "patternCount", "()I", 0);
        k->patterns = calloc(p + 1, sizeof(char *));
        for (j = 0; j < p && !(*env)->ExceptionCheck(env); j++)
            if ((k->patterns[k->count] = utf(env, object_call(env, o, "patternAtIndex", "(I)Ljava/lang/String;", j))) != NULL)
                k->count++;
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteLocalRef(env, o);
        if (k->count == 0)
            continue;
        for (j = 0; j < 2; j++) {
            made->affects[j] |= k->on[j];
            made->byThread[j] |= k->on[j] && k->thread != NULL;
        }
        made->count++;
    }
    __atomic_store_n(&current, made, __ATOMIC_RELEASE);
}

jboolean audit_filter_affects(int profiler)
{
    return audit_filter_for(profiler) != NULL;
}

const void *audit_filter_for(int profiler)
{
    filter *f = __atomic_load_n(&current, __ATOMIC_ACQUIRE);
    return f != NULL && f->affects[profiler] ? f : NULL;
}

/* '*' matches any characters, dots included. */
static jboolean matches(const char *p, const char *s)
{
    const char *star = NULL, *back = NULL;

    while (*s != 0) {
        if (*p == '*') {
            star = p++;
            back = s;
        } else if (*p == *s) {
            p++;
            s++;
        } else if (star != NULL) {
            p = star + 1;
            s = ++back;
        } else {
            return JNI_FALSE;
        }
    }
    while (*p == '*')
        p++;
    return *p == 0;
}

jboolean audit_filter_ignores(int profiler, const char *className, const char *methodName, const char *threadName)
{
    filter *f = __atomic_load_n(&current, __ATOMIC_ACQUIRE);
    char subject[1024], *s;
    jint i, j;

    if (f == NULL || !f->affects[profiler])
        return JNI_FALSE;
    snprintf(subject, sizeof subject, "%s.%s()", className, methodName);
    for (s = subject; *s != 0; s++)
        if (*s == '/')
            *s = '.';
    for (i = 0; i < f->count; i++) {
        condition *k = &f->conditions[i];
        jboolean hit = k->all;

        if (!k->on[profiler] || (k->thread != NULL && (threadName == NULL || strcmp(k->thread, threadName) != 0)))
            continue;
        for (j = 0; j < k->count && hit == k->all; j++)
            hit = matches(k->patterns[j], subject);
        if (hit)
            return JNI_TRUE;
    }
    return JNI_FALSE;
}

jboolean audit_filter_ignores_method(jvmtiEnv *jvmti, JNIEnv *env, int profiler, jmethodID method, jthread thread)
{
    filter *f = __atomic_load_n(&current, __ATOMIC_ACQUIRE);
    jclass k = NULL;
    char *signature = NULL, *name = NULL, *className;
    jvmtiThreadInfo info;
    jboolean ignored = JNI_FALSE;

    if (f == NULL || !f->affects[profiler])
        return JNI_FALSE;
    memset(&info, 0, sizeof info);
    if (f->byThread[profiler] && (*jvmti)->GetThreadInfo(jvmti, thread, &info) == JVMTI_ERROR_NONE) {
        (*env)->DeleteLocalRef(env, info.thread_group);
        (*env)->DeleteLocalRef(env, info.context_class_loader);
    }
    if ((*jvmti)->GetMethodDeclaringClass(jvmti, method, &k) == JVMTI_ERROR_NONE
            && (*jvmti)->GetClassSignature(jvmti, k, &signature, NULL) == JVMTI_ERROR_NONE
            && (*jvmti)->GetMethodName(jvmti, method, &name, NULL, NULL) == JVMTI_ERROR_NONE) {
        className = signature;
        if (className[0] == 'L') {
            className++;
            className[strlen(className) - 1] = 0;
        }
        ignored = audit_filter_ignores(profiler, className, name, info.name);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) info.name);
    if (k != NULL)
        (*env)->DeleteLocalRef(env, k);
    return ignored;
}

/* The last answers of this thread by method, under the filter they were given for. */
static __thread struct {
    filter *f;
    jmethodID method;
    jboolean ignored;
} answers[64];

jboolean audit_filter_ignores_allocation(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    filter *f = __atomic_load_n(&current, __ATOMIC_ACQUIRE);
    jvmtiFrameInfo frame;
    jint n = 0, i;

    if (f == NULL || !f->affects[AUDIT_FILTER_MEMORY]
            || (*jvmti)->GetStackTrace(jvmti, thread, 0, 1, &frame, &n) != JVMTI_ERROR_NONE || n != 1)
        return JNI_FALSE;
    i = ((uintptr_t) frame.method >> 4) & 63;
    if (answers[i].f != f || answers[i].method != frame.method || f->byThread[AUDIT_FILTER_MEMORY]) {
        answers[i].ignored = audit_filter_ignores_method(jvmti, env, AUDIT_FILTER_MEMORY, frame.method, thread);
        answers[i].method = frame.method;
        answers[i].f = f;
    }
    return answers[i].ignored;
}
