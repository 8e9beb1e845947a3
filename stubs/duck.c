/*
 * Stand-in for the native mividex core (libmividex.so): analytical queries. The DuckDB library
 * at the path set with OpenOptions.Builder.analyticalEngine is loaded with dlopen and used
 * through DuckDB's C API; each query runs on an in-memory DuckDB holding copies of the user's
 * SQLite tables.
 */
#define _GNU_SOURCE
#include "core.h"

#include <ctype.h>
#include <dlfcn.h>
#include <stdbool.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* The parts of DuckDB's C API this file uses. */
typedef uint64_t idx_t;
typedef struct {
    idx_t column_count, row_count, rows_changed;
    void *columns;
    char *error_message;
    void *internal_data;
} duck_result;
typedef struct {
    void *data;
    idx_t size;
} duck_blob;
enum { DUCK_BOOLEAN = 1, DUCK_UBIGINT = 9, DUCK_FLOAT = 10, DUCK_DOUBLE = 11, DUCK_HUGEINT = 16,
       DUCK_VARCHAR = 17, DUCK_BLOB = 18, DUCK_DECIMAL = 19, DUCK_UHUGEINT = 32 };

typedef struct duck_api {
    struct duck_api *next;
    char *path;
    int (*open)(const char *, void **);
    void (*close)(void **);
    int (*connect)(void *, void **);
    void (*disconnect)(void **);
    int (*query)(void *, const char *, duck_result *);
    void (*destroy_result)(duck_result *);
    int (*prepare)(void *, const char *, void **);
    void (*destroy_prepare)(void **);
    const char *(*prepare_error)(void *);
    int (*bind_null)(void *, idx_t);
    int (*bind_int64)(void *, idx_t, int64_t);
    int (*bind_double)(void *, idx_t, double);
    int (*bind_varchar_length)(void *, idx_t, const char *, idx_t);
    int (*bind_blob)(void *, idx_t, const void *, idx_t);
    int (*bind_parameter_index)(void *, idx_t *, const char *);
    int (*execute_prepared)(void *, duck_result *);
    const char *(*result_error)(duck_result *);
    idx_t (*column_count)(duck_result *);
    idx_t (*row_count)(duck_result *);
    const char *(*column_name)(duck_result *, idx_t);
    int (*column_type)(duck_result *, idx_t);
    bool (*value_is_null)(duck_result *, idx_t, idx_t);
    int64_t (*value_int64)(duck_result *, idx_t, idx_t);
    double (*value_double)(duck_result *, idx_t, idx_t);
    char *(*value_varchar)(duck_result *, idx_t, idx_t);
    duck_blob (*value_blob)(duck_result *, idx_t, idx_t);
    void (*free)(void *);
} duck_api;

static duck_api *loaded;
static pthread_mutex_t loading = PTHREAD_MUTEX_INITIALIZER;

static int unavailable(mvx_err *e, const char *message) {
    /* MiviDexException supplies the action text for this code. */
    return fail(e, "analytical_engine_unavailable", CAT_PERMANENT, "", "%s", message);
}

static duck_api *load(const char *path, mvx_err *e) {
    pthread_mutex_lock(&loading);
    duck_api *api = loaded;
    while (api && strcmp(api->path, path) != 0) api = api->next;
    void *library = api ? NULL : dlopen(path, RTLD_NOW | RTLD_LOCAL);
    if (!api && library) {
        api = calloc(1, sizeof *api);
        void **slots = (void **) &api->open;
        static const char *const names[] = {
            "duckdb_open", "duckdb_close", "duckdb_connect", "duckdb_disconnect", "duckdb_query",
            "duckdb_destroy_result", "duckdb_prepare", "duckdb_destroy_prepare",
            "duckdb_prepare_error", "duckdb_bind_null", "duckdb_bind_int64", "duckdb_bind_double",
            "duckdb_bind_varchar_length", "duckdb_bind_blob", "duckdb_bind_parameter_index",
            "duckdb_execute_prepared", "duckdb_result_error", "duckdb_column_count",
            "duckdb_row_count", "duckdb_column_name", "duckdb_column_type", "duckdb_value_is_null",
            "duckdb_value_int64", "duckdb_value_double", "duckdb_value_varchar",
            "duckdb_value_blob", "duckdb_free"};
        int complete = 1;
        for (size_t i = 0; i < sizeof names / sizeof *names; i++)
            complete &= (slots[i] = dlsym(library, names[i])) != NULL;
        if (complete) {
            api->path = strdup(path);
            api->next = loaded;
            loaded = api;
        } else {
            free(api);
            api = NULL;
        }
    }
    pthread_mutex_unlock(&loading);
    if (!api) {
        char message[700];
        snprintf(message, sizeof message, "the analytical engine at %s did not load%s%s", path,
                 library ? ": it lacks DuckDB's C API" : ": ", library ? "" : dlerror());
        unavailable(e, message);
    }
    return api;
}

static int engine_error(mvx_err *e, const char *message) {
    return fail(e, "execution_engine_error", CAT_PERMANENT, "Correct the query and retry.", "%s",
                message ? message : "the analytical engine failed");
}

/* Executes a prepared statement and drops its result. */
static int run_prepared(duck_api *d, void *st, mvx_err *e) {
    duck_result result;
    int rc = d->execute_prepared(st, &result);
    if (rc) engine_error(e, d->result_error(&result));
    d->destroy_result(&result);
    return rc ? -1 : 0;
}

/* The DuckDB type for a SQLite declared type, by SQLite's affinity rules. */
static const char *column_type(const char *declared) {
    char upper[256] = {0};
    for (size_t i = 0; declared && declared[i] && i < sizeof upper - 1; i++)
        upper[i] = (char) toupper((unsigned char) declared[i]);
    if (strstr(upper, "INT") || strstr(upper, "BOOL")) return "BIGINT";
    if (strstr(upper, "CHAR") || strstr(upper, "CLOB") || strstr(upper, "TEXT") || !*upper) return "VARCHAR";
    if (strstr(upper, "BLOB")) return "BLOB";
    return "DOUBLE";
}

static void quote(buf_t *out, const char *name) {
    buf_add(out, "\"", 1);
    for (; *name; name++) buf_add(out, *name == '"' ? "\"\"" : name, *name == '"' ? 2 : 1);
    buf_add(out, "\"", 1);
}

/*
 * The DuckDB type for the values a column holds: integers BIGINT, numbers DOUBLE, blobs BLOB,
 * anything else VARCHAR. A column that holds no value takes its declared type's.
 */
static const char *held_type(sqlite3 *source, const char *table, const char *column,
                             const char *declared) {
    static const char *const kinds[] = {"integer", "real", "text", "blob"};
    buf_t probe = {0};
    int held = 0;
    buf_add(&probe, "SELECT DISTINCT typeof(", 23);
    quote(&probe, column);
    buf_add(&probe, ") FROM ", 7);
    quote(&probe, table);
    buf_add(&probe, "", 1);
    sqlite3_stmt *st = prepare_bound(source, (const char *) probe.data, "");
    while (st && sqlite3_step(st) == SQLITE_ROW)
        for (int i = 0; i < 4; i++)
            if (strcmp((const char *) sqlite3_column_text(st, 0), kinds[i]) == 0) held |= 1 << i;
    sqlite3_finalize(st);
    free(probe.data);
    if (!held) return column_type(declared);
    return held == 1 ? "BIGINT" : held <= 3 ? "DOUBLE" : held == 8 ? "BLOB" : "VARCHAR";
}

/* Copies one SQLite table, with its rows, into the DuckDB connection. */
static int copy_table(duck_api *d, void *connection, sqlite3 *source, const char *table, mvx_err *e) {
    buf_t create = {0}, insert = {0}, select = {0};
    int columns = 0, rc = 0;
    buf_add(&create, "CREATE TABLE ", 13);
    quote(&create, table);
    buf_add(&create, " (", 2);
    sqlite3_stmt *info = prepare_bound(source, "SELECT name, type FROM pragma_table_info(?)", "t", table);
    while (info && sqlite3_step(info) == SQLITE_ROW) {
        const char *type = held_type(source, table, (const char *) sqlite3_column_text(info, 0),
                                     (const char *) sqlite3_column_text(info, 1));
        if (columns++) buf_add(&create, ", ", 2);
        quote(&create, (const char *) sqlite3_column_text(info, 0));
        buf_add(&create, " ", 1);
        buf_add(&create, type, strlen(type));
    }
    sqlite3_finalize(info);
    buf_add(&create, ")", 2);
    buf_add(&insert, "INSERT INTO ", 12);
    quote(&insert, table);
    buf_add(&insert, " VALUES (", 9);
    for (int i = 0; i < columns; i++) buf_add(&insert, i ? ", ?" : "?", i ? 3 : 1);
    buf_add(&insert, ")", 2);
    buf_add(&select, "SELECT * FROM ", 14);
    quote(&select, table);
    buf_add(&select, "", 1);
    duck_result result;
    if (d->query(connection, (const char *) create.data, &result)) rc = engine_error(e, d->result_error(&result));
    d->destroy_result(&result);
    void *st = NULL;
    sqlite3_stmt *rows = NULL;
    if (!rc && d->prepare(connection, (const char *) insert.data, &st)) rc = engine_error(e, d->prepare_error(st));
    if (!rc && sqlite3_prepare_v2(source, (const char *) select.data, -1, &rows, NULL) != SQLITE_OK)
        rc = fail_sqlite(e, source);
    while (!rc && sqlite3_step(rows) == SQLITE_ROW) {
        for (int i = 0; i < columns; i++) {
            idx_t at = (idx_t) i + 1;
            switch (sqlite3_column_type(rows, i)) {
            case SQLITE_INTEGER: d->bind_int64(st, at, sqlite3_column_int64(rows, i)); break;
            case SQLITE_FLOAT: d->bind_double(st, at, sqlite3_column_double(rows, i)); break;
            case SQLITE_TEXT: {
                const char *text = (const char *) sqlite3_column_text(rows, i);
                d->bind_varchar_length(st, at, text, (idx_t) sqlite3_column_bytes(rows, i));
                break;
            }
            case SQLITE_BLOB: {
                const void *blob = sqlite3_column_blob(rows, i);
                d->bind_blob(st, at, blob ? blob : "", (idx_t) sqlite3_column_bytes(rows, i));
                break;
            }
            default: d->bind_null(st, at);
            }
        }
        rc = run_prepared(d, st, e);
    }
    sqlite3_finalize(rows);
    d->destroy_prepare(&st);
    free(create.data);
    free(insert.data);
    free(select.data);
    return rc;
}

static int bind_all(duck_api *d, void *st, const binds_t *b, mvx_err *e) {
    for (int i = 0; i < b->count; i++) {
        idx_t at = (idx_t) i + 1;
        if (b->kind == 2) {
            const char *name = b->names[i] ? b->names[i] : "";
            if (strchr(":@$", name[0]) && name[0]) name++;
            if (d->bind_parameter_index(st, &at, name))
                return fail(e, "invalid_argument", CAT_CALLER, "Name a parameter the SQL holds.",
                            "the SQL has no parameter named %s", name);
        }
        int rc, kind = b->kinds[i];
        if (kind == VALUE_BOOLEAN || kind == VALUE_INTEGER) rc = d->bind_int64(st, at, b->longs[i]);
        else if (kind == VALUE_FLOAT) rc = d->bind_double(st, at, b->doubles[i]);
        else if (kind == VALUE_TEXT)
            rc = d->bind_varchar_length(st, at, (const char *) b->bytes[i], (idx_t) b->sizes[i]);
        else if (kind == VALUE_BLOB) rc = d->bind_blob(st, at, b->bytes[i] ? (const void *) b->bytes[i] : "", (idx_t) b->sizes[i]);
        else rc = d->bind_null(st, at);
        if (rc)
            return fail(e, "invalid_argument", CAT_CALLER, "Pass one value per SQL parameter.",
                        "binding %d has no SQL parameter", i + 1);
    }
    return 0;
}

static cell_t duck_cell(duck_api *d, duck_result *result, idx_t column, idx_t row) {
    cell_t c = {VALUE_NULL, 0, 0, NULL, 0};
    if (d->value_is_null(result, column, row)) return c;
    int type = d->column_type(result, column);
    if ((type >= DUCK_BOOLEAN && type <= DUCK_UBIGINT) || type == DUCK_HUGEINT || type == DUCK_UHUGEINT) {
        c.kind = VALUE_INTEGER;
        c.i = d->value_int64(result, column, row);
    } else if (type == DUCK_FLOAT || type == DUCK_DOUBLE || type == DUCK_DECIMAL) {
        c.kind = VALUE_FLOAT;
        c.d = d->value_double(result, column, row);
    } else if (type == DUCK_BLOB) {
        duck_blob blob = d->value_blob(result, column, row);
        c.kind = VALUE_BLOB;
        c.n = (size_t) blob.size;
        c.p = malloc(c.n + 1);
        if (c.n) memcpy(c.p, blob.data, c.n);
        d->free(blob.data);
    } else {
        char *text = d->value_varchar(result, column, row);
        c.kind = VALUE_TEXT;
        c.n = text ? strlen(text) : 0;
        c.p = text ? strdup(text) : calloc(1, 1);
        d->free(text);
    }
    return c;
}

int duck_query(const char *library, sqlite3 *source, const char *sql, const binds_t *b,
               uint64_t max_rows, rows_t *rows, mvx_err *e) {
    if (!rows) return fail_argument(e, "the analytical engine runs queries only");
    if (!library) return unavailable(e, "no analytical engine library is set");
    duck_api *d = load(library, e);
    if (!d) return -1;
    void *database = NULL, *connection = NULL, *st = NULL;
    if (d->open(NULL, &database) || d->connect(database, &connection)) {
        d->close(&database);
        return unavailable(e, "the analytical engine did not start");
    }
    duck_result result;
    int rc = 0;
    sqlite3_stmt *tables = prepare_bound(
        source, "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", "");
    while (!rc && tables && sqlite3_step(tables) == SQLITE_ROW)
        rc = copy_table(d, connection, source, (const char *) sqlite3_column_text(tables, 0), e);
    sqlite3_finalize(tables);
    if (!rc && d->prepare(connection, sql, &st)) rc = engine_error(e, d->prepare_error(st));
    if (!rc) rc = bind_all(d, st, b, e);
    if (!rc && d->execute_prepared(st, &result)) {
        rc = engine_error(e, d->result_error(&result));
        d->destroy_result(&result);
    } else if (!rc) {
        idx_t columns = d->column_count(&result), count = d->row_count(&result);
        if (max_rows && count > max_rows)
            rc = fail(e, "result_too_large", CAT_CALLER,
                      "Narrow the query or raise ConnectionOptions.maximumRows.",
                      "the query returned more than %llu rows", (unsigned long long) max_rows);
        rows->ncols = (int) columns;
        rows->names = calloc(columns + 1, sizeof(char *));
        for (idx_t i = 0; i < columns; i++) rows->names[i] = strdup(d->column_name(&result, i));
        for (idx_t row = 0; !rc && row < count; row++)
            for (idx_t i = 0; i < columns; i++) rows_add(rows, duck_cell(d, &result, i, row));
        d->destroy_result(&result);
    }
    d->destroy_prepare(&st);
    d->disconnect(&connection);
    d->close(&database);
    return rc;
}
