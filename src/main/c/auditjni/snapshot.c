/*
 * The natives of intuitive.audit.Snapshot: a snapshot of the profiled program written as a .snp
 * file (../snapshot_format.h), which SnapAudit (libsnapaudit) serves to the GUI. The file is made
 * in memory, then written directly or streamed to the GUI through the Reporter.
 */
#include <pwd.h>
#include <stdarg.h>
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
    strftime(date, sizeof date, "%a %b %d %H:%M:%S %Z %Y\n", localtime(&t));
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

/* ---- The CPU profiler's tables: what DProfiler's natives answer now, recorded through its
   Java methods so that SnapAudit answers the same ---- */

static jobject call(JNIEnv *env, jobject o, const char *name, const char *signature, ...)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, signature);
    va_list args;
    jobject result = NULL;

    if (m == NULL)
        return NULL;
    va_start(args, signature);
    if (signature[strlen(signature) - 1] == 'V')
        (*env)->CallVoidMethodV(env, o, m, args);
    else
        result = (*env)->CallObjectMethodV(env, o, m, args);
    va_end(args);
    return result;
}

static jint call_int(JNIEnv *env, jobject o, const char *name, const char *signature, jint arg)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, signature);

    return m == NULL ? 0 : (*env)->CallIntMethod(env, o, m, arg);
}

static void put_jstring(JNIEnv *env, snp_buffer *b, jstring s)
{
    const char *text = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);

    snp_put_string(b, text);
    if (text != NULL)
        (*env)->ReleaseStringUTFChars(env, s, text);
}

static void put_ints(JNIEnv *env, snp_buffer *b, jintArray a)
{
    jint n = a == NULL ? -1 : (*env)->GetArrayLength(env, a), i, *v;

    snp_put_int(b, n);
    if (n <= 0 || (v = (*env)->GetIntArrayElements(env, a, NULL)) == NULL)
        return;
    for (i = 0; i < n; i++)
        snp_put_int(b, v[i]);
    (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static jobject make(JNIEnv *env, const char *className, const char *signature, ...)
{
    jclass c = (*env)->FindClass(env, className);
    jmethodID init = c == NULL ? NULL : (*env)->GetMethodID(env, c, "<init>", signature);
    va_list args;
    jobject o;

    if (init == NULL)
        return NULL;
    va_start(args, signature);
    o = (*env)->NewObjectV(env, c, init, args);
    va_end(args);
    return o;
}

/* A message archived as the GUI would get it (Message.writeToStream into AuditOutputStream), in a
   MESG record. */
static void put_message(JNIEnv *env, snp_buffer *b, jobject message)
{
    size_t record = snp_begin_section(b, "MESG");
    jobject out = make(env, "intuitive/audit/AuditOutputStream", "()V");
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, message), "writeToStream",
                                          "(Ljava/io/OutputStream;)Z");

    writing = b;
    if (out != NULL && write != NULL)
        (*env)->CallBooleanMethod(env, message, write, out);
    writing = NULL;
    snp_end_section(b, record);
}

/* Loads the children of every node of the tree that came without them (processPNodeChildrenAnswer). */
static void load_tree(JNIEnv *env, jobject profiler, jobject node)
{
    jclass pnode = (*env)->GetObjectClass(env, node);
    jfieldID loaded = (*env)->GetFieldID(env, pnode, "loaded", "Z");
    jfieldID children = (*env)->GetFieldID(env, pnode, "children", "[Lintuitive/msg/PNode;");
    jobjectArray list;
    jint i, n;

    if ((*env)->PushLocalFrame(env, 16) != 0)
        return;
    if (!(*env)->GetBooleanField(env, node, loaded)
            && (*env)->GetIntField(env, node, (*env)->GetFieldID(env, pnode, "childrenCount", "I")) > 0) {
        jint id = (*env)->GetIntField(env, node, (*env)->GetFieldID(env, pnode, "id", "I"));
        jintArray ids = (*env)->NewIntArray(env, 1);
        jobject answer = make(env, "intuitive/msg/PNodeChildrenAnswer", "(I)V", 1);
        jobjectArray nodes;

        (*env)->SetIntArrayRegion(env, ids, 0, 1, &id);
        call(env, profiler, "processPNodeChildrenAnswer", "(Lintuitive/msg/PNodeChildrenAnswer;[I)V", answer, ids);
        nodes = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, answer),
                                                                       "nodes", "[Lintuitive/msg/PNode;"));
        if (nodes != NULL && (*env)->GetArrayLength(env, nodes) == 1) {
            jobject full = (*env)->GetObjectArrayElement(env, nodes, 0);
            if (full != NULL)
                (*env)->SetObjectField(env, node, children, (*env)->GetObjectField(env, full, children));
        }
        (*env)->SetBooleanField(env, node, loaded, JNI_TRUE);
    }
    list = (*env)->GetObjectField(env, node, children);
    n = list == NULL ? 0 : (*env)->GetArrayLength(env, list);
    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject child = (*env)->GetObjectArrayElement(env, list, i);
        if (child != NULL)
            load_tree(env, profiler, child);
        (*env)->DeleteLocalRef(env, child);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* The profile of the threads of a group path (name NULL) or of one thread, fully loaded. */
static void put_profile(JNIEnv *env, snp_buffer *b, jobject profiler, jstring path, jstring name,
                        jint *methods, jint *methodCount)
{
    jint inverted, hotSpots;

    for (inverted = 0; inverted < 2; inverted++)
        for (hotSpots = 0; hotSpots < 2; hotSpots++) {
            jobject answer = make(env, "intuitive/msg/ProfileAnswer", "()V");
            jfieldID treeField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, answer), "tree",
                                                    "Lintuitive/msg/PNode;");
            jobject tree;

            call(env, profiler, "fillProfileAnswer0", "(Lintuitive/msg/ProfileAnswer;Ljava/lang/String;Ljava/lang/String;ZZ)V",
                 answer, path, name, (jboolean) inverted, (jboolean) hotSpots);
            if ((tree = (*env)->GetObjectField(env, answer, treeField)) != NULL)
                load_tree(env, profiler, tree);
            if (hotSpots && methods != NULL) {
                jintArray ids = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env,
                                    (*env)->GetObjectClass(env, answer), "methodIDS", "[I"));
                jint n = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids), i, j, id;
                for (i = 0; i < n && *methodCount < 65536; i++) {
                    (*env)->GetIntArrayRegion(env, ids, i, 1, &id);
                    for (j = 0; j < *methodCount && methods[j] != id; j++)
                        ;
                    if (j == *methodCount)
                        methods[(*methodCount)++] = id;
                }
            }
            put_jstring(env, b, path);
            put_jstring(env, b, name);
            snp_put_int(b, inverted);
            snp_put_int(b, hotSpots);
            put_message(env, b, answer);
            (*env)->DeleteLocalRef(env, answer);
            (*env)->DeleteLocalRef(env, tree);
        }
}

/* CPUT (see snapshot_format.h). */
static void put_cpu_tables(JNIEnv *env, snp_buffer *b, jobject profiler)
{
    size_t section = snp_begin_section(b, "CPUT"), countAt;
    jintArray groups = call(env, profiler, "getThreadGroups", "()[I");
    jint n = groups == NULL ? 0 : (*env)->GetArrayLength(env, groups), g, t, profiles = 0, pathCount = 0;
    jint *methods = malloc(65536 * sizeof(jint)), methodCount = 0;
    char **paths;

    if ((*env)->ExceptionCheck(env)) { /* no CPU profiler in this library */
        (*env)->ExceptionClear(env);
        b->length = section - 8;
        free(methods);
        return;
    }
    paths = calloc(1, sizeof(char *));
    snp_put_int(b, call_int(env, profiler, "totalSampleCount0", "()I", 0));
    snp_put_int(b, call_int(env, profiler, "samplingPeriod0", "()I", 0));
    snp_put_int(b, n);
    for (g = 0; g < n; g++) {
        jint group, threadCount;
        jintArray threads;
        (*env)->GetIntArrayRegion(env, groups, g, 1, &group);
        threads = call(env, profiler, "getThreads", "(I)[I", group);
        threadCount = threads == NULL ? 0 : (*env)->GetArrayLength(env, threads);
        snp_put_int(b, group);
        put_jstring(env, b, call(env, profiler, "getPathForThreadGroup", "(I)Ljava/lang/String;", group));
        snp_put_int(b, threadCount);
        for (t = 0; t < threadCount; t++) {
            jint thread;
            (*env)->GetIntArrayRegion(env, threads, t, 1, &thread);
            snp_put_int(b, thread);
            put_jstring(env, b, call(env, profiler, "getThreadName", "(I)Ljava/lang/String;", thread));
            snp_put_int(b, call_int(env, profiler, "busyCoefForThread0", "(I)I", thread));
            put_ints(env, b, call(env, profiler, "usagePatternForThread0", "(I)[I", thread));
        }
    }
    /* The profiles the GUI asks for: of each thread, and of each group path and its beginnings
       (the empty path: every thread). */
    countAt = b->length;
    snp_put_int(b, 0);
    for (g = 0; g < n && !(*env)->ExceptionCheck(env); g++) {
        jint group, threadCount, thread;
        jintArray threads;
        jstring path;
        const char *text;
        char *prefix;
        size_t end;

        (*env)->PushLocalFrame(env, 64);
        (*env)->GetIntArrayRegion(env, groups, g, 1, &group);
        path = call(env, profiler, "getPathForThreadGroup", "(I)Ljava/lang/String;", group);
        threads = call(env, profiler, "getThreads", "(I)[I", group);
        threadCount = threads == NULL ? 0 : (*env)->GetArrayLength(env, threads);
        for (t = 0; t < threadCount; t++, profiles += 4) {
            (*env)->GetIntArrayRegion(env, threads, t, 1, &thread);
            put_profile(env, b, profiler, path, call(env, profiler, "getThreadName", "(I)Ljava/lang/String;", thread),
                        methods, &methodCount);
        }
        text = path == NULL ? "" : (*env)->GetStringUTFChars(env, path, NULL);
        for (end = 0; ; end++) {
            jint i;
            if (end == 0 || text[end] == '~' || text[end] == 0) {
                prefix = strndup(text, end);
                for (i = 0; i < pathCount && strcmp(paths[i], prefix) != 0; i++)
                    ;
                if (i < pathCount) {
                    free(prefix);
                } else {
                    paths = realloc(paths, (pathCount + 1) * sizeof(char *));
                    paths[pathCount++] = prefix;
                    put_profile(env, b, profiler, (*env)->NewStringUTF(env, prefix), NULL, methods, &methodCount);
                    profiles += 4;
                }
            }
            if (text[end] == 0)
                break;
        }
        if (path != NULL)
            (*env)->ReleaseStringUTFChars(env, path, text);
        (*env)->PopLocalFrame(env, NULL);
    }
    b->data[countAt] = (unsigned char) (profiles >> 24);
    b->data[countAt + 1] = (unsigned char) (profiles >> 16);
    b->data[countAt + 2] = (unsigned char) (profiles >> 8);
    b->data[countAt + 3] = (unsigned char) profiles;
    /* The methods of the hot spots. */
    {
        jintArray ids = (*env)->NewIntArray(env, methodCount);
        jobject answer;
        (*env)->SetIntArrayRegion(env, ids, 0, methodCount, methods);
        answer = make(env, "intuitive/msg/MethodAnswer", "([I)V", ids);
        call(env, profiler, "processMethodAnswer", "(Lintuitive/msg/MethodAnswer;)V", answer);
        put_message(env, b, answer);
    }
    while (pathCount > 0)
        free(paths[--pathCount]);
    free(paths);
    free(methods);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    snp_end_section(b, section);
}

/* ALOC (see snapshot_format.h): the allocation sites of the classes that have instances, as
   Main.fillAllocGraphAnswer answers them, and the pcs' descriptions. */
static void put_allocations(JNIEnv *env, snp_buffer *b)
{
    enum { BATCH = 512 };
    size_t section = snp_begin_section(b, "ALOC"), countAt;
    jclass main = (*env)->FindClass(env, "intuitive/audit/Main");
    jmethodID graphs = (*env)->GetStaticMethodID(env, main, "fillAllocGraphAnswer",
                                                 "(Ljava/lang/String;Lintuitive/msg/AllocGraphAnswer;ZZ)V");
    jmethodID texts = (*env)->GetStaticMethodID(env, main, "processPCSToStringRequest",
                                                "(Lintuitive/msg/PCSToStringAnswer;)V");
    jint n = audit_class_count(), id, records = 0, variant, first, i, known;
    jlong counts[SNP_CLASS_FIELDS];

    countAt = b->length;
    snp_put_int(b, 0);
    for (id = 1; id <= n && !(*env)->ExceptionCheck(env); id++) {
        audit_class_counts(id, counts);
        if (counts[0] - counts[2] <= 0)
            continue;
        for (variant = 0; variant < 4 && !(*env)->ExceptionCheck(env); variant++, records++) {
            jstring name = (*env)->NewStringUTF(env, audit_class_name(id));
            jobject answer = make(env, "intuitive/msg/AllocGraphAnswer", "(Ljava/lang/String;)V", name);
            (*env)->CallStaticVoidMethod(env, main, graphs, name, answer, (jboolean) (variant & 1),
                                         (jboolean) (variant >> 1));
            snp_put_string(b, audit_class_name(id));
            snp_put_int(b, variant & 1);
            snp_put_int(b, variant >> 1);
            put_message(env, b, answer);
            (*env)->DeleteLocalRef(env, answer);
            (*env)->DeleteLocalRef(env, name);
        }
    }
    if ((*env)->ExceptionCheck(env)) { /* no allocation sites in this library */
        (*env)->ExceptionClear(env);
        b->length = section - 8;
        return;
    }
    b->data[countAt] = (unsigned char) (records >> 24);
    b->data[countAt + 1] = (unsigned char) (records >> 16);
    b->data[countAt + 2] = (unsigned char) (records >> 8);
    b->data[countAt + 3] = (unsigned char) records;
    /* The pcs run from 1; an unknown one is described as "{ }". */
    countAt = b->length;
    snp_put_int(b, 0);
    for (first = 1, known = 0; ; first += BATCH) {
        jint ids[BATCH], found = 0;
        jintArray pcs = (*env)->NewIntArray(env, BATCH);
        jobject answer = make(env, "intuitive/msg/PCSToStringAnswer", "()V");
        jclass k = (*env)->GetObjectClass(env, answer);
        jobjectArray reps;

        for (i = 0; i < BATCH; i++)
            ids[i] = first + i;
        (*env)->SetIntArrayRegion(env, pcs, 0, BATCH, ids);
        (*env)->SetObjectField(env, answer, (*env)->GetFieldID(env, k, "pcs", "[I"), pcs);
        (*env)->CallStaticVoidMethod(env, main, texts, answer);
        reps = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, k, "stringReps", "[Ljava/lang/String;"));
        for (i = 0; reps != NULL && i < BATCH; i++) {
            jstring rep = (*env)->GetObjectArrayElement(env, reps, i);
            const char *text = rep == NULL ? NULL : (*env)->GetStringUTFChars(env, rep, NULL);
            if (text != NULL && strcmp(text, "{ }") != 0)
                found = i + 1;
            snp_put_string(b, text);
            if (text != NULL)
                (*env)->ReleaseStringUTFChars(env, rep, text);
            (*env)->DeleteLocalRef(env, rep);
        }
        (*env)->DeleteLocalRef(env, pcs);
        (*env)->DeleteLocalRef(env, answer);
        (*env)->DeleteLocalRef(env, reps);
        known += BATCH;
        if (found == 0 || (*env)->ExceptionCheck(env))
            break;
    }
    b->data[countAt] = (unsigned char) (known >> 24);
    b->data[countAt + 1] = (unsigned char) (known >> 16);
    b->data[countAt + 2] = (unsigned char) (known >> 8);
    b->data[countAt + 3] = (unsigned char) known;
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    snp_end_section(b, section);
}

static void put_int_at(snp_buffer *b, size_t at, jint v)
{
    b->data[at] = (unsigned char) (v >> 24);
    b->data[at + 1] = (unsigned char) (v >> 16);
    b->data[at + 2] = (unsigned char) (v >> 8);
    b->data[at + 3] = (unsigned char) v;
}

/* HEAP (see snapshot_format.h): the objects in the heap, their descriptions and backtraces, and
   the references between them as memory.c follows them. */
static void put_heap_dump(JNIEnv *env, snp_buffer *b)
{
    enum { BATCH = 1024 };
    size_t section = snp_begin_section(b, "HEAP"), countAt;
    jclass main = (*env)->FindClass(env, "intuitive/audit/Main");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jint edgeCount, id, last, i, n, count = 0, backtraceSize = 0, pcs[16], threadCount = 0;
    audit_edge *edges = audit_references(env, main, &edgeCount);
    jint ids[BATCH], *threadIds = NULL;
    jobject objects[BATCH];
    jstring *threadNames = NULL; /* of the threads threadIds, NULL for the agent's own */
    unsigned char *backtraces = NULL; /* by backtrace id: one of the objects' */
    audit_object *o;

    snp_put_int(b, audit_mark_object_id);
    countAt = b->length;
    snp_put_int(b, 0);
    last = audit_last_object_id();
    for (id = 1; id <= last && !(*env)->ExceptionCheck(env); ) {
        for (n = 0; n < BATCH && id <= last; id++)
            if ((o = audit_object_at(id)) != NULL && __atomic_load_n(&o->classId, __ATOMIC_ACQUIRE) > 0)
                ids[n++] = id;
        if ((*env)->PushLocalFrame(env, 2 * BATCH + 16) != 0)
            break;
        audit_objects_for_ids(env, n, ids, objects);
        for (i = 0; i < n; i++) {
            if (objects[i] == NULL || (o = audit_object_at(ids[i])) == NULL)
                continue;
            snp_put_int(b, ids[i]);
            snp_put_int(b, o->classId);
            snp_put_int(b, o->backtrace);
            put_jstring(env, b, audit_object_description(env, main, objects[i]));
            if (o->backtrace >= backtraceSize) {
                jint size = o->backtrace * 2 + 1024;
                backtraces = realloc(backtraces, size);
                memset(backtraces + backtraceSize, 0, size - backtraceSize);
                backtraceSize = size;
            }
            backtraces[o->backtrace] = 1;
            count++;
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    put_int_at(b, countAt, count);
    countAt = b->length;
    snp_put_int(b, 0);
    for (id = 1, count = 0; id < backtraceSize; id++)
        if (backtraces[id] && (n = audit_backtrace_pcs(env, id, pcs)) > 0) {
            snp_put_int(b, id);
            snp_put_int(b, n);
            for (i = 0; i < n; i++)
                snp_put_int(b, pcs[i]);
            count++;
        }
    put_int_at(b, countAt, count);
    countAt = b->length;
    snp_put_int(b, 0);
    for (i = 0, count = 0; i < edgeCount && !(*env)->ExceptionCheck(env); i++) {
        audit_edge *e = &edges[i];
        jint holder = (jint) e->extra, t;
        const char *name = NULL, *text = NULL;

        if (e->kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL || e->kind == JVMTI_HEAP_REFERENCE_JNI_LOCAL) {
            holder = AUDIT_OBJECT_ID(e->extra);
            for (t = 0; t < threadCount && threadIds[t] != holder; t++)
                ;
            if (t == threadCount) {
                jobject thread;
                audit_objects_for_ids(env, 1, &holder, &thread);
                threadIds = realloc(threadIds, (t + 1) * sizeof(jint));
                threadNames = realloc(threadNames, (t + 1) * sizeof(jstring));
                threadIds[t] = holder;
                threadNames[t] = thread == NULL ? (*env)->NewStringUTF(env, "?")
                    : audit_is_spy_thread(env, thread) ? NULL : (*env)->CallStaticObjectMethod(env, string, valueOf, thread);
                if (thread != NULL)
                    (*env)->DeleteLocalRef(env, thread);
                threadCount++;
            }
            if (threadNames[t] == NULL)
                continue;
            name = text = (*env)->GetStringUTFChars(env, threadNames[t], NULL);
        } else if (e->kind == JVMTI_HEAP_REFERENCE_FIELD || e->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD) {
            name = audit_field_name(env, holder, e->index);
        }
        snp_put_int(b, e->from);
        snp_put_int(b, e->to);
        snp_put_int(b, e->kind);
        snp_put_int(b, e->index);
        snp_put_int(b, holder);
        snp_put_int(b, e->referent);
        snp_put_string(b, name);
        if (text != NULL)
            (*env)->ReleaseStringUTFChars(env, threadNames[t], text);
        count++;
    }
    put_int_at(b, countAt, count);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    free(threadIds);
    free(threadNames);
    free(backtraces);
    free(edges);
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
    jint flags = (memory ? SNP_MEMORY : 0) | (memory && refGraph ? SNP_HEAPDUMP : 0)
                 | (cpu && profiler != NULL ? SNP_CPU : 0);
    jboolean ok;

    if (file == NULL)
        return JNI_FALSE;
    snp_put(&b, SNP_MAGIC, SNP_MAGIC_LENGTH);
    put_header(env, &b, flags, comment);
    if (flags & SNP_HEAPDUMP)
        put_heap_dump(env, &b);
    if (flags & SNP_MEMORY) {
        put_classes(&b);
        put_allocations(env, &b);
    }
    if (flags & SNP_CPU) {
        put_cpu_profiler(env, &b, profiler);
        if ((*env)->IsInstanceOf(env, profiler, (*env)->FindClass(env, "intuitive/audit/DProfiler")))
            put_cpu_tables(env, &b, profiler);
    }
    ok = direct ? write_file(env, file, &b) : stream_file(env, file, reporter, out, &b);
    free(b.data);
    return ok;
}
