/*
 * Creates a native bucket adapter for a user BucketStorage, noting whether the storage overrides
 * the cell-pair read, and hands the pointer and bridge to Integrator.StorageAdapter.retain. The
 * bridge's release Runnable destroys that adapter at most once. The static helpers convert what
 * user storage code produces into forms for the native side: a throwable becomes a numeric code
 * and a UTF-8 message, a key list becomes UTF-8 byte arrays, a cell pair becomes nullable arrays,
 * and a counter snapshot becomes a fixed array of sixteen longs.
 */
package dev.mividex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges a user {@link BucketStorage} to its own freshly created native bucket adapter,
 * and translates its results and failures for the native side.
 */
final class BucketBridge {

    /**
     * Releases the native adapter exactly once.
     */
    private static final class AdapterRelease implements Runnable {
        private final long pointer;
        /**
         * Read and written only inside the synchronized methods, so concurrent calls to run
         * destroy the adapter once.
         */
        private boolean freed;

        AdapterRelease(long pointer) {
            this.pointer = pointer;
        }

        /**
         * The first call destroys the adapter; any later call sees freed set and does nothing.
         */
        @Override
        public synchronized void run() {
            if (!freed) {
                freed = true;
                Native.bucketAdapterDestroy(pointer);
            }
        }

        synchronized boolean isFreed() {
            return freed;
        }
    }

    /**
     * Maps MiviDexException code strings to the numbers failureCode returns.
     */
    private static final Map<String, Integer> SEAM_CODES = seamCodes();

    /**
     * Also the fallback for exceptions that carry no listed code.
     */
    private static final int INTERNAL_FAILURE = 1;

    private static Map<String, Integer> seamCodes() {
        Map<String, Integer> map = new HashMap<>();
        map.put("internal_failure", INTERNAL_FAILURE);
        map.put("missing", 2);
        map.put("storage_full", 3);
        map.put("storage_unavailable", 4);
        map.put("integrity_error", 5);
        map.put("conflict", 6);
        map.put("unavailable", 7);
        map.put("format_version_unsupported", 8);
        map.put("key_required", 9);
        map.put("wrong_key_or_corrupt", 10);
        map.put("remote_read_required", 11);
        map.put("read_only_revision", 12);
        map.put("history_retired", 13);
        map.put("sync_deferred", 14);
        map.put("write_capacity_exceeded", 15);
        map.put("budget_refused", 16);
        map.put("identity_refused", 17);
        map.put("contract_violation", 18);
        map.put("identity_collision", 19);
        map.put("sqlite_error", 20);
        map.put("execution_engine_error", 21);
        map.put("storage_unsupported", 23);
        map.put("bucket_not_found", 24);
        return map;
    }

    private final BucketStorage storage;
    private final long adapterPointer;
    private final AdapterRelease adapterRelease;

    private BucketBridge(BucketStorage storage, long adapterPointer) {
        this.storage = storage;
        this.adapterPointer = adapterPointer;
        this.adapterRelease = new AdapterRelease(adapterPointer);
    }

    /** Bridge {@code storage} to a fresh, retained native adapter. */
    static Integrator.StorageAdapter adapterFor(BucketStorage storage) {
        // Checked before the native create so that no adapter is allocated for a null storage.
        if (storage == null) {
            throw MiviDexException.invalidArgument(
                    "bucket storage must not be null",
                    "Supply a bucket implementation and retry.");
        }
        // The cell-pair capability is declared only when the implementation overrides
        // cellPairGet.
        boolean cellPair = hasCellPairGet(storage);
        long pointer = Native.bucketAdapterCreate(storage, cellPair);
        BucketBridge bridge = new BucketBridge(storage, pointer);
        // The bridge goes to retain together with the pointer, and it owns the release Runnable
        // that frees that pointer.
        return Integrator.StorageAdapter.retain(pointer, bridge);
    }

    long adapterPointer() {
        return adapterPointer;
    }

    Runnable release() {
        return adapterRelease;
    }

    boolean isReleased() {
        return adapterRelease.isFreed();
    }

    /**
     * getMethod also finds the inherited default method. Its declaring class is BucketStorage
     * unless some class in the implementation's hierarchy overrides it, and the method cannot be
     * missing because the interface declares it.
     */
    static boolean hasCellPairGet(BucketStorage storage) {
        try {
            return storage.getClass().getMethod("cellPairGet").getDeclaringClass()
                    != BucketStorage.class;
        } catch (NoSuchMethodException impossible) {
            return false;
        }
    }

    /**
     * Only a MiviDexException whose code is listed keeps its number: "missing" gives 2, while an
     * unknown code or any other exception gives 1.
     */
    static int failureCode(Throwable error) {
        if (error instanceof MiviDexException) {
            Integer mapped = SEAM_CODES.get(((MiviDexException) error).code());
            if (mapped != null) {
                return mapped;
            }
        }
        // Any other exception from user code is reported as an internal failure.
        return INTERNAL_FAILURE;
    }

    /**
     * When an exception has a null or empty message, the class name is used instead; for example,
     * a bare RuntimeException yields "java.lang.RuntimeException".
     */
    static byte[] failureMessage(Throwable error) {
        String text = error.getMessage();
        if (text == null || text.isEmpty()) {
            text = error.getClass().getName();
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Encode a key list as UTF-8 byte arrays, rejecting null lists and keys. */
    static byte[][] listBytes(List<String> keys) {
        // A null list or a null key throws contract_violation, which failureCode turns into 18.
        if (keys == null) {
            throw new MiviDexException("contract_violation", ErrorCategory.CALLER,
                    "bucket list returned no key list",
                    "Return an empty list rather than null.");
        }
        byte[][] encoded = new byte[keys.size()][];
        for (int i = 0; i < encoded.length; i++) {
            String key = keys.get(i);
            if (key == null) {
                throw new MiviDexException("contract_violation", ErrorCategory.CALLER,
                        "bucket list returned a null key",
                        "Return only complete logical object keys.");
            }
            encoded[i] = key.getBytes(StandardCharsets.UTF_8);
        }
        return encoded;
    }

    /**
     * An absent head or floor is passed on as null, so the caller sees absence the same way
     * whether it reads one cell or both.
     */
    static byte[] pairHead(CellPair pair) {
        return requirePair(pair).head().orElse(null);
    }

    static byte[] pairFloor(CellPair pair) {
        return requirePair(pair).floor().orElse(null);
    }

    private static CellPair requirePair(CellPair pair) {
        if (pair == null) {
            throw new MiviDexException("contract_violation", ErrorCategory.CALLER,
                    "bucket cell-pair read returned no pair",
                    "Return a CellPair with both observations.");
        }
        return pair;
    }

    /**
     * A null snapshot yields sixteen zeros, the same length as a filled array. The order runs from
     * gets at index 0 through transportBytesSubmitted at index 15.
     */
    static long[] counterValues(BucketCounterSnapshot snapshot) {
        if (snapshot == null) {
            return new long[16];
        }
        return new long[] {
            snapshot.gets(), snapshot.puts(), snapshot.idempotentPuts(), snapshot.exists(),
            snapshot.lists(), snapshot.deletes(),
            snapshot.cellGets(), snapshot.cellSwaps(), snapshot.cellSwapWins(),
            snapshot.transportGets(), snapshot.transportPuts(), snapshot.transportHeads(),
            snapshot.transportLists(), snapshot.transportDeletes(),
            snapshot.transportBytesReceived(), snapshot.transportBytesSubmitted()
        };
    }
}
