/*
 * The snapshot file (.snp), written by libauditjni (auditjni/snapshot.c) and read by libsnapaudit
 * (snapaudit.c).
 *
 * A file is the 8 bytes SNP_MAGIC, then sections: a 4-character tag, a 4-byte length, the data.
 * Integers are 4 bytes, big-endian; a string is its length and its bytes (modified UTF-8, as JNI
 * gives them), length -1 for null.
 *   HEAD  flags (SNP_MEMORY, SNP_CPU, SNP_HEAPDUMP), the CPU profiler version, a count, then
 *         that many key and value strings: the signature (hostname, username, timestamp, cpu,
 *         comment). Always the first section.
 *   CLAS  a count n, then for the class ids 1..n: the name (slash form), the allocations, the
 *         allocated bytes, the frees, the freed bytes, then the allocations, allocated bytes and
 *         frees at the last mark.
 *   HEAP  (with SNP_HEAPDUMP) the reference graph: the object id of the last mark; an object
 *         count, then per object (by id) its id, class id (of CLAS), allocation backtrace id (0
 *         for none) and description; a backtrace count, then per backtrace its id, a pc count and
 *         the pcs (of ALOC, line precision, innermost frame first); a reference count, then per
 *         reference: the referrer's id (0 for a root), the object's id, the kind (a
 *         jvmtiHeapReferenceKind), the field or array index, the holder (the class id of a field,
 *         static field or constant pool, the thread's object id for a stack or JNI local), the
 *         referent bit (1 soft, 2 weak, 4 phantom, 8 finalizer, else 0) and the name (a field's
 *         name, the thread's toString() for a stack or JNI local, else null). The agent's own
 *         threads' stacks are left out. Written before CLAS and ALOC, which hold its classes and pcs.
 *   ALOC  a count, then per record a class name, since the mark and method precision (0 or 1)
 *         and a MESG record of the AllocGraphAnswer of that class; then a count n and the
 *         descriptions (Serializer text of a Hashtable) of the pcs 1..n.
 *   CPUJ  the CPU profiler as its dumpSnapshot() archives it (Snapshot.write0/writeBytes0).
 *   CPUT  the tables of the CPU profiler (DProfiler): the total sample count, the sampling
 *         period, a group count, then per group its id, its path (names joined by '~') and a
 *         thread count, then per thread its id, name, busy percentage and usage pattern (a count,
 *         -1 for none, and the ints). Then a profile count and per profile the group path, the
 *         thread name (null for the group's threads), inverted, hot spots (0 or 1) and a MESG
 *         record of the ProfileAnswer, its tree fully loaded. Then a MESG record of the
 *         MethodAnswer of the hot spots' methods.
 *   MESG  (inside ALOC and CPUT) a message archived as Message.writeToStream writes it.
 * A reader skips the sections it does not know.
 */
#ifndef SNAPSHOT_FORMAT_H
#define SNAPSHOT_FORMAT_H

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SNP_MAGIC "OISNP\0\0\1"
#define SNP_MAGIC_LENGTH 8

#define SNP_MEMORY 1
#define SNP_CPU 2
#define SNP_HEAPDUMP 4

#define SNP_CLASS_FIELDS 7

/* A growing buffer that a snapshot is written into. */
typedef struct {
    unsigned char *data;
    size_t length, capacity;
} snp_buffer;

static inline void snp_put(snp_buffer *b, const void *bytes, size_t n)
{
    if (b->length + n > b->capacity) {
        b->capacity = (b->length + n) * 2 + 4096;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->length, bytes, n);
    b->length += n;
}

static inline void snp_put_int(snp_buffer *b, int32_t v)
{
    unsigned char bytes[4] = { (unsigned char) (v >> 24), (unsigned char) (v >> 16),
                               (unsigned char) (v >> 8), (unsigned char) v };
    snp_put(b, bytes, 4);
}

static inline void snp_put_string(snp_buffer *b, const char *s)
{
    snp_put_int(b, s == NULL ? -1 : (int32_t) strlen(s));
    if (s != NULL)
        snp_put(b, s, strlen(s));
}

/* Starts a section; snp_end_section(b, the answer) sets its length. */
static inline size_t snp_begin_section(snp_buffer *b, const char *tag)
{
    snp_put(b, tag, 4);
    snp_put_int(b, 0);
    return b->length;
}

static inline void snp_end_section(snp_buffer *b, size_t start)
{
    int32_t n = (int32_t) (b->length - start);
    unsigned char *p = b->data + start - 4;

    p[0] = (unsigned char) (n >> 24);
    p[1] = (unsigned char) (n >> 16);
    p[2] = (unsigned char) (n >> 8);
    p[3] = (unsigned char) n;
}

/* Reading: a cursor over bytes; bad is set once a read went past the end. */
typedef struct {
    const unsigned char *p, *end;
    int bad;
} snp_cursor;

static inline int32_t snp_get_int(snp_cursor *c)
{
    const unsigned char *p = c->p;

    if (c->end - p < 4) {
        c->bad = 1;
        c->p = c->end;
        return 0;
    }
    c->p += 4;
    return (int32_t) (((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3]);
}

/* A string of the file, allocated (NULL for null or past the end). */
static inline char *snp_get_string(snp_cursor *c)
{
    int32_t n = snp_get_int(c);
    char *s;

    if (n < 0 || c->end - c->p < n) {
        if (n >= 0)
            c->bad = 1;
        return NULL;
    }
    s = malloc((size_t) n + 1);
    memcpy(s, c->p, (size_t) n);
    s[n] = 0;
    c->p += n;
    return s;
}

/* The next section: its tag, and a cursor over its data; 0 at the end (bad if cut short). */
static inline int snp_next_section(snp_cursor *c, char tag[5], snp_cursor *section)
{
    int32_t n;

    if (c->p == c->end)
        return 0;
    if (c->end - c->p < 8) {
        c->bad = 1;
        return 0;
    }
    memcpy(tag, c->p, 4);
    tag[4] = 0;
    c->p += 4;
    n = snp_get_int(c);
    if (n < 0 || c->end - c->p < n) {
        c->bad = 1;
        return 0;
    }
    section->p = c->p;
    section->end = c->p + n;
    section->bad = 0;
    c->p += n;
    return 1;
}

#endif
