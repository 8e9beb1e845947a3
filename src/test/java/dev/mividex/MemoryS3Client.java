/*
 * Stores object bodies in a sorted map with an entity tag per key, each tag a quoted number from a
 * counter that every stored write raises, so no two writes share a tag. Conditional writes compare
 * against these tags. Setting ignoreIfNoneMatch lets put-if-absent overwrite existing keys, and
 * puts counts stored writes so tests can check that a repeated put was never sent.
 */
package dev.mividex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** An S3Client kept in memory that honours If-None-Match and If-Match, unless told to ignore them. */
class MemoryS3Client implements S3Client {
    final Map<String, byte[]> data = new TreeMap<>();
    private final Map<String, String> tags = new HashMap<>();
    private int version;
    boolean ignoreIfNoneMatch;
    int puts;

    @Override
    public synchronized S3Object getObject(String key) {
        if (!data.containsKey(key)) throw new S3Exception(S3Failure.MISSING);
        return new S3Object(data.get(key), tags.get(key));
    }

    @Override
    public synchronized String putObjectIfAbsent(String key, byte[] bytes) {
        // Without the flag an existing key gives PRECONDITION; with it the body is replaced and a
        // fresh tag returned.
        if (data.containsKey(key) && !ignoreIfNoneMatch) throw new S3Exception(S3Failure.PRECONDITION);
        return store(key, bytes);
    }

    @Override
    public synchronized String putObjectIfMatch(String key, byte[] bytes, String entityTag) {
        if (!data.containsKey(key)) throw new S3Exception(S3Failure.MISSING);
        // The key must exist and its current tag match exactly; after writes tagged "1" then "2",
        // matching against "1" fails.
        if (!tags.get(key).equals(entityTag)) throw new S3Exception(S3Failure.PRECONDITION);
        return store(key, bytes);
    }

    private String store(String key, byte[] bytes) {
        puts++;
        data.put(key, bytes.clone());
        // The tag keeps its double quotes, as HTTP entity tags do.
        String tag = "\"" + ++version + "\"";
        tags.put(key, tag);
        return tag;
    }

    @Override
    public synchronized S3Head headObject(String key) {
        if (!data.containsKey(key)) throw new S3Exception(S3Failure.MISSING);
        return new S3Head(tags.get(key), data.get(key).length);
    }

    @Override
    public synchronized S3Page listObjects(String prefix, String continuationToken) {
        List<String> keys = new ArrayList<>();
        for (String key : data.keySet()) if (key.startsWith(prefix)) keys.add(key);
        // Every matching key comes back in one page with a null continuation token, and the token
        // passed in is not read.
        return new S3Page(keys, null);
    }

    @Override
    public synchronized void deleteObject(String key) {
        data.remove(key);
        tags.remove(key);
    }
}
