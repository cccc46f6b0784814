/*
 * The reference pages' code that the agent (auditjni/memory.c: the references of the heap) and
 * the snapshot reader (snapaudit.c: those of a snapshot's HEAP section) share. The file that
 * includes it defines REF first, its type of reference, with the members from (the referrer's
 * object id, 0 for a root), to (the object's id), kind (a jvmtiHeapReferenceKind), index (the
 * field or array index) and extra (the class id of the holder of a field, static field or
 * constant pool); and it defines the functions declared at the top.
 */
#ifndef REFGRAPH_H
#define REFGRAPH_H
#include <jni.h>
#include <jvmti.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* False for a reference that setReferenceGraphOptions leaves out. */
static int followed(const REF *r);
/* Adds to an ObjectNode what holds it through r: a labelled referrer, or a named root. */
static void add_holder(JNIEnv *env, jobject node, const REF *r);
/* label_for with the name of r's field. */
static const char *ref_label(JNIEnv *env, const REF *r, jboolean outgoing, char *buffer, size_t size);

#define REDUCED_MAX 5000   /* objects looked at for one reduced reference graph */

/* ---- JNI ---- */

static void call_void(JNIEnv *env, jobject object, const char *name, const char *signature, ...)
{
    jclass k = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, k, name, signature);
    va_list args;

    (*env)->DeleteLocalRef(env, k);
    if (method == NULL)
        return;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, object, method, args);
    va_end(args);
}

static jobject call_object(JNIEnv *env, jobject object, const char *name, const char *signature, ...)
{
    jclass k = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, k, name, signature);
    jobject result = NULL;
    va_list args;

    (*env)->DeleteLocalRef(env, k);
    if (method == NULL)
        return NULL;
    va_start(args, signature);
    result = (*env)->CallObjectMethodV(env, object, method, args);
    va_end(args);
    return result;
}

static jint call_int(JNIEnv *env, jobject object, const char *name)
{
    jclass k = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, k, name, "()I");

    (*env)->DeleteLocalRef(env, k);
    return method == NULL ? 0 : (*env)->CallIntMethod(env, object, method);
}

static jintArray ints(JNIEnv *env, const jint *values, jint n)
{
    jintArray a = (*env)->NewIntArray(env, n);

    if (a != NULL && n > 0)
        (*env)->SetIntArrayRegion(env, a, 0, n, values);
    return a;
}

static void set_int_array(JNIEnv *env, jobject object, const char *field, const jint *values, jint n)
{
    jclass k = (*env)->GetObjectClass(env, object);
    jfieldID f = (*env)->GetFieldID(env, k, field, "[I");
    jintArray array = ints(env, values, n);

    if (f != NULL && array != NULL)
        (*env)->SetObjectField(env, object, f, array);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, k);
}

/* ---- Names and labels ---- */

/* A class's name (slash form, NULL when unknown) with dots, in buffer. */
static const char *dotted_name(const char *name, char *buffer, size_t size)
{
    char *c;

    snprintf(buffer, size, "%s", name != NULL ? name : "?");
    for (c = buffer; *c != 0; c++)
        if (*c == '/')
            *c = '.';
    return buffer;
}

/* A reference's label: the field's name (field, "field" when NULL), "[" (incoming) or "[index]"
   (outgoing) for an array element, or the kind of a class's reference; NULL for a root, an
   incoming static field or constant. */
static const char *label_for(const REF *r, const char *field, jboolean outgoing, char *buffer, size_t size)
{
    switch (r->kind) {
    case JVMTI_HEAP_REFERENCE_STATIC_FIELD:
        if (!outgoing)
            return NULL;
        /* fall through */
    case JVMTI_HEAP_REFERENCE_FIELD:
        return field != NULL ? field : "field";
    case JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT:
        if (!outgoing)
            return "[";
        snprintf(buffer, size, "[%d]", (int) r->index);
        return buffer;
    case JVMTI_HEAP_REFERENCE_CLASS_LOADER: return "class loader";
    case JVMTI_HEAP_REFERENCE_SIGNERS: return "signers";
    case JVMTI_HEAP_REFERENCE_PROTECTION_DOMAIN: return "protection domain";
    case JVMTI_HEAP_REFERENCE_INTERFACE: return "interface";
    case JVMTI_HEAP_REFERENCE_SUPERCLASS: return "superclass";
    case JVMTI_HEAP_REFERENCE_CONSTANT_POOL: return outgoing ? "constant" : NULL;
    default: return NULL;
    }
}

/* The label of a group of roots of fillRootsAnswer (thread: the name of a stack's or a JNI
   local's thread), in buffer or constant. */
static const char *root_label(jint kind, const char *thread, char *buffer, size_t size)
{
    if (kind != JVMTI_HEAP_REFERENCE_STACK_LOCAL && kind != JVMTI_HEAP_REFERENCE_JNI_LOCAL)
        return kind == JVMTI_HEAP_REFERENCE_JNI_GLOBAL ? "JNI global reference"
            : kind == JVMTI_HEAP_REFERENCE_MONITOR ? "Busy monitor reference" : "Unknown root reference";
    snprintf(buffer, size, kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL ? "Java stack of %s" : "JNI reference (thread %s)",
             thread);
    return buffer;
}

/* ---- Order ---- */

/* Order: by object, kind, holder, referrer, then index. */
static int compare_to(const void *a, const void *b)
{
    const REF *x = a, *y = b;

    if (x->to != y->to)
        return x->to < y->to ? -1 : 1;
    if (x->kind != y->kind)
        return x->kind < y->kind ? -1 : 1;
    if (x->extra != y->extra)
        return x->extra < y->extra ? -1 : 1;
    if (x->from != y->from)
        return x->from < y->from ? -1 : 1;
    return x->index < y->index ? -1 : x->index > y->index;
}

/* Order: by kind, holder, index, then object. */
static int compare_roots(const void *a, const void *b)
{
    const REF *x = a, *y = b;

    if (x->kind != y->kind)
        return x->kind < y->kind ? -1 : 1;
    if (x->extra != y->extra)
        return x->extra < y->extra ? -1 : 1;
    if (x->index != y->index)
        return x->index < y->index ? -1 : 1;
    return x->to < y->to ? -1 : x->to > y->to;
}

/* The first of the references (count, in compare_to order) to object id. */
static jint first_to(const REF *refs, jint count, jint id)
{
    jint lo = 0, hi = count, mid;

    while (lo < hi) {
        mid = (lo + hi) / 2;
        if (refs[mid].to < id)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo;
}

/* ---- What holds an object ---- */

static int is_holder_root(const REF *r)
{
    return r->from == 0 || r->kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD || r->kind == JVMTI_HEAP_REFERENCE_CONSTANT_POOL;
}

/* Adds to an ObjectNode what holds object id (rootsOnly: the roots, static variables and
   constants that hold it). */
static void add_holders(JNIEnv *env, jobject node, const REF *refs, jint count, jint id, jboolean rootsOnly)
{
    jint i;

    for (i = first_to(refs, count, id); i < count && refs[i].to == id; i++)
        if (followed(&refs[i]) && (!rootsOnly || is_holder_root(&refs[i])))
            add_holder(env, node, &refs[i]);
}

typedef struct {
    jint id, parent;
    jint ref;               /* the reference from this object to its parent */
    jint firstChild, endChild;
    jboolean reachesRoot;
} tree_node;

static void add_reduced(JNIEnv *env, jobject node, const REF *refs, jint count, tree_node *tree, jint t)
{
    jint i, n;
    char buffer[64];
    const char *label;
    jobject reference, child;

    if ((*env)->PushLocalFrame(env, 16) != 0)
        return;
    add_holders(env, node, refs, count, tree[t].id, JNI_TRUE);
    for (i = tree[t].firstChild; i < tree[t].endChild; i++) {
        if (!tree[i].reachesRoot)
            continue;
        label = ref_label(env, &refs[tree[i].ref], JNI_FALSE, buffer, sizeof buffer);
        n = call_int(env, node, "referencesCount");
        call_void(env, node, "addReference", "(Ljava/lang/String;I)V",
                  (*env)->NewStringUTF(env, label != NULL ? label : "?"), tree[i].id);
        reference = call_int(env, node, "referencesCount") == n + 1
            ? call_object(env, node, "referenceAtIndex", "(I)Ljava/lang/Object;", n) : NULL;
        if (reference != NULL && (child = call_object(env, reference, "objectNode", "()Lintuitive/msg/ObjectNode;")) != NULL) {
            add_reduced(env, child, refs, count, tree, i);
            (*env)->DeleteLocalRef(env, child);
        }
        (*env)->DeleteLocalRef(env, reference);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* The reduced reference graph of an object (of ids up to last): the shortest ways from the roots
   to it, each object once. */
static void reduced_graph(JNIEnv *env, jobject node, jint id, const REF *refs, jint refCount, jint last)
{
    jint count = 1, head, i;
    unsigned char *seen = calloc(last + 1, 1);
    tree_node *tree = calloc(REDUCED_MAX, sizeof(tree_node));

    tree[0].id = id;
    tree[0].parent = -1;
    if (id > 0 && id <= last)
        seen[id] = 1;
    for (head = 0; head < count; head++) {
        tree[head].firstChild = count;
        for (i = first_to(refs, refCount, tree[head].id); i < refCount && refs[i].to == tree[head].id; i++) {
            const REF *r = &refs[i];
            if (!followed(r))
                continue;
            if (is_holder_root(r)) {
                tree[head].reachesRoot = JNI_TRUE;
            } else if (r->from <= last && !seen[r->from] && count < REDUCED_MAX) {
                seen[r->from] = 1;
                tree[count].id = r->from;
                tree[count].parent = head;
                tree[count].ref = i;
                count++;
            }
        }
        tree[head].endChild = count;
    }
    for (i = count - 1; i > 0; i--)
        if (tree[i].reachesRoot)
            tree[tree[i].parent].reachesRoot = JNI_TRUE;
    add_reduced(env, node, refs, refCount, tree, 0);
    free(tree);
    free(seen);
}

#endif
