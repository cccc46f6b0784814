#define _GNU_SOURCE
/*
 * The agent's CPU profiler (DProfiler, Main.CPUProfilerVersion() == 1), with JVMTI.
 *
 * A sampler thread (Audit.invokeSamplerThread, started through Audit.createSamplerThreadForIBMVM)
 * takes every period the state of each profiled thread, and in sampler mode its stack, which goes
 * into the thread's calling-context tree. In instrumentation mode the tree is built from the
 * MethodEntry/MethodExit events of the environment made at the VM's start by liboii (-Xrunoii);
 * without it the profiler says so and samples. Times are kept in nanoseconds and sent in
 * milliseconds (microseconds for instrumentation at that precision). The frames of the methods that
 * the global filter has the CPU profiler ignore (filter.c) are left out of both trees: their time
 * stays with the nearest calling frame kept.
 *
 * Ids sent to Java: thread ids are the JVMTI tags put on the Thread objects, group ids index the
 * group paths, method ids ("pcs") index (method, line) pairs (line -1 for the method), node ids
 * number the nodes of the trees sent in ProfileAnswers, kept until the profiler restarts.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "auditjni.h"

#define MAX_FRAMES 1024
#define LOADED_BUDGET 2000
#define CHILDREN_BUDGET 300
#define MAX_PATTERN 100
#define MAX_NODE_LINES 64

typedef struct Node Node;
struct Node {
    int pc, id, inv, nlines, loaded;
    long long total, inner;
    int *lines;
    Node *child, *next;
};

typedef struct {
    jmethodID m;
    char *cls, *name, *src;
    int first, last, nlines;
    jvmtiLineNumberEntry *lines;
} Method;

typedef struct { int mid, line; } Pc;

/* up: the index of the nearest frame kept (this one unless the filter ignores it), -1 for none. */
typedef struct { Node *node; long long start, child; int up; } Frame;

/* Open hash from a 64-bit key to an int. */
typedef struct { uint64_t *keys; int *vals; int cap, n; } Map;

typedef struct {
    jlong key;
    char *name;
    int group;
    long long counts[4];
    int *pat, npat, cappat;
    jlong lastcpu;
    Node root;
    Frame *stack;
    int depth, capdepth;
    const void *filter;  /* the filter the answers of ignored were given for */
    Map ignored;         /* method id -> 2 ignored, 1 kept */
} Thr;

/* Recursive: Java code called from an event callback sends events of its own. */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static jvmtiEnv *ti;
static jvmtiEnv *instr_env;

static Method *meths; static int nmeths; static Map methmap;
static Pc *pcs; static int npcs; static Map pcmap;
static Thr **thrs; static int nthrs, capthrs; static Map thrmap;
static char **groups; static int ngroups;
static jlong next_key = 1;

static Node **views; static int nviews;   /* the trees sent since the start */
static Node **view_nodes;                  /* their nodes, by id - id_base */
static int view_count, view_cap, next_node_id = 1, id_base = 1;

static int running, sampler_started, generation, rounds;
static int type, period = 50, method_precision = 1, precision, wait_state, filter_on, filter_us;
static long long started_at, last_duration, last_round;

static long long now_ns(clockid_t c)
{
    struct timespec t;
    clock_gettime(c, &t);
    return (long long)t.tv_sec * 1000000000LL + t.tv_nsec;
}

static jvmtiEnv *jvmti(JNIEnv *env)
{
    pthread_mutex_lock(&lock);
    if (ti == NULL) {
        JavaVM *vm;
        jvmtiEnv *e;
        jvmtiCapabilities c;
        (*env)->GetJavaVM(env, &vm);
        if ((*vm)->GetEnv(vm, (void **)&e, JVMTI_VERSION_1_2) == JNI_OK) {
            memset(&c, 0, sizeof c);
            c.can_tag_objects = 1;
            c.can_get_line_numbers = 1;
            c.can_get_source_file_name = 1;
            (*e)->AddCapabilities(e, &c);
            memset(&c, 0, sizeof c);
            c.can_get_thread_cpu_time = 1;
            (*e)->AddCapabilities(e, &c);
            ti = e;
        }
    }
    pthread_mutex_unlock(&lock);
    return ti;
}

/* ---- small tables ---- */

static int map_get(Map *m, uint64_t k)
{
    if (m->cap == 0) return 0;
    for (int i = (int)((k * 0x9E3779B97F4A7C15ULL) >> 40) & (m->cap - 1); m->keys[i]; i = (i + 1) & (m->cap - 1))
        if (m->keys[i] == k) return m->vals[i];
    return 0;
}

static void map_put(Map *m, uint64_t k, int v)
{
    if (2 * (m->n + 1) > m->cap) {
        Map b = { calloc(m->cap ? 2 * m->cap : 256, 8), NULL, m->cap ? 2 * m->cap : 256, 0 };
        b.vals = calloc(b.cap, sizeof(int));
        for (int i = 0; i < m->cap; i++)
            if (m->keys[i]) map_put(&b, m->keys[i], m->vals[i]);
        free(m->keys); free(m->vals);
        *m = b;
    }
    int i = (int)((k * 0x9E3779B97F4A7C15ULL) >> 40) & (m->cap - 1);
    while (m->keys[i] && m->keys[i] != k) i = (i + 1) & (m->cap - 1);
    if (!m->keys[i]) m->n++;
    m->keys[i] = k;
    m->vals[i] = v;
}

static void map_clear(Map *m)
{
    free(m->keys); free(m->vals);
    memset(m, 0, sizeof *m);
}

static void *grow(void *p, int n, int *cap, size_t size)
{
    if (n < *cap) return p;
    *cap = *cap ? 2 * *cap : 16;
    return realloc(p, *cap * size);
}


/* ---- methods and pcs ---- */

static int method_id(jmethodID m)
{
    static int cap;
    int mid = map_get(&methmap, (uint64_t)(uintptr_t)m);
    if (mid) return mid;
    meths = grow(meths, nmeths, &cap, sizeof(Method));
    Method *r = &meths[nmeths];
    memset(r, 0, sizeof *r);
    r->m = m;
    r->first = r->last = -1;
    jclass k = NULL;
    char *s = NULL;
    if ((*ti)->GetMethodName(ti, m, &s, NULL, NULL) == JVMTI_ERROR_NONE) {
        r->name = strdup(s);
        (*ti)->Deallocate(ti, (unsigned char *)s);
    }
    if ((*ti)->GetMethodDeclaringClass(ti, m, &k) == JVMTI_ERROR_NONE) {
        if ((*ti)->GetClassSignature(ti, k, &s, NULL) == JVMTI_ERROR_NONE) {
            size_t n = strlen(s);
            if (s[0] == 'L' && n > 2) { s[n - 1] = 0; r->cls = strdup(s + 1); }
            else r->cls = strdup(s);
            (*ti)->Deallocate(ti, (unsigned char *)s);
        }
        if ((*ti)->GetSourceFileName(ti, k, &s) == JVMTI_ERROR_NONE) {
            r->src = strdup(s);
            (*ti)->Deallocate(ti, (unsigned char *)s);
        }
    }
    jint n;
    jvmtiLineNumberEntry *t;
    if ((*ti)->GetLineNumberTable(ti, m, &n, &t) == JVMTI_ERROR_NONE) {
        r->lines = malloc(n * sizeof *t);
        memcpy(r->lines, t, n * sizeof *t);
        r->nlines = n;
        (*ti)->Deallocate(ti, (unsigned char *)t);
        for (int i = 0; i < n; i++) {
            if (r->first < 0 || r->lines[i].line_number < r->first) r->first = r->lines[i].line_number;
            if (r->lines[i].line_number > r->last) r->last = r->lines[i].line_number;
        }
    }
    if (!r->cls) r->cls = strdup("?");
    if (!r->name) r->name = strdup("?");
    map_put(&methmap, (uint64_t)(uintptr_t)m, ++nmeths);
    return nmeths;
}

static int line_at(Method *r, jlocation loc)
{
    int line = -1;
    jlocation best = -1;
    for (int i = 0; i < r->nlines; i++)
        if (r->lines[i].start_location <= loc && r->lines[i].start_location > best) {
            best = r->lines[i].start_location;
            line = r->lines[i].line_number;
        }
    return line;
}

static int pc_id(int mid, int line)
{
    static int cap;
    uint64_t k = ((uint64_t)mid << 32) | (uint32_t)(line + 1);
    int id = map_get(&pcmap, k);
    if (id) return id;
    pcs = grow(pcs, npcs, &cap, sizeof(Pc));
    pcs[npcs].mid = mid;
    pcs[npcs].line = line;
    map_put(&pcmap, k, ++npcs);
    return npcs;
}

/* ---- trees ---- */

static Node *child_for(Node *parent, int pc)
{
    Node *c;
    for (c = parent->child; c; c = c->next)
        if (c->pc == pc) return c;
    c = calloc(1, sizeof *c);
    c->pc = pc;
    c->next = parent->child;
    parent->child = c;
    return c;
}

static void add_line(Node *n, int line)
{
    if (line < 0 || n->nlines >= MAX_NODE_LINES) return;
    for (int i = 0; i < n->nlines; i++)
        if (n->lines[i] == line) return;
    if ((n->nlines & 7) == 0) n->lines = realloc(n->lines, (n->nlines + 8) * sizeof(int));
    n->lines[n->nlines++] = line;
}

static void free_children(Node *n)
{
    Node *c = n->child, *next;
    for (; c; c = next) {
        next = c->next;
        free_children(c);
        free(c->lines);
        free(c);
    }
    n->child = NULL;
}

/* Adds the counts of from's subtree into to's (same pcs merge). */
static void merge(Node *to, Node *from)
{
    to->total += from->total;
    to->inner += from->inner;
    to->inv += from->inv;
    for (int i = 0; i < from->nlines; i++) add_line(to, from->lines[i]);
    for (Node *c = from->child; c; c = c->next) merge(child_for(to, c->pc), c);
}

/* Callee-first tree: each node's own time goes down the path from it back to the root. */
static void invert(Node *n, Node **path, int depth, Node *out)
{
    if (depth > 0 && (n->inner > 0 || n->inv > 0)) {
        Node *o = out;
        for (int i = depth - 1; i >= 0; i--) {
            o = child_for(o, path[i]->pc);
            o->total += n->inner;
            if (i == depth - 1) {
                o->inner += n->inner;
                o->inv += n->inv;
            }
            for (int j = 0; j < path[i]->nlines; j++) add_line(o, path[i]->lines[j]);
        }
    }
    if (depth >= MAX_FRAMES) return;
    for (Node *c = n->child; c; c = c->next) {
        path[depth] = c;
        invert(c, path, depth + 1, out);
    }
}

static int by_total(const void *a, const void *b)
{
    long long x = (*(Node **)a)->total, y = (*(Node **)b)->total;
    return x < y ? 1 : x > y ? -1 : 0;
}

/* Sorts the children by time, biggest first, and numbers the nodes. */
static void number(Node *n, Node ***byid, int *count, int *cap)
{
    int k = 0;
    Node *c, *buf[16], **a = buf;
    for (c = n->child; c; c = c->next) k++;
    if (k > 16) a = malloc(k * sizeof *a);
    k = 0;
    for (c = n->child; c; c = c->next) a[k++] = c;
    qsort(a, k, sizeof *a, by_total);
    n->child = NULL;
    for (int i = k - 1; i >= 0; i--) {
        a[i]->next = n->child;
        n->child = a[i];
    }
    if (a != buf) free(a);
    *byid = grow(*byid, *count, cap, sizeof(Node *));
    n->id = next_node_id++;
    (*byid)[(*count)++] = n;
    for (c = n->child; c; c = c->next) number(c, byid, count, cap);
}

static Node *node_for_id(int id)
{
    int i = id - id_base;
    return i >= 0 && i < view_count ? view_nodes[i] : NULL;
}

static void drop_views(void)
{
    for (int v = 0; v < nviews; v++) {
        free_children(views[v]);
        free(views[v]);
    }
    free(views); free(view_nodes);
    views = NULL; view_nodes = NULL;
    nviews = view_count = view_cap = 0;
    id_base = next_node_id;
}

/* ---- threads ---- */

static void free_threads(void)
{
    for (int i = 0; i < nthrs; i++) {
        free_children(&thrs[i]->root);
        free(thrs[i]->name); free(thrs[i]->pat); free(thrs[i]->stack);
        map_clear(&thrs[i]->ignored);
        free(thrs[i]);
    }
    free(thrs);
    thrs = NULL;
    nthrs = capthrs = 0;
    map_clear(&thrmap);
}

static int group_id(JNIEnv *env, jthreadGroup g)
{
    static int cap;
    char path[4096] = "", tmp[4096];
    jthreadGroup p;
    jvmtiThreadGroupInfo info;
    while (g && (*ti)->GetThreadGroupInfo(ti, g, &info) == JVMTI_ERROR_NONE) {
        snprintf(tmp, sizeof tmp, "%s%s%s", info.name, path[0] ? "~" : "", path);
        strcpy(path, tmp);
        (*ti)->Deallocate(ti, (unsigned char *)info.name);
        p = info.parent;
        (*env)->DeleteLocalRef(env, g);
        g = p;
    }
    for (int i = 0; i < ngroups; i++)
        if (!strcmp(groups[i], path)) return i + 1;
    groups = grow(groups, ngroups, &cap, sizeof(char *));
    groups[ngroups++] = strdup(path);
    return ngroups;
}

/* The record of a thread, made the first time it is seen after the profiler started. */
static Thr *thread_record(JNIEnv *env, jthread t)
{
    jlong key = 0;
    (*ti)->GetTag(ti, t, &key);
    if (key == 0) {
        key = next_key++;
        (*ti)->SetTag(ti, t, key);
    }
    int i = map_get(&thrmap, (uint64_t)key);
    if (i) return thrs[i - 1];
    jvmtiThreadInfo info;
    if ((*ti)->GetThreadInfo(ti, t, &info) != JVMTI_ERROR_NONE) return NULL;
    Thr *r = calloc(1, sizeof *r);
    r->key = key;
    r->name = strdup(info.name ? info.name : "");
    r->group = group_id(env, info.thread_group);
    r->lastcpu = -1;
    (*ti)->Deallocate(ti, (unsigned char *)info.name);
    if (info.context_class_loader) (*env)->DeleteLocalRef(env, info.context_class_loader);
    thrs = grow(thrs, nthrs, &capthrs, sizeof(Thr *));
    thrs[nthrs++] = r;
    map_put(&thrmap, (uint64_t)key, nthrs);
    return r;
}

static Thr *thread_by_id(int id)
{
    int i = map_get(&thrmap, (uint64_t)id);
    return i ? thrs[i - 1] : NULL;
}

static void add_state(Thr *r, int stat, int sample)
{
    r->counts[stat]++;
    int *p = r->npat ? r->pat + r->npat - 3 : NULL;
    if (p && p[0] == stat && p[1] + p[2] == sample) {
        p[2]++;
        return;
    }
    r->pat = grow(r->pat, r->npat + 2, &r->cappat, sizeof(int));
    r->pat[r->npat++] = stat;
    r->pat[r->npat++] = sample;
    r->pat[r->npat++] = 1;
}

static jboolean profiled(JNIEnv *env, jthread t)
{
    return !audit_is_spy_thread(env, t) && audit_cpu_enabled_for(env, t);
}

/* True when filter (audit_filter_for CPU, not NULL) ignores method mid in thread r; the answers
   are kept per thread until the filter changes. */
static int ignored(Thr *r, const void *filter, int mid)
{
    if (r->filter != filter) {
        map_clear(&r->ignored);
        r->filter = filter;
    }
    int a = map_get(&r->ignored, (uint64_t)mid);
    if (!a) {
        a = audit_filter_ignores(AUDIT_FILTER_CPU, meths[mid - 1].cls, meths[mid - 1].name, r->name) ? 2 : 1;
        map_put(&r->ignored, (uint64_t)mid, a);
    }
    return a == 2;
}

/* ---- sampling ---- */

static int state_of(jint s, jlong cpu, jlong lastcpu)
{
    if (s & JVMTI_THREAD_STATE_SUSPENDED) return 3;
    if (s & JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER) return 1;
    if (s & JVMTI_THREAD_STATE_WAITING) return 2;
    /* Runnable but using no CPU: waiting in native code (I/O). */
    if (cpu >= 0 && lastcpu >= 0 && cpu == lastcpu) return 2;
    return 0;
}

static void sample_round(JNIEnv *env, jthread self, long long weight)
{
    jint n = 0, k = 0;
    jthread *all = NULL;
    jvmtiStackInfo *info = NULL;
    if ((*env)->PushLocalFrame(env, 64) != 0) return;
    if ((*ti)->GetAllThreads(ti, &n, &all) != JVMTI_ERROR_NONE) n = 0;
    for (int i = 0; i < n; i++)
        if (!(*env)->IsSameObject(env, all[i], self) && profiled(env, all[i])) all[k++] = all[i];
    int stacks = type == 0;
    if (k > 0 && (*ti)->GetThreadListStackTraces(ti, k, all, stacks ? MAX_FRAMES : 0, &info) == JVMTI_ERROR_NONE) {
        pthread_mutex_lock(&lock);
        if (running) {
            int sample = rounds++;
            const void *filter = audit_filter_for(AUDIT_FILTER_CPU);
            for (int i = 0; i < k; i++) {
                jvmtiStackInfo *s = &info[i];
                if (!(s->state & JVMTI_THREAD_STATE_ALIVE)) continue;
                Thr *r = thread_record(env, all[i]);
                if (!r) continue;
                jlong cpu = -1;
                if ((*ti)->GetThreadCpuTime(ti, all[i], &cpu) != JVMTI_ERROR_NONE) cpu = -1;
                int stat = state_of(s->state, cpu, r->lastcpu);
                r->lastcpu = cpu;
                add_state(r, stat, sample);
                if (!stacks || s->frame_count == 0 || (stat != 0 && !wait_state)) continue;
                Node *c = &r->root;
                for (int f = s->frame_count - 1; f >= 0; f--) {
                    int mid = method_id(s->frame_buffer[f].method);
                    if (filter && ignored(r, filter, mid)) continue;
                    int line = line_at(&meths[mid - 1], s->frame_buffer[f].location);
                    c = child_for(c, pc_id(mid, method_precision ? -1 : line));
                    c->total += weight;
                    add_line(c, line);
                }
                if (c == &r->root) continue; /* every frame ignored */
                c->inner += weight;
                c->inv++;
            }
        }
        pthread_mutex_unlock(&lock);
        (*ti)->Deallocate(ti, (unsigned char *)info);
    }
    if (all) (*ti)->Deallocate(ti, (unsigned char *)all);
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_intuitive_audit_Audit_invokeSamplerThread(JNIEnv *env, jclass cls)
{
    jthread self;
    if (!jvmti(env) || (*ti)->GetCurrentThread(ti, &self) != JVMTI_ERROR_NONE) return;
    for (;;) {
        pthread_mutex_lock(&lock);
        while (!running) pthread_cond_wait(&wake, &lock);
        struct timespec d = { period / 1000, (period % 1000) * 1000000L };
        pthread_mutex_unlock(&lock);
        nanosleep(&d, NULL);
        pthread_mutex_lock(&lock);
        long long t = now_ns(CLOCK_MONOTONIC), w = t - last_round;
        int sample = running && !audit_process_paused;
        last_round = t;
        pthread_mutex_unlock(&lock);
        if (sample) sample_round(env, self, w);
    }
}

/* ---- instrumentation ---- */

static __thread Thr *tls_thr;
static __thread int tls_gen;

static long long instr_now(void)
{
    return now_ns(wait_state ? CLOCK_MONOTONIC : CLOCK_THREAD_CPUTIME_ID);
}

/* The checks may run Java code, whose events find this thread unprofiled meanwhile. */
static Thr *instr_thread(JNIEnv *env, jthread t)
{
    if (tls_gen != generation) {
        tls_gen = generation;
        tls_thr = NULL;
        tls_thr = profiled(env, t) ? thread_record(env, t) : NULL;
    }
    return tls_thr;
}

static void JNICALL on_method_entry(jvmtiEnv *e, JNIEnv *env, jthread t, jmethodID m)
{
    if (tls_gen == generation && !tls_thr) return;
    long long start = instr_now();
    pthread_mutex_lock(&lock);
    Thr *r;
    if (running && type == 1 && (r = instr_thread(env, t)) != NULL) {
        Node *n = NULL;
        const void *filter = audit_filter_for(AUDIT_FILTER_CPU);
        int up = r->depth ? r->stack[r->depth - 1].up : -1, mid = method_id(m);
        if (!filter || !ignored(r, filter, mid)) {
            if (r->depth < MAX_FRAMES) {
                n = child_for(up >= 0 ? r->stack[up].node : &r->root, pc_id(mid, -1));
                n->inv++;
            }
            up = r->depth;
        }
        r->stack = grow(r->stack, r->depth, &r->capdepth, sizeof(Frame));
        r->stack[r->depth].node = n;
        r->stack[r->depth].up = up;
        r->stack[r->depth].start = start;
        r->stack[r->depth++].child = 0;
    }
    pthread_mutex_unlock(&lock);
}

static void JNICALL on_method_exit(jvmtiEnv *e, JNIEnv *env, jthread t, jmethodID m, jboolean popped, jvalue v)
{
    if (tls_gen == generation && !tls_thr) return;
    long long end = instr_now();
    pthread_mutex_lock(&lock);
    Thr *r;
    if (running && type == 1 && (r = instr_thread(env, t)) != NULL && r->depth > 0) {
        Frame *f = &r->stack[--r->depth];
        long long el = end - f->start;
        if (!f->node) {
        } else if (filter_on && el < filter_us * 1000LL) {
            f->node->inv--;
        } else {
            f->node->total += el;
            f->node->inner += el - f->child;
            if (r->depth > 0 && r->stack[r->depth - 1].up >= 0) r->stack[r->stack[r->depth - 1].up].child += el;
        }
    }
    pthread_mutex_unlock(&lock);
}

static int instrumentation_available(void)
{
    jvmtiEnv *e = audit_onload_jvmti();
    jvmtiCapabilities c;
    if (!e || (*e)->GetCapabilities(e, &c) != JVMTI_ERROR_NONE
        || !c.can_generate_method_entry_events || !c.can_generate_method_exit_events) return 0;
    if (!instr_env) {
        jvmtiEventCallbacks cb;
        memset(&cb, 0, sizeof cb);
        cb.MethodEntry = on_method_entry;
        cb.MethodExit = on_method_exit;
        if ((*e)->SetEventCallbacks(e, &cb, sizeof cb) != JVMTI_ERROR_NONE) return 0;
        instr_env = e;
    }
    return 1;
}

static void set_instrumentation(jvmtiEventMode mode)
{
    (*instr_env)->SetEventNotificationMode(instr_env, mode, JVMTI_EVENT_METHOD_ENTRY, NULL);
    (*instr_env)->SetEventNotificationMode(instr_env, mode, JVMTI_EVENT_METHOD_EXIT, NULL);
}

/* ---- DProfiler natives ---- */

static int int_field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
    return sig[0] == 'Z' ? (*env)->GetBooleanField(env, o, f) : (*env)->GetIntField(env, o, f);
}

JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_startCPUProfiler(JNIEnv *env, jobject self)
{
    if (!jvmti(env)) return;
    int t = int_field(env, self, "profilerType", "I");
    if (t == 1 && !instrumentation_available()) {
        /* As Reporter does for the Java profiler. */
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jobject out = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
        jstring s = (*env)->NewStringUTF(env, "Instrumentation not available with this virtual machine.\nSwitching to sampler.");
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V"), s);
        t = 0;
    }
    if (instr_env) set_instrumentation(JVMTI_DISABLE);
    pthread_mutex_lock(&lock);
    free_threads();
    drop_views();
    generation++;
    rounds = 0;
    type = t;
    period = int_field(env, self, "delay", "I");
    if (period < 1) period = 1;
    method_precision = type == 1 || int_field(env, self, "methodPrecision", "Z");
    precision = type == 1 ? int_field(env, self, "precision", "I") : 0;
    wait_state = int_field(env, self, "includesWaitState", "Z");
    filter_on = int_field(env, self, "filterEnabled", "Z");
    filter_us = int_field(env, self, "filterDelay", "I");
    started_at = last_round = now_ns(CLOCK_MONOTONIC);
    running = 1;
    pthread_cond_broadcast(&wake);
    int start_sampler = !sampler_started;
    sampler_started = 1;
    pthread_mutex_unlock(&lock);
    if (type == 1) set_instrumentation(JVMTI_ENABLE);
    if (start_sampler) {
        jclass audit = (*env)->FindClass(env, "intuitive/audit/Audit");
        jmethodID m = audit ? (*env)->GetStaticMethodID(env, audit, "createSamplerThreadForIBMVM", "()V") : NULL;
        if (m) (*env)->CallStaticVoidMethod(env, audit, m);
    }
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_stopCPUProfiler(JNIEnv *env, jobject self)
{
    if (instr_env) set_instrumentation(JVMTI_DISABLE);
    pthread_mutex_lock(&lock);
    if (running) {
        running = 0;
        last_duration = (now_ns(CLOCK_MONOTONIC) - started_at) / 1000000;
    }
    pthread_mutex_unlock(&lock);
    return (jint)last_duration;
}

static jintArray int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a && n) (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    return a;
}

JNIEXPORT jintArray JNICALL Java_intuitive_audit_DProfiler_getThreadGroups(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int *ids = malloc((ngroups + 1) * sizeof(int)), n = 0;
    for (int g = 1; g <= ngroups; g++)
        for (int i = 0; i < nthrs; i++)
            if (thrs[i]->group == g) { ids[n++] = g; break; }
    pthread_mutex_unlock(&lock);
    jintArray a = int_array(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT jintArray JNICALL Java_intuitive_audit_DProfiler_getThreads(JNIEnv *env, jobject self, jint g)
{
    pthread_mutex_lock(&lock);
    int *ids = malloc((nthrs + 1) * sizeof(int)), n = 0;
    for (int i = 0; i < nthrs; i++)
        if (thrs[i]->group == g) ids[n++] = (int)thrs[i]->key;
    pthread_mutex_unlock(&lock);
    jintArray a = int_array(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT jstring JNICALL Java_intuitive_audit_DProfiler_getPathForThreadGroup(JNIEnv *env, jobject self, jint g)
{
    pthread_mutex_lock(&lock);
    char *p = strdup(g >= 1 && g <= ngroups ? groups[g - 1] : "");
    pthread_mutex_unlock(&lock);
    jstring s = (*env)->NewStringUTF(env, p);
    free(p);
    return s;
}

/* The name and the id: unique, and the GUI cuts the shown name at the last "0x". */
static void unique_name(Thr *r, char *buf, size_t size)
{
    snprintf(buf, size, "%s 0x%x", r->name, (unsigned)r->key);
}

JNIEXPORT jstring JNICALL Java_intuitive_audit_DProfiler_getThreadName(JNIEnv *env, jobject self, jint id)
{
    char buf[1024] = "";
    pthread_mutex_lock(&lock);
    Thr *r = thread_by_id(id);
    if (r) unique_name(r, buf, sizeof buf);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_busyCoefForThread0(JNIEnv *env, jobject self, jint id)
{
    int busy = 0;
    pthread_mutex_lock(&lock);
    Thr *r = thread_by_id(id);
    if (r) {
        long long all = r->counts[0] + r->counts[1] + r->counts[2] + r->counts[3];
        if (all) busy = (int)(r->counts[0] * 100 / all);
    }
    pthread_mutex_unlock(&lock);
    return busy;
}

/* Triples (state, first sample, run length); more than 100 are merged into 100 buckets, each
   taking the state most of its samples had. */
JNIEXPORT jintArray JNICALL Java_intuitive_audit_DProfiler_usagePatternForThread0(JNIEnv *env, jobject self, jint id)
{
    jintArray a = NULL;
    pthread_mutex_lock(&lock);
    Thr *r = thread_by_id(id);
    if (r && r->npat) {
        int *out = r->pat, n = r->npat, *buckets = NULL;
        if (n / 3 > MAX_PATTERN) {
            int inc = (rounds + MAX_PATTERN - 1) / MAX_PATTERN, f = 0;
            buckets = malloc(MAX_PATTERN * 3 * sizeof(int));
            n = 0;
            for (int b = 0; b * inc < rounds; b++) {
                int counts[4] = { 0, 0, 0, 0 }, best = -1;
                for (int s = b * inc; s < (b + 1) * inc; s++) {
                    while (f < r->npat && r->pat[f + 1] + r->pat[f + 2] <= s) f += 3;
                    if (f < r->npat && r->pat[f + 1] <= s) counts[r->pat[f]]++;
                }
                for (int st = 0; st < 4; st++)
                    if (counts[st] && (best < 0 || counts[st] > counts[best])) best = st;
                if (best < 0) continue;
                if (n && buckets[n - 3] == best && buckets[n - 2] + buckets[n - 1] == b * inc) {
                    buckets[n - 1] += inc;
                } else {
                    buckets[n++] = best;
                    buckets[n++] = b * inc;
                    buckets[n++] = inc;
                }
            }
            out = buckets;
        }
        pthread_mutex_unlock(&lock);
        a = int_array(env, out, n);
        free(buckets);
        return a;
    }
    pthread_mutex_unlock(&lock);
    return a;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_totalSampleCount0(JNIEnv *env, jobject self)
{
    return rounds;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_DProfiler_samplingPeriod0(JNIEnv *env, jobject self)
{
    return period;
}

/* ---- answers ---- */

static struct {
    jclass pnode;
    jmethodID init;
    jfieldID id, inv, total, inner, count, loaded, children, src, cls, first, last, lines;
} P;

static int pnode_ids(JNIEnv *env)
{
    if (P.pnode) return 1;
    jclass c = (*env)->FindClass(env, "intuitive/msg/PNode");
    if (!c) return 0;
    P.init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V");
    P.id = (*env)->GetFieldID(env, c, "id", "I");
    P.inv = (*env)->GetFieldID(env, c, "invocationCount", "I");
    P.total = (*env)->GetFieldID(env, c, "totalTime", "J");
    P.inner = (*env)->GetFieldID(env, c, "innerTime", "J");
    P.count = (*env)->GetFieldID(env, c, "childrenCount", "I");
    P.loaded = (*env)->GetFieldID(env, c, "loaded", "Z");
    P.children = (*env)->GetFieldID(env, c, "children", "[Lintuitive/msg/PNode;");
    P.src = (*env)->GetFieldID(env, c, "sourceName", "Ljava/lang/String;");
    P.cls = (*env)->GetFieldID(env, c, "className", "Ljava/lang/String;");
    P.first = (*env)->GetFieldID(env, c, "firstLineNumber", "I");
    P.last = (*env)->GetFieldID(env, c, "lastLineNumber", "I");
    P.lines = (*env)->GetFieldID(env, c, "lineNumbers", "[I");
    P.pnode = (*env)->NewGlobalRef(env, c);
    return 1;
}

static long long in_unit(long long ns)
{
    return precision == 1 ? ns / 1000 : (ns + 500000) / 1000000;
}

static void set_string(JNIEnv *env, jobject o, jfieldID f, const char *s)
{
    if (!s) return;
    jstring j = (*env)->NewStringUTF(env, s);
    (*env)->SetObjectField(env, o, f, j);
    (*env)->DeleteLocalRef(env, j);
}

/* "pkg.Class.method" */
static void label_of(Method *m, char *buf, size_t size)
{
    snprintf(buf, size, "%s.%s", m->cls, m->name);
    for (char *p = buf; *p; p++)
        if (*p == '/') *p = '.';
}

static int child_count(Node *n)
{
    int k = 0;
    for (Node *c = n->child; c; c = c->next) k++;
    return k;
}

/* Marks as loaded (children sent) the nodes reached breadth first within budget nodes. */
static void mark_loaded(Node *n, int budget)
{
    Node **q = malloc((budget + child_count(n) + 1) * sizeof *q);
    int head = 0, tail = 0;
    q[tail++] = n;
    while (head < tail) {
        Node *x = q[head++];
        int k = child_count(x);
        if (x != n && tail + k > budget) continue;
        x->loaded = 1;
        for (Node *c = x->child; c; c = c->next) q[tail++] = c;
    }
    free(q);
}

static jobject pnode(JNIEnv *env, Node *n, int root)
{
    char *label = malloc(2048);
    Method *m = NULL;
    label[0] = 0;
    if (!root) {
        m = &meths[pcs[n->pc - 1].mid - 1];
        label_of(m, label, 2048);
    }
    jstring l = (*env)->NewStringUTF(env, label);
    free(label);
    jobject o = (*env)->NewObject(env, P.pnode, P.init, l);
    (*env)->DeleteLocalRef(env, l);
    if (!o) return NULL;
    int k = child_count(n);
    (*env)->SetIntField(env, o, P.id, n->id);
    (*env)->SetIntField(env, o, P.inv, n->inv);
    (*env)->SetLongField(env, o, P.total, in_unit(n->total));
    (*env)->SetLongField(env, o, P.inner, in_unit(n->inner));
    (*env)->SetIntField(env, o, P.count, k);
    if (m) {
        int line = pcs[n->pc - 1].line;
        set_string(env, o, P.cls, m->cls);
        set_string(env, o, P.src, m->src);
        (*env)->SetIntField(env, o, P.first, line >= 0 ? line : m->first);
        (*env)->SetIntField(env, o, P.last, line >= 0 ? line : m->last);
        if (n->nlines) {
            jintArray a = int_array(env, n->lines, n->nlines);
            (*env)->SetObjectField(env, o, P.lines, a);
            (*env)->DeleteLocalRef(env, a);
        }
    }
    if (n->loaded) {
        n->loaded = 0;
        (*env)->SetBooleanField(env, o, P.loaded, JNI_TRUE);
        jobjectArray a = (*env)->NewObjectArray(env, k, P.pnode, NULL);
        int i = 0;
        for (Node *c = n->child; c && a; c = c->next) {
            jobject co = pnode(env, c, 0);
            (*env)->SetObjectArrayElement(env, a, i++, co);
            (*env)->DeleteLocalRef(env, co);
        }
        (*env)->SetObjectField(env, o, P.children, a);
        (*env)->DeleteLocalRef(env, a);
    }
    return o;
}

/* A thread is in the request when its group path is groupPath (with its name threadName), or
   for a group request (threadName null) when its path starts with groupPath's names. */
static int selected(Thr *r, const char *path, const char *name)
{
    const char *g = groups[r->group - 1];
    size_t n = strlen(path);
    if (name) {
        char buf[1024];
        unique_name(r, buf, sizeof buf);
        return !strcmp(g, path) && !strcmp(buf, name);
    }
    return n == 0 || (!strncmp(g, path, n) && (g[n] == 0 || g[n] == '~'));
}

static void set_field(JNIEnv *env, jobject o, const char *name, const char *sig, jlong v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
    if (sig[0] == 'Z') (*env)->SetBooleanField(env, o, f, (jboolean)v);
    else (*env)->SetIntField(env, o, f, (jint)v);
}

typedef struct { int *pcs, *inv, n, cap; long long *inner; Map at; } Flat;

static void flatten(Node *n, Flat *f)
{
    if (n->pc && (n->inner > 0 || n->inv > 0)) {
        int i = map_get(&f->at, (uint64_t)n->pc);
        if (!i) {
            int c = f->cap;
            f->pcs = grow(f->pcs, f->n, &c, sizeof(int));
            c = f->cap;
            f->inv = grow(f->inv, f->n, &c, sizeof(int));
            f->inner = grow(f->inner, f->n, &f->cap, sizeof(long long));
            f->pcs[f->n] = n->pc;
            f->inv[f->n] = 0;
            f->inner[f->n] = 0;
            map_put(&f->at, (uint64_t)n->pc, i = ++f->n);
        }
        f->inv[i - 1] += n->inv;
        f->inner[i - 1] += n->inner;
    }
    for (Node *c = n->child; c; c = c->next) flatten(c, f);
}

JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_fillProfileAnswer0(JNIEnv *env, jobject self,
    jobject answer, jstring jpath, jstring jname, jboolean inverted, jboolean hotSpots)
{
    if (!pnode_ids(env)) return;
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    const char *name = jname ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    Node *tree = calloc(1, sizeof *tree), *forward = tree;
    Flat flat;
    memset(&flat, 0, sizeof flat);

    pthread_mutex_lock(&lock);
    for (int i = 0; i < nthrs; i++)
        if (selected(thrs[i], path ? path : "", name)) merge(tree, &thrs[i]->root);
    if (hotSpots) flatten(forward, &flat);
    if (inverted) {
        Node **stack = malloc((MAX_FRAMES + 1) * sizeof *stack);
        tree = calloc(1, sizeof *tree);
        invert(forward, stack, 0, tree);
        free(stack);
        free_children(forward);
        free(forward);
    }
    tree->total = 0;
    for (Node *c = tree->child; c; c = c->next) tree->total += c->total;
    views = realloc(views, (nviews + 1) * sizeof *views);
    views[nviews++] = tree;
    number(tree, &view_nodes, &view_count, &view_cap);
    mark_loaded(tree, LOADED_BUDGET);
    jobject root = pnode(env, tree, 1);
    (*env)->CallVoidMethod(env, answer, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, answer), "setTree", "(Lintuitive/msg/PNode;)V"), root);
    (*env)->CallVoidMethod(env, answer, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, answer), "setProfileDuration", "(J)V"), in_unit(tree->total));
    set_field(env, answer, "profilerType", "I", type);
    set_field(env, answer, "samplingPeriod", "I", period);
    set_field(env, answer, "methodPrecision", "Z", method_precision);
    set_field(env, answer, "precision", "I", precision);
    set_field(env, answer, "includesWaitState", "Z", wait_state);
    if (hotSpots) {
        long long *times = malloc((flat.n + 1) * sizeof *times);
        for (int i = 0; i < flat.n; i++) {
            times[i] = in_unit(flat.inner[i]);
            /* In line precision the GUI reads a hot spot's line from its invocation count. */
            if (!method_precision) flat.inv[i] = pcs[flat.pcs[i] - 1].line;
        }
        jclass c = (*env)->GetObjectClass(env, answer);
        jintArray ids = int_array(env, flat.pcs, flat.n), inv = int_array(env, flat.inv, flat.n);
        jlongArray t = (*env)->NewLongArray(env, flat.n);
        if (t && flat.n) (*env)->SetLongArrayRegion(env, t, 0, flat.n, (const jlong *)times);
        (*env)->SetObjectField(env, answer, (*env)->GetFieldID(env, c, "methodIDS", "[I"), ids);
        (*env)->SetObjectField(env, answer, (*env)->GetFieldID(env, c, "invocationCounts", "[I"), inv);
        (*env)->SetObjectField(env, answer, (*env)->GetFieldID(env, c, "innerTimes", "[J"), t);
        free(times);
    }
    pthread_mutex_unlock(&lock);
    free(flat.pcs); free(flat.inv); free(flat.inner); map_clear(&flat.at);
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (name) (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_processPNodeChildrenAnswer(JNIEnv *env, jobject self,
    jobject answer, jintArray jids)
{
    if (!pnode_ids(env) || !jids) return;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, answer), "nodes", "[Lintuitive/msg/PNode;");
    jobjectArray nodes = (*env)->GetObjectField(env, answer, f);
    int n = (*env)->GetArrayLength(env, jids);
    jint *ids = (*env)->GetIntArrayElements(env, jids, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < n; i++) {
        Node *node = node_for_id(ids[i]), empty;
        jobject o;
        if (node) {
            mark_loaded(node, CHILDREN_BUDGET);
            o = pnode(env, node, node->pc == 0);
        } else {
            memset(&empty, 0, sizeof empty);
            empty.id = ids[i];
            empty.loaded = 1;
            o = pnode(env, &empty, 1);
        }
        (*env)->SetObjectArrayElement(env, nodes, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, jids, ids, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_intuitive_audit_DProfiler_processMethodAnswer(JNIEnv *env, jobject self, jobject answer)
{
    jclass c = (*env)->GetObjectClass(env, answer);
    jintArray jids = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, c, "methodIDS", "[I"));
    jobjectArray names = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, c, "methodNames", "[Ljava/lang/String;"));
    jobjectArray classes = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, c, "classNames", "[Ljava/lang/String;"));
    jobjectArray sources = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, c, "sourceNames", "[Ljava/lang/String;"));
    jintArray firsts = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, c, "firstLineNumbers", "[I"));
    jintArray lasts = (*env)->GetObjectField(env, answer, (*env)->GetFieldID(env, c, "lastLineNumbers", "[I"));
    if (!jids) return;
    int n = (*env)->GetArrayLength(env, jids);
    jint *ids = (*env)->GetIntArrayElements(env, jids, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < n; i++) {
        if (ids[i] < 1 || ids[i] > npcs) continue;
        Method *m = &meths[pcs[ids[i] - 1].mid - 1];
        char label[2048];
        label_of(m, label, sizeof label);
        strncat(label, "()", sizeof label - strlen(label) - 1);
        jstring s = (*env)->NewStringUTF(env, label);
        (*env)->SetObjectArrayElement(env, names, i, s);
        (*env)->DeleteLocalRef(env, s);
        s = (*env)->NewStringUTF(env, m->cls);
        (*env)->SetObjectArrayElement(env, classes, i, s);
        (*env)->DeleteLocalRef(env, s);
        if (m->src) {
            s = (*env)->NewStringUTF(env, m->src);
            (*env)->SetObjectArrayElement(env, sources, i, s);
            (*env)->DeleteLocalRef(env, s);
        }
        jint first = m->first, last = m->last;
        (*env)->SetIntArrayRegion(env, firsts, i, 1, &first);
        (*env)->SetIntArrayRegion(env, lasts, i, 1, &last);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, jids, ids, JNI_ABORT);
}

/* ---- version 0 sampler (Profiler) and counts ---- */

JNIEXPORT jint JNICALL Java_intuitive_audit_Main_minSamplingRate(JNIEnv *env, jclass c)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_intuitive_audit_Profiler_activeThreadCount0(JNIEnv *env, jobject self, jobjectArray threads)
{
    int n = threads && jvmti(env) ? (*env)->GetArrayLength(env, threads) : 0, active = 0;
    for (int i = 0; i < n; i++) {
        jthread t = (*env)->GetObjectArrayElement(env, threads, i);
        jint s;
        if (t && (*ti)->GetThreadState(ti, t, &s) == JVMTI_ERROR_NONE && (s & JVMTI_THREAD_STATE_RUNNABLE)) active++;
        (*env)->DeleteLocalRef(env, t);
    }
    return active;
}

/* One sample of each thread for the Java Profiler: Profiler.addPCS(thread, line pcs, method pcs,
   depth, line numbers, state, cpu time), innermost frame first. */
JNIEXPORT void JNICALL Java_intuitive_audit_Main_dumpThreadsForProfiler(JNIEnv *env, jclass cls, jobject profiler, jobjectArray threads)
{
    if (!threads || !jvmti(env)) return;
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, profiler), "addPCS", "(Ljava/lang/Thread;[I[II[IIJ)V");
    jvmtiFrameInfo *frames = malloc(MAX_FRAMES * sizeof *frames);
    int *a = malloc(MAX_FRAMES * sizeof(int)), *b = malloc(MAX_FRAMES * sizeof(int)), *l = malloc(MAX_FRAMES * sizeof(int));
    jthread self;
    (*ti)->GetCurrentThread(ti, &self);
    int n = (*env)->GetArrayLength(env, threads);
    for (int i = 0; i < n && add; i++) {
        jthread t = (*env)->GetObjectArrayElement(env, threads, i);
        jint depth, s;
        jlong cpu = -1;
        if (!t || (*env)->IsSameObject(env, t, self) || !profiled(env, t)
            || (*ti)->GetThreadState(ti, t, &s) != JVMTI_ERROR_NONE || !(s & JVMTI_THREAD_STATE_ALIVE)
            || (*ti)->GetStackTrace(ti, t, 0, MAX_FRAMES, frames, &depth) != JVMTI_ERROR_NONE) {
            (*env)->DeleteLocalRef(env, t);
            continue;
        }
        (*ti)->GetThreadCpuTime(ti, t, &cpu);
        pthread_mutex_lock(&lock);
        for (int f = 0; f < depth; f++) {
            int mid = method_id(frames[f].method);
            l[f] = line_at(&meths[mid - 1], frames[f].location);
            a[f] = pc_id(mid, l[f]);
            b[f] = pc_id(mid, -1);
        }
        pthread_mutex_unlock(&lock);
        int stat = s & JVMTI_THREAD_STATE_SUSPENDED ? 3 : s & JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER ? 1
                 : s & JVMTI_THREAD_STATE_WAITING ? 2 : 1000;
        jintArray ja = int_array(env, a, depth), jb = int_array(env, b, depth), jl = int_array(env, l, depth);
        (*env)->CallVoidMethod(env, profiler, add, t, ja, jb, depth, jl, stat, cpu);
        (*env)->DeleteLocalRef(env, ja); (*env)->DeleteLocalRef(env, jb); (*env)->DeleteLocalRef(env, jl);
        (*env)->DeleteLocalRef(env, t);
    }
    (*env)->DeleteLocalRef(env, self);
    free(frames); free(a); free(b); free(l);
}
