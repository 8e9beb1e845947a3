/*
 * Holds objects in a sorted map beside two compare-and-swap byte cells, head and floor, with every
 * storage operation synchronized on the instance so remotes and the test thread see one state.
 * Tests set the volatile hooks from their own thread: make puts throw, make a counted number of
 * deletes fail, run code inside each get, or store a new head and then throw a temporary error as
 * if the reply were lost.
 */
package dev.mividex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A caller's BucketStorage kept in memory, with hooks that inject failures. */
class MemoryBucket implements BucketStorage {
    /**
     * A TreeMap keeps keys sorted, so list returns matching keys in ascending order; tests also
     * read this map directly.
     */
    final Map<String, byte[]> objects = new TreeMap<>();
    private byte[] head;
    private byte[] floor;
    volatile RuntimeException putFailure;
    volatile int deleteFailures;
    volatile Runnable onGet;
    volatile boolean failAfterSwap;

    @Override
    public synchronized byte[] get(String key) {
        if (onGet != null) onGet.run();
        return objects.get(key);
    }

    @Override
    public synchronized void put(String key, byte[] bytes) {
        if (putFailure != null) throw putFailure;
        objects.put(key, bytes.clone());
    }

    @Override
    public synchronized boolean exists(String key) {
        return objects.containsKey(key);
    }

    @Override
    public synchronized List<String> list(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : objects.keySet()) if (key.startsWith(prefix)) keys.add(key);
        return keys;
    }

    @Override
    public synchronized void delete(String key) {
        // Each failing delete uses up one count and leaves the object in place; with a count of 2,
        // the first two deletes throw and the third removes.
        if (deleteFailures > 0) {
            deleteFailures--;
            throw new IllegalStateException("delete failed");
        }
        objects.remove(key);
    }

    @Override
    public synchronized byte[] headGet() {
        return head;
    }

    @Override
    public synchronized boolean headSwap(byte[] expected, byte[] desired) {
        // Arrays.equals treats two nulls as equal, so the first swap into an empty cell succeeds
        // when expected is null.
        if (!Arrays.equals(expected, head)) return false;
        head = desired.clone();
        // The new head is stored before this throw, so the caller sees a failure although the swap
        // took effect.
        if (failAfterSwap) throw new MiviDexException("unavailable", ErrorCategory.TEMPORARY, "reply lost", "Retry.");
        return true;
    }

    @Override
    public synchronized byte[] floorGet() {
        return floor;
    }

    @Override
    public synchronized boolean floorSwap(byte[] expected, byte[] desired) {
        if (!Arrays.equals(expected, floor)) return false;
        floor = desired.clone();
        return true;
    }

    @Override
    public BucketCounterSnapshot counters() {
        return null;
    }
}
