/*
 * libsnapaudit: the natives of intuitive.audit.SnapAudit and AuditInputStream, and those of Main
 * that SnapReporter and Listener call, answering the GUI's requests from a snapshot file
 * (snapshot_format.h) instead of a running program.
 */
#include <jni.h>
#include <jvmti.h>
#include <stdarg.h>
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
static snp_cursor cpuArchive;       /* CPUJ */
static snp_cursor input;            /* what AuditInputStream reads */
static jboolean hasCPUTables;

/* CPUT */
typedef struct {
    jint id, busy, patternLength;
    char *name;
    jint *pattern;
} snap_thread;

typedef struct {
    jint id, threadCount;
    char *path;
    snap_thread *threads;
} snap_group;

typedef struct {
    char *path, *name;
    jint inverted, hotSpots;
    snp_cursor message;
} snap_profile;

static jint totalSamples, samplingPeriod, groupCount, profileCount;
static snap_group *groups;
static snap_profile *profiles;
static snp_cursor methods;          /* the MethodAnswer of the hot spots' methods */
static jobject methodAnswer;

/* ALOC */
typedef struct {
    char *className;
    jint sinceMark, methodPrecision;
    snp_cursor message;
} snap_sites;

static snap_sites *sites;
static jint siteCount, pcCount;
static char **pcTexts;              /* pc i at pcTexts[i - 1] */

/* HEAP */
typedef struct {
    jint id, classId, backtrace;
    char *description;
} snap_object;

typedef struct {
    jint id, count;
    jint *pcs;
} snap_backtrace;

typedef struct {
    jint from, to, kind, index, extra, referent;
    char *name;
} snap_ref;

#define REF snap_ref
#include "refgraph.h"

static jint heapMark, objectCount, backtraceCount, refCount;
static snap_object *heapObjects;    /* by id */
static snap_backtrace *heapBacktraces;
static snap_ref *refs;              /* by object (compare_to) */
static snap_ref **refsFrom;         /* by referrer (compare_from) */
static jint heapOptions;            /* Main.setReferenceGraphOptions */

static jobject read_message(JNIEnv *env, snp_cursor *record);
static void read_heap(snp_cursor *s);
static void copy_field(JNIEnv *env, jobject from, jobject to, const char *name, const char *signature);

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
    for (i = 0; i < groupCount; i++) {
        jint t;
        for (t = 0; t < groups[i].threadCount; t++) {
            free(groups[i].threads[t].name);
            free(groups[i].threads[t].pattern);
        }
        free(groups[i].path);
        free(groups[i].threads);
    }
    for (i = 0; i < profileCount; i++) {
        free(profiles[i].path);
        free(profiles[i].name);
    }
    if (methodAnswer != NULL)
        (*env)->DeleteGlobalRef(env, methodAnswer);
    methodAnswer = NULL;
    for (i = 0; i < siteCount; i++)
        free(sites[i].className);
    for (i = 0; i < pcCount; i++)
        free(pcTexts[i]);
    for (i = 0; i < objectCount; i++)
        free(heapObjects[i].description);
    for (i = 0; i < backtraceCount; i++)
        free(heapBacktraces[i].pcs);
    for (i = 0; i < refCount; i++)
        free(refs[i].name);
    free(heapObjects);
    free(heapBacktraces);
    free(refs);
    free(refsFrom);
    heapObjects = NULL;
    heapBacktraces = NULL;
    refs = NULL;
    refsFrom = NULL;
    heapMark = objectCount = backtraceCount = refCount = 0;
    free(sites);
    free(pcTexts);
    sites = NULL;
    pcTexts = NULL;
    siteCount = pcCount = 0;
    free(groups);
    free(profiles);
    groups = NULL;
    profiles = NULL;
    groupCount = profileCount = 0;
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
    memset(&input, 0, sizeof input);
    memset(&methods, 0, sizeof methods);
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

static void read_allocations(snp_cursor *s)
{
    char tag[5];
    jint i;

    siteCount = snp_get_int(s);
    if (siteCount < 0 || siteCount > (s->end - s->p) / 16)
        siteCount = 0;
    sites = calloc(siteCount + 1, sizeof(snap_sites));
    for (i = 0; i < siteCount && !s->bad; i++) {
        sites[i].className = snp_get_string(s);
        sites[i].sinceMark = snp_get_int(s);
        sites[i].methodPrecision = snp_get_int(s);
        if (!snp_next_section(s, tag, &sites[i].message))
            s->bad = 1;
    }
    pcCount = snp_get_int(s);
    if (pcCount < 0 || pcCount > (s->end - s->p) / 4)
        pcCount = 0;
    pcTexts = calloc(pcCount + 1, sizeof(char *));
    for (i = 0; i < pcCount && !s->bad; i++)
        pcTexts[i] = snp_get_string(s);
}

static void read_cpu_tables(snp_cursor *s)
{
    char tag[5];
    jint g, t, i;

    totalSamples = snp_get_int(s);
    samplingPeriod = snp_get_int(s);
    groupCount = snp_get_int(s);
    if (groupCount < 0 || groupCount > (s->end - s->p) / 4)
        groupCount = 0;
    groups = calloc(groupCount + 1, sizeof(snap_group));
    for (g = 0; g < groupCount && !s->bad; g++) {
        snap_group *group = &groups[g];
        group->id = snp_get_int(s);
        group->path = snp_get_string(s);
        group->threadCount = snp_get_int(s);
        if (group->threadCount < 0 || group->threadCount > (s->end - s->p) / 4)
            group->threadCount = 0;
        group->threads = calloc(group->threadCount + 1, sizeof(snap_thread));
        for (t = 0; t < group->threadCount && !s->bad; t++) {
            snap_thread *thread = &group->threads[t];
            thread->id = snp_get_int(s);
            thread->name = snp_get_string(s);
            thread->busy = snp_get_int(s);
            thread->patternLength = snp_get_int(s);
            if (thread->patternLength > (s->end - s->p) / 4)
                thread->patternLength = -1;
            thread->pattern = calloc(thread->patternLength > 0 ? thread->patternLength : 1, sizeof(jint));
            for (i = 0; i < thread->patternLength; i++)
                thread->pattern[i] = snp_get_int(s);
        }
    }
    profileCount = snp_get_int(s);
    if (profileCount < 0 || profileCount > (s->end - s->p) / 16)
        profileCount = 0;
    profiles = calloc(profileCount + 1, sizeof(snap_profile));
    for (i = 0; i < profileCount && !s->bad; i++) {
        profiles[i].path = snp_get_string(s);
        profiles[i].name = snp_get_string(s);
        profiles[i].inverted = snp_get_int(s);
        profiles[i].hotSpots = snp_get_int(s);
        if (!snp_next_section(s, tag, &profiles[i].message))
            s->bad = 1;
    }
    if (!s->bad && snp_next_section(s, tag, &methods))
        hasCPUTables = JNI_TRUE;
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
        else if (strcmp(tag, "CPUT") == 0)
            read_cpu_tables(&s);
        else if (strcmp(tag, "ALOC") == 0)
            read_allocations(&s);
        else if (strcmp(tag, "HEAP") == 0)
            read_heap(&s);
        if (s.bad)
            return JNI_FALSE;
        (*env)->CallVoidMethod(env, reporter, progress, request, (jint) ((body.p - file) * 100 / fileLength));
        if ((*env)->ExceptionCheck(env))
            return JNI_FALSE;
    }
    if (body.bad)
        return JNI_FALSE;
    if (hasCPUTables && cpuArchive.p != NULL) {
        input = cpuArchive;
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
    return input.p < input.end ? *input.p++ : -1;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_AuditInputStream_mread0(JNIEnv *env, jobject in, jbyteArray b,
                                                                    jint off, jint len)
{
    jint n = (jint) (input.end - input.p);

    if (len <= 0)
        return 0;
    if (n <= 0)
        return -1;
    if (n > len)
        n = len;
    (*env)->SetByteArrayRegion(env, b, off, n, (const jbyte *) input.p);
    if ((*env)->ExceptionCheck(env))
        return -1;
    input.p += n;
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

/* ---- Allocation sites: answered from ALOC ---- */

/* Class names compare with '.' and '/' alike. */
static int same_class(const char *a, const char *b)
{
    for (; *a != 0 && (*a == *b || (*a == '/' && *b == '.') || (*a == '.' && *b == '/')); a++, b++)
        ;
    return *a == *b;
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillAllocGraphAnswer(JNIEnv *env, jclass c, jstring className,
        jobject answer, jboolean sinceMark, jboolean methodPrecision)
{
    const char *name = className == NULL ? NULL : (*env)->GetStringUTFChars(env, className, NULL);
    jobject recorded = NULL;
    jint i;

    for (i = 0; name != NULL && i < siteCount; i++)
        if (sites[i].className != NULL && same_class(sites[i].className, name)
                && sites[i].sinceMark == (sinceMark != 0) && sites[i].methodPrecision == (methodPrecision != 0)) {
            recorded = read_message(env, &sites[i].message);
            break;
        }
    if (recorded != NULL)
        copy_field(env, recorded, answer, "graph", "Lintuitive/msg/PCGraph;");
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, className, name);
}

JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_processPCSToStringRequest(JNIEnv *env, jclass c, jobject answer)
{
    jclass answerClass = (*env)->GetObjectClass(env, answer);
    jintArray pcs = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, answerClass, "pcs", "[I"));
    jint n = pcs == NULL ? 0 : (*env)->GetArrayLength(env, pcs), i, pc;
    jobjectArray reps = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);

    for (i = 0; reps != NULL && i < n; i++) {
        jstring text;
        (*env)->GetIntArrayRegion(env, pcs, i, 1, &pc);
        text = (*env)->NewStringUTF(env, pc > 0 && pc <= pcCount && pcTexts[pc - 1] != NULL ? pcTexts[pc - 1] : "{ }");
        (*env)->SetObjectArrayElement(env, reps, i, text);
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->SetObjectField(env, answer, (*env)->GetFieldID(env, answerClass, "stringReps", "[Ljava/lang/String;"), reps);
}

/* ---- Instances and references: answered from HEAP as memory.c answers them from the heap ---- */

static snap_object *object_for(jint id)
{
    jint lo = 0, hi = objectCount, mid;

    while (lo < hi) {
        mid = (lo + hi) / 2;
        if (heapObjects[mid].id < id)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo < objectCount && heapObjects[lo].id == id ? &heapObjects[lo] : NULL;
}

/* The line pcs of an object's allocation backtrace, innermost first; their count. */
static jint backtrace_of(snap_object *o, jint **pcs)
{
    jint i;

    for (i = 0; o != NULL && o->backtrace != 0 && i < backtraceCount; i++)
        if (heapBacktraces[i].id == o->backtrace) {
            *pcs = heapBacktraces[i].pcs;
            return heapBacktraces[i].count;
        }
    return 0;
}

static const char *class_name(jint id)
{
    return id > 0 && id <= classCount && classes[id - 1].name != NULL ? classes[id - 1].name : "?";
}

/* False for the referent of a soft, weak, phantom or finalizer reference that the options leave out. */
static int followed(const snap_ref *r)
{
    return r->referent == 0 || (heapOptions & r->referent) != 0;
}

static const char *ref_label(JNIEnv *env, const snap_ref *r, jboolean outgoing, char *buffer, size_t size)
{
    return label_for(r, r->name, outgoing, buffer, size);
}

/* Order of the pointers: by referrer, kind, holder, index, then object. */
static int compare_from(const void *a, const void *b)
{
    const snap_ref *x = *(snap_ref * const *) a, *y = *(snap_ref * const *) b;

    return x->from != y->from ? (x->from < y->from ? -1 : 1) : compare_roots(x, y);
}

/* The first reference from object id (refsFrom). */
static jint first_from(jint id)
{
    jint lo = 0, hi = refCount, mid;

    while (lo < hi) {
        mid = (lo + hi) / 2;
        if (refsFrom[mid]->from < id)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo;
}

static void read_heap(snp_cursor *s)
{
    jint i, j;

    heapMark = snp_get_int(s);
    objectCount = snp_get_int(s);
    if (objectCount < 0 || objectCount > (s->end - s->p) / 16)
        objectCount = 0;
    heapObjects = calloc(objectCount + 1, sizeof(snap_object));
    for (i = 0; i < objectCount && !s->bad; i++) {
        heapObjects[i].id = snp_get_int(s);
        heapObjects[i].classId = snp_get_int(s);
        heapObjects[i].backtrace = snp_get_int(s);
        heapObjects[i].description = snp_get_string(s);
    }
    backtraceCount = snp_get_int(s);
    if (backtraceCount < 0 || backtraceCount > (s->end - s->p) / 8)
        backtraceCount = 0;
    heapBacktraces = calloc(backtraceCount + 1, sizeof(snap_backtrace));
    for (i = 0; i < backtraceCount && !s->bad; i++) {
        heapBacktraces[i].id = snp_get_int(s);
        heapBacktraces[i].count = snp_get_int(s);
        if (heapBacktraces[i].count < 0 || heapBacktraces[i].count > (s->end - s->p) / 4)
            heapBacktraces[i].count = 0;
        heapBacktraces[i].pcs = calloc(heapBacktraces[i].count + 1, sizeof(jint));
        for (j = 0; j < heapBacktraces[i].count; j++)
            heapBacktraces[i].pcs[j] = snp_get_int(s);
    }
    refCount = snp_get_int(s);
    if (refCount < 0 || refCount > (s->end - s->p) / 28)
        refCount = 0;
    refs = calloc(refCount + 1, sizeof(snap_ref));
    refsFrom = calloc(refCount + 1, sizeof(snap_ref *));
    for (i = 0; i < refCount && !s->bad; i++) {
        refs[i].from = snp_get_int(s);
        refs[i].to = snp_get_int(s);
        refs[i].kind = snp_get_int(s);
        refs[i].index = snp_get_int(s);
        refs[i].extra = snp_get_int(s);
        refs[i].referent = snp_get_int(s);
        refs[i].name = snp_get_string(s);
    }
    qsort(refs, refCount, sizeof(snap_ref), compare_to);
    for (i = 0; i < refCount; i++)
        refsFrom[i] = &refs[i];
    qsort(refsFrom, refCount, sizeof(snap_ref *), compare_from);
}

/* The allocation backtrace of an instance. */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillAnswerForAllocBacktrace(JNIEnv *env, jclass c,
        jstring className, jint instanceId, jobject answer)
{
    jint *pcs, n = backtrace_of(object_for(instanceId), &pcs);

    if (n > 0)
        set_int_array(env, answer, "pcs", pcs, n);
}

/* The instances of a class (those since the mark, or those allocated at a backtrace whose
   innermost pcs are the request's). */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillInstanceRequest(JNIEnv *env, jclass c, jobject request,
                                                                          jobject answer)
{
    jclass k = (*env)->GetObjectClass(env, request);
    jstring className = call_object(env, request, "className", "()Ljava/lang/String;");
    jboolean marked = (*env)->CallBooleanMethod(env, request, (*env)->GetMethodID(env, k, "requestForMarkedInstances", "()Z"));
    jintArray wanted = (*env)->CallBooleanMethod(env, request, (*env)->GetMethodID(env, k, "shouldUseBacktrace", "()Z"))
        ? call_object(env, request, "backtrace", "()[I") : NULL;
    jint wantedCount = wanted == NULL ? 0 : (*env)->GetArrayLength(env, wanted), i, j, n = 0, count, *pcs;
    jint *ids = malloc((objectCount + 1) * sizeof(jint)), *backtraces = malloc((objectCount + 1) * sizeof(jint));
    jint *bt = malloc((wantedCount + 1) * sizeof(jint));
    const char *name = className == NULL ? NULL : (*env)->GetStringUTFChars(env, className, NULL);

    if (wanted != NULL)
        (*env)->GetIntArrayRegion(env, wanted, 0, wantedCount, bt);
    for (i = 0; name != NULL && i < objectCount; i++) {
        snap_object *o = &heapObjects[i];
        if (!same_class(class_name(o->classId), name) || (marked && o->id <= heapMark))
            continue;
        if (wanted != NULL) {
            count = backtrace_of(o, &pcs);
            for (j = 0; j < wantedCount && j < count && pcs[j] == bt[j]; j++)
                ;
            if (count == 0 || j < wantedCount)
                continue;
        }
        ids[n] = o->id;
        backtraces[n++] = o->backtrace;
    }
    set_int_array(env, answer, "instanceIds", ids, n);
    set_int_array(env, answer, "backtraceIds", backtraces, n);
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, className, name);
    free(ids);
    free(backtraces);
    free(bt);
}

/* The description of each instance, as the agent gave it. */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_processInstanceDescriptionAnswer(JNIEnv *env, jclass c,
                                                                                       jobject answer)
{
    jclass k = (*env)->GetObjectClass(env, answer);
    jint n = (*env)->CallIntMethod(env, answer, (*env)->GetMethodID(env, k, "instanceCount", "()I")), i;
    jmethodID at = (*env)->GetMethodID(env, k, "instanceAtIndex", "(I)I");
    jmethodID set = (*env)->GetMethodID(env, k, "setDescriptionAtIndex", "(Ljava/lang/String;I)V");

    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        snap_object *o = object_for((*env)->CallIntMethod(env, answer, at, i));
        jstring s = (*env)->NewStringUTF(env, o == NULL ? "Object no longer in the heap"
                                         : o->description != NULL ? o->description : "Cannot get object description");
        (*env)->CallVoidMethod(env, answer, set, s, i);
        (*env)->DeleteLocalRef(env, s);
    }
}

/* Adds to an ObjectNode what holds it through reference r: a labelled referrer, or a named root
   (as memory.c's add_holder). */
static void add_holder(JNIEnv *env, jobject node, const snap_ref *r)
{
    char buffer[512];
    const char *label = ref_label(env, r, JNI_FALSE, buffer, sizeof buffer);

    if ((*env)->PushLocalFrame(env, 16) != 0)
        return;
    if (r->from != 0 && label != NULL)
        call_void(env, node, "addReference", "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, label), r->from);
    else if (r->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD)
        call_void(env, node, "addStaticReference", "(Ljava/lang/String;Ljava/lang/String;)V",
                  (*env)->NewStringUTF(env, dotted_name(class_name(r->extra), buffer, sizeof buffer)),
                  (*env)->NewStringUTF(env, r->name != NULL ? r->name : "?"));
    else if (r->kind == JVMTI_HEAP_REFERENCE_CONSTANT_POOL)
        call_void(env, node, "addConstantReference", "(Ljava/lang/String;)V",
                  (*env)->NewStringUTF(env, dotted_name(class_name(r->extra), buffer, sizeof buffer)));
    else if (r->kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL || r->kind == JVMTI_HEAP_REFERENCE_JNI_LOCAL)
        call_void(env, node, r->kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL ? "addJavaStackReference" : "addJNIReference",
                  "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, r->name != NULL ? r->name : "?"));
    else if (r->kind == JVMTI_HEAP_REFERENCE_JNI_GLOBAL)
        call_void(env, node, "addGlobalJNIReference", "()V");
    else if (r->kind == JVMTI_HEAP_REFERENCE_SYSTEM_CLASS)
        call_void(env, node, "addStickyClassReference", "()V");
    else if (r->kind == JVMTI_HEAP_REFERENCE_MONITOR)
        call_void(env, node, "addMonitorReference", "()V");
    else if (r->from == 0)
        call_void(env, node, "addUnknownRootReference", "()V");
    (*env)->PopLocalFrame(env, NULL);
}

/* What holds each object: its referrers and the roots that hold it directly, or with reduce the
   reduced reference graph up to the roots. */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_computeObjectsRetaining(JNIEnv *env, jclass c,
                                                                              jobjectArray nodes, jboolean reduce)
{
    jint n = nodes == NULL ? 0 : (*env)->GetArrayLength(env, nodes), i, id;

    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject node = (*env)->GetObjectArrayElement(env, nodes, i);
        id = (*env)->GetIntField(env, node, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, node), "id", "I"));
        if (reduce)
            reduced_graph(env, node, id, refs, refCount, objectCount > 0 ? heapObjects[objectCount - 1].id : 0);
        else
            add_holders(env, node, refs, refCount, id, JNI_FALSE);
        (*env)->DeleteLocalRef(env, node);
    }
}

/* What each object refers to, one level, labelled. */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_computeObjectRetained(JNIEnv *env, jclass c, jintArray ids,
                                                                            jobjectArray nodes)
{
    jint n = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids), i, j, id;
    char buffer[32];

    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject node = (*env)->GetObjectArrayElement(env, nodes, i);
        (*env)->GetIntArrayRegion(env, ids, i, 1, &id);
        for (j = first_from(id); node != NULL && id != 0 && j < refCount && refsFrom[j]->from == id; j++) {
            const char *label = ref_label(env, refsFrom[j], JNI_TRUE, buffer, sizeof buffer);
            jstring s;
            if (label == NULL || !followed(refsFrom[j]))
                continue;
            s = (*env)->NewStringUTF(env, label);
            call_void(env, node, "addReference", "(Ljava/lang/String;I)V", s, refsFrom[j]->to);
            (*env)->DeleteLocalRef(env, s);
        }
        (*env)->DeleteLocalRef(env, node);
    }
}

static int compare_root_pointers(const void *a, const void *b)
{
    return compare_roots(*(snap_ref * const *) a, *(snap_ref * const *) b);
}

/* The roots of the heap (as memory.c's fillRootsAnswer): one node per thread stack, JNI locals
   per thread, JNI globals, busy monitors, other roots, and "Static variables", one node per class
   with its static variables by name. */
JNIEXPORT void JNICALL Java_intuitive_audit_SnapAudit_fillRootsAnswer(JNIEnv *env, jclass c, jobject answer)
{
    jobject root = call_object(env, answer, "rootReference", "()Lintuitive/msg/RootReference;"), statics, group;
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    snap_ref **roots = malloc((refCount + 1) * sizeof(snap_ref *));
    jint *ids = malloc((refCount + 1) * sizeof(jint)), n = 0, i, j, k, count;
    char label[1024], buffer[512];

    for (i = 0; i < refCount; i++)
        if ((refs[i].from == 0 || refs[i].kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD) && followed(&refs[i]))
            roots[n++] = &refs[i];
    qsort(roots, n, sizeof(snap_ref *), compare_root_pointers);
    statics = root == NULL ? NULL : call_object(env, root, "addRootReference", "(Ljava/lang/String;I)Lintuitive/msg/RootReference;",
                                                (*env)->NewStringUTF(env, "Static variables"), 0);
    for (i = 0; statics != NULL && i < n && !(*env)->ExceptionCheck(env); i = j) {
        const snap_ref *r = roots[i];
        for (j = i + 1; j < n && roots[j]->kind == r->kind && roots[j]->extra == r->extra; j++)
            ;
        if (r->kind == JVMTI_HEAP_REFERENCE_SYSTEM_CLASS || (*env)->PushLocalFrame(env, 16) != 0)
            continue;
        if (r->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD) {
            jobjectArray names = (*env)->NewObjectArray(env, j - i, stringClass, NULL);
            for (count = 0, k = i; k < j; k++) {
                jstring s = (*env)->NewStringUTF(env, roots[k]->name != NULL ? roots[k]->name : "?");
                (*env)->SetObjectArrayElement(env, names, count, s);
                (*env)->DeleteLocalRef(env, s);
                ids[count++] = roots[k]->to;
            }
            group = call_object(env, statics, "addRootReference", "(Ljava/lang/String;I)Lintuitive/msg/RootReference;",
                                (*env)->NewStringUTF(env, dotted_name(class_name(r->extra), buffer, sizeof buffer)), 0);
            if (group != NULL)
                call_void(env, group, "loadWithReferences", "([Ljava/lang/String;[I)V", names, ints(env, ids, count));
        } else {
            for (count = 0, k = i; k < j; k++)
                if (count == 0 || ids[count - 1] != roots[k]->to)
                    ids[count++] = roots[k]->to;
            group = call_object(env, root, "addRootReference", "(Ljava/lang/String;I)Lintuitive/msg/RootReference;",
                                (*env)->NewStringUTF(env, root_label(r->kind, r->name, label, sizeof label)), 0);
            if (group != NULL)
                call_void(env, group, "loadWithObjects", "([I)V", ints(env, ids, count));
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    free(ids);
    free(roots);
}

/* ---- DProfiler, answering from the CPU profiler's tables ---- */

static snap_thread *thread_for(jint id)
{
    jint g, t;

    for (g = 0; g < groupCount; g++)
        for (t = 0; t < groups[g].threadCount; t++)
            if (groups[g].threads[t].id == id)
                return &groups[g].threads[t];
    return NULL;
}

/* A message of the file (a MESG record), decoded by Message.messageFromStream. */
static jobject read_message(JNIEnv *env, snp_cursor *record)
{
    jclass message = (*env)->FindClass(env, "intuitive/msg/Message");
    jclass stream = (*env)->FindClass(env, "intuitive/audit/AuditInputStream");
    jmethodID read = (*env)->GetStaticMethodID(env, message, "messageFromStream",
                                               "(Ljava/io/InputStream;)Lintuitive/msg/Message;");
    jobject in = (*env)->NewObject(env, stream, (*env)->GetMethodID(env, stream, "<init>", "()V"));

    input = *record;
    return in == NULL ? NULL : (*env)->CallStaticObjectMethod(env, message, read, in);
}

/* Sets the field of to that has that name and signature to its value in from. */
static void copy_field(JNIEnv *env, jobject from, jobject to, const char *name, const char *signature)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, to), name, signature);

    if (f == NULL)
        return;
    switch (signature[0]) {
    case 'I': (*env)->SetIntField(env, to, f, (*env)->GetIntField(env, from, f)); break;
    case 'J': (*env)->SetLongField(env, to, f, (*env)->GetLongField(env, from, f)); break;
    case 'Z': (*env)->SetBooleanField(env, to, f, (*env)->GetBooleanField(env, from, f)); break;
    default: (*env)->SetObjectField(env, to, f, (*env)->GetObjectField(env, from, f));
    }
}

JNIEXPORT jintArray JNICALL Java_intuitive_audit_DProfiler_getThreadGroups(JNIEnv *env, jobject p)
{
    jint *ids = calloc(groupCount + 1, sizeof(jint)), g;
    jintArray a;

    for (g = 0; g < groupCount; g++)
        ids[g] = groups[g].id;
    a = ints(env, ids, groupCount);
    free(ids);
    return a;
}

JNIEXPORT jintArray JNICALL Java_intuitive_audit_DProfiler_getThreads(JNIEnv *env, jobject p, jint id)
{
    jint g, t, *ids = NULL, n = 0;
    jintArray a;

    for (g = 0; g < groupCount && groups[g].id != id; g++)
        ;
    if (g < groupCount) {
        n = groups[g].threadCount;
        ids = calloc(n + 1, sizeof(jint));
        for (t = 0; t < n; t++)
            ids[t] = groups[g].threads[t].id;
    }
    a = ints(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT jstring JNICALL Java_intuitive_audit_DProfiler_getPathForThreadGroup(JNIEnv *env, jobject p, jint id)
{
    jint g;

    for (g = 0; g < groupCount && groups[g].id != id; g++)
        ;
    return (*env)->NewStringUTF(env, g < groupCount && groups[g].path != NULL ? groups[g].path : "");
}

JNIEXPORT jstring JNICALL Java_intuitive_audit_DProfiler_getThreadName(JNIEnv *env, jobject p, jint id)
{
    snap_thread *t = thread_for(id);

    return t == NULL || t->name == NULL ? NULL : (*env)->NewStringUTF(env, t->name);
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_busyCoefForThread0(JNIEnv *env, jobject p, jint id)
{
    snap_thread *t = thread_for(id);

    return t == NULL ? 0 : t->busy;
}

JNIEXPORT jintArray JNICALL Java_intuitive_audit_DProfiler_usagePatternForThread0(JNIEnv *env, jobject p, jint id)
{
    snap_thread *t = thread_for(id);

    return t == NULL || t->patternLength < 0 ? NULL : ints(env, t->pattern, t->patternLength);
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_totalSampleCount0(JNIEnv *env, jobject p)
{
    return totalSamples;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_samplingPeriod0(JNIEnv *env, jobject p)
{
    return samplingPeriod;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_threadCount0(JNIEnv *env, jobject p)
{
    jint g, n = 0;

    for (g = 0; g < groupCount; g++)
        n += groups[g].threadCount;
    return n;
}

/* A snapshot's threads run no more. */
JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_activeThreadCount0(JNIEnv *env, jobject p)
{
    return 0;
}

/* The profiler of a snapshot does not sample. */
JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_startCPUProfiler(JNIEnv *env, jobject p)
{
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_stopCPUProfiler(JNIEnv *env, jobject p)
{
    return 0;
}

JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_setProcessPaused0(JNIEnv *env, jobject p, jboolean paused)
{
}

static int same(const char *a, const char *b)
{
    return a == NULL || b == NULL ? a == b : strcmp(a, b) == 0;
}

/* The recorded profile of that group path and thread (or the group's threads), as recorded. */
JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_fillProfileAnswer0(JNIEnv *env, jobject p, jobject answer,
        jstring path, jstring name, jboolean inverted, jboolean hotSpots)
{
    static const char *fields[][2] = {
        { "profilerType", "I" }, { "samplingPeriod", "I" }, { "methodPrecision", "Z" },
        { "profileDuration", "J" }, { "precision", "I" }, { "includesWaitState", "Z" },
        { "tree", "Lintuitive/msg/PNode;" }, { "methodIDS", "[I" }, { "invocationCounts", "[I" },
        { "innerTimes", "[J" } };
    const char *p8 = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    const char *n8 = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    jobject recorded = NULL;
    size_t f;
    jint i;

    for (i = 0; i < profileCount; i++)
        if (same(profiles[i].path, p8 != NULL ? p8 : "") && same(profiles[i].name, n8)
                && profiles[i].inverted == (inverted != 0) && profiles[i].hotSpots == (hotSpots != 0))
            break;
    if (i < profileCount)
        recorded = read_message(env, &profiles[i].message);
    for (f = 0; recorded != NULL && f < sizeof fields / sizeof fields[0]; f++)
        copy_field(env, recorded, answer, fields[f][0], fields[f][1]);
    if (p8 != NULL)
        (*env)->ReleaseStringUTFChars(env, path, p8);
    if (n8 != NULL)
        (*env)->ReleaseStringUTFChars(env, name, n8);
}

/* The recorded trees came with all their nodes: a node asked for again has no more children. */
JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_processPNodeChildrenAnswer(JNIEnv *env, jobject p,
                                                                                jobject answer, jintArray ids)
{
    jclass pnode = (*env)->FindClass(env, "intuitive/msg/PNode");
    jmethodID make = (*env)->GetMethodID(env, pnode, "<init>", "(Ljava/lang/String;)V");
    jobjectArray nodes = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env,
                             (*env)->GetObjectClass(env, answer), "nodes", "[Lintuitive/msg/PNode;"));
    jint n = ids == NULL || nodes == NULL ? 0 : (*env)->GetArrayLength(env, ids), i, id;

    for (i = 0; i < n; i++) {
        jobject node = (*env)->NewObject(env, pnode, make, (*env)->NewStringUTF(env, ""));
        (*env)->GetIntArrayRegion(env, ids, i, 1, &id);
        (*env)->SetIntField(env, node, (*env)->GetFieldID(env, pnode, "id", "I"), id);
        (*env)->SetBooleanField(env, node, (*env)->GetFieldID(env, pnode, "loaded", "Z"), JNI_TRUE);
        (*env)->SetObjectArrayElement(env, nodes, i, node);
        (*env)->DeleteLocalRef(env, node);
    }
}

/* Each asked method as the recorded MethodAnswer of the hot spots describes it. */
JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_processMethodAnswer(JNIEnv *env, jobject p, jobject answer)
{
    static const char *fields[][2] = {
        { "methodNames", "[Ljava/lang/String;" }, { "classNames", "[Ljava/lang/String;" },
        { "sourceNames", "[Ljava/lang/String;" }, { "firstLineNumbers", "[I" }, { "lastLineNumbers", "[I" } };
    jclass c = (*env)->GetObjectClass(env, answer);
    jfieldID idsField = (*env)->GetFieldID(env, c, "methodIDS", "[I");
    jintArray asked = (*env)->GetObjectField(env, answer, idsField), known;
    jint n = asked == NULL ? 0 : (*env)->GetArrayLength(env, asked), count, i, j, id, k;
    size_t f;

    if (methodAnswer == NULL && methods.p != NULL) {
        jobject m = read_message(env, &methods);
        methodAnswer = m == NULL ? NULL : (*env)->NewGlobalRef(env, m);
    }
    known = methodAnswer == NULL ? NULL : (*env)->GetObjectField(env, methodAnswer, idsField);
    count = known == NULL ? 0 : (*env)->GetArrayLength(env, known);
    for (i = 0; i < n; i++) {
        (*env)->GetIntArrayRegion(env, asked, i, 1, &id);
        for (j = 0; j < count; j++) {
            (*env)->GetIntArrayRegion(env, known, j, 1, &k);
            if (k == id)
                break;
        }
        for (f = 0; j < count && f < sizeof fields / sizeof fields[0]; f++) {
            jfieldID field = (*env)->GetFieldID(env, c, fields[f][0], fields[f][1]);
            jobject from = (*env)->GetObjectField(env, methodAnswer, field), to = (*env)->GetObjectField(env, answer, field);
            if (from == NULL || to == NULL)
                continue;
            if (fields[f][1][1] == 'I') {
                jint v;
                (*env)->GetIntArrayRegion(env, from, j, 1, &v);
                (*env)->SetIntArrayRegion(env, to, i, 1, &v);
            } else {
                jobject v = (*env)->GetObjectArrayElement(env, from, j);
                (*env)->SetObjectArrayElement(env, to, i, v);
                (*env)->DeleteLocalRef(env, v);
            }
            (*env)->DeleteLocalRef(env, from);
            (*env)->DeleteLocalRef(env, to);
        }
    }
}

/* ---- Main, as SnapReporter and Listener call it ---- */

JNIEXPORT void JNICALL Java_intuitive_audit_Main_setReferenceGraphOptions(JNIEnv *env, jclass c, jint options)
{
    heapOptions = options;
}

JNIEXPORT void JNICALL Java_intuitive_audit_Main_exitNow(JNIEnv *env, jclass c)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");

    (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, "exit", "(I)V"), 0);
}
