/*
 * libsnapaudit: the natives of intuitive.audit.SnapAudit and AuditInputStream, and those of Main
 * that SnapReporter and Listener call, answering the GUI's requests from a snapshot file
 * (snapshot_format.h) instead of a running program.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "snapshot_format.h"

static unsigned char *file;         /* the whole snapshot file */
static size_t fileLength;
static char *error;                 /* lastError() */
static snp_cursor body;             /* the sections after HEAD */
static jint flags, cpuVersion;
static char **signature;            /* key, value, key, value, ... */
static jint signatureCount;

typedef struct {
    char *name;
    jint counts[SNP_CLASS_FIELDS];
} snap_class;

static snap_class *classes;         /* class id i at classes[i - 1] */
static jint classCount;
static snp_cursor cpuArchive;       /* CPUJ: what AuditInputStream reads */
static jboolean hasCPUTables;

static void set_error(const char *format, const char *name)
{
    free(error);
    error = malloc(strlen(format) + strlen(name) + 1);
    sprintf(error, format, name);
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_freeSnapshot(JNIEnv *env, jclass c)
{
    jint i;

    for (i = 0; i < signatureCount * 2; i++)
        free(signature[i]);
    for (i = 0; i < classCount; i++)
        free(classes[i].name);
    free(signature);
    free(classes);
    free(file);
    signature = NULL;
    classes = NULL;
    file = NULL;
    signatureCount = classCount = flags = 0;
    hasCPUTables = JNI_FALSE;
    memset(&body, 0, sizeof body);
    memset(&cpuArchive, 0, sizeof cpuArchive);
}

/* Reads the file and its HEAD section; the other sections wait for readSnapshotBody. */
JNIEXPORT jboolean JNICALL Java_intuitive_audit_SnapAudit_readSnapshotHeader(JNIEnv *env, jclass c, jstring fileName)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = name == NULL ? NULL : fopen(name, "rb");
    snp_cursor head;
    char tag[5];
    long n;
    jint i;

    Java_intuitive_audit_SnapAudit_freeSnapshot(env, c);
    if (name == NULL)
        return JNI_FALSE;
    if (f == NULL || fseek(f, 0, SEEK_END) != 0 || (n = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0
            || (file = malloc(n + 1)) == NULL || fread(file, 1, n, f) != (size_t) n) {
        set_error("Cannot read the snapshot file %s.", name);
        if (f != NULL)
            fclose(f);
        (*env)->ReleaseStringUTFChars(env, fileName, name);
        return JNI_FALSE;
    }
    fclose(f);
    fileLength = n;
    body.p = file + SNP_MAGIC_LENGTH;
    body.end = file + fileLength;
    if (fileLength < SNP_MAGIC_LENGTH || memcmp(file, SNP_MAGIC, SNP_MAGIC_LENGTH) != 0
            || !snp_next_section(&body, tag, &head) || strcmp(tag, "HEAD") != 0) {
        set_error("%s is not a snapshot file.", name);
        (*env)->ReleaseStringUTFChars(env, fileName, name);
        return JNI_FALSE;
    }
    flags = snp_get_int(&head);
    cpuVersion = snp_get_int(&head);
    signatureCount = snp_get_int(&head);
    if (signatureCount < 0 || signatureCount > 1000)
        signatureCount = 0;
    signature = calloc(signatureCount * 2 + 1, sizeof(char *));
    for (i = 0; i < signatureCount * 2; i++)
        signature[i] = snp_get_string(&head);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    free(error);
    error = NULL;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_intuitive_audit_SnapAudit_lastError(JNIEnv *env, jclass c)
{
    return error == NULL ? NULL : (*env)->NewStringUTF(env, error);
}

static void read_classes(snp_cursor *s)
{
    jint n = snp_get_int(s), i, f;

    if (n < 0 || n > (s->end - s->p) / 4)
        n = 0;
    classes = calloc(n + 1, sizeof(snap_class));
    for (i = 0; i < n && !s->bad; i++) {
        classes[i].name = snp_get_string(s);
        for (f = 0; f < SNP_CLASS_FIELDS; f++)
            classes[i].counts[f] = snp_get_int(s);
    }
    classCount = i;
}

/* Reads the sections, telling the reporter how far it got; called as (reporter, request). */
JNIEXPORT jboolean JNICALL Java_intuitive_audit_SnapAudit_readSnapshotBody(JNIEnv *env, jclass c,
                                                                         jobject reporter, jobject request)
{
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reporter), "sendProgressUpdate",
                                             "(Lintuitive/audit/ReporterRequest;I)V");
    snp_cursor s;
    char tag[5];

    if (file == NULL || progress == NULL)
        return JNI_FALSE;
    while (snp_next_section(&body, tag, &s)) {
        if (strcmp(tag, "CLAS") == 0)
            read_classes(&s);
        else if (strcmp(tag, "CPUJ") == 0)
            cpuArchive = s;
        if (s.bad)
            return JNI_FALSE;
        (*env)->CallVoidMethod(env, reporter, progress, request, (jint) ((body.p - file) * 100 / fileLength));
        if ((*env)->ExceptionCheck(env))
            return JNI_FALSE;
    }
    if (body.bad)
        return JNI_FALSE;
    if (hasCPUTables && cpuArchive.p != NULL) {
        jclass snapAudit = (*env)->FindClass(env, "intuitive/audit/SnapAudit");
        (*env)->CallStaticVoidMethod(env, snapAudit, (*env)->GetStaticMethodID(env, snapAudit,
                                                                               "readOneTwoCPUProfiler", "()V"));
    }
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jboolean JNICALL Java_intuitive_audit_SnapAudit_hasMemoryProfilerData(JNIEnv *env, jclass c)
{
    return (flags & SNP_MEMORY) != 0;
}

/* The CPU profiler's data is there when its tables are (the archive holds only its settings). */
JNIEXPORT jboolean JNICALL Java_intuitive_audit_SnapAudit_hasCPUProfilerData(JNIEnv *env, jclass c)
{
    return (flags & SNP_CPU) != 0 && hasCPUTables;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_SnapAudit_CPUProfilerVersion(JNIEnv *env, jclass c)
{
    return cpuVersion;
}

JNIEXPORT jboolean JNICALL Java_intuitive_audit_SnapAudit_includesHeapDump(JNIEnv *env, jclass c)
{
    return (flags & SNP_HEAPDUMP) != 0;
}

/* A netscape.util.Hashtable of the signature's strings. */
JNIEXPORT jobject JNICALL Java_intuitive_audit_SnapAudit_snapshotSignature(JNIEnv *env, jclass c)
{
    jclass hashtable = (*env)->FindClass(env, "netscape/util/Hashtable");
    jmethodID make = hashtable == NULL ? NULL : (*env)->GetMethodID(env, hashtable, "<init>", "()V");
    jmethodID put = make == NULL ? NULL
        : (*env)->GetMethodID(env, hashtable, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject table = put == NULL ? NULL : (*env)->NewObject(env, hashtable, make);
    jint i;

    for (i = 0; table != NULL && i < signatureCount; i++) {
        if (signature[2 * i] == NULL || signature[2 * i + 1] == NULL)
            continue;
        jstring key = (*env)->NewStringUTF(env, signature[2 * i]);
        jstring value = (*env)->NewStringUTF(env, signature[2 * i + 1]);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, table, put, key, value));
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    return table;
}

/* ---- AuditInputStream: the CPU profiler's archive ---- */

JNIEXPORT jint JNICALL Java_intuitive_audit_AuditInputStream_read0(JNIEnv *env, jobject in)
{
    return cpuArchive.p < cpuArchive.end ? *cpuArchive.p++ : -1;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_AuditInputStream_mread0(JNIEnv *env, jobject in, jbyteArray b,
                                                                    jint off, jint len)
{
    jint n = (jint) (cpuArchive.end - cpuArchive.p);

    if (len <= 0)
        return 0;
    if (n <= 0)
        return -1;
    if (n > len)
        n = len;
    (*env)->SetByteArrayRegion(env, b, off, n, (const jbyte *) cpuArchive.p);
    if ((*env)->ExceptionCheck(env))
        return -1;
    cpuArchive.p += n;
    return n;
}

/* ---- The heap page ---- */

/* Every class, with its counts at the last mark. */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillClassInfoAnswer(JNIEnv *env, jclass c, jobject answer)
{
    static const char *markFields[] = { "allocCountMark", "allocSizeMark", "freeCountMark" };
    jclass answerClass = (*env)->GetObjectClass(env, answer);
    jmethodID setID = (*env)->GetMethodID(env, answerClass, "setIDForClass", "(ILjava/lang/String;)V");
    jint i, f, *marks;

    if (setID == NULL || classCount == 0)
        return;
    for (i = 0; i < classCount; i++) {
        jstring name = (*env)->NewStringUTF(env, classes[i].name != NULL ? classes[i].name : "?");
        (*env)->CallVoidMethod(env, answer, setID, i + 1, name);
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env))
            return;
    }
    marks = malloc(classCount * sizeof(jint));
    for (f = 0; f < 3; f++) {
        jfieldID field = (*env)->GetFieldID(env, answerClass, markFields[f], "[I");
        jintArray array = field == NULL ? NULL : (*env)->GetObjectField(env, answer, field);
        if (array == NULL)
            break;
        for (i = 0; i < classCount; i++)
            marks[i] = classes[i].counts[4 + f];
        (*env)->SetIntArrayRegion(env, array, 0, classCount, marks);
    }
    free(marks);
}

/* The counts of every class that had instances (sent once, so they are the totals). */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillInstanceInfoAnswer(JNIEnv *env, jclass c, jobject answer)
{
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, answer), "addInstanceInfo", "(IIIII)V");
    jint i;

    for (i = 0; add != NULL && i < classCount && !(*env)->ExceptionCheck(env); i++)
        if (classes[i].counts[0] != 0)
            (*env)->CallVoidMethod(env, answer, add, i + 1, classes[i].counts[0], classes[i].counts[1],
                                   classes[i].counts[2], classes[i].counts[3]);
}

/* ---- Allocation sites, instances and references: this file format holds none of them, so
   the answers are empty (no site, no instance, no reference). ---- */

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillAllocGraphAnswer(JNIEnv *env, jclass c, jstring className,
        jobject answer, jboolean sinceMark, jboolean methodPrecision)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_processPCSToStringRequest(JNIEnv *env, jclass c, jobject answer)
{
    jclass answerClass = (*env)->GetObjectClass(env, answer);
    jintArray pcs = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, answerClass, "pcs", "[I"));
    jobjectArray reps = (*env)->NewObjectArray(env, pcs == NULL ? 0 : (*env)->GetArrayLength(env, pcs),
                                               (*env)->FindClass(env, "java/lang/String"), NULL);

    (*env)->SetObjectField(env, answer, (*env)->GetFieldID(env, answerClass, "stringReps", "[Ljava/lang/String;"), reps);
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillAnswerForAllocBacktrace(JNIEnv *env, jclass c,
        jstring className, jint instanceId, jobject answer)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillInstanceRequest(JNIEnv *env, jclass c, jobject request,
                                                                          jobject answer)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_processInstanceDescriptionAnswer(JNIEnv *env, jclass c,
                                                                                       jobject answer)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_computeObjectsRetaining(JNIEnv *env, jclass c,
                                                                              jobjectArray nodes, jboolean reduce)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_computeObjectRetained(JNIEnv *env, jclass c, jintArray ids,
                                                                            jobjectArray nodes)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillRootsAnswer(JNIEnv *env, jclass c, jobject answer)
{
}

/* ---- Main, as SnapReporter and Listener call it ---- */

JNIEXPORT void JNICALL Java_intuitive_audit_Main_setReferenceGraphOptions(JNIEnv *env, jclass c, jint options)
{
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_exitNow(JNIEnv *env, jclass c)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");

    (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, "exit", "(I)V"), 0);
}
