package dev.mividex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The JNI boundary to the native core, and the small converters its callers use. Text crosses as
 * UTF-8 byte arrays; structured results cross as arrays whose slot orders are noted below.
 */
final class Native {
    static {
        System.loadLibrary("mividex");
    }

    private Native() {}

    static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] raw) {
        return raw == null ? null : new String(raw, StandardCharsets.UTF_8);
    }

    private static List<String> texts(byte[][] raw) {
        List<String> out = new ArrayList<>(raw.length);
        for (byte[] item : raw) out.add(text(item));
        return Collections.unmodifiableList(out);
    }

    /** Called by the core to build the exception it throws or returns in SyncResult.Failed. */
    static MiviDexException failure(byte[] code, int category, byte[] message, byte[] action) {
        return new MiviDexException(
            text(code), ErrorCategory.fromAbi(category), text(message), text(action));
    }

    /** A 32-byte revision, or null when the core reports none. */
    static Revision revision(Object raw) {
        return raw == null ? null : new Revision((byte[]) raw);
    }

    /**
     * Slots: column names, then one value per cell in row order, as value kinds (those of
     * Bindings: 1 null, 3 integer, 4 float, 5 text, 6 blob) and the longs, doubles and bytes
     * arrays that hold them.
     */
    static Rows rows(Object[] raw) {
        byte[][] names = (byte[][]) raw[0];
        int[] kinds = (int[]) raw[1];
        long[] longs = (long[]) raw[2];
        double[] doubles = (double[]) raw[3];
        byte[][] bytes = (byte[][]) raw[4];
        List<String> columns = texts(names);
        List<Row> rows = new ArrayList<>();
        for (int start = 0; names.length > 0 && start < kinds.length; start += names.length) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                int cell = start + i;
                switch (kinds[cell]) {
                    case 3: values[i] = longs[cell]; break;
                    case 4: values[i] = doubles[cell]; break;
                    case 5: values[i] = text(bytes[cell]); break;
                    case 6: values[i] = bytes[cell]; break;
                    default: values[i] = null;
                }
            }
            rows.add(new Row(columns, Collections.unmodifiableList(Arrays.asList(values))));
        }
        return new Rows(columns, Collections.unmodifiableList(rows));
    }

    /** Slots: rows affected, has-last-insert-id flag, last insert id. */
    static ExecuteResult executeResult(long[] raw) {
        return new ExecuteResult(raw[0], raw[1] != 0, raw[2]);
    }

    /**
     * Slots: kind (1 up to date, 2 pushed, 3 pulled, 4 conflict, 5 failed), revision, replayed
     * ids, quarantined ids, conflict reason, failure.
     */
    static SyncResult syncResult(Object[] raw) {
        Revision revision = revision(raw[1]);
        switch ((int) (long) raw[0]) {
            case 1: return new SyncResult.UpToDate(revision);
            case 2: return new SyncResult.Pushed(revision);
            case 3: return new SyncResult.Pulled(
                revision, texts((byte[][]) raw[2]), texts((byte[][]) raw[3]));
            case 4: return new SyncResult.Conflict(revision, text((byte[]) raw[4]));
            case 5: return new SyncResult.Failed((MiviDexException) raw[5]);
            default: throw MiviDexException.internalFailure("native sync result is invalid");
        }
    }

    /** Slots: revision, then already published, replayed, quarantined and pending ids. */
    static ConflictResolution conflictResolution(Object[] raw) {
        return new ConflictResolution(revision(raw[0]), texts((byte[][]) raw[1]),
            texts((byte[][]) raw[2]), texts((byte[][]) raw[3]), texts((byte[][]) raw[4]));
    }

    /**
     * Slots: revision, conflict remote revision, and the values pending writes, local bytes,
     * local budget bytes, connection count, sync state code, has-next-sync flag, next sync in
     * milliseconds and closed flag.
     */
    static DatabaseStatus databaseStatus(Object[] raw) {
        long[] v = (long[]) raw[2];
        return new DatabaseStatus(revision(raw[0]), v[0], v[1], v[2], v[3],
            DatabaseStatus.syncStateName((int) v[4]), v[5] != 0, v[6], revision(raw[1]),
            v[7] != 0);
    }

    /**
     * Slots: transaction-active flag, closed flag, has-checkpoint flag, the 13 CheckpointStatus
     * values, has-prefetch flag, the 23 PrefetchStatus values.
     */
    static ConnectionStatus connectionStatus(long[] raw) {
        CheckpointStatus checkpoint =
            raw[2] != 0 ? new CheckpointStatus(Arrays.copyOfRange(raw, 3, 16)) : null;
        PrefetchStatus prefetch =
            raw[16] != 0 ? new PrefetchStatus(Arrays.copyOfRange(raw, 17, 40)) : null;
        return new ConnectionStatus(raw[0] != 0, checkpoint, prefetch, raw[1] != 0);
    }

    /** Slots: floor before, floor after, and the values epoch, marked, swept, aborted flag. */
    static CollectionReport collectionReport(Object[] raw) {
        long[] v = (long[]) raw[2];
        return new CollectionReport(revision(raw[0]), revision(raw[1]), v[0], v[1], v[2], v[3] != 0);
    }

    /**
     * The storage library's path: MIVIDEX_STORAGE_LIBRARY, else the library beside the core
     * library on java.library.path.
     */
    static String packagedStorageLibrary() {
        String configured = System.getenv("MIVIDEX_STORAGE_LIBRARY");
        if (configured != null && !configured.isEmpty()) return configured;
        String path = System.getProperty("java.library.path", "");
        for (String directory : path.split(File.pathSeparator)) {
            if (directory.isEmpty()) continue;
            File core = new File(directory, System.mapLibraryName("mividex"));
            File storage = new File(directory, System.mapLibraryName("potluckdb_storage"));
            if (core.isFile() && storage.isFile()) return storage.getAbsolutePath();
        }
        throw MiviDexException.storageUnavailable(
            "libpotluckdb_storage was not found beside the core library on java.library.path");
    }

    static native long databaseOpen(byte[] path, long remote, byte[] analyticalEngine);

    static native Object[] databaseQuery(long handle, byte[] sql, int engine, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    static native long[] databaseExecute(long handle, byte[] sql, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    static native long databaseTransactionBegin(long handle, int mode);

    static native long databaseConnect(long handle, long timeoutMilliseconds, long maximumRows,
        int prefetchMode, long backgroundTargetBytes, long memoryBudgetBytes, int checkpointMode,
        long softLimitBytes, long forcedLimitBytes);

    static native Object[] databaseSync(long handle);

    static native Object[] databaseResolveConflict(long handle);

    static native Object[] databaseStatus(long handle);

    static native Object[] databaseSetSyncPolicy(long handle, int mode, long outboundDebounce,
        long activePullInterval, long idlePullInterval, long retryInitial, long retryMaximum);

    static native long databaseClearQuarantineRecords(long handle);

    static native void databaseClose(long handle);

    static native int databaseStatementKind(long handle, byte[] sql);

    static native int[] databaseStatementInfo(long handle, byte[] sql);

    static native Object[] connectionQuery(long handle, byte[] sql, int engine, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    static native long[] connectionExecute(long handle, byte[] sql, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    static native long connectionTransactionBegin(long handle, int mode);

    static native int[] connectionCheckpoint(long handle);

    static native long[] connectionStatus(long handle);

    static native void connectionClose(long handle);

    static native int connectionStatementKind(long handle, byte[] sql);

    static native int[] connectionStatementInfo(long handle, byte[] sql);

    static native Object[] transactionQuery(long handle, byte[] sql, int engine, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    static native long[] transactionExecute(long handle, byte[] sql, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    static native void transactionCommit(long handle);

    static native void transactionRollback(long handle);

    static native void transactionRelease(long handle);

    static native boolean transactionActive(long handle);

    static native int transactionStatementKind(long handle, byte[] sql);

    static native int[] transactionStatementInfo(long handle, byte[] sql);

    static native long remoteFromDirectory(byte[] directory, int readConcurrency,
        int writeConcurrency, boolean bounded, long keepLast, long collectAt);

    static native long remoteFromStorage(long adapter, int readConcurrency,
        int writeConcurrency, boolean bounded, long keepLast, long collectAt);

    static native long[] remoteStatus(long handle);

    static native Object[] remoteCollect(long handle, long keepLast, long collectAt);

    static native Object[] remoteRecoverAbandonedCollection(long handle);

    static native void remoteClose(long handle);

    static native long snapshotOpen(long remote, byte[] revision, byte[] analyticalEngine);

    static native Object[] snapshotQuery(long handle, byte[] sql, int engine, int bindingKind,
        byte[][] names, int[] kinds, long[] longs, double[] doubles, byte[][] bytes);

    /** Slots: revision, local bytes (Long), closed flag (Long). */
    static native Object[] snapshotStatus(long handle);

    static native void snapshotClose(long handle);

    static native Object[] adminReencrypt(long source, long target, byte[] key, byte[] sourceKey,
        byte[] from);

    static native byte[] revisionParse(byte[] text);

    static native byte[] revisionFormat(byte[] revision);

    static native long bucketAdapterCreate(BucketStorage storage, boolean cellPair);

    static native void bucketAdapterDestroy(long adapter);

    static native boolean bucketCallbackActive();

    /** Returns -1 when the library does not export the entry point. */
    static native long storageCreate(String library, String entryPoint, byte[] document);

    static native void storageRelease(long storage);

    static native boolean cleanup(int owner, long handle, boolean close);
}
