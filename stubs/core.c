/*
 * Stand-in for the native mividex core (libmividex.so): the JNI entry points of
 * dev.mividex.Native, the error envelope and the conversions between Java arrays and the
 * stand-in's own structures. See STANDIN notes in README.md.
 */
#define _GNU_SOURCE
#include "core.h"

#include <dlfcn.h>
#include <openssl/rand.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static JavaVM *java_vm;
static jclass class_native, class_long, class_object, class_bytes;
static jmethodID method_failure, method_long_value_of;
__thread int bucket_callback_active;

/* ---- errors ---------------------------------------------------------------------------- */

int fail(mvx_err *e, const char *code, int category, const char *action, const char *format,
         ...) {
    va_list args;
    va_start(args, format);
    vsnprintf(e->message, sizeof e->message, format, args);
    va_end(args);
    snprintf(e->code, sizeof e->code, "%s", code);
    snprintf(e->action, sizeof e->action, "%s", action);
    e->category = category;
    e->set = 1;
    return -1;
}

int fail_sqlite(mvx_err *e, sqlite3 *sql) {
    int rc = sqlite3_errcode(sql) & 0xff;
    return fail(e, "sqlite_error",
                rc == SQLITE_BUSY || rc == SQLITE_LOCKED ? CAT_TEMPORARY : CAT_PERMANENT,
                "Correct the SQL or its bindings and retry.", "%s", sqlite3_errmsg(sql));
}

int fail_state(mvx_err *e, const char *message) {
    return fail(e, "invalid_state", CAT_CALLER, "Open a new owner and retry.", "%s", message);
}

int fail_argument(mvx_err *e, const char *message) {
    return fail(e, "invalid_argument", CAT_CALLER, "Correct the argument and retry.", "%s",
                message);
}

/* The names of BucketBridge's seam codes, by number. */
static const char *const seam_names[] = {
    NULL, "internal_failure", "missing", "storage_full", "storage_unavailable",
    "integrity_error", "conflict", "unavailable", "format_version_unsupported", "key_required",
    "wrong_key_or_corrupt", "remote_read_required", "read_only_revision", "history_retired",
    "sync_deferred", "write_capacity_exceeded", "budget_refused", "identity_refused",
    "contract_violation", "identity_collision", "sqlite_error", "execution_engine_error", NULL,
    "storage_unsupported", "bucket_not_found"};

const char *seam_name(int code) {
    if (code > 0 && code < (int) (sizeof seam_names / sizeof *seam_names) && seam_names[code])
        return seam_names[code];
    return "internal_failure";
}

int seam_category(int code) {
    switch (code) {
    case 3: case 4: case 7: case 14: case 15: return CAT_TEMPORARY;
    case 18: return CAT_CALLER;
    case 1: return CAT_INTERNAL;
    default: return CAT_PERMANENT;
    }
}

/* ---- small helpers --------------------------------------------------------------------- */

int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

void hex_encode(const unsigned char *raw, size_t size, char *out) {
    for (size_t i = 0; i < size; i++) sprintf(out + 2 * i, "%02x", raw[i]);
    out[2 * size] = 0;
}

void random_hex(char *out, size_t bytes) {
    unsigned char raw[64];
    RAND_bytes(raw, (int) bytes);
    hex_encode(raw, bytes, out);
}

void buf_add(buf_t *b, const void *data, size_t size) {
    if (b->size + size > b->cap) {
        b->cap = (b->size + size) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->size, data, size);
    b->size += size;
}

void strlist_add(strlist *l, const char *item) {
    if (l->count == l->cap) l->items = realloc(l->items, (l->cap = l->cap * 2 + 8) * sizeof(char *));
    l->items[l->count++] = strdup(item);
}

int strlist_has(const strlist *l, const char *item) {
    for (size_t i = 0; i < l->count; i++)
        if (strcmp(l->items[i], item) == 0) return 1;
    return 0;
}

void strlist_free(strlist *l) {
    for (size_t i = 0; i < l->count; i++) free(l->items[i]);
    free(l->items);
    memset(l, 0, sizeof *l);
}

void rows_add(rows_t *r, cell_t c) {
    if (r->ncells == r->cap) r->cells = realloc(r->cells, (r->cap = r->cap * 2 + 16) * sizeof(cell_t));
    r->cells[r->ncells++] = c;
}

void rows_free(rows_t *r) {
    for (int i = 0; i < r->ncols; i++) free(r->names[i]);
    free(r->names);
    for (size_t i = 0; i < r->ncells; i++) free(r->cells[i].p);
    free(r->cells);
    memset(r, 0, sizeof *r);
}

/* ---- JNI plumbing ---------------------------------------------------------------------- */

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = local ? (*env)->NewGlobalRef(env, local) : NULL;
    if (local) (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    JNIEnv *env;
    java_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    class_native = global_class(env, "dev/mividex/Native");
    class_long = global_class(env, "java/lang/Long");
    class_object = global_class(env, "java/lang/Object");
    class_bytes = global_class(env, "[B");
    if (!class_native || !class_long || !class_object || !class_bytes || bridge_init(env))
        return JNI_ERR;
    method_failure = (*env)->GetStaticMethodID(env, class_native, "failure",
                                               "([BI[B[B)Ldev/mividex/MiviDexException;");
    method_long_value_of =
        (*env)->GetStaticMethodID(env, class_long, "valueOf", "(J)Ljava/lang/Long;");
    return method_failure && method_long_value_of ? JNI_VERSION_1_8 : JNI_ERR;
}

/* The calling thread's JNI environment; a native thread is attached as a daemon. */
JNIEnv *jni_env(void) {
    JNIEnv *env = NULL;
    if ((*java_vm)->GetEnv(java_vm, (void **) &env, JNI_VERSION_1_8) == JNI_EDETACHED)
        (*java_vm)->AttachCurrentThreadAsDaemon(java_vm, (void **) &env, NULL);
    return env;
}

void jni_detach(void) {
    (*java_vm)->DetachCurrentThread(java_vm);
}

jbyteArray new_bytes(JNIEnv *env, const void *data, size_t size) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) size);
    if (out && size) (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, data);
    return out;
}

static jbyteArray new_text(JNIEnv *env, const char *text) {
    return text ? new_bytes(env, text, strlen(text)) : NULL;
}

static jbyteArray revision_or_null(JNIEnv *env, int present, const unsigned char *revision) {
    return present ? new_bytes(env, revision, 32) : NULL;
}

static jobjectArray new_texts(JNIEnv *env, const strlist *l) {
    jobjectArray out = (*env)->NewObjectArray(env, (jsize) l->count, class_bytes, NULL);
    for (size_t i = 0; out && i < l->count; i++) {
        jbyteArray item = new_text(env, l->items[i]);
        (*env)->SetObjectArrayElement(env, out, (jsize) i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    return out;
}

static jobject box_long(JNIEnv *env, int64_t value) {
    return (*env)->CallStaticObjectMethod(env, class_long, method_long_value_of, (jlong) value);
}

static jlongArray new_longs(JNIEnv *env, const int64_t *values, size_t count) {
    jlongArray out = (*env)->NewLongArray(env, (jsize) count);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, (jsize) count, (const jlong *) values);
    return out;
}

static jobject exception_of(JNIEnv *env, const mvx_err *e) {
    return (*env)->CallStaticObjectMethod(env, class_native, method_failure,
                                          new_text(env, e->code), (jint) e->category,
                                          new_text(env, e->message), new_text(env, e->action));
}

static void throw_error(JNIEnv *env, const mvx_err *e) {
    if ((*env)->ExceptionCheck(env)) return;
    jobject failure = exception_of(env, e);
    if (failure) (*env)->Throw(env, failure);
}

/* A NUL-terminated copy of a byte array, or NULL for a null array; size, when asked, gets its
 * length. */
char *c_text(JNIEnv *env, jbyteArray array, size_t *size) {
    jsize length = array ? (*env)->GetArrayLength(env, array) : 0;
    char *out = array ? malloc((size_t) length + 1) : NULL;
    if (out) {
        (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) out);
        out[length] = 0;
    }
    if (size) *size = (size_t) length;
    return out;
}

/* Copies a byte array of exactly 32 bytes; returns 0 when the array is null. */
static int c_revision(JNIEnv *env, jbyteArray array, unsigned char out[32]) {
    if (!array || (*env)->GetArrayLength(env, array) != 32) return 0;
    (*env)->GetByteArrayRegion(env, array, 0, 32, (jbyte *) out);
    return 1;
}

static void read_binds(JNIEnv *env, jint kind, jobjectArray names, jintArray kinds,
                       jlongArray longs, jdoubleArray doubles, jobjectArray bytes, binds_t *b) {
    memset(b, 0, sizeof *b);
    b->kind = kind;
    b->count = kinds ? (*env)->GetArrayLength(env, kinds) : 0;
    int n = b->count;
    b->names = calloc(n + 1, sizeof(char *));
    b->kinds = calloc(n + 1, sizeof(int));
    b->longs = calloc(n + 1, sizeof(int64_t));
    b->doubles = calloc(n + 1, sizeof(double));
    b->bytes = calloc(n + 1, sizeof(unsigned char *));
    b->sizes = calloc(n + 1, sizeof(size_t));
    if (!n) return;
    (*env)->GetIntArrayRegion(env, kinds, 0, n, (jint *) b->kinds);
    (*env)->GetLongArrayRegion(env, longs, 0, n, (jlong *) b->longs);
    (*env)->GetDoubleArrayRegion(env, doubles, 0, n, b->doubles);
    for (int i = 0; i < n; i++) {
        jbyteArray name = (*env)->GetObjectArrayElement(env, names, i);
        b->names[i] = c_text(env, name, NULL);
        jbyteArray value = (*env)->GetObjectArrayElement(env, bytes, i);
        b->bytes[i] = (unsigned char *) c_text(env, value, &b->sizes[i]);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, value);
    }
}

static void free_binds(binds_t *b) {
    for (int i = 0; i < b->count; i++) {
        free(b->names[i]);
        free(b->bytes[i]);
    }
    free(b->names);
    free(b->kinds);
    free(b->longs);
    free(b->doubles);
    free(b->bytes);
    free(b->sizes);
}

static jobjectArray rows_to_java(JNIEnv *env, const rows_t *r) {
    jsize n = (jsize) r->ncells;
    jobjectArray names = (*env)->NewObjectArray(env, r->ncols, class_bytes, NULL);
    for (int i = 0; i < r->ncols; i++) {
        jbyteArray name = new_text(env, r->names[i]);
        (*env)->SetObjectArrayElement(env, names, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    jintArray kinds = (*env)->NewIntArray(env, n);
    jlongArray longs = (*env)->NewLongArray(env, n);
    jdoubleArray doubles = (*env)->NewDoubleArray(env, n);
    jobjectArray bytes = (*env)->NewObjectArray(env, n, class_bytes, NULL);
    jint *kind = malloc(((size_t) n + 1) * sizeof(jint));
    jlong *l = malloc(((size_t) n + 1) * sizeof(jlong));
    jdouble *d = malloc(((size_t) n + 1) * sizeof(jdouble));
    for (jsize i = 0; i < n; i++) {
        const cell_t *c = &r->cells[i];
        kind[i] = c->kind;
        l[i] = c->i;
        d[i] = c->d;
        if (c->kind == VALUE_TEXT || c->kind == VALUE_BLOB) {
            jbyteArray value = new_bytes(env, c->p, c->n);
            (*env)->SetObjectArrayElement(env, bytes, i, value);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    (*env)->SetIntArrayRegion(env, kinds, 0, n, kind);
    (*env)->SetLongArrayRegion(env, longs, 0, n, l);
    (*env)->SetDoubleArrayRegion(env, doubles, 0, n, d);
    free(kind);
    free(l);
    free(d);
    jobjectArray out = (*env)->NewObjectArray(env, 5, class_object, NULL);
    (*env)->SetObjectArrayElement(env, out, 0, names);
    (*env)->SetObjectArrayElement(env, out, 1, kinds);
    (*env)->SetObjectArrayElement(env, out, 2, longs);
    (*env)->SetObjectArrayElement(env, out, 3, doubles);
    (*env)->SetObjectArrayElement(env, out, 4, bytes);
    return out;
}

static jobjectArray objects(JNIEnv *env, int count, ...) {
    jobjectArray out = (*env)->NewObjectArray(env, count, class_object, NULL);
    va_list args;
    va_start(args, count);
    for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, out, i, va_arg(args, jobject));
    va_end(args);
    return out;
}

#define HANDLE(type, h) ((type *) (intptr_t) (h))
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_dev_mividex_Native_##name
#define BINDING_PARAMS jint kind, jobjectArray names, jintArray kinds, jlongArray longs, \
    jdoubleArray doubles, jobjectArray bytes
#define BINDING_ARGS kind, names, kinds, longs, doubles, bytes

/* ---- statements on every owner ---------------------------------------------------------- */

/* Runs one statement on an owner under that owner's lock; rows is NULL for execute. */
static int run_on(int owner, jlong handle, const char *sql, int engine, const binds_t *b,
                  rows_t *rows, int64_t result[3], mvx_err *e) {
    if (!sql) return fail_argument(e, "SQL must not be null");
    int rc;
    if (owner == OWNER_DATABASE) {
        db_t *db = HANDLE(db_t, handle);
        pthread_mutex_lock(&db->mu);
        rc = db_check(db, e);
        if (!rc)
            rc = engine == 1 ? duck_query(db->engine, db->sql, sql, b, 0, rows, e)
                             : run_sql(db->sql, sql, b, 0, rows, result, db, &db->open, e);
        pthread_mutex_unlock(&db->mu);
    } else if (owner == OWNER_CONNECTION) {
        conn_t *c = HANDLE(conn_t, handle);
        pthread_mutex_lock(&c->mu);
        rc = c->closed ? fail_state(e, "connection is closed") : db_check(c->db, e);
        if (!rc)
            rc = engine == 1 ? duck_query(c->db->engine, c->sql, sql, b, c->max_rows, rows, e)
                             : run_sql(c->sql, sql, b, c->max_rows, rows, result, c->db, &c->open, e);
        if (!rc) conn_after_write(c);
        pthread_mutex_unlock(&c->mu);
    } else if (owner == OWNER_TRANSACTION) {
        txn_t *t = HANDLE(txn_t, handle);
        uint64_t max_rows = t->conn ? t->conn->max_rows : 0;
        pthread_mutex_lock(txn_lock(t));
        rc = txn_check(t, e);
        if (!rc)
            rc = engine == 1 ? duck_query(t->db->engine, txn_sql(t), sql, b, max_rows, rows, e)
                             : run_sql(txn_sql(t), sql, b, max_rows, rows, result, t->db, txn_open(t), e);
        pthread_mutex_unlock(txn_lock(t));
    } else {
        snap_t *s = HANDLE(snap_t, handle);
        rc = s->closed ? fail_state(e, "snapshot is closed")
             : engine == 1 ? duck_query(s->engine, s->sql, sql, b, 0, rows, e)
                           : run_sql(s->sql, sql, b, 0, rows, result, NULL, NULL, e);
    }
    return rc;
}

static jobjectArray query(JNIEnv *env, int owner, jlong handle, jbyteArray sql, jint engine,
                          BINDING_PARAMS) {
    binds_t b;
    rows_t rows = {0};
    mvx_err e = {0};
    read_binds(env, BINDING_ARGS, &b);
    char *text = c_text(env, sql, NULL);
    jobjectArray out = NULL;
    if (run_on(owner, handle, text, engine, &b, &rows, NULL, &e)) throw_error(env, &e);
    else out = rows_to_java(env, &rows);
    rows_free(&rows);
    free(text);
    free_binds(&b);
    return out;
}

static jlongArray execute(JNIEnv *env, int owner, jlong handle, jbyteArray sql, BINDING_PARAMS) {
    binds_t b;
    mvx_err e = {0};
    int64_t result[3] = {0};
    read_binds(env, BINDING_ARGS, &b);
    char *text = c_text(env, sql, NULL);
    jlongArray out = NULL;
    if (run_on(owner, handle, text, 0, &b, NULL, result, &e)) throw_error(env, &e);
    else out = new_longs(env, result, 3);
    free(text);
    free_binds(&b);
    return out;
}

/* Statement metadata {kind, parameter count} on the owner's SQLite connection. */
static int meta_on(JNIEnv *env, int owner, jlong handle, jbyteArray sql, int meta[2]) {
    mvx_err e = {0};
    char *text = c_text(env, sql, NULL);
    pthread_mutex_t *lock;
    sqlite3 *target = NULL;
    int rc;
    if (owner == OWNER_DATABASE) {
        db_t *db = HANDLE(db_t, handle);
        pthread_mutex_lock(lock = &db->mu);
        if (!(rc = db_check(db, &e))) target = db->sql;
    } else if (owner == OWNER_CONNECTION) {
        conn_t *c = HANDLE(conn_t, handle);
        pthread_mutex_lock(lock = &c->mu);
        rc = c->closed ? fail_state(&e, "connection is closed") : db_check(c->db, &e);
        if (!rc) target = c->sql;
    } else {
        txn_t *t = HANDLE(txn_t, handle);
        pthread_mutex_lock(lock = txn_lock(t));
        if (!(rc = txn_check(t, &e))) target = txn_sql(t);
    }
    if (!rc) rc = text ? statement_meta(target, text, meta, &e) : fail_argument(&e, "SQL must not be null");
    pthread_mutex_unlock(lock);
    free(text);
    if (rc) throw_error(env, &e);
    return rc;
}

static jint statement_kind(JNIEnv *env, int owner, jlong handle, jbyteArray sql) {
    int meta[2];
    return meta_on(env, owner, handle, sql, meta) ? 0 : meta[0];
}

static jintArray statement_info(JNIEnv *env, int owner, jlong handle, jbyteArray sql) {
    int meta[2];
    if (meta_on(env, owner, handle, sql, meta)) return NULL;
    jintArray out = (*env)->NewIntArray(env, 2);
    jint values[2] = {meta[0], meta[1]};
    (*env)->SetIntArrayRegion(env, out, 0, 2, values);
    return out;
}

/* ---- databases -------------------------------------------------------------------------- */

NATIVE(jlong, databaseOpen)(JNIEnv *env, jclass c, jbyteArray path, jlong remote,
                            jbyteArray engine) {
    (void) c;
    mvx_err e = {0};
    char *p = c_text(env, path, NULL), *library = c_text(env, engine, NULL);
    db_t *db = p ? db_open(p, HANDLE(remote_t, remote), library, &e)
                 : (fail_argument(&e, "path must not be null"), NULL);
    free(p);
    free(library);
    if (!db) throw_error(env, &e);
    return (jlong) (intptr_t) db;
}

NATIVE(jobjectArray, databaseQuery)(JNIEnv *env, jclass c, jlong h, jbyteArray sql, jint engine,
                                    BINDING_PARAMS) {
    (void) c;
    return query(env, OWNER_DATABASE, h, sql, engine, BINDING_ARGS);
}

NATIVE(jlongArray, databaseExecute)(JNIEnv *env, jclass c, jlong h, jbyteArray sql,
                                    BINDING_PARAMS) {
    (void) c;
    return execute(env, OWNER_DATABASE, h, sql, BINDING_ARGS);
}

NATIVE(jlong, databaseTransactionBegin)(JNIEnv *env, jclass c, jlong h, jint mode) {
    (void) c;
    db_t *db = HANDLE(db_t, h);
    mvx_err e = {0};
    pthread_mutex_lock(&db->mu);
    txn_t *t = db_check(db, &e) ? NULL : txn_begin(db, NULL, mode, &e);
    pthread_mutex_unlock(&db->mu);
    if (!t) throw_error(env, &e);
    return (jlong) (intptr_t) t;
}

NATIVE(jlong, databaseConnect)(JNIEnv *env, jclass c, jlong h, jlong timeout, jlong max_rows,
                               jint prefetch_mode, jlong background_target,
                               jlong memory_budget, jint checkpoint_mode, jlong soft_limit,
                               jlong forced_limit) {
    (void) c;
    db_t *db = HANDLE(db_t, h);
    mvx_err e = {0};
    pthread_mutex_lock(&db->mu);
    conn_t *conn = db_check(db, &e) ? NULL
        : conn_open(db, timeout, max_rows, prefetch_mode, background_target, memory_budget,
                    checkpoint_mode, soft_limit, forced_limit, &e);
    pthread_mutex_unlock(&db->mu);
    if (!conn) throw_error(env, &e);
    return (jlong) (intptr_t) conn;
}

static jobjectArray sync_to_java(JNIEnv *env, sync_result *s) {
    jobject failure = s->kind == 5 ? exception_of(env, &s->error) : NULL;
    jobjectArray out = objects(env, 6, box_long(env, s->kind),
                               revision_or_null(env, s->has_revision, s->revision),
                               new_texts(env, &s->replayed), new_texts(env, &s->quarantined),
                               new_text(env, s->reason[0] ? s->reason : NULL), failure);
    strlist_free(&s->replayed);
    strlist_free(&s->quarantined);
    return out;
}

NATIVE(jobjectArray, databaseSync)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    db_t *db = HANDLE(db_t, h);
    sync_result s;
    mvx_err e = {0};
    pthread_mutex_lock(&db->mu);
    int rc = db_sync(db, &s, &e);
    pthread_mutex_unlock(&db->mu);
    if (rc) {
        throw_error(env, &e);
        return NULL;
    }
    return sync_to_java(env, &s);
}

NATIVE(jobjectArray, databaseResolveConflict)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    db_t *db = HANDLE(db_t, h);
    resolution r;
    mvx_err e = {0};
    pthread_mutex_lock(&db->mu);
    int rc = db_resolve(db, &r, &e);
    pthread_mutex_unlock(&db->mu);
    if (rc) {
        throw_error(env, &e);
        return NULL;
    }
    jobjectArray out = objects(env, 5, revision_or_null(env, r.has_revision, r.revision),
                               new_texts(env, &r.published), new_texts(env, &r.replayed),
                               new_texts(env, &r.quarantined), new_texts(env, &r.pending));
    strlist_free(&r.published);
    strlist_free(&r.replayed);
    strlist_free(&r.quarantined);
    strlist_free(&r.pending);
    return out;
}

static jobjectArray status_to_java(JNIEnv *env, db_t *db) {
    db_status s;
    pthread_mutex_lock(&db->side_mu); /* not mu, which an automatic sync holds while it runs */
    db_status_read(db, &s);
    pthread_mutex_unlock(&db->side_mu);
    return objects(env, 3, revision_or_null(env, s.has_revision, s.revision),
                   revision_or_null(env, s.has_conflict, s.conflict), new_longs(env, s.values, 8));
}

NATIVE(jobjectArray, databaseStatus)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    return status_to_java(env, HANDLE(db_t, h));
}

NATIVE(jobjectArray, databaseSetSyncPolicy)(JNIEnv *env, jclass c, jlong h, jint mode,
                                            jlong debounce, jlong active, jlong idle,
                                            jlong retry_initial, jlong retry_maximum) {
    (void) c;
    mvx_err e = {0};
    int64_t timers[5] = {debounce, active, idle, retry_initial, retry_maximum};
    if (db_set_policy(HANDLE(db_t, h), mode, timers, &e)) {
        throw_error(env, &e);
        return NULL;
    }
    return status_to_java(env, HANDLE(db_t, h));
}

NATIVE(jlong, databaseClearQuarantineRecords)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    db_t *db = HANDLE(db_t, h);
    mvx_err e = {0};
    int64_t cleared = 0;
    pthread_mutex_lock(&db->mu);
    int rc = db_check(db, &e);
    if (!rc) {
        cleared = side_count(db, "SELECT count(*) FROM quarantine");
        sqlite3_exec(db->side, "DELETE FROM quarantine", NULL, NULL, NULL);
    }
    pthread_mutex_unlock(&db->mu);
    if (rc) throw_error(env, &e);
    return cleared;
}

NATIVE(void, databaseClose)(JNIEnv *env, jclass c, jlong h) {
    (void) env, (void) c;
    db_close(HANDLE(db_t, h));
}

NATIVE(jint, databaseStatementKind)(JNIEnv *env, jclass c, jlong h, jbyteArray sql) {
    (void) c;
    return statement_kind(env, OWNER_DATABASE, h, sql);
}

NATIVE(jintArray, databaseStatementInfo)(JNIEnv *env, jclass c, jlong h, jbyteArray sql) {
    (void) c;
    return statement_info(env, OWNER_DATABASE, h, sql);
}

/* ---- connections ------------------------------------------------------------------------ */

NATIVE(jobjectArray, connectionQuery)(JNIEnv *env, jclass c, jlong h, jbyteArray sql,
                                      jint engine, BINDING_PARAMS) {
    (void) c;
    return query(env, OWNER_CONNECTION, h, sql, engine, BINDING_ARGS);
}

NATIVE(jlongArray, connectionExecute)(JNIEnv *env, jclass c, jlong h, jbyteArray sql,
                                      BINDING_PARAMS) {
    (void) c;
    return execute(env, OWNER_CONNECTION, h, sql, BINDING_ARGS);
}

NATIVE(jlong, connectionTransactionBegin)(JNIEnv *env, jclass c, jlong h, jint mode) {
    (void) c;
    conn_t *conn = HANDLE(conn_t, h);
    mvx_err e = {0};
    pthread_mutex_lock(&conn->mu);
    txn_t *t = conn->closed ? (fail_state(&e, "connection is closed"), NULL)
               : db_check(conn->db, &e) ? NULL : txn_begin(conn->db, conn, mode, &e);
    pthread_mutex_unlock(&conn->mu);
    if (!t) throw_error(env, &e);
    return (jlong) (intptr_t) t;
}

NATIVE(jintArray, connectionCheckpoint)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    conn_t *conn = HANDLE(conn_t, h);
    mvx_err e = {0};
    int frames[2];
    pthread_mutex_lock(&conn->mu);
    int rc = conn->closed ? fail_state(&e, "connection is closed") : conn_checkpoint(conn, frames, &e);
    pthread_mutex_unlock(&conn->mu);
    if (rc) {
        throw_error(env, &e);
        return NULL;
    }
    jintArray out = (*env)->NewIntArray(env, 2);
    jint values[2] = {frames[0], frames[1]};
    (*env)->SetIntArrayRegion(env, out, 0, 2, values);
    return out;
}

NATIVE(jlongArray, connectionStatus)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    conn_t *conn = HANDLE(conn_t, h);
    int64_t values[40];
    pthread_mutex_lock(&conn->mu);
    conn_status(conn, values);
    pthread_mutex_unlock(&conn->mu);
    return new_longs(env, values, 40);
}

NATIVE(void, connectionClose)(JNIEnv *env, jclass c, jlong h) {
    (void) env, (void) c;
    conn_close(HANDLE(conn_t, h));
}

NATIVE(jint, connectionStatementKind)(JNIEnv *env, jclass c, jlong h, jbyteArray sql) {
    (void) c;
    return statement_kind(env, OWNER_CONNECTION, h, sql);
}

NATIVE(jintArray, connectionStatementInfo)(JNIEnv *env, jclass c, jlong h, jbyteArray sql) {
    (void) c;
    return statement_info(env, OWNER_CONNECTION, h, sql);
}

/* ---- transactions ----------------------------------------------------------------------- */

NATIVE(jobjectArray, transactionQuery)(JNIEnv *env, jclass c, jlong h, jbyteArray sql,
                                       jint engine, BINDING_PARAMS) {
    (void) c;
    return query(env, OWNER_TRANSACTION, h, sql, engine, BINDING_ARGS);
}

NATIVE(jlongArray, transactionExecute)(JNIEnv *env, jclass c, jlong h, jbyteArray sql,
                                       BINDING_PARAMS) {
    (void) c;
    return execute(env, OWNER_TRANSACTION, h, sql, BINDING_ARGS);
}

static void end_transaction(JNIEnv *env, jlong h, int commit) {
    txn_t *t = HANDLE(txn_t, h);
    mvx_err e = {0};
    pthread_mutex_lock(txn_lock(t));
    int rc = txn_end(t, commit, &e);
    pthread_mutex_unlock(txn_lock(t));
    if (rc) throw_error(env, &e);
}

NATIVE(void, transactionCommit)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    end_transaction(env, h, 1);
}

NATIVE(void, transactionRollback)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    end_transaction(env, h, 0);
}

NATIVE(void, transactionRelease)(JNIEnv *env, jclass c, jlong h) {
    (void) env, (void) c;
    txn_release(HANDLE(txn_t, h));
}

NATIVE(jboolean, transactionActive)(JNIEnv *env, jclass c, jlong h) {
    (void) env, (void) c;
    txn_t *t = HANDLE(txn_t, h);
    mvx_err e = {0};
    pthread_mutex_lock(txn_lock(t));
    int active = !t->ended && !txn_check(t, &e) && !sqlite3_get_autocommit(txn_sql(t));
    pthread_mutex_unlock(txn_lock(t));
    return active ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, transactionStatementKind)(JNIEnv *env, jclass c, jlong h, jbyteArray sql) {
    (void) c;
    return statement_kind(env, OWNER_TRANSACTION, h, sql);
}

NATIVE(jintArray, transactionStatementInfo)(JNIEnv *env, jclass c, jlong h, jbyteArray sql) {
    (void) c;
    return statement_info(env, OWNER_TRANSACTION, h, sql);
}

/* ---- remotes ---------------------------------------------------------------------------- */

NATIVE(jlong, remoteFromDirectory)(JNIEnv *env, jclass c, jbyteArray directory, jint reads,
                                   jint writes, jboolean bounded, jlong keep_last,
                                   jlong collect_at) {
    (void) c;
    mvx_err e = {0};
    char *path = c_text(env, directory, NULL), *error = NULL;
    mvx_bucket *bucket = path ? mvx_directory_bucket(path, &error) : NULL;
    free(path);
    if (!bucket) {
        fail(&e, "storage_unavailable", CAT_PERMANENT, "Choose a directory this process can write.",
             "%s", error ? error : "the directory remote could not be created");
        free(error);
        throw_error(env, &e);
        return 0;
    }
    return (jlong) (intptr_t) remote_create(bucket, 1, reads, writes, bounded, keep_last,
                                            collect_at);
}

NATIVE(jlong, remoteFromStorage)(JNIEnv *env, jclass c, jlong adapter, jint reads, jint writes,
                                 jboolean bounded, jlong keep_last, jlong collect_at) {
    (void) env, (void) c;
    return (jlong) (intptr_t) remote_create(HANDLE(mvx_bucket, adapter), 0, reads, writes,
                                            bounded, keep_last, collect_at);
}

NATIVE(jlongArray, remoteStatus)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    int64_t values[5];
    remote_status(HANDLE(remote_t, h), values);
    return new_longs(env, values, 5);
}

static jobjectArray collect(JNIEnv *env, jlong h, int64_t keep_last, int recover) {
    collection report;
    mvx_err e = {0};
    if (remote_collect(HANDLE(remote_t, h), keep_last, recover, &report, &e)) {
        throw_error(env, &e);
        return NULL;
    }
    int64_t values[4] = {report.epoch, report.marked, report.swept, report.aborted};
    return objects(env, 3, revision_or_null(env, report.has_before, report.before),
                   revision_or_null(env, report.has_after, report.after),
                   new_longs(env, values, 4));
}

NATIVE(jobjectArray, remoteCollect)(JNIEnv *env, jclass c, jlong h, jlong keep_last,
                                    jlong collect_at) {
    (void) c, (void) collect_at;
    return collect(env, h, keep_last, 0);
}

NATIVE(jobjectArray, remoteRecoverAbandonedCollection)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    return collect(env, h, 0, 1);
}

NATIVE(void, remoteClose)(JNIEnv *env, jclass c, jlong h) {
    (void) env, (void) c;
    remote_close(HANDLE(remote_t, h));
}

/* ---- snapshots -------------------------------------------------------------------------- */

NATIVE(jlong, snapshotOpen)(JNIEnv *env, jclass c, jlong remote, jbyteArray revision,
                            jbyteArray engine) {
    (void) c;
    mvx_err e = {0};
    unsigned char raw[32];
    char *library = c_text(env, engine, NULL);
    snap_t *s = c_revision(env, revision, raw)
        ? snapshot_open(HANDLE(remote_t, remote), raw, library, &e)
        : (fail_argument(&e, "revision must contain exactly 32 bytes"), NULL);
    free(library);
    if (!s) throw_error(env, &e);
    return (jlong) (intptr_t) s;
}

NATIVE(jobjectArray, snapshotQuery)(JNIEnv *env, jclass c, jlong h, jbyteArray sql, jint engine,
                                    BINDING_PARAMS) {
    (void) c;
    return query(env, OWNER_SNAPSHOT, h, sql, engine, BINDING_ARGS);
}

NATIVE(jobjectArray, snapshotStatus)(JNIEnv *env, jclass c, jlong h) {
    (void) c;
    snap_t *s = HANDLE(snap_t, h);
    struct stat st;
    int64_t size = !s->closed && stat(s->file, &st) == 0 ? st.st_size : 0;
    return objects(env, 3, new_bytes(env, s->revision, 32), box_long(env, size),
                   box_long(env, s->closed));
}

NATIVE(void, snapshotClose)(JNIEnv *env, jclass c, jlong h) {
    (void) env, (void) c;
    snapshot_close(HANDLE(snap_t, h));
}

/* ---- administration and revisions ------------------------------------------------------- */

NATIVE(jobjectArray, adminReencrypt)(JNIEnv *env, jclass c, jlong source, jlong target,
                                     jbyteArray key, jbyteArray source_key, jbyteArray from) {
    (void) c;
    unsigned char k[32], sk[32], f[32];
    int has_source_key = c_revision(env, source_key, sk), has_from = c_revision(env, from, f);
    rotation r;
    mvx_err e = {0};
    c_revision(env, key, k);
    if (reencrypt(HANDLE(remote_t, source), HANDLE(remote_t, target), k,
                  has_source_key ? sk : NULL, has_from ? f : NULL, &r, &e)) {
        throw_error(env, &e);
        return NULL;
    }
    return objects(env, 6, revision_or_null(env, r.has[0], r.revisions[0]),
                   revision_or_null(env, r.has[1], r.revisions[1]),
                   revision_or_null(env, r.has[2], r.revisions[2]),
                   revision_or_null(env, r.has[3], r.revisions[3]), box_long(env, r.copied),
                   box_long(env, r.published));
}

NATIVE(jbyteArray, revisionParse)(JNIEnv *env, jclass c, jbyteArray text) {
    (void) c;
    mvx_err e = {0};
    char *t = c_text(env, text, NULL);
    unsigned char raw[32];
    int ok = t && strlen(t) == 64 && strspn(t, "0123456789abcdef") == 64;
    for (int i = 0; ok && i < 32; i++) {
        unsigned int byte = 0;
        sscanf(t + 2 * i, "%2x", &byte);
        raw[i] = (unsigned char) byte;
    }
    free(t);
    if (!ok) {
        fail(&e, "invalid_argument", CAT_CALLER, "Supply the 64-character lowercase hex form.",
             "revision text is not 64 lowercase hexadecimal characters");
        throw_error(env, &e);
        return NULL;
    }
    return new_bytes(env, raw, 32);
}

NATIVE(jbyteArray, revisionFormat)(JNIEnv *env, jclass c, jbyteArray revision) {
    (void) c;
    unsigned char raw[32];
    char text[65];
    if (!c_revision(env, revision, raw)) return NULL;
    hex_encode(raw, 32, text);
    return new_bytes(env, text, 64);
}

/* ---- storage adapters ------------------------------------------------------------------- */

NATIVE(jlong, bucketAdapterCreate)(JNIEnv *env, jclass c, jobject storage, jboolean cell_pair) {
    (void) c;
    return (jlong) (intptr_t) bridge_create(env, storage, cell_pair);
}

NATIVE(void, bucketAdapterDestroy)(JNIEnv *env, jclass c, jlong adapter) {
    (void) env, (void) c;
    mvx_bucket *b = HANDLE(mvx_bucket, adapter);
    b->destroy(b);
}

NATIVE(jboolean, bucketCallbackActive)(JNIEnv *env, jclass c) {
    (void) env, (void) c;
    return bucket_callback_active ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jlong, storageCreate)(JNIEnv *env, jclass c, jstring library, jstring entry,
                             jbyteArray document) {
    (void) c;
    mvx_err e = {0};
    const char *path = (*env)->GetStringUTFChars(env, library, NULL);
    const char *name = (*env)->GetStringUTFChars(env, entry, NULL);
    void *loaded = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    jlong out = 0;
    if (!loaded) {
        fail(&e, "storage_library_unavailable", CAT_PERMANENT,
             "Ship libpotluckdb_storage beside the program, or set MIVIDEX_STORAGE_LIBRARY to "
             "one already on this machine.", "the storage library did not load: %s", dlerror());
    } else {
        mvx_storage_create_fn create = (mvx_storage_create_fn) dlsym(loaded, name);
        char *text = c_text(env, document, NULL), *error = NULL;
        mvx_bucket *bucket = !create ? NULL : create(text, text ? strlen(text) : 0, &error);
        if (!create) out = -1;
        else if (bucket) out = (jlong) (intptr_t) bucket;
        else fail(&e, "storage_unavailable", CAT_PERMANENT, "Correct the storage options and retry.",
                  "%s", error ? error : "the storage library refused the document");
        free(error);
        free(text);
    }
    (*env)->ReleaseStringUTFChars(env, library, path);
    (*env)->ReleaseStringUTFChars(env, entry, name);
    if (e.set) throw_error(env, &e);
    return out;
}

NATIVE(void, storageRelease)(JNIEnv *env, jclass c, jlong storage) {
    (void) env, (void) c;
    mvx_bucket *b = HANDLE(mvx_bucket, storage);
    b->destroy(b);
}

NATIVE(jboolean, cleanup)(JNIEnv *env, jclass c, jint owner, jlong h, jboolean close) {
    (void) env, (void) c;
    switch (owner) {
    case OWNER_REMOTE:
        if (close) remote_close(HANDLE(remote_t, h));
        remote_unref(HANDLE(remote_t, h));
        break;
    case OWNER_DATABASE:
        if (close) db_close(HANDLE(db_t, h));
        db_unref(HANDLE(db_t, h));
        break;
    case OWNER_CONNECTION:
        if (close) conn_close(HANDLE(conn_t, h));
        conn_unref(HANDLE(conn_t, h));
        break;
    case OWNER_SNAPSHOT:
        snapshot_close(HANDLE(snap_t, h));
        free(HANDLE(snap_t, h));
        break;
    case OWNER_TRANSACTION:
        txn_release(HANDLE(txn_t, h));
        break;
    }
    return JNI_TRUE;
}
