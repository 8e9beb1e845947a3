/*
 * Stand-in: the bucket adapter ABI of the mividex native core, as the stand-ins under stubs/
 * define it. Three things make an adapter: the directory remote (dirstore.c), the Java bridge
 * over a BucketStorage (bridge.c) and the storage library's provider entry points (storage.c).
 *
 * Every function returns 0 on success or one of BucketBridge's seam codes, with a malloc'd
 * message in *error. Buffers handed back are malloc'd and freed by the caller. An absent object
 * or cell comes back as success with a NULL buffer; a NULL expected value in a swap means the
 * cell must be absent.
 */
#ifndef MIVIDEX_BUCKET_H
#define MIVIDEX_BUCKET_H

#include <stddef.h>

typedef struct mvx_bucket mvx_bucket;

struct mvx_bucket {
    void *state;
    int (*get)(mvx_bucket *b, const char *key, unsigned char **data, size_t *size, char **error);
    int (*put)(mvx_bucket *b, const char *key, const unsigned char *data, size_t size,
               char **error);
    int (*exists)(mvx_bucket *b, const char *key, int *present, char **error);
    int (*list)(mvx_bucket *b, const char *prefix, char ***keys, size_t *count, char **error);
    int (*remove)(mvx_bucket *b, const char *key, char **error);
    int (*head_get)(mvx_bucket *b, unsigned char **data, size_t *size, char **error);
    int (*head_swap)(mvx_bucket *b, const unsigned char *expected, size_t expected_size,
                     const unsigned char *desired, size_t desired_size, int *swapped,
                     char **error);
    int (*floor_get)(mvx_bucket *b, unsigned char **data, size_t *size, char **error);
    int (*floor_swap)(mvx_bucket *b, const unsigned char *expected, size_t expected_size,
                      const unsigned char *desired, size_t desired_size, int *swapped,
                      char **error);
    /* Optional: NULL when the adapter cannot read both cells in one call. */
    int (*cell_pair_get)(mvx_bucket *b, unsigned char **head, size_t *head_size,
                         unsigned char **floor, size_t *floor_size, char **error);
    void (*destroy)(mvx_bucket *b);
};

/* Seam codes this ABI uses by name; the full table is in BucketBridge. */
#define MVX_MISSING 2
#define MVX_STORAGE_UNAVAILABLE 4

/* A directory adapter: objects as files under dir/objects, cells as files under dir/cells. */
mvx_bucket *mvx_directory_bucket(const char *dir, char **error);

/* The signature of each storage-library provider entry point. */
typedef mvx_bucket *(*mvx_storage_create_fn)(const char *document, size_t size, char **error);

#endif
