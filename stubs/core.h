/*
 * Stand-in: internal declarations of the core stand-in (libmividex.so), which replaces the
 * native mividex core that cannot be had here. Databases are SQLite files, remotes are bucket
 * adapters (bucket.h), analytical queries go to a DuckDB library loaded with dlopen.
 */
#ifndef MIVIDEX_CORE_H
#define MIVIDEX_CORE_H

#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdint.h>

#include "bucket.h"

/* Categories as ErrorCategory.fromAbi reads them. */
enum { CAT_CALLER = 1, CAT_TEMPORARY = 2, CAT_PERMANENT = 3, CAT_INTERNAL = 4 };

/* Owner kinds, as the Java HandleState callers pass them. */
enum { OWNER_REMOTE = 1, OWNER_DATABASE = 2, OWNER_CONNECTION = 3, OWNER_SNAPSHOT = 4,
       OWNER_TRANSACTION = 5 };

/* DatabaseStatus.syncStateName codes. */
enum { SYNC_MANUAL = 1, SYNC_UNBOUND, SYNC_SCHEDULED, SYNC_SYNCHRONIZING, SYNC_IDLE,
       SYNC_BACKOFF, SYNC_CONFLICT, SYNC_FAILED, SYNC_CLOSED };

/* Value kinds, shared with Bindings. */
enum { VALUE_NULL = 1, VALUE_BOOLEAN, VALUE_INTEGER, VALUE_FLOAT, VALUE_TEXT, VALUE_BLOB };

typedef struct {
    int set;
    char code[48];
    int category;
    char message[600];
    char action[240];
} mvx_err;

int fail(mvx_err *e, const char *code, int category, const char *action, const char *format, ...);
int fail_sqlite(mvx_err *e, sqlite3 *sql);
int fail_state(mvx_err *e, const char *message);
int fail_argument(mvx_err *e, const char *message);
const char *seam_name(int code);
int seam_category(int code);

typedef struct {
    unsigned char *data;
    size_t size, cap;
} buf_t;
void buf_add(buf_t *b, const void *data, size_t size);

typedef struct {
    char **items;
    size_t count, cap;
} strlist;
void strlist_add(strlist *l, const char *item);
int strlist_has(const strlist *l, const char *item);
void strlist_free(strlist *l);

typedef struct {
    int kind; /* 1 positional, 2 named */
    int count;
    char **names;
    int *kinds;
    int64_t *longs;
    double *doubles;
    unsigned char **bytes;
    size_t *sizes;
} binds_t;

typedef struct {
    int kind;
    int64_t i;
    double d;
    unsigned char *p;
    size_t n;
} cell_t;

typedef struct {
    int ncols;
    char **names;
    size_t ncells, cap;
    cell_t *cells;
} rows_t;
void rows_add(rows_t *r, cell_t c);
void rows_free(rows_t *r);

typedef struct remote {
    pthread_mutex_t mu;
    int refs;
    int closed;
    mvx_bucket *bucket;
    int owns_bucket;
    int read_concurrency, write_concurrency;
    int bounded;
    int64_t keep_last, collect_at;
    int64_t policy_failures;
} remote_t;

/* The writes of the transaction open on one SQLite connection, recorded as one open change. */
typedef struct {
    int64_t change; /* 0 until the first write */
    int ord;
    int rolled_back; /* set by SQLite's rollback hook */
} open_change;

typedef struct database {
    pthread_mutex_t mu;
    pthread_mutex_t side_mu; /* guards the sidecar's lifetime for writers outside mu */
    pthread_cond_t wake;
    int refs;
    int closed;
    char *path;
    char *engine;
    sqlite3 *sql;
    sqlite3 *side;
    remote_t *remote;
    open_change open;
    int connections;
    int64_t installed_bytes;
    /* Automatic sync. */
    int automatic;
    int64_t debounce, active_interval, idle_interval, retry_initial, retry_maximum;
    pthread_t thread;
    int thread_running, stop, state, dirty;
    int64_t last_write, last_sync, retry_delay, next_due;
} db_t;

typedef struct connection {
    pthread_mutex_t mu;
    int refs;
    int closed;
    db_t *db;
    sqlite3 *sql;
    open_change open;
    uint64_t max_rows;
    int prefetch_mode;
    int64_t background_target, memory_budget;
    int checkpoint_mode;
    int64_t soft_limit, forced_limit;
    int64_t manual, completed, failures, soft_scheduled, forced_attempts, reclaimed;
} conn_t;

typedef struct transaction {
    db_t *db;
    conn_t *conn; /* set for a connection's transaction */
    int ended;
} txn_t;

typedef struct snapshot {
    sqlite3 *sql;
    char *file;
    char *engine;
    unsigned char revision[32];
    int closed;
} snap_t;

typedef struct {
    int kind; /* 1 up to date, 2 pushed, 3 pulled, 4 conflict, 5 failed */
    int has_revision;
    unsigned char revision[32];
    strlist replayed, quarantined;
    char reason[200];
    mvx_err error;
} sync_result;

typedef struct {
    int has_revision;
    unsigned char revision[32];
    strlist published, replayed, quarantined, pending;
} resolution;

typedef struct {
    int has_before, has_after;
    unsigned char before[32], after[32];
    int64_t epoch, marked, swept, aborted;
} collection;

typedef struct {
    int has[4];
    unsigned char revisions[4][32];
    int64_t copied, published;
} rotation;

typedef struct {
    int has_revision, has_conflict;
    unsigned char revision[32], conflict[32];
    int64_t values[8];
} db_status;

/* core.c */
int64_t now_ms(void);
void jni_detach(void);
void random_hex(char *out, size_t bytes);
void hex_encode(const unsigned char *raw, size_t size, char *out);
JNIEnv *jni_env(void);
jbyteArray new_bytes(JNIEnv *env, const void *data, size_t size);
char *c_text(JNIEnv *env, jbyteArray array, size_t *size);
extern __thread int bucket_callback_active;

/* db.c */
void mutex_init(pthread_mutex_t *m);
sqlite3_stmt *prepare_bound(sqlite3 *sql, const char *text, const char *types, ...);
int finish(sqlite3_stmt *st);
int run_sql(sqlite3 *sql, const char *text, const binds_t *b, uint64_t max_rows, rows_t *rows,
            int64_t result[3], db_t *record_db, open_change *record_open, mvx_err *e);
int statement_meta(sqlite3 *sql, const char *text, int meta[2], mvx_err *e);
db_t *db_open(const char *path, remote_t *remote, const char *engine, mvx_err *e);
void db_close(db_t *db);
void db_unref(db_t *db);
void db_status_read(db_t *db, db_status *s);
int db_check(db_t *db, mvx_err *e);
int side_get(db_t *db, const char *key, unsigned char out[32]);
void side_set(db_t *db, const char *key, const unsigned char *value);
int64_t side_count(db_t *db, const char *sql_text);
void drop_changes(db_t *db, int64_t first, int64_t last, int open);
conn_t *conn_open(db_t *db, int64_t timeout, int64_t max_rows, int prefetch_mode,
                  int64_t background_target, int64_t memory_budget, int checkpoint_mode,
                  int64_t soft_limit, int64_t forced_limit, mvx_err *e);
void conn_close(conn_t *c);
void conn_unref(conn_t *c);
int conn_checkpoint(conn_t *c, int frames[2], mvx_err *e);
void conn_after_write(conn_t *c);
void conn_status(conn_t *c, int64_t out[40]);
txn_t *txn_begin(db_t *db, conn_t *conn, int mode, mvx_err *e);
sqlite3 *txn_sql(txn_t *t);
open_change *txn_open(txn_t *t);
pthread_mutex_t *txn_lock(txn_t *t);
int txn_check(txn_t *t, mvx_err *e);
int txn_end(txn_t *t, int commit, mvx_err *e);
void txn_release(txn_t *t);
int image_of(sqlite3 *sql, buf_t *out, mvx_err *e);
int install_image(db_t *db, const unsigned char *image, size_t size, mvx_err *e);
int open_image(const unsigned char *image, size_t size, int read_only, sqlite3 **sql,
               char **file, mvx_err *e);

/* sync.c */
remote_t *remote_create(mvx_bucket *bucket, int owns, int read_concurrency,
                        int write_concurrency, int bounded, int64_t keep_last,
                        int64_t collect_at);
void remote_unref(remote_t *r);
void remote_close(remote_t *r);
void remote_status(remote_t *r, int64_t out[5]);
int remote_collect(remote_t *r, int64_t keep_last, int recover, collection *c, mvx_err *e);
int db_sync(db_t *db, sync_result *s, mvx_err *e);
int db_resolve(db_t *db, resolution *res, mvx_err *e);
int db_set_policy(db_t *db, int mode, const int64_t timers[5], mvx_err *e);
void db_stop_automatic(db_t *db);
void db_wrote(db_t *db);
snap_t *snapshot_open(remote_t *r, const unsigned char revision[32], const char *engine,
                      mvx_err *e);
void snapshot_close(snap_t *s);
int reencrypt(remote_t *source, remote_t *target, const unsigned char *key,
              const unsigned char *source_key, const unsigned char *from, rotation *out,
              mvx_err *e);

/* bridge.c */
mvx_bucket *bridge_create(JNIEnv *env, jobject storage, int cell_pair);
int bridge_init(JNIEnv *env);

/* duck.c */
int duck_query(const char *library, sqlite3 *source, const char *sql, const binds_t *b,
               uint64_t max_rows, rows_t *rows, mvx_err *e);

#endif
