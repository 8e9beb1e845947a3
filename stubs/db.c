/*
 * Stand-in for the native mividex core (libmividex.so): local databases as SQLite files in WAL
 * mode, their connections and transactions, and the sidecar file that keeps sync bookkeeping
 * (base revision, pending local changes, quarantine) beside the database.
 */
#define _GNU_SOURCE
#include "core.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static const char SIDECAR_SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value);"
    "CREATE TABLE IF NOT EXISTS changes(seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL,"
    " open INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS statements(change INTEGER, ord INTEGER, sql TEXT);"
    "CREATE TABLE IF NOT EXISTS vals(change INTEGER, ord INTEGER, idx INTEGER, value);"
    "CREATE TABLE IF NOT EXISTS quarantine(seq INTEGER PRIMARY KEY, id TEXT, error TEXT);"
    "DELETE FROM statements WHERE change IN (SELECT seq FROM changes WHERE open = 1);"
    "DELETE FROM vals WHERE change IN (SELECT seq FROM changes WHERE open = 1);"
    "DELETE FROM changes WHERE open = 1;";

void mutex_init(pthread_mutex_t *m) {
    pthread_mutexattr_t attributes;
    pthread_mutexattr_init(&attributes);
    pthread_mutexattr_settype(&attributes, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(m, &attributes);
    pthread_mutexattr_destroy(&attributes);
}

/*
 * Prepares SQL and binds one value per letter of types: i int64, t text, b blob (pointer and
 * int size), v sqlite3_value.
 */
sqlite3_stmt *prepare_bound(sqlite3 *sql, const char *text, const char *types, ...) {
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(sql, text, -1, &st, NULL) != SQLITE_OK) return NULL;
    va_list args;
    va_start(args, types);
    for (int i = 1; *types; types++, i++) {
        if (*types == 'i') sqlite3_bind_int64(st, i, va_arg(args, int64_t));
        else if (*types == 't') sqlite3_bind_text(st, i, va_arg(args, const char *), -1, SQLITE_TRANSIENT);
        else if (*types == 'v') sqlite3_bind_value(st, i, va_arg(args, sqlite3_value *));
        else {
            const void *data = va_arg(args, const void *);
            sqlite3_bind_blob(st, i, data, va_arg(args, int), SQLITE_TRANSIENT);
        }
    }
    va_end(args);
    return st;
}

/* Steps a statement from prepare_bound to its end; returns 0 on success. */
int finish(sqlite3_stmt *st) {
    if (!st) return -1;
    int rc;
    while ((rc = sqlite3_step(st)) == SQLITE_ROW) {}
    sqlite3_finalize(st);
    return rc == SQLITE_DONE ? 0 : -1;
}

int side_get(db_t *db, const char *key, unsigned char out[32]) {
    sqlite3_stmt *st = prepare_bound(db->side, "SELECT value FROM meta WHERE key = ?", "t", key);
    int found = st && sqlite3_step(st) == SQLITE_ROW && sqlite3_column_bytes(st, 0) == 32;
    if (found) memcpy(out, sqlite3_column_blob(st, 0), 32);
    sqlite3_finalize(st);
    return found;
}

void side_set(db_t *db, const char *key, const unsigned char *value) {
    if (value)
        finish(prepare_bound(db->side, "INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)",
                             "tb", key, value, 32));
    else
        finish(prepare_bound(db->side, "DELETE FROM meta WHERE key = ?", "t", key));
}

int64_t side_count(db_t *db, const char *text) {
    sqlite3_stmt *st = prepare_bound(db->side, text, "");
    int64_t count = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_int64(st, 0) : 0;
    sqlite3_finalize(st);
    return count;
}

/* Records one successful writing statement as a pending change, or into the open one. */
static void record(db_t *db, open_change *open, const char *text, const binds_t *b, const int *indexes) {
    pthread_mutex_lock(&db->side_mu);
    if (db->side) {
        int64_t change = open ? open->change : 0;
        if (!change) {
            char id[33];
            random_hex(id, 16);
            sqlite3_stmt *st = prepare_bound(db->side, "INSERT INTO changes(id, open) VALUES (?, ?) "
                                             "RETURNING seq", "ti", id, (int64_t) (open != NULL));
            change = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_int64(st, 0) : 0;
            finish(st);
            if (open) open->change = change;
        }
        int64_t ord = open ? open->ord++ : 0;
        finish(prepare_bound(db->side, "INSERT INTO statements(change, ord, sql) VALUES (?, ?, ?)",
                             "iit", change, ord, text));
        for (int i = 0; i < b->count; i++) {
            sqlite3_stmt *st = prepare_bound(
                db->side, "INSERT INTO vals(change, ord, idx, value) VALUES (?, ?, ?, ?)", "iii",
                change, ord, (int64_t) indexes[i]);
            int kind = b->kinds[i];
            if (kind == VALUE_BOOLEAN || kind == VALUE_INTEGER) sqlite3_bind_int64(st, 4, b->longs[i]);
            else if (kind == VALUE_FLOAT) sqlite3_bind_double(st, 4, b->doubles[i]);
            else if (kind == VALUE_TEXT)
                sqlite3_bind_text(st, 4, (const char *) b->bytes[i], (int) b->sizes[i], SQLITE_TRANSIENT);
            else if (kind == VALUE_BLOB)
                sqlite3_bind_blob(st, 4, b->bytes[i] ? (const void *) b->bytes[i] : "",
                                  (int) b->sizes[i], SQLITE_TRANSIENT);
            finish(st);
        }
        if (!open) db_wrote(db);
    }
    pthread_mutex_unlock(&db->side_mu);
}

/* Prepares the only statement of a text; a second statement is refused. */
static int prepare_one(sqlite3 *sql, const char *text, sqlite3_stmt **st, mvx_err *e) {
    const char *tail = NULL;
    *st = NULL;
    if (sqlite3_prepare_v2(sql, text, -1, st, &tail) != SQLITE_OK) return fail_sqlite(e, sql);
    if (!*st) return fail_argument(e, "the SQL text holds no statement");
    while (tail && *tail) {
        sqlite3_stmt *extra = NULL;
        const char *next = NULL;
        int rc = sqlite3_prepare_v2(sql, tail, -1, &extra, &next);
        sqlite3_finalize(extra);
        if (rc != SQLITE_OK || extra) {
            sqlite3_finalize(*st);
            *st = NULL;
            return fail_argument(e, "the SQL text holds more than one statement");
        }
        if (next == tail) break;
        tail = next;
    }
    return 0;
}

/* A named binding matches :name, @name or $name, or the name as given with its prefix. */
static int named_index(sqlite3_stmt *st, const char *name) {
    if (!name) return 0;
    if (strchr(":@$", name[0]) && name[0]) return sqlite3_bind_parameter_index(st, name);
    char prefixed[512];
    for (const char *p = ":@$"; *p; p++) {
        snprintf(prefixed, sizeof prefixed, "%c%s", *p, name);
        int index = sqlite3_bind_parameter_index(st, prefixed);
        if (index) return index;
    }
    return 0;
}

static int bind_values(sqlite3_stmt *st, const binds_t *b, int *indexes, mvx_err *e) {
    for (int i = 0; i < b->count; i++) {
        int index = b->kind == 2 ? named_index(st, b->names[i]) : i + 1;
        if (!index)
            return fail(e, "invalid_argument", CAT_CALLER, "Name a parameter the SQL holds.",
                        "the SQL has no parameter named %s", b->names[i] ? b->names[i] : "null");
        indexes[i] = index;
        int rc, kind = b->kinds[i];
        if (kind == VALUE_BOOLEAN || kind == VALUE_INTEGER) rc = sqlite3_bind_int64(st, index, b->longs[i]);
        else if (kind == VALUE_FLOAT) rc = sqlite3_bind_double(st, index, b->doubles[i]);
        else if (kind == VALUE_TEXT)
            rc = sqlite3_bind_text(st, index, (const char *) b->bytes[i], (int) b->sizes[i],
                                   SQLITE_TRANSIENT);
        else if (kind == VALUE_BLOB)
            rc = sqlite3_bind_blob(st, index, b->bytes[i] ? (const void *) b->bytes[i] : "",
                                   (int) b->sizes[i], SQLITE_TRANSIENT);
        else rc = sqlite3_bind_null(st, index);
        if (rc == SQLITE_RANGE)
            return fail(e, "invalid_argument", CAT_CALLER, "Pass one value per SQL parameter.",
                        "binding %d has no SQL parameter", i + 1);
    }
    return 0;
}

static cell_t sqlite_cell(sqlite3_stmt *st, int i) {
    cell_t c = {VALUE_NULL, 0, 0, NULL, 0};
    switch (sqlite3_column_type(st, i)) {
    case SQLITE_INTEGER:
        c.kind = VALUE_INTEGER;
        c.i = sqlite3_column_int64(st, i);
        break;
    case SQLITE_FLOAT:
        c.kind = VALUE_FLOAT;
        c.d = sqlite3_column_double(st, i);
        break;
    case SQLITE_TEXT:
    case SQLITE_BLOB: {
        int text = sqlite3_column_type(st, i) == SQLITE_TEXT;
        const void *data = text ? (const void *) sqlite3_column_text(st, i) : sqlite3_column_blob(st, i);
        c.kind = text ? VALUE_TEXT : VALUE_BLOB;
        c.n = (size_t) sqlite3_column_bytes(st, i);
        c.p = malloc(c.n + 1);
        if (c.n) memcpy(c.p, data, c.n);
        break;
    }
    }
    return c;
}

static void on_rollback(void *flag) {
    *(int *) flag = 1;
}

/* Once the transaction on sql has ended, its open change becomes pending, or goes if rolled back. */
static void settle(db_t *db, sqlite3 *sql, open_change *open) {
    if (!open->change || !sqlite3_get_autocommit(sql)) return;
    if (open->rolled_back) {
        drop_changes(db, open->change, open->change, 1);
    } else {
        pthread_mutex_lock(&db->side_mu);
        finish(prepare_bound(db->side, "UPDATE changes SET open = 0 WHERE seq = ?", "i", open->change));
        db_wrote(db);
        pthread_mutex_unlock(&db->side_mu);
    }
    open->change = 0;
    open->ord = 0;
}

int run_sql(sqlite3 *sql, const char *text, const binds_t *b, uint64_t max_rows, rows_t *rows,
            int64_t result[3], db_t *record_db, open_change *record_open, mvx_err *e) {
    sqlite3_stmt *st;
    if (prepare_one(sql, text, &st, e)) return -1;
    int *indexes = calloc((size_t) b->count + 1, sizeof(int));
    int rc = bind_values(st, b, indexes, e);
    int columns = sqlite3_column_count(st);
    if (rows && !rc) {
        rows->ncols = columns;
        rows->names = calloc((size_t) columns + 1, sizeof(char *));
        for (int i = 0; i < columns; i++) rows->names[i] = strdup(sqlite3_column_name(st, i));
    }
    uint64_t count = 0;
    int step = SQLITE_DONE, total = sqlite3_total_changes(sql);
    sqlite3_int64 rowid = sqlite3_last_insert_rowid(sql);
    if (result) sqlite3_set_last_insert_rowid(sql, INT64_MIN); /* stays so unless a row is inserted */
    if (record_open) record_open->rolled_back = 0;
    while (!rc && (step = sqlite3_step(st)) == SQLITE_ROW) {
        if (!rows) continue;
        if (max_rows && ++count > max_rows) {
            rc = fail(e, "result_too_large", CAT_CALLER,
                      "Narrow the query or raise ConnectionOptions.maximumRows.",
                      "the query returned more than %llu rows", (unsigned long long) max_rows);
            break;
        }
        for (int i = 0; i < columns; i++) rows_add(rows, sqlite_cell(st, i));
    }
    if (!rc && step != SQLITE_DONE) rc = fail_sqlite(e, sql);
    int writes = !sqlite3_stmt_readonly(st);
    if (result) {
        result[0] = writes && sqlite3_total_changes(sql) != total ? sqlite3_changes(sql) : 0;
        result[1] = sqlite3_last_insert_rowid(sql) != INT64_MIN;
        result[2] = result[1] ? sqlite3_last_insert_rowid(sql) : 0;
        if (!result[1]) sqlite3_set_last_insert_rowid(sql, rowid);
    }
    if (!rc && writes && record_db)
        record(record_db, sqlite3_get_autocommit(sql) ? NULL : record_open, text, b, indexes);
    if (record_db) settle(record_db, sql, record_open);
    sqlite3_finalize(st);
    free(indexes);
    return rc;
}

int statement_meta(sqlite3 *sql, const char *text, int meta[2], mvx_err *e) {
    sqlite3_stmt *st;
    if (prepare_one(sql, text, &st, e)) return -1;
    meta[0] = sqlite3_column_count(st) > 0 ? 1 : 2;
    meta[1] = sqlite3_bind_parameter_count(st);
    sqlite3_finalize(st);
    return 0;
}

/* ---- databases -------------------------------------------------------------------------- */

static sqlite3 *open_file(const char *path, int flags, mvx_err *e) {
    sqlite3 *sql = NULL;
    if (sqlite3_open_v2(path, &sql, flags | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
        fail(e, "sqlite_error", CAT_PERMANENT, "Open a path this process can read and write.",
             "cannot open %s: %s", path, sql ? sqlite3_errmsg(sql) : "out of memory");
        sqlite3_close(sql);
        return NULL;
    }
    sqlite3_busy_timeout(sql, 5000);
    return sql;
}

db_t *db_open(const char *path, remote_t *remote, const char *engine, mvx_err *e) {
    if (remote) {
        pthread_mutex_lock(&remote->mu);
        int closed = remote->closed;
        pthread_mutex_unlock(&remote->mu);
        if (closed) return fail_state(e, "the remote is closed"), NULL;
    }
    sqlite3 *sql = open_file(path, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, e), *side = NULL;
    char *side_path = NULL;
    if (sql && sqlite3_exec(sql, "PRAGMA journal_mode=WAL", NULL, NULL, NULL) != SQLITE_OK)
        fail_sqlite(e, sql);
    if (!e->set && asprintf(&side_path, "%s-sync", path) > 0)
        side = open_file(side_path, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, e);
    free(side_path);
    if (side && sqlite3_exec(side, SIDECAR_SCHEMA, NULL, NULL, NULL) != SQLITE_OK)
        fail_sqlite(e, side);
    if (e->set) {
        sqlite3_close(sql);
        sqlite3_close(side);
        return NULL;
    }
    db_t *db = calloc(1, sizeof *db);
    mutex_init(&db->mu);
    mutex_init(&db->side_mu);
    pthread_condattr_t attributes;
    pthread_condattr_init(&attributes);
    pthread_condattr_setclock(&attributes, CLOCK_MONOTONIC);
    pthread_cond_init(&db->wake, &attributes);
    pthread_condattr_destroy(&attributes);
    db->refs = 1;
    db->path = strdup(path);
    db->engine = engine ? strdup(engine) : NULL;
    db->sql = sql;
    sqlite3_rollback_hook(sql, on_rollback, &db->open.rolled_back);
    db->side = side;
    db->remote = remote;
    db->state = SYNC_MANUAL;
    if (remote) __atomic_add_fetch(&remote->refs, 1, __ATOMIC_ACQ_REL);
    return db;
}

int db_check(db_t *db, mvx_err *e) {
    return db->closed ? fail_state(e, "database is closed") : 0;
}

void db_close(db_t *db) {
    db_stop_automatic(db);
    pthread_mutex_lock(&db->mu);
    pthread_mutex_lock(&db->side_mu);
    if (!db->closed) {
        db->closed = 1;
        sqlite3_close_v2(db->sql);
        sqlite3_close_v2(db->side);
        db->sql = db->side = NULL;
    }
    pthread_mutex_unlock(&db->side_mu);
    pthread_mutex_unlock(&db->mu);
}

void db_unref(db_t *db) {
    if (__atomic_sub_fetch(&db->refs, 1, __ATOMIC_ACQ_REL) != 0) return;
    db_close(db);
    if (db->remote) remote_unref(db->remote);
    pthread_cond_destroy(&db->wake);
    pthread_mutex_destroy(&db->side_mu);
    pthread_mutex_destroy(&db->mu);
    free(db->path);
    free(db->engine);
    free(db);
}

static int64_t file_size(const char *path, const char *suffix) {
    char name[4096];
    struct stat st;
    snprintf(name, sizeof name, "%s%s", path, suffix);
    return stat(name, &st) == 0 ? st.st_size : 0;
}

void db_status_read(db_t *db, db_status *s) {
    memset(s, 0, sizeof *s);
    int64_t *v = s->values;
    if (db->closed) {
        v[4] = SYNC_CLOSED;
        v[7] = 1;
        return;
    }
    s->has_revision = side_get(db, "base", s->revision);
    s->has_conflict = side_get(db, "conflict", s->conflict);
    v[0] = side_count(db, "SELECT count(*) FROM changes WHERE open = 0");
    v[1] = file_size(db->path, "") + file_size(db->path, "-wal");
    v[3] = db->connections;
    v[4] = !db->remote ? SYNC_UNBOUND : s->has_conflict ? SYNC_CONFLICT
         : !db->automatic ? SYNC_MANUAL : db->state;
    if (db->remote && db->automatic && db->thread_running && v[4] != SYNC_CONFLICT
        && v[4] != SYNC_FAILED) {
        int64_t left = db->next_due - now_ms();
        v[5] = 1;
        v[6] = left > 0 ? left : 0;
    }
}

/* ---- connections ------------------------------------------------------------------------ */

conn_t *conn_open(db_t *db, int64_t timeout, int64_t max_rows, int prefetch_mode,
                  int64_t background_target, int64_t memory_budget, int checkpoint_mode,
                  int64_t soft_limit, int64_t forced_limit, mvx_err *e) {
    sqlite3 *sql = open_file(db->path, SQLITE_OPEN_READWRITE, e);
    if (!sql) return NULL;
    sqlite3_busy_timeout(sql, (int) timeout);
    conn_t *c = calloc(1, sizeof *c);
    mutex_init(&c->mu);
    c->refs = 1;
    c->db = db;
    c->sql = sql;
    sqlite3_rollback_hook(sql, on_rollback, &c->open.rolled_back);
    c->max_rows = (uint64_t) max_rows;
    c->prefetch_mode = prefetch_mode;
    c->background_target = background_target;
    c->memory_budget = memory_budget;
    c->checkpoint_mode = checkpoint_mode;
    c->soft_limit = soft_limit;
    c->forced_limit = forced_limit;
    __atomic_add_fetch(&db->refs, 1, __ATOMIC_ACQ_REL);
    db->connections++;
    return c;
}

void conn_close(conn_t *c) {
    pthread_mutex_lock(&c->mu);
    if (!c->closed) {
        c->closed = 1;
        sqlite3_close_v2(c->sql);
        c->sql = NULL;
        pthread_mutex_lock(&c->db->mu);
        c->db->connections--;
        pthread_mutex_unlock(&c->db->mu);
    }
    pthread_mutex_unlock(&c->mu);
}

void conn_unref(conn_t *c) {
    if (__atomic_sub_fetch(&c->refs, 1, __ATOMIC_ACQ_REL) != 0) return;
    conn_close(c);
    db_unref(c->db);
    pthread_mutex_destroy(&c->mu);
    free(c);
}

int conn_checkpoint(conn_t *c, int frames[2], mvx_err *e) {
    if (sqlite3_wal_checkpoint_v2(c->sql, NULL, SQLITE_CHECKPOINT_PASSIVE, &frames[0],
                                  &frames[1]) != SQLITE_OK) {
        c->failures++;
        return fail_sqlite(e, c->sql);
    }
    c->manual++;
    c->completed++;
    return 0;
}

/* With an automatic policy, a WAL past the soft limit is checkpointed and truncated. */
void conn_after_write(conn_t *c) {
    if (c->checkpoint_mode != 1 || !sqlite3_get_autocommit(c->sql)) return;
    int64_t wal = file_size(c->db->path, "-wal");
    if (wal < c->soft_limit) return;
    if (wal >= c->forced_limit) c->forced_attempts++;
    c->soft_scheduled++;
    if (sqlite3_wal_checkpoint_v2(c->sql, NULL, SQLITE_CHECKPOINT_TRUNCATE, NULL, NULL) == SQLITE_OK) {
        c->completed++;
        c->reclaimed += wal - file_size(c->db->path, "-wal");
    } else {
        c->failures++;
    }
}

void conn_status(conn_t *c, int64_t out[40]) {
    memset(out, 0, 40 * sizeof(int64_t));
    out[0] = !c->closed && !sqlite3_get_autocommit(c->sql);
    out[1] = c->closed;
    out[2] = 1;
    int64_t *k = out + 3, wal = file_size(c->db->path, "-wal");
    k[0] = c->soft_limit;
    k[1] = c->forced_limit;
    k[2] = wal;
    k[3] = c->checkpoint_mode == 1 && wal >= c->soft_limit;
    k[5] = c->soft_scheduled;
    k[6] = c->forced_attempts;
    k[7] = c->manual;
    k[8] = c->completed;
    k[9] = c->failures;
    k[12] = c->reclaimed;
    out[16] = c->db->remote != NULL;
    if (out[16]) {
        int64_t *p = out + 17;
        p[0] = c->prefetch_mode == 1 ? 1 : 0;
        p[1] = c->memory_budget;
        p[6] = c->background_target;
        p[16] = c->db->installed_bytes;
    }
}

/* ---- transactions ----------------------------------------------------------------------- */

txn_t *txn_begin(db_t *db, conn_t *conn, int mode, mvx_err *e) {
    sqlite3 *sql = conn ? conn->sql : db->sql;
    const char *begin = mode == 1 ? "BEGIN DEFERRED" : mode == 3 ? "BEGIN EXCLUSIVE" : "BEGIN IMMEDIATE";
    if (sqlite3_exec(sql, begin, NULL, NULL, NULL) != SQLITE_OK) return fail_sqlite(e, sql), NULL;
    txn_t *t = calloc(1, sizeof *t);
    t->db = db;
    t->conn = conn;
    if (conn) __atomic_add_fetch(&conn->refs, 1, __ATOMIC_ACQ_REL);
    else __atomic_add_fetch(&db->refs, 1, __ATOMIC_ACQ_REL);
    return t;
}

sqlite3 *txn_sql(txn_t *t) {
    return t->conn ? t->conn->sql : t->db->sql;
}

open_change *txn_open(txn_t *t) {
    return t->conn ? &t->conn->open : &t->db->open;
}

pthread_mutex_t *txn_lock(txn_t *t) {
    return t->conn ? &t->conn->mu : &t->db->mu;
}

int txn_check(txn_t *t, mvx_err *e) {
    if (t->ended) return fail_state(e, "transaction has ended");
    if (t->conn && t->conn->closed) return fail_state(e, "connection is closed");
    return db_check(t->db, e);
}

/* Deletes the open (1) or committed (0) changes numbered first to last, with their statements. */
void drop_changes(db_t *db, int64_t first, int64_t last, int open) {
    pthread_mutex_lock(&db->side_mu);
    if (db->side) {
        finish(prepare_bound(db->side, "DELETE FROM vals WHERE change IN (SELECT seq FROM changes "
                             "WHERE open = ? AND seq BETWEEN ? AND ?)", "iii", (int64_t) open, first, last));
        finish(prepare_bound(db->side, "DELETE FROM statements WHERE change IN (SELECT seq FROM changes "
                             "WHERE open = ? AND seq BETWEEN ? AND ?)", "iii", (int64_t) open, first, last));
        finish(prepare_bound(db->side, "DELETE FROM changes WHERE open = ? AND seq BETWEEN ? AND ?", "iii",
                             (int64_t) open, first, last));
    }
    pthread_mutex_unlock(&db->side_mu);
}

/* Commit makes the transaction's writes one pending change; rollback drops them. */
int txn_end(txn_t *t, int commit, mvx_err *e) {
    if (txn_check(t, e)) return -1;
    sqlite3 *sql = txn_sql(t);
    txn_open(t)->rolled_back = 0;
    int rc = sqlite3_exec(sql, commit ? "COMMIT" : "ROLLBACK", NULL, NULL, NULL);
    settle(t->db, sql, txn_open(t));
    if (rc != SQLITE_OK) return fail_sqlite(e, sql);
    t->ended = 1;
    return 0;
}

void txn_release(txn_t *t) {
    mvx_err e = {0};
    pthread_mutex_lock(txn_lock(t));
    if (!t->ended && !txn_check(t, &e)) txn_end(t, 0, &e);
    pthread_mutex_unlock(txn_lock(t));
    if (t->conn) conn_unref(t->conn);
    else db_unref(t->db);
    free(t);
}

/* ---- database images -------------------------------------------------------------------- */

static char *temp_file(void) {
    const char *folder = getenv("TMPDIR");
    char *path;
    if (asprintf(&path, "%s/mividex-XXXXXX", folder && *folder ? folder : "/tmp") < 0) return NULL;
    int fd = mkstemp(path);
    if (fd < 0) {
        free(path);
        return NULL;
    }
    close(fd);
    return path;
}

/* The whole database as one SQLite file image, taken with VACUUM INTO. */
int image_of(sqlite3 *sql, buf_t *out, mvx_err *e) {
    char *file = temp_file();
    if (!file) return fail(e, "storage_full", CAT_TEMPORARY, "Free temporary space and retry.",
                           "no temporary file for the database image");
    sqlite3_stmt *st = prepare_bound(sql, "VACUUM INTO ?", "t", file);
    int rc = finish(st) ? fail_sqlite(e, sql) : 0;
    FILE *f = rc ? NULL : fopen(file, "rb");
    if (f) {
        unsigned char chunk[65536];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) buf_add(out, chunk, n);
        fclose(f);
    } else if (!rc) {
        rc = fail(e, "storage_full", CAT_TEMPORARY, "Free temporary space and retry.",
                  "the database image could not be read");
    }
    unlink(file);
    free(file);
    return rc;
}

/* Writes an image to a temporary file and opens it, read-only when asked. */
int open_image(const unsigned char *image, size_t size, int read_only, sqlite3 **sql,
               char **file, mvx_err *e) {
    *sql = NULL;
    *file = temp_file();
    FILE *f = *file ? fopen(*file, "wb") : NULL;
    int ok = f && fwrite(image, 1, size, f) == size;
    if (f && fclose(f) != 0) ok = 0;
    if (ok) *sql = open_file(*file, SQLITE_OPEN_READWRITE, e);
    if (*sql && sqlite3_exec(*sql, "PRAGMA journal_mode=DELETE", NULL, NULL, NULL) != SQLITE_OK)
        fail_sqlite(e, *sql);
    if (*sql && read_only && !e->set) {
        sqlite3_close(*sql);
        *sql = open_file(*file, SQLITE_OPEN_READONLY, e);
    }
    if (!ok && !e->set)
        fail(e, "storage_full", CAT_TEMPORARY, "Free temporary space and retry.",
             "the revision image could not be written to a temporary file");
    if (e->set) {
        sqlite3_close(*sql);
        *sql = NULL;
        if (*file) unlink(*file);
        free(*file);
        *file = NULL;
        return -1;
    }
    return 0;
}

/* Replaces the local database's content with an image through SQLite's backup API. */
int install_image(db_t *db, const unsigned char *image, size_t size, mvx_err *e) {
    sqlite3 *source;
    char *file;
    if (open_image(image, size, 0, &source, &file, e)) return -1;
    sqlite3_backup *backup = sqlite3_backup_init(db->sql, "main", source, "main");
    int rc = backup ? SQLITE_BUSY : SQLITE_ERROR;
    for (int attempt = 0; backup && attempt < 200; attempt++) {
        rc = sqlite3_backup_step(backup, -1);
        if (rc != SQLITE_BUSY && rc != SQLITE_LOCKED) break;
        usleep(25000);
    }
    if (backup) sqlite3_backup_finish(backup);
    int result = rc == SQLITE_DONE ? 0 : fail_sqlite(e, db->sql);
    sqlite3_close(source);
    unlink(file);
    free(file);
    return result;
}
