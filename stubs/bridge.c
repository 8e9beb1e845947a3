/*
 * Stand-in for the native mividex core (libmividex.so): the bucket adapter that calls a
 * caller's Java BucketStorage. Results and failures pass through BucketBridge's helpers, and
 * bucket_callback_active is set while Java code runs, so Native.bucketCallbackActive() is true
 * inside the callbacks.
 */
#define _GNU_SOURCE
#include "core.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
    mvx_bucket base;
    jobject storage;
} bridge_t;

static jclass class_bridge;
static jmethodID m_get, m_put, m_exists, m_list, m_delete, m_head_get, m_head_swap, m_floor_get,
    m_floor_swap, m_cell_pair, m_failure_code, m_failure_message, m_list_bytes, m_pair_head,
    m_pair_floor;

int bridge_init(JNIEnv *env) {
    jclass storage = (*env)->FindClass(env, "dev/mividex/BucketStorage");
    jclass bridge = (*env)->FindClass(env, "dev/mividex/BucketBridge");
    if (!storage || !bridge) return -1;
    class_bridge = (*env)->NewGlobalRef(env, bridge);
    m_get = (*env)->GetMethodID(env, storage, "get", "(Ljava/lang/String;)[B");
    m_put = (*env)->GetMethodID(env, storage, "put", "(Ljava/lang/String;[B)V");
    m_exists = (*env)->GetMethodID(env, storage, "exists", "(Ljava/lang/String;)Z");
    m_list = (*env)->GetMethodID(env, storage, "list", "(Ljava/lang/String;)Ljava/util/List;");
    m_delete = (*env)->GetMethodID(env, storage, "delete", "(Ljava/lang/String;)V");
    m_head_get = (*env)->GetMethodID(env, storage, "headGet", "()[B");
    m_head_swap = (*env)->GetMethodID(env, storage, "headSwap", "([B[B)Z");
    m_floor_get = (*env)->GetMethodID(env, storage, "floorGet", "()[B");
    m_floor_swap = (*env)->GetMethodID(env, storage, "floorSwap", "([B[B)Z");
    m_cell_pair = (*env)->GetMethodID(env, storage, "cellPairGet", "()Ldev/mividex/CellPair;");
    m_failure_code = (*env)->GetStaticMethodID(env, bridge, "failureCode", "(Ljava/lang/Throwable;)I");
    m_failure_message = (*env)->GetStaticMethodID(env, bridge, "failureMessage", "(Ljava/lang/Throwable;)[B");
    m_list_bytes = (*env)->GetStaticMethodID(env, bridge, "listBytes", "(Ljava/util/List;)[[B");
    m_pair_head = (*env)->GetStaticMethodID(env, bridge, "pairHead", "(Ldev/mividex/CellPair;)[B");
    m_pair_floor = (*env)->GetStaticMethodID(env, bridge, "pairFloor", "(Ldev/mividex/CellPair;)[B");
    (*env)->DeleteLocalRef(env, storage);
    (*env)->DeleteLocalRef(env, bridge);
    return m_get && m_put && m_exists && m_list && m_delete && m_head_get && m_head_swap
        && m_floor_get && m_floor_swap && m_cell_pair && m_failure_code && m_failure_message
        && m_list_bytes && m_pair_head && m_pair_floor ? 0 : -1;
}

/* Each callback runs in its own local frame with the callback flag set. */
static JNIEnv *enter(int *saved) {
    JNIEnv *env = jni_env();
    (*env)->PushLocalFrame(env, 32);
    *saved = bucket_callback_active;
    bucket_callback_active = 1;
    return env;
}

static int leave(JNIEnv *env, int saved, int rc) {
    bucket_callback_active = saved;
    (*env)->PopLocalFrame(env, NULL);
    return rc;
}

/* The seam code of a pending Java exception, with its message; 0 when none is pending. */
static int caught(JNIEnv *env, char **error) {
    jthrowable failure = (*env)->ExceptionOccurred(env);
    if (!failure) return 0;
    (*env)->ExceptionClear(env);
    int code = (*env)->CallStaticIntMethod(env, class_bridge, m_failure_code, failure);
    jbyteArray message = (*env)->CallStaticObjectMethod(env, class_bridge, m_failure_message, failure);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        message = NULL;
    }
    if (message) {
        jsize size = (*env)->GetArrayLength(env, message);
        *error = malloc((size_t) size + 1);
        (*env)->GetByteArrayRegion(env, message, 0, size, (jbyte *) *error);
        (*error)[size] = 0;
    }
    return code > 0 ? code : 1;
}

/* A "missing" failure from a read means the object or cell is absent. */
static int absent_or(int rc, char **error) {
    if (rc != MVX_MISSING) return rc;
    free(*error);
    *error = NULL;
    return 0;
}

static int br_get(mvx_bucket *b, const char *key, unsigned char **data, size_t *size, char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    jbyteArray out = (*env)->CallObjectMethod(env, ((bridge_t *) b)->storage, m_get,
                                              (*env)->NewStringUTF(env, key));
    int rc = caught(env, error);
    *data = (unsigned char *) c_text(env, rc ? NULL : out, size);
    return leave(env, saved, absent_or(rc, error));
}

static int br_put(mvx_bucket *b, const char *key, const unsigned char *data, size_t size,
                  char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    (*env)->CallVoidMethod(env, ((bridge_t *) b)->storage, m_put, (*env)->NewStringUTF(env, key),
                           new_bytes(env, data, size));
    return leave(env, saved, caught(env, error));
}

static int br_exists(mvx_bucket *b, const char *key, int *present, char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    *present = (*env)->CallBooleanMethod(env, ((bridge_t *) b)->storage, m_exists,
                                         (*env)->NewStringUTF(env, key));
    return leave(env, saved, caught(env, error));
}

static int br_list(mvx_bucket *b, const char *prefix, char ***keys, size_t *count, char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    jobject list = (*env)->CallObjectMethod(env, ((bridge_t *) b)->storage, m_list,
                                            (*env)->NewStringUTF(env, prefix));
    int rc = caught(env, error);
    jobjectArray encoded = rc ? NULL
        : (*env)->CallStaticObjectMethod(env, class_bridge, m_list_bytes, list);
    if (!rc) rc = caught(env, error);
    *keys = NULL;
    *count = 0;
    if (!rc) {
        *count = (size_t) (*env)->GetArrayLength(env, encoded);
        *keys = calloc(*count + 1, sizeof(char *));
        for (size_t i = 0; i < *count; i++)
            (*keys)[i] = c_text(env, (*env)->GetObjectArrayElement(env, encoded, (jsize) i), NULL);
    }
    return leave(env, saved, rc);
}

static int br_remove(mvx_bucket *b, const char *key, char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    (*env)->CallVoidMethod(env, ((bridge_t *) b)->storage, m_delete, (*env)->NewStringUTF(env, key));
    return leave(env, saved, caught(env, error));
}

static int cell_get(mvx_bucket *b, jmethodID method, unsigned char **data, size_t *size,
                    char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    jbyteArray out = (*env)->CallObjectMethod(env, ((bridge_t *) b)->storage, method);
    int rc = caught(env, error);
    *data = (unsigned char *) c_text(env, rc ? NULL : out, size);
    return leave(env, saved, absent_or(rc, error));
}

static int cell_swap(mvx_bucket *b, jmethodID method, const unsigned char *expected,
                     size_t expected_size, const unsigned char *desired, size_t desired_size,
                     int *swapped, char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    *swapped = (*env)->CallBooleanMethod(env, ((bridge_t *) b)->storage, method,
                                         expected ? new_bytes(env, expected, expected_size) : NULL,
                                         new_bytes(env, desired, desired_size));
    return leave(env, saved, caught(env, error));
}

static int br_head_get(mvx_bucket *b, unsigned char **data, size_t *size, char **error) {
    return cell_get(b, m_head_get, data, size, error);
}

static int br_floor_get(mvx_bucket *b, unsigned char **data, size_t *size, char **error) {
    return cell_get(b, m_floor_get, data, size, error);
}

static int br_head_swap(mvx_bucket *b, const unsigned char *expected, size_t expected_size,
                        const unsigned char *desired, size_t desired_size, int *swapped,
                        char **error) {
    return cell_swap(b, m_head_swap, expected, expected_size, desired, desired_size, swapped, error);
}

static int br_floor_swap(mvx_bucket *b, const unsigned char *expected, size_t expected_size,
                         const unsigned char *desired, size_t desired_size, int *swapped,
                         char **error) {
    return cell_swap(b, m_floor_swap, expected, expected_size, desired, desired_size, swapped, error);
}

static int br_cell_pair_get(mvx_bucket *b, unsigned char **head, size_t *head_size,
                            unsigned char **floor, size_t *floor_size, char **error) {
    int saved;
    JNIEnv *env = enter(&saved);
    jobject pair = (*env)->CallObjectMethod(env, ((bridge_t *) b)->storage, m_cell_pair);
    int rc = caught(env, error);
    jbyteArray h = rc ? NULL : (*env)->CallStaticObjectMethod(env, class_bridge, m_pair_head, pair);
    if (!rc) rc = caught(env, error);
    jbyteArray f = rc ? NULL : (*env)->CallStaticObjectMethod(env, class_bridge, m_pair_floor, pair);
    if (!rc) rc = caught(env, error);
    *head = (unsigned char *) c_text(env, rc ? NULL : h, head_size);
    *floor = (unsigned char *) c_text(env, rc ? NULL : f, floor_size);
    return leave(env, saved, rc);
}

static void br_destroy(mvx_bucket *b) {
    JNIEnv *env = jni_env();
    (*env)->DeleteGlobalRef(env, ((bridge_t *) b)->storage);
    free(b);
}

mvx_bucket *bridge_create(JNIEnv *env, jobject storage, int cell_pair) {
    bridge_t *b = calloc(1, sizeof *b);
    b->storage = (*env)->NewGlobalRef(env, storage);
    b->base.state = b;
    b->base.get = br_get;
    b->base.put = br_put;
    b->base.exists = br_exists;
    b->base.list = br_list;
    b->base.remove = br_remove;
    b->base.head_get = br_head_get;
    b->base.head_swap = br_head_swap;
    b->base.floor_get = br_floor_get;
    b->base.floor_swap = br_floor_swap;
    b->base.cell_pair_get = cell_pair ? br_cell_pair_get : NULL;
    b->base.destroy = br_destroy;
    return &b->base;
}
