/*
 * Stand-in: the directory bucket adapter, compiled into both the core stand-in
 * (Remote.fromDirectory) and the storage library stand-in (file: endpoints). Objects are files
 * under dir/objects/<key>; the head and floor cells are dir/cells/head and dir/cells/floor,
 * swapped under a file lock by compare-then-rename.
 */
#define _GNU_SOURCE
#include "bucket.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    mvx_bucket base;
    char *root;
} dir_bucket;

static int io_failure(char **error, const char *what, const char *path) {
    if (asprintf(error, "directory storage failed to %s %s: %s", what, path, strerror(errno)) < 0)
        *error = NULL;
    return MVX_STORAGE_UNAVAILABLE;
}

static char *join(const char *a, const char *b, const char *c) {
    char *out;
    if (asprintf(&out, "%s/%s/%s", a, b, c) < 0) return NULL;
    return out;
}

/* Creates every directory above path (not path itself). */
static int make_parents(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        int failed = mkdir(path, 0777) != 0 && errno != EEXIST;
        *p = '/';
        if (failed) return -1;
    }
    return 0;
}

static int read_file(const char *path, unsigned char **data, size_t *size, char **error) {
    *data = NULL;
    *size = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return errno == ENOENT ? 0 : io_failure(error, "open", path);
    size_t cap = 4096, len = 0;
    unsigned char *buf = malloc(cap);
    size_t n;
    while ((n = fread(buf + len, 1, cap - len, f)) > 0) {
        len += n;
        if (len == cap) buf = realloc(buf, cap *= 2);
    }
    int failed = ferror(f);
    fclose(f);
    if (failed) {
        free(buf);
        return io_failure(error, "read", path);
    }
    *data = buf;
    *size = len;
    return 0;
}

/* Writes beside the target, then renames over it, so readers see whole files only. */
static int write_file(char *path, const unsigned char *data, size_t size, char **error) {
    if (make_parents(path) != 0) return io_failure(error, "create the folder of", path);
    static long counter;
    char *temporary;
    if (asprintf(&temporary, "%s.%d-%ld.partial", path, (int) getpid(),
                 __atomic_add_fetch(&counter, 1, __ATOMIC_RELAXED)) < 0)
        return io_failure(error, "name", path);
    FILE *f = fopen(temporary, "wb");
    int ok = f && fwrite(data, 1, size, f) == size;
    if (f && fclose(f) != 0) ok = 0;
    if (!ok || rename(temporary, path) != 0) {
        int rc = io_failure(error, "write", path);
        unlink(temporary);
        free(temporary);
        return rc;
    }
    free(temporary);
    return 0;
}

static int dir_get(mvx_bucket *b, const char *key, unsigned char **data, size_t *size,
                   char **error) {
    char *path = join(((dir_bucket *) b)->root, "objects", key);
    int rc = read_file(path, data, size, error);
    free(path);
    return rc;
}

static int dir_put(mvx_bucket *b, const char *key, const unsigned char *data, size_t size,
                   char **error) {
    char *path = join(((dir_bucket *) b)->root, "objects", key);
    int rc = write_file(path, data, size, error);
    free(path);
    return rc;
}

static int dir_exists(mvx_bucket *b, const char *key, int *present, char **error) {
    char *path = join(((dir_bucket *) b)->root, "objects", key);
    struct stat st;
    int rc = 0;
    *present = stat(path, &st) == 0;
    if (!*present && errno != ENOENT) rc = io_failure(error, "inspect", path);
    free(path);
    return rc;
}

static int dir_remove(mvx_bucket *b, const char *key, char **error) {
    char *path = join(((dir_bucket *) b)->root, "objects", key);
    int rc = unlink(path) != 0 && errno != ENOENT ? io_failure(error, "delete", path) : 0;
    free(path);
    return rc;
}

typedef struct {
    char **keys;
    size_t count, cap;
} key_list;

static int walk(const char *folder, const char *relative, const char *prefix, key_list *out,
                char **error) {
    DIR *d = opendir(folder);
    if (!d) return errno == ENOENT ? 0 : io_failure(error, "list", folder);
    struct dirent *entry;
    int rc = 0;
    while (rc == 0 && (entry = readdir(d)) != NULL) {
        const char *name = entry->d_name;
        size_t length = strlen(name);
        if (name[0] == '.' || (length > 8 && strcmp(name + length - 8, ".partial") == 0))
            continue;
        char *path, *key;
        if (asprintf(&path, "%s/%s", folder, name) < 0) continue;
        if (asprintf(&key, "%s%s%s", relative, *relative ? "/" : "", name) < 0) key = NULL;
        struct stat st;
        if (key && stat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) {
                rc = walk(path, key, prefix, out, error);
            } else if (strncmp(key, prefix, strlen(prefix)) == 0) {
                if (out->count == out->cap)
                    out->keys = realloc(out->keys, (out->cap = out->cap * 2 + 8) * sizeof(char *));
                out->keys[out->count++] = key;
                key = NULL;
            }
        }
        free(key);
        free(path);
    }
    closedir(d);
    return rc;
}

static int compare_keys(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static int dir_list(mvx_bucket *b, const char *prefix, char ***keys, size_t *count,
                    char **error) {
    char *folder;
    if (asprintf(&folder, "%s/objects", ((dir_bucket *) b)->root) < 0)
        return io_failure(error, "list", prefix);
    key_list out = {0};
    int rc = walk(folder, "", prefix, &out, error);
    free(folder);
    if (rc != 0) {
        for (size_t i = 0; i < out.count; i++) free(out.keys[i]);
        free(out.keys);
        return rc;
    }
    if (out.count) qsort(out.keys, out.count, sizeof(char *), compare_keys);
    *keys = out.keys;
    *count = out.count;
    return 0;
}

static int cell_get(mvx_bucket *b, const char *cell, unsigned char **data, size_t *size,
                    char **error) {
    char *path = join(((dir_bucket *) b)->root, "cells", cell);
    int rc = read_file(path, data, size, error);
    free(path);
    return rc;
}

static int cell_swap(mvx_bucket *b, const char *cell, const unsigned char *expected,
                     size_t expected_size, const unsigned char *desired, size_t desired_size,
                     int *swapped, char **error) {
    dir_bucket *d = (dir_bucket *) b;
    char *lock_path = join(d->root, "cells", "lock");
    char *path = join(d->root, "cells", cell);
    int rc = 0;
    *swapped = 0;
    int fd = make_parents(lock_path) == 0 ? open(lock_path, O_RDWR | O_CREAT, 0666) : -1;
    if (fd < 0 || flock(fd, LOCK_EX) != 0) {
        rc = io_failure(error, "lock", lock_path);
    } else {
        unsigned char *current;
        size_t current_size;
        rc = read_file(path, &current, &current_size, error);
        if (rc == 0) {
            int matches = expected == NULL
                ? current == NULL
                : current != NULL && current_size == expected_size
                    && memcmp(current, expected, expected_size) == 0;
            if (matches) {
                rc = write_file(path, desired, desired_size, error);
                *swapped = rc == 0;
            }
            free(current);
        }
        flock(fd, LOCK_UN);
    }
    if (fd >= 0) close(fd);
    free(lock_path);
    free(path);
    return rc;
}

static int dir_head_get(mvx_bucket *b, unsigned char **data, size_t *size, char **error) {
    return cell_get(b, "head", data, size, error);
}

static int dir_floor_get(mvx_bucket *b, unsigned char **data, size_t *size, char **error) {
    return cell_get(b, "floor", data, size, error);
}

static int dir_head_swap(mvx_bucket *b, const unsigned char *expected, size_t expected_size,
                         const unsigned char *desired, size_t desired_size, int *swapped,
                         char **error) {
    return cell_swap(b, "head", expected, expected_size, desired, desired_size, swapped, error);
}

static int dir_floor_swap(mvx_bucket *b, const unsigned char *expected, size_t expected_size,
                          const unsigned char *desired, size_t desired_size, int *swapped,
                          char **error) {
    return cell_swap(b, "floor", expected, expected_size, desired, desired_size, swapped, error);
}

static void dir_destroy(mvx_bucket *b) {
    free(((dir_bucket *) b)->root);
    free(b);
}

mvx_bucket *mvx_directory_bucket(const char *dir, char **error) {
    char *marker = join(dir, "cells", "lock");
    int created = marker && make_parents(marker) == 0;
    free(marker);
    if (!created) {
        io_failure(error, "create", dir);
        return NULL;
    }
    dir_bucket *d = calloc(1, sizeof *d);
    d->root = strdup(dir);
    d->base.state = d;
    d->base.get = dir_get;
    d->base.put = dir_put;
    d->base.exists = dir_exists;
    d->base.list = dir_list;
    d->base.remove = dir_remove;
    d->base.head_get = dir_head_get;
    d->base.head_swap = dir_head_swap;
    d->base.floor_get = dir_floor_get;
    d->base.floor_swap = dir_floor_swap;
    d->base.destroy = dir_destroy;
    return &d->base;
}
