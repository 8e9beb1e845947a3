/*
 * Stand-in for the packaged storage library (libpotluckdb_storage.so) with the s3, gcs and azure
 * providers. No cloud service can be reached here, so each provider stores objects on this
 * machine: the document's endpoint (endpoint, or endpoint_url for azure) must be a file: URL
 * naming a directory, and the data goes under that directory, the bucket (or account and
 * container) and the namespace, through the directory adapter shared with the core stand-in.
 */
#define _GNU_SOURCE
#include "bucket.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct {
    const char *p, *end;
} cursor;

static void spaces(cursor *c) {
    while (c->p < c->end && strchr(" \t\r\n", *c->p)) c->p++;
}

/* Reads a JSON string at the cursor; returns a malloc'd copy, or NULL when malformed. */
static char *string(cursor *c) {
    if (c->p >= c->end || *c->p != '"') return NULL;
    size_t cap = (size_t) (c->end - c->p) + 1, n = 0;
    char *out = malloc(cap);
    for (c->p++; c->p < c->end && *c->p != '"'; c->p++) {
        char ch = *c->p;
        if (ch == '\\' && ++c->p < c->end) {
            ch = *c->p;
            if (ch == 'n') ch = '\n';
            else if (ch == 't') ch = '\t';
            else if (ch == 'r') ch = '\r';
            else if (ch == 'b') ch = '\b';
            else if (ch == 'f') ch = '\f';
            else if (ch == 'u' && c->end - c->p > 4) {
                unsigned int code = 0;
                sscanf(c->p + 1, "%4x", &code);
                c->p += 4;
                ch = (char) code;
            }
        }
        out[n++] = ch;
    }
    if (c->p >= c->end) {
        free(out);
        return NULL;
    }
    c->p++;
    out[n] = 0;
    return out;
}

/* Skips one JSON value of any kind. */
static int skip(cursor *c) {
    spaces(c);
    if (c->p >= c->end) return -1;
    if (*c->p == '"') {
        char *s = string(c);
        free(s);
        return s ? 0 : -1;
    }
    if (*c->p == '{' || *c->p == '[') {
        int depth = 0;
        do {
            if (*c->p == '"') {
                char *s = string(c);
                if (!s) return -1;
                free(s);
                continue;
            }
            if (*c->p == '{' || *c->p == '[') depth++;
            if (*c->p == '}' || *c->p == ']') depth--;
            c->p++;
        } while (depth > 0 && c->p < c->end);
        return depth == 0 ? 0 : -1;
    }
    while (c->p < c->end && !strchr(",}] \t\r\n", *c->p)) c->p++;
    return 0;
}

/* The top-level string field of a JSON object, or NULL. */
static char *field(const char *document, size_t size, const char *name) {
    cursor c = {document, document + size};
    spaces(&c);
    if (c.p >= c.end || *c.p != '{') return NULL;
    c.p++;
    for (;;) {
        spaces(&c);
        char *key = string(&c);
        if (!key) return NULL;
        spaces(&c);
        if (c.p >= c.end || *c.p != ':') {
            free(key);
            return NULL;
        }
        c.p++;
        spaces(&c);
        int wanted = strcmp(key, name) == 0;
        free(key);
        if (wanted && c.p < c.end && *c.p == '"') return string(&c);
        if (skip(&c)) return NULL;
        spaces(&c);
        if (c.p >= c.end || *c.p != ',') return NULL;
        c.p++;
    }
}

static mvx_bucket *refuse(char **error, const char *format, const char *value) {
    if (asprintf(error, format, value ? value : "") < 0) *error = NULL;
    return NULL;
}

/* The directory a file: URL names, with %XX escapes decoded; NULL when it names another host. */
static char *local_path(const char *url) {
    if (strncmp(url, "//", 2) == 0) {
        const char *host = url + 2;
        url = strchrnul(host, '/');
        size_t n = (size_t) (url - host);
        if (n && !(n == 9 && strncasecmp(host, "localhost", 9) == 0)) return NULL;
    }
    char *path = malloc(strlen(url) + 1), *out = path;
    for (; *url; url++) {
        if (url[0] == '%' && isxdigit((unsigned char) url[1]) && isxdigit((unsigned char) url[2])) {
            char hex[3] = {url[1], url[2], 0};
            *out++ = (char) strtol(hex, NULL, 16);
            url += 2;
        } else {
            *out++ = *url;
        }
    }
    *out = 0;
    return path;
}

static mvx_bucket *create(const char *provider, const char *document, size_t size,
                          const char *endpoint_field, const char *const *names, char **error) {
    char *endpoint = field(document, size, endpoint_field);
    char *parts[3] = {NULL, NULL, NULL};
    mvx_bucket *bucket = NULL;
    char *path = NULL;
    if (!endpoint || strncmp(endpoint, "file:", 5) != 0) {
        refuse(error, "this storage library reaches no cloud service: set the endpoint to a file: "
               "URL naming a local directory (got \"%s\")", endpoint);
    } else if (!(path = local_path(endpoint + 5))) {
        refuse(error, "a file: endpoint names a directory on this machine, not on another host "
               "(got \"%s\")", endpoint);
    } else {
        int complete = 1;
        for (int i = 0; names[i]; i++) {
            parts[i] = field(document, size, names[i]);
            if (!parts[i] || !*parts[i]) complete = 0;
            char *longer;
            if (complete && asprintf(&longer, "%s/%s", path, parts[i]) > 0) {
                free(path);
                path = longer;
            }
        }
        if (complete) bucket = mvx_directory_bucket(path, error);
        else refuse(error, "the %s document lacks a required name", provider);
        free(path);
    }
    for (int i = 0; i < 3; i++) free(parts[i]);
    free(endpoint);
    return bucket;
}

mvx_bucket *mividex_storage_s3_create_v1(const char *document, size_t size, char **error) {
    static const char *const names[] = {"bucket", "namespace", NULL};
    return create("s3", document, size, "endpoint", names, error);
}

mvx_bucket *mividex_storage_gcs_create_v1(const char *document, size_t size, char **error) {
    static const char *const names[] = {"bucket", "namespace", NULL};
    return create("gcs", document, size, "endpoint", names, error);
}

mvx_bucket *mividex_storage_azure_create_v1(const char *document, size_t size, char **error) {
    static const char *const names[] = {"account", "container", "namespace", NULL};
    return create("azure", document, size, "endpoint_url", names, error);
}
