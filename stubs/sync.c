/*
 * Stand-in for the native mividex core (libmividex.so): remotes over bucket adapters, revision
 * objects, sync, conflict resolution, automatic sync, retention and collection, snapshots and
 * key rotation.
 *
 * A revision object is a header (magic, flags, parent revision, the ids of the local changes it
 * publishes) and the whole SQLite image, sealed with AES-256-GCM when encrypted. Its id is the
 * SHA-256 of the stored bytes; it is stored under revisions/<hex id>. The head cell holds the
 * newest revision id, the floor cell the oldest retained one.
 */
#define _GNU_SOURCE
#include "core.h"

#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static const unsigned char MAGIC[8] = {'M', 'V', 'X', 'R', 'E', 'V', '1', '\n'};
#define REVISION_PREFIX "revisions/"
#define EPOCH_PREFIX "collection/epochs/"
#define MARKER_KEY "collection/marker"
#define PENDING_COUNT "SELECT count(*) FROM changes WHERE open = 0"

/* ---- remotes ---------------------------------------------------------------------------- */

remote_t *remote_create(mvx_bucket *bucket, int owns, int read_concurrency,
                        int write_concurrency, int bounded, int64_t keep_last,
                        int64_t collect_at) {
    remote_t *r = calloc(1, sizeof *r);
    mutex_init(&r->mu);
    r->refs = 1;
    r->bucket = bucket;
    r->owns_bucket = owns;
    r->read_concurrency = read_concurrency;
    r->write_concurrency = write_concurrency;
    r->bounded = bounded;
    r->keep_last = keep_last;
    r->collect_at = collect_at;
    return r;
}

void remote_unref(remote_t *r) {
    if (__atomic_sub_fetch(&r->refs, 1, __ATOMIC_ACQ_REL) != 0) return;
    if (r->owns_bucket) r->bucket->destroy(r->bucket);
    pthread_mutex_destroy(&r->mu);
    free(r);
}

/* A closed remote refuses every later call; the memory stays until the last owner lets go. */
void remote_close(remote_t *r) {
    pthread_mutex_lock(&r->mu);
    r->closed = 1;
    pthread_mutex_unlock(&r->mu);
}

/* ---- bucket calls ----------------------------------------------------------------------- */

static int adapter_failure(mvx_err *e, int code, char *message) {
    const char *action = code == 9 || code == 10 ? "Supply the key the revisions were encrypted with."
                       : code == 13 ? "Open a revision the remote still retains."
                       : "Check the remote storage and retry.";
    fail(e, seam_name(code), seam_category(code), action, "%s",
         message ? message : "the storage adapter failed");
    free(message);
    return -1;
}

static int b_get(remote_t *r, const char *key, buf_t *out, mvx_err *e) {
    char *error = NULL;
    int rc = r->bucket->get(r->bucket, key, &out->data, &out->size, &error);
    if (rc) return adapter_failure(e, rc, error);
    out->cap = out->size;
    return 0;
}

static int b_put(remote_t *r, const char *key, const unsigned char *data, size_t size, mvx_err *e) {
    char *error = NULL;
    int rc = r->bucket->put(r->bucket, key, data, size, &error);
    return rc ? adapter_failure(e, rc, error) : 0;
}

static int b_list(remote_t *r, const char *prefix, strlist *out, mvx_err *e) {
    char *error = NULL;
    memset(out, 0, sizeof *out);
    int rc = r->bucket->list(r->bucket, prefix, &out->items, &out->count, &error);
    out->cap = out->count;
    return rc ? adapter_failure(e, rc, error) : 0;
}

static int b_remove(remote_t *r, const char *key, mvx_err *e) {
    char *error = NULL;
    int rc = r->bucket->remove(r->bucket, key, &error);
    return rc ? adapter_failure(e, rc, error) : 0;
}

static int cell_value(unsigned char *data, size_t size, unsigned char out[32], int *present,
                      mvx_err *e) {
    *present = data != NULL;
    if (data && size != 32) {
        free(data);
        return fail(e, "integrity_error", CAT_PERMANENT, "Check the remote storage.",
                    "a cell does not hold a 32-byte revision");
    }
    if (data) memcpy(out, data, 32);
    free(data);
    return 0;
}

/* Reads the head cell, or the floor cell when floor is set. */
static int b_cell(remote_t *r, int floor, unsigned char out[32], int *present, mvx_err *e) {
    unsigned char *data = NULL;
    size_t size = 0;
    char *error = NULL;
    int rc = floor ? r->bucket->floor_get(r->bucket, &data, &size, &error)
                   : r->bucket->head_get(r->bucket, &data, &size, &error);
    if (rc) return adapter_failure(e, rc, error);
    return cell_value(data, size, out, present, e);
}

/* Reads both cells, in one call when the adapter offers the cell pair. */
static int b_cells(remote_t *r, unsigned char head[32], int *has_head, unsigned char floor[32],
                   int *has_floor, mvx_err *e) {
    if (!r->bucket->cell_pair_get)
        return b_cell(r, 0, head, has_head, e) || b_cell(r, 1, floor, has_floor, e) ? -1 : 0;
    unsigned char *h = NULL, *f = NULL;
    size_t hs = 0, fs = 0;
    char *error = NULL;
    int rc = r->bucket->cell_pair_get(r->bucket, &h, &hs, &f, &fs, &error);
    if (rc) return adapter_failure(e, rc, error);
    if (cell_value(h, hs, head, has_head, e)) {
        free(f);
        return -1;
    }
    return cell_value(f, fs, floor, has_floor, e);
}

static int b_swap(remote_t *r, int floor, const unsigned char *expected,
                  const unsigned char desired[32], int *swapped, mvx_err *e) {
    char *error = NULL;
    int rc = (floor ? r->bucket->floor_swap : r->bucket->head_swap)(
        r->bucket, expected, expected ? 32 : 0, desired, 32, swapped, &error);
    return rc ? adapter_failure(e, rc, error) : 0;
}

/* ---- revision objects ------------------------------------------------------------------- */

typedef struct {
    int encrypted, has_parent;
    unsigned char parent[32];
    strlist ids;
    size_t header_size;
    const unsigned char *payload;
    size_t payload_size;
} rev_t;

static void revision_key(const unsigned char id[32], char out[80]) {
    strcpy(out, REVISION_PREFIX);
    hex_encode(id, 32, out + strlen(REVISION_PREFIX));
}

static void rev_header(buf_t *out, int encrypted, const unsigned char *parent, const strlist *ids) {
    unsigned char flags = (encrypted ? 1 : 0) | (parent ? 2 : 0), zero[32] = {0};
    unsigned char count[4] = {(unsigned char) (ids->count >> 24), (unsigned char) (ids->count >> 16),
                              (unsigned char) (ids->count >> 8), (unsigned char) ids->count};
    buf_add(out, MAGIC, 8);
    buf_add(out, &flags, 1);
    buf_add(out, parent ? parent : zero, 32);
    buf_add(out, count, 4);
    for (size_t i = 0; i < ids->count; i++) {
        size_t length = strlen(ids->items[i]);
        unsigned char size[2] = {(unsigned char) (length >> 8), (unsigned char) length};
        buf_add(out, size, 2);
        buf_add(out, ids->items[i], length);
    }
}

static int corrupt(mvx_err *e) {
    return fail(e, "wrong_key_or_corrupt", CAT_PERMANENT,
                "Supply the key the revisions were encrypted with.",
                "the revision is corrupt or sealed under another key");
}

static int rev_parse(const buf_t *object, rev_t *rev, mvx_err *e) {
    memset(rev, 0, sizeof *rev);
    const unsigned char *p = object->data, *end = p + object->size;
    if (object->size < 45 || memcmp(p, MAGIC, 8) != 0)
        return fail(e, "format_version_unsupported", CAT_PERMANENT,
                    "Read the remote with a matching SDK.", "the object is not a revision this core reads");
    rev->encrypted = p[8] & 1;
    rev->has_parent = (p[8] & 2) != 0;
    memcpy(rev->parent, p + 9, 32);
    uint32_t count = (uint32_t) p[41] << 24 | (uint32_t) p[42] << 16 | (uint32_t) p[43] << 8 | p[44];
    p += 45;
    for (uint32_t i = 0; i < count; i++) {
        size_t length = end - p >= 2 ? (size_t) (p[0] << 8 | p[1]) : 0;
        if (end - p < 2 || (size_t) (end - p - 2) < length) {
            strlist_free(&rev->ids);
            return corrupt(e);
        }
        char *id = strndup((const char *) p + 2, length);
        strlist_add(&rev->ids, id);
        free(id);
        p += 2 + length;
    }
    rev->header_size = (size_t) (p - object->data);
    rev->payload = p;
    rev->payload_size = (size_t) (end - p);
    return 0;
}

/* Appends nonce, ciphertext and tag; the header already in out is authenticated with them. */
static void seal(buf_t *out, const unsigned char *image, size_t size, const unsigned char key[32]) {
    unsigned char nonce[12], tag[16];
    unsigned char *cipher = malloc(size + 16);
    int length = 0, total = 0;
    RAND_bytes(nonce, sizeof nonce);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL);
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, sizeof nonce, NULL);
    EVP_EncryptInit_ex(ctx, NULL, NULL, key, nonce);
    EVP_EncryptUpdate(ctx, NULL, &length, out->data, (int) out->size);
    EVP_EncryptUpdate(ctx, cipher, &length, image, (int) size);
    total = length;
    EVP_EncryptFinal_ex(ctx, cipher + total, &length);
    total += length;
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, sizeof tag, tag);
    EVP_CIPHER_CTX_free(ctx);
    buf_add(out, nonce, sizeof nonce);
    buf_add(out, cipher, (size_t) total);
    buf_add(out, tag, sizeof tag);
    free(cipher);
}

/* The image of a revision, opened with key when the revision is sealed. */
static int image_from(const buf_t *object, const rev_t *rev, const unsigned char *key,
                      buf_t *image, mvx_err *e) {
    if (!rev->encrypted) {
        buf_add(image, rev->payload, rev->payload_size);
        return 0;
    }
    if (!key)
        return fail(e, "key_required", CAT_PERMANENT,
                    "Supply the key the revisions were encrypted with.", "the revision is encrypted");
    if (rev->payload_size < 28) return corrupt(e);
    size_t size = rev->payload_size - 28;
    unsigned char *plain = malloc(size + 16);
    int length = 0, total = 0, ok;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL);
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, 12, NULL);
    EVP_DecryptInit_ex(ctx, NULL, NULL, key, rev->payload);
    EVP_DecryptUpdate(ctx, NULL, &length, object->data, (int) rev->header_size);
    EVP_DecryptUpdate(ctx, plain, &length, rev->payload + 12, (int) size);
    total = length;
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, (void *) (rev->payload + 12 + size));
    ok = EVP_DecryptFinal_ex(ctx, plain + total, &length) > 0;
    EVP_CIPHER_CTX_free(ctx);
    if (ok) buf_add(image, plain, (size_t) total);
    free(plain);
    return ok ? 0 : corrupt(e);
}

/* Builds a revision object, stores it under its id and returns the id. */
static int publish(remote_t *r, const unsigned char *parent, const strlist *ids,
                   const unsigned char *image, size_t size, const unsigned char *key,
                   unsigned char id[32], mvx_err *e) {
    buf_t object = {0};
    char name[80];
    rev_header(&object, key != NULL, parent, ids);
    if (key) seal(&object, image, size, key);
    else buf_add(&object, image, size);
    SHA256(object.data, object.size, id);
    revision_key(id, name);
    int rc = b_put(r, name, object.data, object.size, e);
    free(object.data);
    return rc;
}

/* Fetches and parses one revision; one the remote no longer holds is history_retired. */
static int fetch(remote_t *r, const unsigned char id[32], buf_t *object, rev_t *rev, mvx_err *e) {
    char name[80], hex[65];
    unsigned char check[32];
    memset(rev, 0, sizeof *rev);
    revision_key(id, name);
    if (b_get(r, name, object, e)) return -1;
    hex_encode(id, 32, hex);
    if (!object->data)
        return fail(e, "history_retired", CAT_PERMANENT, "Open a revision the remote still retains.",
                    "revision %s is not retained by the remote", hex);
    SHA256(object->data, object->size, check);
    int rc = memcmp(check, id, 32) != 0
        ? fail(e, "integrity_error", CAT_PERMANENT, "Check the remote storage.",
               "revision %s does not match its id", hex)
        : rev_parse(object, rev, e);
    if (rc) {
        free(object->data);
        object->data = NULL;
    }
    return rc;
}

static void release(buf_t *object, rev_t *rev) {
    free(object->data);
    memset(object, 0, sizeof *object);
    strlist_free(&rev->ids);
}

/* ---- sync ------------------------------------------------------------------------------- */

static void pending_changes(db_t *db, strlist *ids, int64_t *last) {
    sqlite3_stmt *st = prepare_bound(db->side, "SELECT seq, id FROM changes WHERE open = 0 ORDER BY seq", "");
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        *last = sqlite3_column_int64(st, 0);
        strlist_add(ids, (const char *) sqlite3_column_text(st, 1));
    }
    sqlite3_finalize(st);
}

static int conflict(db_t *db, const unsigned char *remote_head, const char *reason, sync_result *s) {
    if (remote_head) side_set(db, "conflict", remote_head);
    s->kind = 4;
    s->has_revision = remote_head != NULL;
    if (remote_head) memcpy(s->revision, remote_head, 32);
    snprintf(s->reason, sizeof s->reason, "%s", reason);
    return 0;
}

static int collect_locked(remote_t *r, int64_t keep_last, int recover, collection *c, mvx_err *e);

/* After a push, a bounded remote holding collect_at revisions or more collects to keep_last. */
static void retention(remote_t *r) {
    strlist keys;
    collection c;
    mvx_err e = {0};
    if (!r->bounded) return;
    if (b_list(r, REVISION_PREFIX, &keys, &e)) {
        r->policy_failures++;
        return;
    }
    int due = (int64_t) keys.count >= r->collect_at;
    strlist_free(&keys);
    if (due && collect_locked(r, r->keep_last, 0, &c, &e)) r->policy_failures++;
}

/* Publishes the database image as a revision on expected, then swaps the head to it. */
static int push(db_t *db, remote_t *r, const unsigned char *expected, sync_result *s, mvx_err *e) {
    strlist ids = {0};
    buf_t image = {0};
    int64_t last = 0;
    unsigned char id[32], head[32], floor[32];
    int swapped = 0, has_head = 0, has_floor = 1;
    pending_changes(db, &ids, &last);
    int rc = image_of(db->sql, &image, e);
    if (!rc) rc = publish(r, expected, &ids, image.data, image.size, NULL, id, e);
    if (!rc) rc = b_swap(r, 0, expected, id, &swapped, e);
    free(image.data);
    strlist_free(&ids);
    if (rc) return -1;
    if (!swapped) {
        if (b_cell(r, 0, head, &has_head, e)) return -1;
        return conflict(db, has_head ? head : NULL, "the head swap lost to a concurrent publish", s);
    }
    mvx_err ignored = {0};
    if (!b_cell(r, 1, floor, &has_floor, &ignored) && !has_floor) b_swap(r, 1, NULL, id, &swapped, &ignored);
    side_set(db, "base", id);
    side_set(db, "conflict", NULL);
    drop_changes(db, 0, last, 0);
    retention(r);
    s->kind = 2;
    s->has_revision = 1;
    memcpy(s->revision, id, 32);
    return 0;
}

static int pull(db_t *db, remote_t *r, const unsigned char head[32], sync_result *s, mvx_err *e) {
    buf_t object = {0}, image = {0};
    rev_t rev;
    int rc = fetch(r, head, &object, &rev, e);
    if (!rc) rc = image_from(&object, &rev, NULL, &image, e);
    if (!rc) rc = install_image(db, image.data, image.size, e);
    if (!rc) {
        db->installed_bytes += (int64_t) image.size;
        side_set(db, "base", head);
        side_set(db, "conflict", NULL);
        s->kind = 3;
        s->has_revision = 1;
        memcpy(s->revision, head, 32);
    }
    release(&object, &rev);
    free(image.data);
    return rc;
}

static int deferred(mvx_err *e) {
    return fail(e, "sync_deferred", CAT_TEMPORARY, "Commit or roll back the open transaction, then retry.",
                "a transaction is open on the database");
}

static int sync_locked(db_t *db, remote_t *r, sync_result *s, mvx_err *e) {
    unsigned char head[32], base[32];
    int has_head;
    if (!sqlite3_get_autocommit(db->sql)) return deferred(e);
    if (b_cell(r, 0, head, &has_head, e)) return -1;
    int has_base = side_get(db, "base", base);
    int64_t pending = side_count(db, PENDING_COUNT);
    if (!has_head || (has_base && memcmp(head, base, 32) == 0)) {
        if (pending) return push(db, r, has_head ? head : NULL, s, e);
        side_set(db, "conflict", NULL);
        s->kind = 1;
        s->has_revision = has_base;
        memcpy(s->revision, base, 32);
        return 0;
    }
    if (pending) return conflict(db, head, "the remote head moved while local changes are pending", s);
    return pull(db, r, head, s, e);
}

/* Caller mistakes are returned as errors; storage and engine failures become Failed. */
int db_sync(db_t *db, sync_result *s, mvx_err *e) {
    memset(s, 0, sizeof *s);
    if (db_check(db, e)) return -1;
    if (!db->remote) return fail_state(e, "the database has no remote");
    remote_t *r = db->remote;
    pthread_mutex_lock(&r->mu);
    int rc = r->closed ? fail_state(e, "the remote is closed") : 0;
    if (!rc && sync_locked(db, r, s, &s->error)) s->kind = 5;
    pthread_mutex_unlock(&r->mu);
    return rc;
}

/* ---- conflict resolution ---------------------------------------------------------------- */

/* Replays one pending change in its own transaction; a failure leaves its message in error. */
static int replay(db_t *db, int64_t change, char *error, size_t size) {
    int rc = sqlite3_exec(db->sql, "BEGIN IMMEDIATE", NULL, NULL, NULL) == SQLITE_OK ? 0 : -1;
    sqlite3_stmt *statements = prepare_bound(
        db->side, "SELECT ord, sql FROM statements WHERE change = ? ORDER BY ord", "i", change);
    if (rc) snprintf(error, size, "%s", sqlite3_errmsg(db->sql));
    while (!rc && sqlite3_step(statements) == SQLITE_ROW) {
        sqlite3_stmt *st = NULL;
        if (sqlite3_prepare_v2(db->sql, (const char *) sqlite3_column_text(statements, 1), -1, &st,
                               NULL) == SQLITE_OK) {
            sqlite3_stmt *values = prepare_bound(
                db->side, "SELECT idx, value FROM vals WHERE change = ? AND ord = ?", "ii", change,
                (int64_t) sqlite3_column_int64(statements, 0));
            while (sqlite3_step(values) == SQLITE_ROW)
                sqlite3_bind_value(st, sqlite3_column_int(values, 0), sqlite3_column_value(values, 1));
            sqlite3_finalize(values);
            int step;
            while ((step = sqlite3_step(st)) == SQLITE_ROW) {}
            rc = step == SQLITE_DONE ? 0 : -1;
        } else {
            rc = -1;
        }
        if (rc) snprintf(error, size, "%s", sqlite3_errmsg(db->sql));
        sqlite3_finalize(st);
    }
    sqlite3_finalize(statements);
    sqlite3_exec(db->sql, rc ? "ROLLBACK" : "COMMIT", NULL, NULL, NULL);
    return rc;
}

/* The change ids published by the remote chain from the head back to the base. */
static void published_since(remote_t *r, const rev_t *head, const unsigned char *base, strlist *out) {
    unsigned char cursor[32];
    int more = head->has_parent;
    for (size_t i = 0; i < head->ids.count; i++) strlist_add(out, head->ids.items[i]);
    memcpy(cursor, head->parent, 32);
    while (more && !(base && memcmp(cursor, base, 32) == 0)) {
        buf_t object = {0};
        rev_t rev;
        mvx_err ignored = {0};
        if (fetch(r, cursor, &object, &rev, &ignored)) break;
        for (size_t i = 0; i < rev.ids.count; i++) strlist_add(out, rev.ids.items[i]);
        more = rev.has_parent;
        memcpy(cursor, rev.parent, 32);
        release(&object, &rev);
    }
}

static int resolve_locked(db_t *db, remote_t *r, resolution *res, mvx_err *e) {
    unsigned char head[32], base[32];
    int has_head;
    strlist published = {0};
    if (b_cell(r, 0, head, &has_head, e)) return -1;
    int has_base = side_get(db, "base", base);
    if (has_head) {
        buf_t object = {0}, image = {0};
        rev_t rev;
        int rc = fetch(r, head, &object, &rev, e);
        if (!rc) rc = image_from(&object, &rev, NULL, &image, e);
        if (!rc) rc = install_image(db, image.data, image.size, e);
        if (!rc && !(has_base && memcmp(head, base, 32) == 0))
            published_since(r, &rev, has_base ? base : NULL, &published);
        release(&object, &rev);
        free(image.data);
        if (rc) return -1;
        side_set(db, "base", head);
    }
    side_set(db, "conflict", NULL);
    sqlite3_stmt *st = prepare_bound(db->side, "SELECT seq, id FROM changes WHERE open = 0 ORDER BY seq", "");
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        int64_t seq = sqlite3_column_int64(st, 0);
        const char *id = (const char *) sqlite3_column_text(st, 1);
        char error[600];
        if (strlist_has(&published, id)) {
            strlist_add(&res->published, id);
        } else if (replay(db, seq, error, sizeof error) == 0) {
            strlist_add(&res->replayed, id);
            continue;
        } else {
            strlist_add(&res->quarantined, id);
            finish(prepare_bound(db->side, "INSERT INTO quarantine(id, error) VALUES (?, ?)", "tt", id, error));
        }
        drop_changes(db, seq, seq, 0);
    }
    sqlite3_finalize(st);
    strlist_free(&published);
    res->has_revision = has_head;
    memcpy(res->revision, head, 32);
    if (res->replayed.count) {
        sync_result s = {0};
        mvx_err ignored = {0};
        /* A failed or lost publish leaves the replayed changes pending for the next sync. */
        if (!push(db, r, has_head ? head : NULL, &s, &ignored) && s.kind == 2) {
            res->has_revision = 1;
            memcpy(res->revision, s.revision, 32);
        }
    }
    int64_t last = 0;
    pending_changes(db, &res->pending, &last);
    return 0;
}

int db_resolve(db_t *db, resolution *res, mvx_err *e) {
    unsigned char saved[32];
    memset(res, 0, sizeof *res);
    if (db_check(db, e)) return -1;
    if (!db->remote) return fail_state(e, "the database has no remote");
    if (!side_get(db, "conflict", saved)) return fail_state(e, "the database has no saved conflict");
    if (!sqlite3_get_autocommit(db->sql)) return deferred(e);
    remote_t *r = db->remote;
    pthread_mutex_lock(&r->mu);
    int rc = r->closed ? fail_state(e, "the remote is closed") : resolve_locked(db, r, res, e);
    pthread_mutex_unlock(&r->mu);
    if (!rc && db->state == SYNC_CONFLICT) {
        db->state = SYNC_IDLE;
        pthread_cond_broadcast(&db->wake);
    }
    return rc;
}

/* ---- automatic sync --------------------------------------------------------------------- */

/* Called after a local change is recorded; it takes no lock, so a write never waits on a sync. */
void db_wrote(db_t *db) {
    __atomic_store_n(&db->last_write, now_ms(), __ATOMIC_RELAXED);
    __atomic_store_n(&db->dirty, 1, __ATOMIC_RELAXED);
    pthread_cond_broadcast(&db->wake);
}

static void *automatic_loop(void *argument) {
    db_t *db = argument;
    JNIEnv *env = jni_env();
    pthread_mutex_lock(&db->mu);
    while (!db->stop) {
        int64_t now = now_ms(), due;
        int state;
        if (db->retry_delay) {
            due = db->last_sync + db->retry_delay;
            state = SYNC_BACKOFF;
        } else if (db->dirty) {
            due = db->last_write + db->debounce;
            state = SYNC_SCHEDULED;
        } else {
            int active = now - db->last_write < db->idle_interval;
            due = db->last_sync + (active ? db->active_interval : db->idle_interval);
            state = SYNC_IDLE;
        }
        db->next_due = due;
        if (now < due) {
            struct timespec until = {(time_t) (due / 1000), (long) (due % 1000) * 1000000};
            db->state = state;
            pthread_cond_timedwait(&db->wake, &db->mu, &until);
            continue;
        }
        db->state = SYNC_SYNCHRONIZING;
        sync_result s;
        if (db_sync(db, &s, &s.error)) s.kind = 5;
        db->last_sync = now_ms();
        strlist_free(&s.replayed);
        strlist_free(&s.quarantined);
        if (s.kind == 4) {
            /* Paused until db_resolve resolves the conflict. */
            db->state = SYNC_CONFLICT;
            while (db->state == SYNC_CONFLICT && !db->stop) pthread_cond_wait(&db->wake, &db->mu);
            continue;
        }
        if (s.kind == 5 && (s.error.category == CAT_CALLER || s.error.category == CAT_PERMANENT)) {
            db->state = SYNC_FAILED;
            break;
        }
        if (s.kind == 5) {
            db->retry_delay = db->retry_delay ? db->retry_delay * 2 : db->retry_initial;
            if (db->retry_delay > db->retry_maximum) db->retry_delay = db->retry_maximum;
        } else {
            db->retry_delay = 0;
            db->dirty = side_count(db, PENDING_COUNT) > 0;
        }
    }
    pthread_mutex_unlock(&db->mu);
    if (env) jni_detach();
    return NULL;
}

void db_stop_automatic(db_t *db) {
    pthread_mutex_lock(&db->mu);
    int running = db->thread_running;
    db->stop = 1;
    pthread_cond_broadcast(&db->wake);
    pthread_mutex_unlock(&db->mu);
    if (running) pthread_join(db->thread, NULL);
    pthread_mutex_lock(&db->mu);
    db->thread_running = 0;
    db->stop = 0;
    pthread_mutex_unlock(&db->mu);
}

int db_set_policy(db_t *db, int mode, const int64_t timers[5], mvx_err *e) {
    db_stop_automatic(db);
    pthread_mutex_lock(&db->mu);
    int rc = db_check(db, e);
    if (!rc) {
        db->automatic = mode == 1;
        db->debounce = timers[0];
        db->active_interval = timers[1];
        db->idle_interval = timers[2];
        db->retry_initial = timers[3];
        db->retry_maximum = timers[4];
        db->state = SYNC_MANUAL;
    }
    if (!rc && db->automatic && db->remote) {
        db->retry_delay = 0;
        db->last_sync = db->next_due = now_ms();
        db->dirty = side_count(db, PENDING_COUNT) > 0;
        db->state = db->dirty ? SYNC_SCHEDULED : SYNC_IDLE;
        db->thread_running = pthread_create(&db->thread, NULL, automatic_loop, db) == 0;
    }
    pthread_mutex_unlock(&db->mu);
    return rc;
}

/* ---- retention and collection ----------------------------------------------------------- */

static int latest_epoch(remote_t *r, int64_t *epoch, mvx_err *e) {
    strlist keys;
    if (b_list(r, EPOCH_PREFIX, &keys, e)) return -1;
    *epoch = 0;
    for (size_t i = 0; i < keys.count; i++) {
        int64_t n = atoll(keys.items[i] + strlen(EPOCH_PREFIX));
        if (n > *epoch) *epoch = n;
    }
    strlist_free(&keys);
    return 0;
}

/* Keeps the newest keep_last revisions of the chain, deletes every other revision object and
 * swaps the floor cell to the oldest kept one. */
static int sweep(remote_t *r, int64_t keep_last, collection *c, mvx_err *e) {
    unsigned char head[32], cursor[32], oldest[32];
    int has_head, rc;
    strlist kept = {0}, all = {0};
    if (b_cell(r, 0, head, &has_head, e)) return -1;
    if (!has_head) return 0;
    memcpy(cursor, head, 32);
    for (rc = 0; !rc && (int64_t) kept.count < keep_last;) {
        char name[80];
        buf_t object = {0};
        rev_t rev;
        revision_key(cursor, name);
        strlist_add(&kept, name);
        memcpy(oldest, cursor, 32);
        if ((int64_t) kept.count == keep_last) break;
        if (fetch(r, cursor, &object, &rev, e)) {
            /* The chain already ends here. */
            if (strcmp(e->code, "history_retired") == 0) e->set = 0;
            else rc = -1;
            break;
        }
        int more = rev.has_parent;
        memcpy(cursor, rev.parent, 32);
        release(&object, &rev);
        if (!more) break;
    }
    if (!rc) rc = b_list(r, REVISION_PREFIX, &all, e);
    for (size_t i = 0; !rc && i < all.count; i++) {
        if (strlist_has(&kept, all.items[i])) continue;
        if (!(rc = b_remove(r, all.items[i], e))) c->swept++;
    }
    c->marked = (int64_t) kept.count;
    if (!rc && kept.count && !(c->has_before && memcmp(c->before, oldest, 32) == 0)) {
        int swapped = 0;
        rc = b_swap(r, 1, c->has_before ? c->before : NULL, oldest, &swapped, e);
        c->aborted = !rc && !swapped;
    }
    strlist_free(&kept);
    strlist_free(&all);
    return rc;
}

static int collect_locked(remote_t *r, int64_t keep_last, int recover, collection *c, mvx_err *e) {
    buf_t marker = {0};
    long long marked_epoch = 0, marked_keep = 0;
    char text[64];
    memset(c, 0, sizeof *c);
    if (b_cell(r, 1, c->before, &c->has_before, e) || b_get(r, MARKER_KEY, &marker, e)) return -1;
    int has_marker = marker.data != NULL;
    if (has_marker) {
        snprintf(text, sizeof text, "%.*s", (int) (marker.size < 63 ? marker.size : 63), marker.data);
        sscanf(text, "%lld %lld", &marked_epoch, &marked_keep);
        free(marker.data);
    }
    int rc;
    if (recover && !has_marker) {
        rc = latest_epoch(r, &c->epoch, e);
        c->has_after = c->has_before;
        memcpy(c->after, c->before, 32);
        return rc;
    }
    if (recover) {
        c->epoch = marked_epoch;
        rc = sweep(r, marked_keep, c, e);
    } else if (has_marker) {
        return fail(e, "invalid_state", CAT_CALLER, "Call Remote.recoverAbandonedCollection first.",
                    "collection epoch %lld was left unfinished", marked_epoch);
    } else {
        char name[80];
        rc = latest_epoch(r, &c->epoch, e);
        c->epoch++;
        snprintf(name, sizeof name, EPOCH_PREFIX "%020lld", (long long) c->epoch);
        snprintf(text, sizeof text, "%lld %lld", (long long) c->epoch, (long long) keep_last);
        if (!rc) rc = b_put(r, name, (const unsigned char *) text, strlen(text), e);
        if (!rc) rc = b_put(r, MARKER_KEY, (const unsigned char *) text, strlen(text), e);
        if (!rc) rc = sweep(r, keep_last, c, e);
    }
    if (!rc) rc = b_remove(r, MARKER_KEY, e);
    if (!rc) rc = b_cell(r, 1, c->after, &c->has_after, e);
    return rc;
}

int remote_collect(remote_t *r, int64_t keep_last, int recover, collection *c, mvx_err *e) {
    pthread_mutex_lock(&r->mu);
    int rc = r->closed ? fail_state(e, "the remote is closed") : collect_locked(r, keep_last, recover, c, e);
    pthread_mutex_unlock(&r->mu);
    return rc;
}

/* Slots: has-retained flag, retained revisions, maintenance pending, policy failures, closed. */
void remote_status(remote_t *r, int64_t out[5]) {
    memset(out, 0, 5 * sizeof(int64_t));
    pthread_mutex_lock(&r->mu);
    out[3] = r->policy_failures;
    out[4] = r->closed;
    if (!r->closed) {
        strlist keys;
        mvx_err e = {0};
        char *error = NULL;
        int present = 0;
        if (!b_list(r, REVISION_PREFIX, &keys, &e)) {
            out[0] = 1;
            out[1] = (int64_t) keys.count;
            strlist_free(&keys);
        }
        if (r->bucket->exists(r->bucket, MARKER_KEY, &present, &error) == 0) out[2] = present;
        free(error);
    }
    pthread_mutex_unlock(&r->mu);
}

/* ---- snapshots -------------------------------------------------------------------------- */

snap_t *snapshot_open(remote_t *r, const unsigned char revision[32], const char *engine,
                      mvx_err *e) {
    buf_t object = {0}, image = {0};
    rev_t rev = {0};
    sqlite3 *sql = NULL;
    char *file = NULL;
    pthread_mutex_lock(&r->mu);
    int rc = r->closed ? fail_state(e, "the remote is closed") : fetch(r, revision, &object, &rev, e);
    if (!rc) rc = image_from(&object, &rev, NULL, &image, e);
    pthread_mutex_unlock(&r->mu);
    if (!rc) rc = open_image(image.data, image.size, 1, &sql, &file, e);
    release(&object, &rev);
    free(image.data);
    if (rc) return NULL;
    snap_t *s = calloc(1, sizeof *s);
    s->sql = sql;
    s->file = file;
    s->engine = engine ? strdup(engine) : NULL;
    memcpy(s->revision, revision, 32);
    return s;
}

/* Closing deletes the snapshot's copy; it runs at most once. */
void snapshot_close(snap_t *s) {
    if (s->closed) return;
    s->closed = 1;
    sqlite3_close(s->sql);
    unlink(s->file);
    free(s->file);
    free(s->engine);
    s->file = s->engine = NULL;
}

/* ---- key rotation ----------------------------------------------------------------------- */

static int rotate_locked(remote_t *source, remote_t *target, const unsigned char *key,
                         const unsigned char *source_key, const unsigned char *from,
                         rotation *out, mvx_err *e) {
    unsigned char head[32], floor[32], cursor[32], previous[32];
    int has_head, has_floor, rc = 0;
    size_t n = 0;
    unsigned char (*chain)[32] = NULL;
    if (b_cells(source, head, &has_head, floor, &has_floor, e)) return -1;
    if (!has_head) return fail_state(e, "the source remote holds no revisions");
    const unsigned char *stop = from ? from : has_floor ? floor : NULL;
    /* The chain from the head back to stop, newest first. */
    memcpy(cursor, head, 32);
    for (;;) {
        buf_t object = {0};
        rev_t rev;
        chain = realloc(chain, (n + 1) * 32);
        memcpy(chain[n++], cursor, 32);
        if (stop && memcmp(cursor, stop, 32) == 0) break;
        if ((rc = fetch(source, cursor, &object, &rev, e))) break;
        int more = rev.has_parent;
        memcpy(cursor, rev.parent, 32);
        release(&object, &rev);
        if (!more) {
            if (stop)
                rc = fail(e, "history_retired", CAT_PERMANENT,
                          "Rotate from a revision the source still retains.",
                          "the revision to rotate from is not in the source chain");
            break;
        }
    }
    /* Oldest first, each sealed under the new key with its parent remapped. */
    for (size_t i = n; !rc && i-- > 0;) {
        buf_t object = {0}, image = {0};
        rev_t rev;
        unsigned char id[32];
        rc = fetch(source, chain[i], &object, &rev, e);
        if (!rc) rc = image_from(&object, &rev, source_key, &image, e);
        if (!rc) rc = publish(target, i == n - 1 ? NULL : previous, &rev.ids, image.data, image.size, key, id, e);
        if (!rc) {
            memcpy(previous, id, 32);
            if (i == n - 1) memcpy(out->revisions[2], id, 32);
            out->copied++;
        }
        release(&object, &rev);
        free(image.data);
    }
    if (!rc) {
        unsigned char current[32], target_floor[32];
        int has_current, has_target_floor, swapped = 0;
        out->has[0] = out->has[1] = out->has[2] = out->has[3] = 1;
        memcpy(out->revisions[0], chain[n - 1], 32);
        memcpy(out->revisions[1], head, 32);
        memcpy(out->revisions[3], previous, 32);
        rc = b_cells(target, current, &has_current, target_floor, &has_target_floor, e);
        if (!rc) rc = b_swap(target, 0, has_current ? current : NULL, previous, &swapped, e);
        out->published = !rc && swapped;
        if (out->published)
            rc = b_swap(target, 1, has_target_floor ? target_floor : NULL, out->revisions[2], &swapped, e);
    }
    free(chain);
    return rc;
}

int reencrypt(remote_t *source, remote_t *target, const unsigned char *key,
              const unsigned char *source_key, const unsigned char *from, rotation *out,
              mvx_err *e) {
    memset(out, 0, sizeof *out);
    remote_t *first = source < target ? source : target, *second = first == source ? target : source;
    pthread_mutex_lock(&first->mu);
    pthread_mutex_lock(&second->mu);
    int rc = source->closed || target->closed ? fail_state(e, "the remote is closed")
             : rotate_locked(source, target, key, source_key, from, out, e);
    pthread_mutex_unlock(&second->mu);
    pthread_mutex_unlock(&first->mu);
    return rc;
}
