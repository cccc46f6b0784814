/*
 * The memory graph natives of intuitive.audit.Main: where the instances of a class were allocated
 * (the allocation backtraces, and the pc ids that name their frames), the instances of a class,
 * what they refer to, what refers to them up to the roots, and the roots of the heap.
 *
 * Every counted allocation keeps its stack (audit_alloc_backtrace, interned: one id per distinct
 * stack). A pc id stands for a method and a line (line precision) or for a method alone (method
 * precision); ids start at 1. References are found with FollowReferences; the referent of a
 * soft, weak, phantom or finalizer reference is followed only when setReferenceGraphOptions
 * allows that kind (bits 1, 2, 4, 8). Static variables count as roots.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "auditjni.h"
#define REF audit_edge
#include "../refgraph.h"

#define DEPTH 16           /* frames kept per allocation */
#define METHOD_ONLY (-2)   /* the line of a method precision pc */

static jvmtiEnv *jvmti_of(JNIEnv *env)
{
    static int added;
    jvmtiEnv *jvmti = audit_jvmti(env);
    jvmtiCapabilities wanted;

    if (jvmti != NULL && !added) {
        memset(&wanted, 0, sizeof wanted);
        wanted.can_get_line_numbers = 1;
        wanted.can_get_source_file_name = 1;
        (*jvmti)->AddCapabilities(jvmti, &wanted);
        added = 1;
    }
    return jvmti;
}

/* ---- Allocation backtraces ---- */

typedef struct backtrace {
    struct backtrace *next;
    jint id, count;
    jvmtiFrameInfo frames[]; /* innermost first */
} backtrace;

#define BUCKETS 65536
static backtrace *buckets[BUCKETS];
static backtrace **backtraces; /* by id */
static jint backtraceCount, backtraceCapacity;
static pthread_mutex_t backtraceLock = PTHREAD_MUTEX_INITIALIZER;

static jboolean same_frames(const jvmtiFrameInfo *a, const jvmtiFrameInfo *b, jint n)
{
    jint i;

    for (i = 0; i < n; i++)
        if (a[i].method != b[i].method || a[i].location != b[i].location)
            return JNI_FALSE;
    return JNI_TRUE;
}

jint audit_alloc_backtrace(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    jvmtiFrameInfo frames[DEPTH];
    jint n = 0, i, id = 0;
    uint64_t h;
    backtrace *b;

    if ((*jvmti)->GetStackTrace(jvmti, NULL, 0, DEPTH, frames, &n) != JVMTI_ERROR_NONE || n <= 0)
        return 0;
    for (h = n, i = 0; i < n; i++)
        h = (h * 31 + (uintptr_t) frames[i].method) * 31 + (uint64_t) frames[i].location;
    h = (h ^ (h >> 23) ^ (h >> 41)) & (BUCKETS - 1);
    pthread_mutex_lock(&backtraceLock);
    for (b = buckets[h]; b != NULL && !(b->count == n && same_frames(b->frames, frames, n)); b = b->next)
        ;
    if (b == NULL && (b = malloc(sizeof *b + n * sizeof(jvmtiFrameInfo))) != NULL) {
        if (backtraceCount + 1 >= backtraceCapacity) {
            backtraceCapacity = backtraceCapacity * 2 + 1024;
            backtraces = realloc(backtraces, backtraceCapacity * sizeof *backtraces);
        }
        b->id = ++backtraceCount;
        b->count = n;
        memcpy(b->frames, frames, n * sizeof(jvmtiFrameInfo));
        b->next = buckets[h];
        buckets[h] = b;
        backtraces[b->id] = b;
    }
    if (b != NULL)
        id = b->id;
    pthread_mutex_unlock(&backtraceLock);
    return id;
}

static backtrace *backtrace_at(jint id)
{
    backtrace *b = NULL;

    pthread_mutex_lock(&backtraceLock);
    if (id > 0 && id <= backtraceCount)
        b = backtraces[id];
    pthread_mutex_unlock(&backtraceLock);
    return b;
}

static jint backtrace_count(void)
{
    jint n;

    pthread_mutex_lock(&backtraceLock);
    n = backtraceCount;
    pthread_mutex_unlock(&backtraceLock);
    return n;
}

/* ---- Lines and pc ids (used by the Reporter thread only) ---- */

/* The line of a location in a method, -1 when unknown. */
static jint line_of(jvmtiEnv *jvmti, jmethodID method, jlocation location)
{
    jvmtiLineNumberEntry *table;
    jint n, i, line = -1;
    jlocation best = -1;

    if ((*jvmti)->GetLineNumberTable(jvmti, method, &n, &table) != JVMTI_ERROR_NONE)
        return -1;
    for (i = 0; i < n; i++)
        if (table[i].start_location <= location && table[i].start_location >= best) {
            best = table[i].start_location;
            line = table[i].line_number;
        }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) table);
    return line;
}

/* The first and last lines of a method; false when unknown. */
static jboolean method_lines(jvmtiEnv *jvmti, jmethodID method, jint *first, jint *last)
{
    jvmtiLineNumberEntry *table;
    jint n, i;

    if ((*jvmti)->GetLineNumberTable(jvmti, method, &n, &table) != JVMTI_ERROR_NONE)
        return JNI_FALSE;
    *first = 0x7fffffff;
    *last = 0;
    for (i = 0; i < n; i++) {
        if (table[i].line_number < *first)
            *first = table[i].line_number;
        if (table[i].line_number > *last)
            *last = table[i].line_number;
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) table);
    return n > 0;
}

typedef struct {
    jmethodID method;
    jint line; /* METHOD_ONLY for a method precision pc */
} pc_key;

static pc_key *pcs;        /* by pc id */
static jint pcCount, pcCapacity;
static jint *pcIndex;      /* open addressing: pc ids, 0 for a free slot */
static jint pcIndexSize;

static uint64_t pc_hash(jmethodID method, jint line)
{
    uint64_t h = (uintptr_t) method * 0x9e3779b97f4a7c15ULL + (uint32_t) line;
    return h ^ (h >> 29);
}

static jint pc_id(jmethodID method, jint line)
{
    uint64_t slot;
    jint i;

    if (pcIndexSize == 0 || pcCount * 2 >= pcIndexSize) {
        jint oldSize = pcIndexSize, *old = pcIndex;

        pcIndexSize = pcIndexSize == 0 ? 4096 : pcIndexSize * 2;
        pcIndex = calloc(pcIndexSize, sizeof(jint));
        for (i = 0; i < oldSize; i++)
            if (old[i] != 0) {
                for (slot = pc_hash(pcs[old[i]].method, pcs[old[i]].line) & (pcIndexSize - 1);
                     pcIndex[slot] != 0; slot = (slot + 1) & (pcIndexSize - 1))
                    ;
                pcIndex[slot] = old[i];
            }
        free(old);
    }
    for (slot = pc_hash(method, line) & (pcIndexSize - 1); pcIndex[slot] != 0; slot = (slot + 1) & (pcIndexSize - 1))
        if (pcs[pcIndex[slot]].method == method && pcs[pcIndex[slot]].line == line)
            return pcIndex[slot];
    if (pcCount + 1 >= pcCapacity) {
        pcCapacity = pcCapacity * 2 + 1024;
        pcs = realloc(pcs, pcCapacity * sizeof *pcs);
    }
    pcCount++;
    pcs[pcCount].method = method;
    pcs[pcCount].line = line;
    pcIndex[slot] = pcCount;
    return pcCount;
}

/* The pc ids (line or method precision) and the lines of a backtrace's frames, innermost first. */
static void backtrace_pcs(jvmtiEnv *jvmti, const backtrace *b, jboolean methodPrecision, jint *ids, jint *lines)
{
    jint i, line;

    for (i = 0; i < b->count; i++) {
        line = line_of(jvmti, b->frames[i].method, b->frames[i].location);
        ids[i] = pc_id(b->frames[i].method, methodPrecision ? METHOD_ONLY : line);
        lines[i] = line > 0 ? line : 0;
    }
}

/* Appends ` key = "value";` to text (Serializer syntax). */
static void put(char *text, size_t size, const char *key, const char *value)
{
    size_t n = strlen(text);

    n += snprintf(text + n, size > n ? size - n : 0, " %s = \"", key);
    for (; *value != 0 && n + 4 < size; value++) {
        if (*value == '"' || *value == '\\')
            text[n++] = '\\';
        text[n++] = *value;
    }
    if (n + 3 < size)
        strcpy(text + n, "\";");
}

static void put_int(char *text, size_t size, const char *key, jint value)
{
    char number[16];

    snprintf(number, sizeof number, "%d", (int) value);
    put(text, size, key, number);
}

/* "Ljava/lang/String;" -> "java/lang/String"; arrays keep their signature. */
static void slash_name_of(char *signature)
{
    size_t n = strlen(signature);

    if (signature[0] == 'L' && n > 1 && signature[n - 1] == ';') {
        memmove(signature, signature + 1, n - 2);
        signature[n - 2] = 0;
    }
}

/* The Hashtable of a pc in Serializer text: C class, M method, S source file, L line, FL and LL
   the first and last lines of the method (L is the first line for a method precision pc). */
static void pc_text(JNIEnv *env, jvmtiEnv *jvmti, jint id, char *text, size_t size)
{
    jclass declaring;
    char *s;
    jint first, last, line;
    jboolean lines;

    strcpy(text, "{");
    if (id > 0 && id <= pcCount) {
        if ((*jvmti)->GetMethodDeclaringClass(jvmti, pcs[id].method, &declaring) == JVMTI_ERROR_NONE) {
            if ((*jvmti)->GetClassSignature(jvmti, declaring, &s, NULL) == JVMTI_ERROR_NONE) {
                slash_name_of(s);
                put(text, size, "C", s);
                (*jvmti)->Deallocate(jvmti, (unsigned char *) s);
            }
            if ((*jvmti)->GetSourceFileName(jvmti, declaring, &s) == JVMTI_ERROR_NONE) {
                put(text, size, "S", s);
                (*jvmti)->Deallocate(jvmti, (unsigned char *) s);
            }
            (*env)->DeleteLocalRef(env, declaring);
        }
        if ((*jvmti)->GetMethodName(jvmti, pcs[id].method, &s, NULL, NULL) == JVMTI_ERROR_NONE) {
            put(text, size, "M", s);
            (*jvmti)->Deallocate(jvmti, (unsigned char *) s);
        }
        lines = method_lines(jvmti, pcs[id].method, &first, &last);
        if (lines) {
            put_int(text, size, "FL", first);
            put_int(text, size, "LL", last);
        }
        line = pcs[id].line == METHOD_ONLY ? (lines ? first : -1) : pcs[id].line;
        if (line > 0)
            put_int(text, size, "L", line);
    }
    strncat(text, " }", size - strlen(text) - 1);
}

/* ---- Classes and objects ---- */

static jweak *classById;   /* class id -> the class (weak) */
static jint classByIdSize;

/* Every loaded class gets its id, then every object without an id gets one. */
static void ensure_ids(JNIEnv *env)
{
    jvmtiEnv *jvmti = audit_jvmti(env);
    jclass *loaded;
    jint n, i, id;

    if ((*jvmti)->GetLoadedClasses(jvmti, &n, &loaded) == JVMTI_ERROR_NONE) {
        for (i = 0; i < n; i++) {
            id = audit_class_id_for(env, loaded[i]);
            if (id > 0 && id >= classByIdSize) {
                jint size = id * 2 + 1024;
                classById = realloc(classById, size * sizeof(jweak));
                memset(classById + classByIdSize, 0, (size - classByIdSize) * sizeof(jweak));
                classByIdSize = size;
            }
            if (id > 0 && classById[id] == NULL)
                classById[id] = (*env)->NewWeakGlobalRef(env, loaded[i]);
            (*env)->DeleteLocalRef(env, loaded[i]);
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *) loaded);
    }
    audit_count_untagged(env);
}

/* A local reference to the class of an id, or NULL. */
static jclass class_for_id(JNIEnv *env, jint id)
{
    return id > 0 && id < classByIdSize && classById[id] != NULL ? (*env)->NewLocalRef(env, classById[id]) : NULL;
}

/* Flags (by class id, to free) of the classes named name (slash form). */
static jboolean *classes_named(JNIEnv *env, jstring name, jint *count)
{
    jint n = audit_class_count(), id;
    jboolean *flags = calloc(n + 1, sizeof(jboolean));
    const char *s = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);

    for (id = 1; s != NULL && id <= n; id++)
        flags[id] = audit_class_name(id) != NULL && strcmp(audit_class_name(id), s) == 0;
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, name, s);
    *count = n;
    return flags;
}

/* The class id of live object id, 0 if none. */
static jint class_of_object(jint id)
{
    audit_object *o = audit_object_at(id);

    return o == NULL ? 0 : __atomic_load_n(&o->classId, __ATOMIC_ACQUIRE);
}

static int compare_ints(const void *a, const void *b)
{
    jint x = *(const jint *) a, y = *(const jint *) b;
    return x < y ? -1 : x > y;
}

static int compare_tags(const void *a, const void *b)
{
    jint x = AUDIT_OBJECT_ID(*(const jlong *) a), y = AUDIT_OBJECT_ID(*(const jlong *) b);
    return x < y ? -1 : x > y;
}

void audit_objects_for_ids(JNIEnv *env, jint n, const jint *ids, jobject *out)
{
    static jint classClass;
    jvmtiEnv *jvmti = audit_jvmti(env);
    jlong *tags = malloc((n + 1) * sizeof(jlong)), *found = NULL, *classTags = NULL, key;
    jobject *objects = NULL;
    jint i, j, t = 0, count = 0, classCount = 0;

    if (classClass == 0)
        for (i = 1; i <= audit_class_count(); i++)
            if (strcmp(audit_class_name(i), "java/lang/Class") == 0)
                classClass = i;
    for (i = 0; i < n; i++) {
        out[i] = NULL;
        if (ids[i] <= 0)
            continue;
        tags[t] = ids[i];
        if (classClass != 0 && class_of_object(ids[i]) == classClass) {
            /* A class object's tag also holds the id of its class. */
            if (classTags == NULL) {
                classTags = malloc((classByIdSize + 1) * sizeof(jlong));
                for (j = 1; j < classByIdSize; j++) {
                    jclass k = class_for_id(env, j);
                    if (k != NULL && (*jvmti)->GetTag(jvmti, k, &classTags[classCount]) == JVMTI_ERROR_NONE)
                        classCount++;
                    (*env)->DeleteLocalRef(env, k);
                }
                qsort(classTags, classCount, sizeof(jlong), compare_tags);
            }
            key = ids[i];
            found = bsearch(&key, classTags, classCount, sizeof(jlong), compare_tags);
            if (found != NULL)
                tags[t] = *found;
        }
        t++;
    }
    found = NULL;
    if (t > 0 && (*jvmti)->GetObjectsWithTags(jvmti, t, tags, &count, &objects, &found) == JVMTI_ERROR_NONE) {
        /* the requests sorted by id (id, index pairs), then each object found by a binary search */
        jint *order = malloc((2 * n + 1) * sizeof(jint));
        for (i = 0; i < n; i++) {
            order[2 * i] = ids[i];
            order[2 * i + 1] = i;
        }
        qsort(order, n, 2 * sizeof(jint), compare_ints);
        for (j = 0; j < count; j++) {
            jint id = AUDIT_OBJECT_ID(found[j]), lo = 0, hi = n, mid;
            while (lo < hi) {
                mid = (lo + hi) / 2;
                if (order[2 * mid] < id)
                    lo = mid + 1;
                else
                    hi = mid;
            }
            for (i = lo; i < n && order[2 * i] == id; i++)
                out[order[2 * i + 1]] = out[order[2 * i + 1]] == NULL ? objects[j] : (*env)->NewLocalRef(env, objects[j]);
            if (lo >= n || order[2 * lo] != id)
                (*env)->DeleteLocalRef(env, objects[j]);
        }
        free(order);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) objects);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) found);
    }
    free(classTags);
    free(tags);
}

/* ---- Fields: the names behind the field indexes of FollowReferences ---- */

typedef struct {
    jint count;
    jint interfaceFields; /* the indexes below it are the interfaces' fields */
    char **names;         /* by index */
} field_table;

static field_table **fieldTables; /* by class id */
static jint fieldTablesSize;

/* Adds to list the superinterfaces of k (transitively) not in it yet. */
static void add_interfaces(JNIEnv *env, jvmtiEnv *jvmti, jclass k, jclass **list, jint *n)
{
    jclass *direct;
    jint count, i, j;

    if ((*jvmti)->GetImplementedInterfaces(jvmti, k, &count, &direct) != JVMTI_ERROR_NONE)
        return;
    for (i = 0; i < count; i++) {
        for (j = 0; j < *n && !(*env)->IsSameObject(env, (*list)[j], direct[i]); j++)
            ;
        if (j < *n) {
            (*env)->DeleteLocalRef(env, direct[i]);
            continue;
        }
        *list = realloc(*list, (*n + 1) * sizeof(jclass));
        (*list)[(*n)++] = direct[i];
        add_interfaces(env, jvmti, direct[i], list, n);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) direct);
}

static jint declared_field_count(jvmtiEnv *jvmti, jclass k)
{
    jfieldID *fields;
    jint n = 0;

    if ((*jvmti)->GetClassFields(jvmti, k, &n, &fields) != JVMTI_ERROR_NONE)
        return 0;
    (*jvmti)->Deallocate(jvmti, (unsigned char *) fields);
    return n;
}

static void append_fields(jvmtiEnv *jvmti, jclass k, field_table *t, jint room)
{
    jfieldID *fields;
    jint n, i;
    char *name;

    if ((*jvmti)->GetClassFields(jvmti, k, &n, &fields) != JVMTI_ERROR_NONE)
        return;
    for (i = 0; i < n && t->count < room; i++, t->count++)
        if ((*jvmti)->GetFieldName(jvmti, k, fields[i], &name, NULL, NULL) == JVMTI_ERROR_NONE) {
            t->names[t->count] = strdup(name);
            (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
        }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) fields);
}

/* The fields of a class in the JVMTI numbering: the fields of every interface it implements come
   first, then those of java.lang.Object down to the class itself (for an interface, those of its
   superinterfaces, then its own). */
static field_table *fields_of(JNIEnv *env, jint classId)
{
    jvmtiEnv *jvmti = audit_jvmti(env);
    jclass k, *interfaces = NULL, *chain = NULL;
    jint interfaceCount = 0, chainCount = 0, total = 0, i;
    jboolean isInterface = JNI_FALSE;
    field_table *t;

    if (classId > 0 && classId < fieldTablesSize && fieldTables[classId] != NULL)
        return fieldTables[classId];
    if ((k = class_for_id(env, classId)) == NULL || (*env)->PushLocalFrame(env, 64) != 0)
        return NULL;
    (*jvmti)->IsInterface(jvmti, k, &isInterface);
    if (isInterface) {
        chain = malloc(sizeof(jclass));
        chain[chainCount++] = k;
        add_interfaces(env, jvmti, k, &interfaces, &interfaceCount);
    } else {
        for (; k != NULL; k = (*env)->GetSuperclass(env, k)) {
            chain = realloc(chain, (chainCount + 1) * sizeof(jclass));
            chain[chainCount++] = k;
            add_interfaces(env, jvmti, k, &interfaces, &interfaceCount);
        }
    }
    t = calloc(1, sizeof *t);
    for (i = 0; i < interfaceCount; i++)
        t->interfaceFields += declared_field_count(jvmti, interfaces[i]);
    total = t->interfaceFields;
    for (i = 0; i < chainCount; i++)
        total += declared_field_count(jvmti, chain[i]);
    t->names = calloc(total + 1, sizeof(char *));
    t->count = t->interfaceFields;
    for (i = chainCount - 1; i >= 0; i--)
        append_fields(jvmti, chain[i], t, total);
    free(interfaces);
    free(chain);
    (*env)->PopLocalFrame(env, NULL);
    if (classId >= fieldTablesSize) {
        jint size = classId * 2 + 1024;
        fieldTables = realloc(fieldTables, size * sizeof *fieldTables);
        memset(fieldTables + fieldTablesSize, 0, (size - fieldTablesSize) * sizeof *fieldTables);
        fieldTablesSize = size;
    }
    return fieldTables[classId] = t;
}

const char *audit_field_name(JNIEnv *env, jint classId, jint index)
{
    field_table *t = fields_of(env, classId);

    return t != NULL && index >= 0 && index < t->count ? t->names[index] : NULL;
}

/* ---- Soft, weak, phantom and finalizer references ---- */

static jint referenceOptions;
static signed char *referenceKinds; /* by class id: -1 unknown, 0 none, else the option bit */
static jint *referentIndexes;       /* by class id: the field index of the referent */
static jint referenceKindsSize;

/* The static variable of intuitive.audit.Main that keeps the instances shown in the GUI: not
   followed, it is no holder of the program's objects. */
static jint retainerClass, retainerIndex = -1;

/* Finds which classes are soft, weak, phantom or finalizer references, and the retainer of
   intuitive.audit.Main (main). */
static void find_reference_kinds(JNIEnv *env, jclass main)
{
    static const char *names[] = { "java/lang/ref/SoftReference", "java/lang/ref/WeakReference",
                                   "java/lang/ref/PhantomReference", "java/lang/ref/FinalReference" };
    jint n = audit_class_count(), id, i, bit;
    jclass reference, kinds[4], k;
    field_table *t;

    if ((*env)->PushLocalFrame(env, 16) != 0)
        return;
    if (n >= referenceKindsSize) {
        jint size = n * 2 + 1024;
        referenceKinds = realloc(referenceKinds, size);
        referentIndexes = realloc(referentIndexes, size * sizeof(jint));
        memset(referenceKinds + referenceKindsSize, -1, size - referenceKindsSize);
        referenceKindsSize = size;
    }
    reference = (*env)->FindClass(env, "java/lang/ref/Reference");
    for (i = 0; i < 4; i++)
        kinds[i] = (*env)->FindClass(env, names[i]);
    (*env)->ExceptionClear(env);
    for (id = 1; reference != NULL && id <= n; id++) {
        if (referenceKinds[id] >= 0 || (k = class_for_id(env, id)) == NULL)
            continue;
        referenceKinds[id] = 0;
        if ((*env)->IsAssignableFrom(env, k, reference)) {
            for (i = 0, bit = 1; i < 4; i++, bit <<= 1)
                if (kinds[i] != NULL && (*env)->IsAssignableFrom(env, k, kinds[i]))
                    referenceKinds[id] = (signed char) bit;
            referentIndexes[id] = -1;
            if ((t = fields_of(env, id)) != NULL)
                for (i = t->count - 1; i >= t->interfaceFields; i--)
                    if (t->names[i] != NULL && strcmp(t->names[i], "referent") == 0)
                        referentIndexes[id] = i;
        }
        (*env)->DeleteLocalRef(env, k);
    }
    if (retainerClass == 0 && (retainerClass = audit_class_id_for(env, main)) != 0 && (t = fields_of(env, retainerClass)) != NULL)
        for (i = t->interfaceFields; i < t->count; i++)
            if (t->names[i] != NULL && strcmp(t->names[i], "tmpInstanceRetainer") == 0)
                retainerIndex = i;
    (*env)->PopLocalFrame(env, NULL);
}

/* ---- Following references ---- */

typedef audit_edge edge;

enum { TO_WANTED, ALL, ROOTS, FROM_ONE };

typedef struct {
    int mode;
    jboolean allReferents; /* follows every referent, whatever setReferenceGraphOptions says */
    unsigned char *wanted; /* TO_WANTED: by object id */
    jint wantedSize;
    edge *edges;
    jint count, capacity;
} walk;

static jint JNICALL reference_seen(jvmtiHeapReferenceKind kind, const jvmtiHeapReferenceInfo *info,
                                   jlong classTag, jlong referrerClassTag, jlong size, jlong *tag,
                                   jlong *referrerTag, jint length, void *data)
{
    walk *w = data;
    jint visit = w->mode == FROM_ONE ? 0 : JVMTI_VISIT_OBJECTS, c = AUDIT_CLASS_ID(referrerClassTag);
    edge e;
    jboolean keep;

    e.referent = kind == JVMTI_HEAP_REFERENCE_FIELD && c > 0 && c < referenceKindsSize && referenceKinds[c] > 0
            && info->field.index == referentIndexes[c] ? referenceKinds[c] : 0;
    if (e.referent != 0 && !w->allReferents && !(referenceOptions & e.referent))
        return 0;
    if (kind == JVMTI_HEAP_REFERENCE_CLASS || (kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD
            && info->field.index == retainerIndex && AUDIT_CLASS_ID(*referrerTag) == retainerClass))
        return kind == JVMTI_HEAP_REFERENCE_CLASS ? visit : 0;
    e.from = referrerTag == NULL ? 0 : AUDIT_OBJECT_ID(*referrerTag);
    e.to = AUDIT_OBJECT_ID(*tag);
    e.kind = kind;
    e.index = 0;
    e.extra = 0;
    switch (kind) {
    case JVMTI_HEAP_REFERENCE_FIELD:
        e.index = info->field.index;
        e.extra = c;
        break;
    case JVMTI_HEAP_REFERENCE_STATIC_FIELD:
        e.index = info->field.index;
        e.extra = AUDIT_CLASS_ID(*referrerTag);
        break;
    case JVMTI_HEAP_REFERENCE_CONSTANT_POOL:
        e.extra = AUDIT_CLASS_ID(*referrerTag);
        break;
    case JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT:
        e.index = info->array.index;
        break;
    case JVMTI_HEAP_REFERENCE_STACK_LOCAL:
        e.extra = info->stack_local.thread_tag;
        break;
    case JVMTI_HEAP_REFERENCE_JNI_LOCAL:
        e.extra = info->jni_local.thread_tag;
        break;
    case JVMTI_HEAP_REFERENCE_THREAD:
        e.kind = JVMTI_HEAP_REFERENCE_STACK_LOCAL;
        e.extra = *tag;
        break;
    default:
        break;
    }
    keep = e.to > 0;
    if (w->mode == TO_WANTED)
        keep = keep && e.to < w->wantedSize && w->wanted[e.to];
    else if (w->mode == ROOTS)
        keep = keep && (referrerTag == NULL || kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD);
    if (keep && w->count == w->capacity) {
        w->capacity = w->capacity * 2 + 4096;
        w->edges = realloc(w->edges, w->capacity * sizeof(edge));
    }
    if (keep && w->edges != NULL)
        w->edges[w->count++] = e;
    return visit;
}

/* Follows the references from the roots, or from one object only. */
static void follow(JNIEnv *env, walk *w, jobject from)
{
    jvmtiHeapCallbacks callbacks;

    memset(&callbacks, 0, sizeof callbacks);
    callbacks.heap_reference_callback = reference_seen;
    (*audit_jvmti(env))->FollowReferences(audit_jvmti(env), 0, NULL, from, &callbacks, w);
}

/* The walks leave out the referents that the options do not follow. */
static int followed(const edge *e)
{
    return 1;
}

static const char *ref_label(JNIEnv *env, const edge *e, jboolean outgoing, char *buffer, size_t size)
{
    return label_for(e, e->kind == JVMTI_HEAP_REFERENCE_FIELD || e->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD
                     ? audit_field_name(env, (jint) e->extra, e->index) : NULL, outgoing, buffer, size);
}

/* The thread object of a thread tag (a local reference), or NULL. */
static jobject thread_of(JNIEnv *env, jlong tag)
{
    jint id = AUDIT_OBJECT_ID(tag);
    jobject thread;

    audit_objects_for_ids(env, 1, &id, &thread);
    return thread;
}

/* Adds to an ObjectNode what holds it through edge e: a labelled referrer, or a named root. */
static void add_holder(JNIEnv *env, jobject node, const edge *e)
{
    char buffer[512], *s;
    const char *label = ref_label(env, e, JNI_FALSE, buffer, sizeof buffer);
    jobject thread;
    jstring a, b;

    if ((*env)->PushLocalFrame(env, 16) != 0)
        return;
    if (e->from != 0 && label != NULL) {
        call_void(env, node, "addReference", "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, label), e->from);
    } else if (e->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD || e->kind == JVMTI_HEAP_REFERENCE_CONSTANT_POOL) {
        a = (*env)->NewStringUTF(env, dotted_name(audit_class_name((jint) e->extra), buffer, sizeof buffer));
        if (e->kind == JVMTI_HEAP_REFERENCE_CONSTANT_POOL) {
            call_void(env, node, "addConstantReference", "(Ljava/lang/String;)V", a);
        } else {
            s = (char *) audit_field_name(env, (jint) e->extra, e->index);
            b = (*env)->NewStringUTF(env, s != NULL ? s : "?");
            call_void(env, node, "addStaticReference", "(Ljava/lang/String;Ljava/lang/String;)V", a, b);
        }
    } else if (e->kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL || e->kind == JVMTI_HEAP_REFERENCE_JNI_LOCAL) {
        const char *method = e->kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL ? "addJavaStackReference" : "addJNIReference";
        if ((thread = thread_of(env, e->extra)) != NULL)
            call_void(env, node, method, "(Ljava/lang/Thread;)V", thread);
        else
            call_void(env, node, method, "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "?"));
    } else if (e->kind == JVMTI_HEAP_REFERENCE_JNI_GLOBAL) {
        call_void(env, node, "addGlobalJNIReference", "()V");
    } else if (e->kind == JVMTI_HEAP_REFERENCE_SYSTEM_CLASS) {
        call_void(env, node, "addStickyClassReference", "()V");
    } else if (e->kind == JVMTI_HEAP_REFERENCE_MONITOR) {
        call_void(env, node, "addMonitorReference", "()V");
    } else if (e->from == 0) {
        call_void(env, node, "addUnknownRootReference", "()V");
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* ---- Natives ---- */

/* The allocation backtrace of an instance: its line pcs, innermost frame first. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_fillAnswerForAllocBacktrace(JNIEnv *env, jclass c,
        jstring className, jint instanceId, jobject answer)
{
    jvmtiEnv *jvmti = jvmti_of(env);
    audit_object *o = audit_object_at(instanceId);
    backtrace *b = o == NULL ? NULL : backtrace_at(o->backtrace);
    jint ids[DEPTH], lines[DEPTH];

    if (jvmti == NULL || b == NULL)
        return;
    backtrace_pcs(jvmti, b, JNI_FALSE, ids, lines);
    set_int_array(env, answer, "pcs", ids, b->count);
}

jint audit_backtrace_pcs(JNIEnv *env, jint backtraceId, jint *ids)
{
    jvmtiEnv *jvmti = jvmti_of(env);
    backtrace *b = backtrace_at(backtraceId);
    jint lines[DEPTH];

    if (jvmti == NULL || b == NULL)
        return 0;
    backtrace_pcs(jvmti, b, JNI_FALSE, ids, lines);
    return b->count;
}

audit_edge *audit_references(JNIEnv *env, jclass main, jint *count)
{
    walk w;

    *count = 0;
    if (audit_jvmti(env) == NULL)
        return NULL;
    ensure_ids(env);
    find_reference_kinds(env, main);
    memset(&w, 0, sizeof w);
    w.mode = ALL;
    w.allReferents = JNI_TRUE;
    follow(env, &w, NULL);
    *count = w.count;
    return w.edges;
}

/* The allocation backtraces of the live instances of a class (since the mark), outermost frame
   first, so that each path ends at an allocation site; one path per stack, counted. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_fillAllocGraphAnswer(JNIEnv *env, jclass c,
        jstring className, jobject answer, jboolean sinceMark, jboolean methodPrecision)
{
    jvmtiEnv *jvmti = jvmti_of(env);
    jint classCount, backtraces = backtrace_count(), last = audit_last_object_id(), id, cid, i, j;
    jint ids[DEPTH], lines[DEPTH], path[DEPTH], pathLines[DEPTH];
    jboolean *named;
    jint *counts;
    jobject graph;
    jclass graphClass;
    jmethodID addPath;
    audit_object *o;

    if (jvmti == NULL || (*env)->PushLocalFrame(env, 16) != 0)
        return;
    named = classes_named(env, className, &classCount);
    counts = calloc(backtraces + 1, sizeof(jint));
    for (id = sinceMark ? audit_mark_object_id + 1 : 1; id <= last; id++)
        if ((o = audit_object_at(id)) != NULL && (cid = __atomic_load_n(&o->classId, __ATOMIC_ACQUIRE)) > 0
                && cid <= classCount && named[cid] && o->backtrace > 0 && o->backtrace <= backtraces)
            counts[o->backtrace]++;
    graph = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, answer),
                                                                   "graph", "Lintuitive/msg/PCGraph;"));
    graphClass = graph == NULL ? NULL : (*env)->GetObjectClass(env, graph);
    addPath = graphClass == NULL ? NULL : (*env)->GetMethodID(env, graphClass, "addPath", "([IIII[Z[I)V");
    for (i = 1; addPath != NULL && i <= backtraces; i++) {
        backtrace *b = counts[i] > 0 ? backtrace_at(i) : NULL;
        jintArray pathArray, linesArray;

        if (b == NULL)
            continue;
        backtrace_pcs(jvmti, b, methodPrecision, ids, lines);
        for (j = 0; j < b->count; j++) {
            path[j] = ids[b->count - 1 - j];
            pathLines[j] = lines[b->count - 1 - j];
        }
        pathArray = (*env)->NewIntArray(env, b->count);
        linesArray = (*env)->NewIntArray(env, b->count);
        (*env)->SetIntArrayRegion(env, pathArray, 0, b->count, path);
        (*env)->SetIntArrayRegion(env, linesArray, 0, b->count, pathLines);
        (*env)->CallVoidMethod(env, graph, addPath, pathArray, 0, b->count, counts[i], NULL, linesArray);
        (*env)->DeleteLocalRef(env, pathArray);
        (*env)->DeleteLocalRef(env, linesArray);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    free(counts);
    free(named);
    (*env)->PopLocalFrame(env, NULL);
}

/* For each pc, its Hashtable in Serializer text (see pc_text). */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_processPCSToStringRequest(JNIEnv *env, jclass c, jobject answer)
{
    jvmtiEnv *jvmti = jvmti_of(env);
    jclass k = (*env)->GetObjectClass(env, answer);
    jfieldID pcsField = (*env)->GetFieldID(env, k, "pcs", "[I");
    jfieldID repsField = (*env)->GetFieldID(env, k, "stringReps", "[Ljava/lang/String;");
    jintArray pcArray = (*env)->GetObjectField(env, answer, pcsField);
    jint n = pcArray == NULL ? 0 : (*env)->GetArrayLength(env, pcArray), i, *ids;
    jobjectArray reps = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    char text[4096];

    if (jvmti == NULL || reps == NULL)
        return;
    if (pcArray == NULL)
        set_int_array(env, answer, "pcs", NULL, 0);
    ids = malloc((n + 1) * sizeof(jint));
    if (n > 0)
        (*env)->GetIntArrayRegion(env, pcArray, 0, n, ids);
    for (i = 0; i < n; i++) {
        jstring s;
        pc_text(env, jvmti, ids[i], text, sizeof text);
        s = (*env)->NewStringUTF(env, text);
        (*env)->SetObjectArrayElement(env, reps, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free(ids);
    (*env)->SetObjectField(env, answer, repsField, reps);
}

/* The instances of a class that are in the heap (those allocated since the mark, or those
   allocated at a backtrace whose innermost pcs are the request's), each kept for the GUI by
   Main.retainObjectForUI until the GUI releases them. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_fillInstanceRequest(JNIEnv *env, jclass c, jobject request, jobject answer)
{
    jvmtiEnv *jvmti = jvmti_of(env);
    jstring name;
    jboolean marked, useBacktrace, *named;
    jintArray wantedArray;
    jint wantedCount = 0, *wanted = NULL, classCount, last, id, cid, n = 0, kept = 0, matchesSize, i, j;
    jint *ids, *backtraceIds, bt[DEPTH], lines[DEPTH];
    signed char *matches;
    jobject *objects;
    jmethodID retain = (*env)->GetStaticMethodID(env, c, "retainObjectForUI", "(Ljava/lang/Object;)V");
    audit_object *o;

    if (jvmti == NULL || retain == NULL || (*env)->PushLocalFrame(env, 16) != 0)
        return;
    name = call_object(env, request, "className", "()Ljava/lang/String;");
    marked = (*env)->CallBooleanMethod(env, request, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, request),
                                                                         "requestForMarkedInstances", "()Z"));
    useBacktrace = (*env)->CallBooleanMethod(env, request, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, request),
                                                                               "shouldUseBacktrace", "()Z"));
    wantedArray = useBacktrace ? call_object(env, request, "backtrace", "()[I") : NULL;
    if (wantedArray != NULL) {
        wantedCount = (*env)->GetArrayLength(env, wantedArray);
        wanted = malloc((wantedCount + 1) * sizeof(jint));
        (*env)->GetIntArrayRegion(env, wantedArray, 0, wantedCount, wanted);
    }
    ensure_ids(env);
    named = classes_named(env, name, &classCount);
    last = audit_last_object_id();
    matchesSize = backtrace_count() + 1;
    matches = calloc(matchesSize, 1); /* by backtrace: 0 unknown, 1 matches, -1 not */
    ids = malloc((last + 1) * sizeof(jint));
    for (id = marked ? audit_mark_object_id + 1 : 1; id <= last; id++) {
        if ((o = audit_object_at(id)) == NULL || (cid = __atomic_load_n(&o->classId, __ATOMIC_ACQUIRE)) <= 0
                || cid > classCount || !named[cid])
            continue;
        if (wantedArray != NULL) {
            backtrace *b = o->backtrace < matchesSize ? backtrace_at(o->backtrace) : NULL;
            if (b == NULL)
                continue;
            if (matches[o->backtrace] == 0) {
                backtrace_pcs(jvmti, b, JNI_FALSE, bt, lines);
                matches[o->backtrace] = wantedCount <= b->count ? 1 : -1;
                for (j = 0; j < wantedCount && j < b->count; j++)
                    if (bt[j] != wanted[j])
                        matches[o->backtrace] = -1;
            }
            if (matches[o->backtrace] < 0)
                continue;
        }
        ids[n++] = id;
    }
    objects = malloc((n + 1) * sizeof(jobject));
    backtraceIds = malloc((n + 1) * sizeof(jint));
    audit_objects_for_ids(env, n, ids, objects);
    for (i = 0; i < n; i++) {
        if (objects[i] == NULL)
            continue;
        (*env)->CallStaticVoidMethod(env, c, retain, objects[i]);
        (*env)->DeleteLocalRef(env, objects[i]);
        o = audit_object_at(ids[i]);
        backtraceIds[kept] = o == NULL ? 0 : o->backtrace;
        ids[kept++] = ids[i];
    }
    set_int_array(env, answer, "instanceIds", ids, kept);
    set_int_array(env, answer, "backtraceIds", backtraceIds, kept);
    free(objects);
    free(backtraceIds);
    free(ids);
    free(matches);
    free(named);
    free(wanted);
    (*env)->PopLocalFrame(env, NULL);
}

jstring audit_object_description(JNIEnv *env, jclass main, jobject o)
{
    jmethodID describe = (*env)->GetStaticMethodID(env, main, "objectOrArrayToString", "(Ljava/lang/Object;)Ljava/lang/String;");
    jclass k = o == NULL ? NULL : (*env)->GetObjectClass(env, o);
    jint status = 0;
    jstring s = NULL;

    /* The objects that the VM maps from its class data archive exist before their class is
       initialized; calling their toString() then crashes the VM. */
    if (k != NULL) {
        (*audit_jvmti(env))->GetClassStatus(audit_jvmti(env), k, &status);
        (*env)->DeleteLocalRef(env, k);
    }
    if (o != NULL && describe != NULL && (status & (JVMTI_CLASS_STATUS_INITIALIZED | JVMTI_CLASS_STATUS_ARRAY))) {
        s = (*env)->CallStaticObjectMethod(env, main, describe, o);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            s = NULL;
        }
    }
    return s != NULL ? s : (*env)->NewStringUTF(env, o != NULL ? "Cannot get object description" : "Object no longer in the heap");
}

/* The description of each instance (audit_object_description). */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_processInstanceDescriptionAnswer(JNIEnv *env, jclass c, jobject answer)
{
    jint n = call_int(env, answer, "instanceCount"), i, *ids;
    jobject *objects;
    jclass k = (*env)->GetObjectClass(env, answer);
    jmethodID at = (*env)->GetMethodID(env, k, "instanceAtIndex", "(I)I");
    jmethodID set = (*env)->GetMethodID(env, k, "setDescriptionAtIndex", "(Ljava/lang/String;I)V");

    if (audit_jvmti(env) == NULL || at == NULL || set == NULL || n <= 0)
        return;
    ids = malloc(n * sizeof(jint));
    objects = malloc(n * sizeof(jobject));
    for (i = 0; i < n; i++)
        ids[i] = (*env)->CallIntMethod(env, answer, at, i);
    audit_objects_for_ids(env, n, ids, objects);
    for (i = 0; i < n; i++) {
        jstring s = audit_object_description(env, c, objects[i]);
        if (objects[i] != NULL)
            (*env)->DeleteLocalRef(env, objects[i]);
        (*env)->CallVoidMethod(env, answer, set, s, i);
        (*env)->DeleteLocalRef(env, s);
    }
    free(objects);
    free(ids);
}

/* Bits: 1 soft, 2 weak, 4 phantom, 8 finalizer references are followed. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_setReferenceGraphOptions(JNIEnv *env, jclass c, jint options)
{
    referenceOptions = options;
}

/* What each object refers to, one level: its fields, array elements (and a class's static
   variables), labelled. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_computeObjectRetained(JNIEnv *env, jclass c,
        jintArray idArray, jobjectArray nodes)
{
    jint n = idArray == NULL ? 0 : (*env)->GetArrayLength(env, idArray), i, j, *ids;
    jobject *objects;
    char buffer[32];

    if (audit_jvmti(env) == NULL || n <= 0)
        return;
    ensure_ids(env);
    find_reference_kinds(env, c);
    ids = malloc(n * sizeof(jint));
    objects = malloc(n * sizeof(jobject));
    (*env)->GetIntArrayRegion(env, idArray, 0, n, ids);
    audit_objects_for_ids(env, n, ids, objects);
    for (i = 0; i < n; i++) {
        walk w;
        jobject node;

        if (objects[i] == NULL)
            continue;
        memset(&w, 0, sizeof w);
        w.mode = FROM_ONE;
        follow(env, &w, objects[i]);
        (*env)->DeleteLocalRef(env, objects[i]);
        qsort(w.edges, w.count, sizeof(edge), compare_roots);
        node = (*env)->GetObjectArrayElement(env, nodes, i);
        for (j = 0; node != NULL && j < w.count; j++) {
            const char *label = ref_label(env, &w.edges[j], JNI_TRUE, buffer, sizeof buffer);
            jstring s;
            if (label == NULL)
                continue;
            s = (*env)->NewStringUTF(env, label);
            call_void(env, node, "addReference", "(Ljava/lang/String;I)V", s, w.edges[j].to);
            (*env)->DeleteLocalRef(env, s);
        }
        (*env)->DeleteLocalRef(env, node);
        free(w.edges);
    }
    free(objects);
    free(ids);
}

/* What holds each object: its referrers and the roots that hold it directly (one level), or with
   reduce the reduced reference graph up to the roots. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_computeObjectsRetaining(JNIEnv *env, jclass c,
        jobjectArray nodes, jobjectArray threads, jboolean reduce)
{
    jint n = nodes == NULL ? 0 : (*env)->GetArrayLength(env, nodes), i, id;
    walk w;

    if (audit_jvmti(env) == NULL || n <= 0)
        return;
    ensure_ids(env);
    find_reference_kinds(env, c);
    memset(&w, 0, sizeof w);
    w.mode = reduce ? ALL : TO_WANTED;
    w.wantedSize = audit_last_object_id() + 1;
    w.wanted = calloc(w.wantedSize, 1);
    for (i = 0; i < n; i++) {
        jobject node = (*env)->GetObjectArrayElement(env, nodes, i);
        id = (*env)->GetIntField(env, node, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, node), "id", "I"));
        if (id > 0 && id < w.wantedSize)
            w.wanted[id] = 1;
        (*env)->DeleteLocalRef(env, node);
    }
    follow(env, &w, NULL);
    qsort(w.edges, w.count, sizeof(edge), compare_to);
    for (i = 0; i < n; i++) {
        jobject node = (*env)->GetObjectArrayElement(env, nodes, i);
        if ((*env)->PushLocalFrame(env, 16) != 0)
            break;
        id = (*env)->GetIntField(env, node, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, node), "id", "I"));
        if (reduce)
            reduced_graph(env, node, id, w.edges, w.count, audit_last_object_id());
        else
            add_holders(env, node, w.edges, w.count, id, JNI_FALSE);
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteLocalRef(env, node);
    }
    free(w.edges);
    free(w.wanted);
}


/* The roots of the heap: one node per thread stack (with the thread itself), JNI locals per
   thread, JNI globals, busy monitors, other roots, and "Static variables", one node per class
   with its static variables by name. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_fillRootsAnswer(JNIEnv *env, jclass c, jobject answer)
{
    jobject root, statics, group;
    jint i, j, k, count, *ids;
    jobjectArray names;
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    char label[1024], buffer[512];
    walk w;

    if (audit_jvmti(env) == NULL || (root = call_object(env, answer, "rootReference", "()Lintuitive/msg/RootReference;")) == NULL)
        return;
    ensure_ids(env);
    find_reference_kinds(env, c);
    memset(&w, 0, sizeof w);
    w.mode = ROOTS;
    follow(env, &w, NULL);
    qsort(w.edges, w.count, sizeof(edge), compare_roots);
    ids = malloc((w.count + 1) * sizeof(jint));
    statics = call_object(env, root, "addRootReference", "(Ljava/lang/String;I)Lintuitive/msg/RootReference;",
                          (*env)->NewStringUTF(env, "Static variables"), 0);
    for (i = 0; statics != NULL && i < w.count; i = j) {
        edge *e = &w.edges[i];
        for (j = i + 1; j < w.count && w.edges[j].kind == e->kind && w.edges[j].extra == e->extra; j++)
            ;
        if (e->kind == JVMTI_HEAP_REFERENCE_SYSTEM_CLASS || e->kind == JVMTI_HEAP_REFERENCE_CONSTANT_POOL
                || (*env)->PushLocalFrame(env, 16) != 0)
            continue;
        for (count = 0, k = i; k < j; k++)
            if (e->kind != JVMTI_HEAP_REFERENCE_STATIC_FIELD && (count == 0 || ids[count - 1] != w.edges[k].to))
                ids[count++] = w.edges[k].to;
        if (e->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD) {
            names = (*env)->NewObjectArray(env, j - i, stringClass, NULL);
            for (k = i; k < j; k++) {
                const char *field = audit_field_name(env, (jint) e->extra, w.edges[k].index);
                jstring s = (*env)->NewStringUTF(env, field != NULL ? field : "?");
                (*env)->SetObjectArrayElement(env, names, count, s);
                (*env)->DeleteLocalRef(env, s);
                ids[count++] = w.edges[k].to;
            }
            group = call_object(env, statics, "addRootReference", "(Ljava/lang/String;I)Lintuitive/msg/RootReference;",
                                (*env)->NewStringUTF(env, dotted_name(audit_class_name((jint) e->extra), buffer, sizeof buffer)), 0);
            if (group != NULL)
                call_void(env, group, "loadWithReferences", "([Ljava/lang/String;[I)V", names, ints(env, ids, count));
        } else {
            jobject thread = NULL;
            jstring threadName = NULL;
            const char *t = "?", *text;
            if (e->kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL || e->kind == JVMTI_HEAP_REFERENCE_JNI_LOCAL) {
                if ((thread = thread_of(env, e->extra)) != NULL && audit_is_spy_thread(env, thread)) {
                    (*env)->PopLocalFrame(env, NULL); /* the agent's own threads */
                    continue;
                }
                if (thread != NULL) {
                    jclass string = (*env)->FindClass(env, "java/lang/String");
                    threadName = (*env)->CallStaticObjectMethod(env, string,
                        (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), thread);
                }
                if (threadName != NULL)
                    t = (*env)->GetStringUTFChars(env, threadName, NULL);
            }
            text = root_label(e->kind, t, label, sizeof label);
            if (threadName != NULL)
                (*env)->ReleaseStringUTFChars(env, threadName, t);
            group = call_object(env, root, "addRootReference", "(Ljava/lang/String;I)Lintuitive/msg/RootReference;",
                                (*env)->NewStringUTF(env, text), 0);
            if (group != NULL)
                call_void(env, group, "loadWithObjects", "([I)V", ints(env, ids, count));
        }
        (*env)->PopLocalFrame(env, NULL);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    free(ids);
    free(w.edges);
}
