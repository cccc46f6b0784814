/*
 * The natives of intuitive.audit.Snapshot: a snapshot of the profiled program written as a .snp
 * file (../snapshot_format.h), which SnapAudit (libsnapaudit) serves to the GUI. The file is made
 * in memory, then written directly or streamed to the GUI through the Reporter.
 */
#include <pwd.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>
#include "auditjni.h"
#include "../snapshot_format.h"

static snp_buffer *writing; /* the snapshot whose CPU profiler is being archived */

JNIEXPORT void JNICALL Java_intuitive_audit_Snapshot_write0(JNIEnv *env, jclass c, jint v)
{
    unsigned char byte = (unsigned char) v;

    if (writing != NULL)
        snp_put(writing, &byte, 1);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Snapshot_writeBytes0(JNIEnv *env, jclass c, jbyteArray bytes,
                                                                 jint start, jint n)
{
    jbyte *b;

    if (writing == NULL || n <= 0 || (b = (*env)->GetByteArrayElements(env, bytes, NULL)) == NULL)
        return;
    if (start >= 0 && start + n <= (*env)->GetArrayLength(env, bytes))
        snp_put(writing, b + start, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
}

/* Only the CPU profiler of version 0 (intuitive.audit.Profiler) archives PC graphs; this agent's
   profiler is DProfiler (version 1), which never calls it. The graphs are numbered in order. */
JNIEXPORT jint JNICALL Java_intuitive_audit_Snapshot_snapshotIDForPCGraph(JNIEnv *env, jclass c, jobject graph)
{
    static jint count;

    return count++;
}

static void put_pair(snp_buffer *b, const char *key, const char *value)
{
    snp_put_string(b, key);
    snp_put_string(b, value);
}

static void put_header(JNIEnv *env, snp_buffer *b, jint flags, jstring comment)
{
    size_t section = snp_begin_section(b, "HEAD");
    char host[256], date[64];
    struct passwd *user = getpwuid(getuid());
    time_t t = time(NULL);
    const char *text = comment == NULL ? NULL : (*env)->GetStringUTFChars(env, comment, NULL);

    if (gethostname(host, sizeof host) != 0)
        strcpy(host, "localhost");
    host[sizeof host - 1] = 0;
    strftime(date, sizeof date, "%a %b %d %H:%M:%S %Z %Y", localtime(&t));
    snp_put_int(b, flags);
    snp_put_int(b, 1); /* Main.CPUProfilerVersion(): DProfiler */
    snp_put_int(b, text != NULL && text[0] != 0 ? 5 : 4);
    put_pair(b, "hostname", host);
    put_pair(b, "username", user != NULL ? user->pw_name : getenv("USER"));
    put_pair(b, "timestamp", date);
    put_pair(b, "cpu", flags & SNP_CPU ? "t" : "f");
    if (text != NULL && text[0] != 0)
        put_pair(b, "comment", text);
    if (text != NULL)
        (*env)->ReleaseStringUTFChars(env, comment, text);
    snp_end_section(b, section);
}

static void put_classes(snp_buffer *b)
{
    size_t section = snp_begin_section(b, "CLAS");
    jint n = audit_class_count(), id, i;
    jlong counts[SNP_CLASS_FIELDS];

    snp_put_int(b, n);
    for (id = 1; id <= n; id++) {
        snp_put_string(b, audit_class_name(id));
        audit_class_counts(id, counts);
        for (i = 0; i < SNP_CLASS_FIELDS; i++)
            snp_put_int(b, (int32_t) counts[i]);
    }
    snp_end_section(b, section);
}

/* The CPU profiler archives itself through AuditOutputStream (write0, writeBytes0). */
static void put_cpu_profiler(JNIEnv *env, snp_buffer *b, jobject profiler)
{
    size_t section = snp_begin_section(b, "CPUJ");
    jmethodID dump = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, profiler), "dumpSnapshot", "()V");

    writing = b;
    if (dump != NULL)
        (*env)->CallVoidMethod(env, profiler, dump);
    writing = NULL;
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    snp_end_section(b, section);
}

static jboolean write_file(JNIEnv *env, jstring file, snp_buffer *b)
{
    const char *name = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *f = name == NULL ? NULL : fopen(name, "wb");
    jboolean ok = f != NULL && fwrite(b->data, 1, b->length, f) == b->length;

    if (f != NULL && fclose(f) != 0)
        ok = JNI_FALSE;
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, file, name);
    return ok;
}

/* Sends the file to the GUI in blocks: Reporter.openRemotly, writeRemotly, closeRemotly. */
static jboolean stream_file(JNIEnv *env, jstring file, jobject reporter, jobject out, snp_buffer *b)
{
    enum { BLOCK = 32 * 1024 };
    jclass r = (*env)->GetObjectClass(env, reporter);
    jmethodID open = (*env)->GetMethodID(env, r, "openRemotly", "(Ljava/lang/String;Ljava/io/OutputStream;)V");
    jmethodID write = (*env)->GetMethodID(env, r, "writeRemotly", "([BIILjava/io/OutputStream;)V");
    jmethodID close = (*env)->GetMethodID(env, r, "closeRemotly", "(Ljava/io/OutputStream;)V");
    jbyteArray block;
    size_t done;

    if (open == NULL || write == NULL || close == NULL || out == NULL
            || (block = (*env)->NewByteArray(env, BLOCK)) == NULL)
        return JNI_FALSE;
    (*env)->CallVoidMethod(env, reporter, open, file, out);
    for (done = 0; done < b->length && !(*env)->ExceptionCheck(env); ) {
        jint n = (jint) (b->length - done < BLOCK ? b->length - done : BLOCK);
        (*env)->SetByteArrayRegion(env, block, 0, n, (jbyte *) b->data + done);
        done += n;
        (*env)->CallVoidMethod(env, reporter, write, block, n, (jint) (done * 100 / b->length), out);
    }
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, reporter, close, out);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* Called as generateSnapshot(file, profiler, reporter, out, canSaveDirectly, includesCPUData,
   includesMemoryData, includesRefGraph, comment) (the declared names differ, see
   Reporter.generateSnapshot). */
JNIEXPORT jboolean JNICALL Java_intuitive_audit_Snapshot_generateSnapshot(JNIEnv *env, jclass c,
        jstring file, jobject profiler, jobject reporter, jobject out, jboolean direct,
        jboolean cpu, jboolean memory, jboolean refGraph, jstring comment)
{
    snp_buffer b = { NULL, 0, 0 };
    jint flags = (memory ? SNP_MEMORY : 0) | (cpu && profiler != NULL ? SNP_CPU : 0);
    jboolean ok;

    if (file == NULL)
        return JNI_FALSE;
    snp_put(&b, SNP_MAGIC, SNP_MAGIC_LENGTH);
    put_header(env, &b, flags, comment);
    if (flags & SNP_MEMORY)
        put_classes(&b);
    if (flags & SNP_CPU)
        put_cpu_profiler(env, &b, profiler);
    ok = direct ? write_file(env, file, &b) : stream_file(env, file, reporter, out, &b);
    free(b.data);
    return ok;
}
