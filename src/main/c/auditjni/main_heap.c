/*
 * The memory profiler of libauditjni: class ids, object ids (JVMTI tags) and the allocation and
 * free counts per class that the heap page shows, with the GC figures of the VM info page.
 * Allocations are seen through SampledObjectAlloc with a sampling interval of 0 (every
 * allocation), frees through ObjectFree; the objects that exist when the agent starts are counted
 * with one pass over the heap.
 */
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "auditjni.h"

/* ---- Classes ---- */

typedef struct {
    char *name;
    volatile jlong allocCount, allocSize, freeCount, freeSize;
    jlong sentAllocCount, sentAllocSize, sentFreeCount, sentFreeSize; /* last reported (Reporter) */
    jlong markAllocCount, markAllocSize, markFreeCount;                 /* at the last mark */
} klass;

#define CHUNK_BITS 12
#define CHUNK (1 << CHUNK_BITS)
static klass *classes[CHUNK];      /* class id -> klass, in chunks of CHUNK */
static volatile jint classCount;   /* ids 1..classCount are given */
static jint classesAnnounced;      /* ids 1..classesAnnounced went out in ClassInfoAnswers */

static klass *klass_at(jint id)
{
    return &classes[id >> CHUNK_BITS][id & (CHUNK - 1)];
}

jint audit_class_count(void)
{
    return __atomic_load_n(&classCount, __ATOMIC_ACQUIRE);
}

const char *audit_class_name(jint id)
{
    return id > 0 && id <= audit_class_count() ? klass_at(id)->name : NULL;
}

/* "Ljava/lang/String;" -> "java/lang/String"; arrays and primitives keep their signature. */
static char *slash_name(const char *signature)
{
    size_t n = strlen(signature);

    if (signature[0] == 'L' && n > 1 && signature[n - 1] == ';') {
        char *name = malloc(n - 1);
        memcpy(name, signature + 1, n - 2);
        name[n - 2] = 0;
        return name;
    }
    return strdup(signature);
}

jint audit_class_id_for(JNIEnv *env, jclass k)
{
    jvmtiEnv *jvmti = audit_jvmti(env);
    jlong tag = 0;
    jint id;
    char *signature;

    (*jvmti)->GetTag(jvmti, k, &tag);
    if (AUDIT_CLASS_ID(tag) != 0)
        return AUDIT_CLASS_ID(tag);
    audit_lock();
    (*jvmti)->GetTag(jvmti, k, &tag);
    id = AUDIT_CLASS_ID(tag);
    if (id == 0 && classCount < CHUNK * CHUNK - 1
            && (*jvmti)->GetClassSignature(jvmti, k, &signature, NULL) == JVMTI_ERROR_NONE) {
        id = classCount + 1;
        if (classes[id >> CHUNK_BITS] == NULL)
            classes[id >> CHUNK_BITS] = calloc(CHUNK, sizeof(klass));
        klass_at(id)->name = slash_name(signature);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
        (*jvmti)->SetTag(jvmti, k, ((jlong) id << 32) | (tag & 0xffffffff));
        __atomic_store_n(&classCount, id, __ATOMIC_RELEASE);
    }
    audit_unlock();
    return id;
}

/* The counts of a class, for the snapshot (snapshot.c): allocations, allocated bytes, frees,
   freed bytes, then the allocations, allocated bytes and frees at the last mark. */
void audit_class_counts(jint id, jlong counts[7])
{
    klass *k = klass_at(id);

    counts[0] = k->allocCount;
    counts[1] = k->allocSize;
    counts[2] = k->freeCount;
    counts[3] = k->freeSize;
    counts[4] = k->markAllocCount;
    counts[5] = k->markAllocSize;
    counts[6] = k->markFreeCount;
}

/* ---- Objects ---- */

#define OBJECT_CHUNK_BITS 16
#define OBJECT_CHUNK (1 << OBJECT_CHUNK_BITS)
static audit_object *objects[1 << (31 - OBJECT_CHUNK_BITS)];
static volatile jint lastObjectId;
volatile jint audit_mark_object_id;

jint audit_last_object_id(void)
{
    return __atomic_load_n(&lastObjectId, __ATOMIC_ACQUIRE);
}

audit_object *audit_object_at(jint id)
{
    audit_object *chunk;

    if (id <= 0)
        return NULL;
    chunk = __atomic_load_n(&objects[id >> OBJECT_CHUNK_BITS], __ATOMIC_ACQUIRE);
    return chunk == NULL ? NULL : &chunk[id & (OBJECT_CHUNK - 1)];
}

/* Gives the next object id to an object of class id classId and, unless ignored (by the global
   filter), counts it; 0 when ids ran out. */
static jint record_object(jint classId, jlong size, jint backtrace, jboolean ignored)
{
    jint id = __atomic_add_fetch(&lastObjectId, 1, __ATOMIC_ACQ_REL);
    audit_object **slot, *chunk;
    klass *k = klass_at(classId);

    if (id <= 0) {
        __atomic_store_n(&lastObjectId, 0x7fffffff, __ATOMIC_RELEASE);
        return 0;
    }
    slot = &objects[id >> OBJECT_CHUNK_BITS];
    if (__atomic_load_n(slot, __ATOMIC_ACQUIRE) == NULL) {
        chunk = calloc(OBJECT_CHUNK, sizeof(audit_object));
        audit_object *none = NULL;
        if (!__atomic_compare_exchange_n(slot, &none, chunk, 0, __ATOMIC_ACQ_REL, __ATOMIC_ACQUIRE))
            free(chunk);
    }
    chunk = *slot;
    chunk[id & (OBJECT_CHUNK - 1)].size = (jint) size;
    chunk[id & (OBJECT_CHUNK - 1)].backtrace = backtrace;
    __atomic_store_n(&chunk[id & (OBJECT_CHUNK - 1)].classId, ignored ? -classId : classId, __ATOMIC_RELEASE);
    if (ignored)
        return id;
    __atomic_add_fetch(&k->allocCount, 1, __ATOMIC_RELAXED);
    __atomic_add_fetch(&k->allocSize, size, __ATOMIC_RELAXED);
    return id;
}

static __thread jboolean sampledHere; /* this thread had an allocation event */

static void JNICALL object_allocated(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jobject object,
                                     jclass k, jlong size)
{
    jint classId, id;
    jboolean ignored;

    sampledHere = JNI_TRUE;
    if (!audit_memory_enabled_for_current(env) || (classId = audit_class_id_for(env, k)) == 0)
        return;
    ignored = audit_filter_ignores_allocation(jvmti, env, thread);
    id = record_object(classId, size, audit_alloc_backtrace != NULL && !ignored
                       ? audit_alloc_backtrace(jvmti, env, thread) : 0, ignored);
    if (id != 0)
        (*jvmti)->SetTag(jvmti, object, id);
}

static void JNICALL object_freed(jvmtiEnv *jvmti, jlong tag)
{
    audit_object *o = audit_object_at(AUDIT_OBJECT_ID(tag));
    jint classId;

    if (o == NULL || (classId = __atomic_exchange_n(&o->classId, 0, __ATOMIC_ACQ_REL)) <= 0)
        return;
    __atomic_add_fetch(&klass_at(classId)->freeCount, 1, __ATOMIC_RELAXED);
    __atomic_add_fetch(&klass_at(classId)->freeSize, o->size, __ATOMIC_RELAXED);
}

/* Heap pass: counts and tags every object not tagged yet whose class has an id. */
static jint JNICALL existing_object(jlong classTag, jlong size, jlong *tag, jint length, void *data)
{
    jint id;

    if (AUDIT_OBJECT_ID(*tag) == 0 && AUDIT_CLASS_ID(classTag) != 0
            && (id = record_object(AUDIT_CLASS_ID(classTag), size, 0, JNI_FALSE)) != 0)
        *tag |= id;
    return JVMTI_VISIT_OBJECTS;
}

/* Counts and tags the objects that have no id yet, as at the start (memory.c, before it follows
   references: the objects of the agent's own threads, and of classes given an id since). */
void audit_count_untagged(JNIEnv *env)
{
    jvmtiHeapCallbacks heap;

    memset(&heap, 0, sizeof heap);
    heap.heap_iteration_callback = existing_object;
    (*audit_jvmti(env))->IterateThroughHeap(audit_jvmti(env), 0, NULL, &heap, NULL);
}

/* ---- GC figures ---- */

static volatile jlong gcStart, gcTotal, gcLast; /* nanoseconds */
static volatile jint gcCount;
static jlong loadSince, loadGCTotal;

static jlong now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong) t.tv_sec * 1000000000 + t.tv_nsec;
}

static void JNICALL gc_started(jvmtiEnv *jvmti)
{
    gcStart = now();
}

static void JNICALL gc_finished(jvmtiEnv *jvmti)
{
    jlong time = now() - gcStart;

    gcLast = time;
    __atomic_add_fetch(&gcTotal, time, __ATOMIC_RELAXED);
    __atomic_add_fetch(&gcCount, 1, __ATOMIC_RELAXED);
}

/* Duration of the last GC in ms. */
JNIEXPORT jint JNICALL Java_intuitive_audit_Main_getGCTime(JNIEnv *env, jclass c)
{
    return (jint) (gcLast / 1000000);
}

/* Number of GCs so far. */
JNIEXPORT jint JNICALL Java_intuitive_audit_Main_getGCGeneration(JNIEnv *env, jclass c)
{
    return gcCount;
}

/* Percentage of the time spent in GC since the previous call. */
JNIEXPORT jint JNICALL Java_intuitive_audit_Main_getGCLoadFactor(JNIEnv *env, jclass c)
{
    jlong t = now(), total = gcTotal, load = 0;

    if (loadSince != 0 && t > loadSince)
        load = (total - loadGCTotal) * 100 / (t - loadSince);
    loadSince = t;
    loadGCTotal = total;
    return (jint) (load > 100 ? 100 : load);
}

/* ---- Start ---- */

void audit_heap_start(JNIEnv *env, jboolean countAllocations, jboolean countExisting)
{
    jvmtiEnv *jvmti = audit_jvmti(env);
    jvmtiEventCallbacks callbacks;
    jvmtiHeapCallbacks heap;
    jclass *loaded;
    jint n, i;

    memset(&callbacks, 0, sizeof callbacks);
    callbacks.GarbageCollectionStart = gc_started;
    callbacks.GarbageCollectionFinish = gc_finished;
    callbacks.SampledObjectAlloc = object_allocated;
    callbacks.ObjectFree = object_freed;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_START, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_FINISH, NULL);
    if (!countAllocations)
        return;
    /* The classes loaded so far get their ids, and the objects that exist are counted. */
    if (countExisting && (*env)->PushLocalFrame(env, 16) == 0) {
        if ((*jvmti)->GetLoadedClasses(jvmti, &n, &loaded) == JVMTI_ERROR_NONE) {
            for (i = 0; i < n; i++)
                audit_class_id_for(env, loaded[i]);
            (*jvmti)->Deallocate(jvmti, (unsigned char *) loaded);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    memset(&heap, 0, sizeof heap);
    heap.heap_iteration_callback = existing_object;
    if (countExisting)
        (*jvmti)->IterateThroughHeap(jvmti, 0, NULL, &heap, NULL);
    (*jvmti)->SetHeapSamplingInterval(jvmti, 0);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_OBJECT_FREE, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_SAMPLED_OBJECT_ALLOC, NULL);
    /* A thread takes the new interval only after its next sample: the boot thread, which runs the
       program, allocates until it had one. */
    for (i = 0; i < 1024 && !sampledHere; i++)
        (*env)->DeleteLocalRef(env, (*env)->NewByteArray(env, 64 * 1024));
}

/* ---- Natives of the heap page ---- */

JNIEXPORT jboolean JNICALL Java_intuitive_audit_Main_hasNewClasses(JNIEnv *env, jclass c)
{
    return audit_class_count() > classesAnnounced;
}

/* Announces the classes not announced yet, with their counts at the last mark. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_fillClassInfoAnswer(JNIEnv *env, jclass c,
                                                                     jobject answer)
{
    static const char *markFields[] = { "allocCountMark", "allocSizeMark", "freeCountMark" };
    jclass answerClass = (*env)->GetObjectClass(env, answer);
    jmethodID setID = (*env)->GetMethodID(env, answerClass, "setIDForClass", "(ILjava/lang/String;)V");
    jint first = classesAnnounced + 1, last = audit_class_count(), id, f, count = last - first + 1;
    jint *marks;

    if (setID == NULL || count <= 0)
        return;
    for (id = first; id <= last; id++) {
        jstring name = (*env)->NewStringUTF(env, klass_at(id)->name);
        (*env)->CallVoidMethod(env, answer, setID, id, name);
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env))
            return;
    }
    marks = malloc(count * sizeof(jint));
    for (f = 0; f < 3; f++) {
        jfieldID field = (*env)->GetFieldID(env, answerClass, markFields[f], "[I");
        jintArray array = field == NULL ? NULL : (*env)->GetObjectField(env, answer, field);
        if (array == NULL)
            break;
        for (id = first; id <= last; id++) {
            klass *k = klass_at(id);
            marks[id - first] = (jint) (f == 0 ? k->markAllocCount : f == 1 ? k->markAllocSize : k->markFreeCount);
        }
        (*env)->SetIntArrayRegion(env, array, 0, count, marks);
    }
    free(marks);
    classesAnnounced = last;
}

/* For each announced class whose counts changed: allocations and frees since the last answer
   (delta), or else the totals of every class that had instances. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_fillInstanceInfoAnswer(JNIEnv *env, jclass c,
                                                                        jobject answer, jboolean delta)
{
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, answer), "addInstanceInfo", "(IIIII)V");
    jint id;

    if (add == NULL)
        return;
    for (id = 1; id <= classesAnnounced; id++) {
        klass *k = klass_at(id);
        jlong allocCount = k->allocCount, allocSize = k->allocSize;
        jlong freeCount = k->freeCount, freeSize = k->freeSize;

        if (!delta) {
            if (allocCount != 0)
                (*env)->CallVoidMethod(env, answer, add, id, (jint) allocCount, (jint) allocSize,
                                       (jint) freeCount, (jint) freeSize);
        } else if (allocCount != k->sentAllocCount || freeCount != k->sentFreeCount) {
            (*env)->CallVoidMethod(env, answer, add, id, (jint) (allocCount - k->sentAllocCount),
                                   (jint) (allocSize - k->sentAllocSize),
                                   (jint) (freeCount - k->sentFreeCount),
                                   (jint) (freeSize - k->sentFreeSize));
            k->sentAllocCount = allocCount;
            k->sentAllocSize = allocSize;
            k->sentFreeCount = freeCount;
            k->sentFreeSize = freeSize;
        }
        if ((*env)->ExceptionCheck(env))
            return;
    }
}

/* Keeps the counts of every class, and the last object id, as the mark. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_markInstances(JNIEnv *env, jclass c)
{
    jint id, n = audit_class_count();

    for (id = 1; id <= n; id++) {
        klass *k = klass_at(id);
        k->markAllocCount = k->allocCount;
        k->markAllocSize = k->allocSize;
        k->markFreeCount = k->freeCount;
    }
    audit_mark_object_id = audit_last_object_id();
}
