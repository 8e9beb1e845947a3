package dev.mividex;

/** One remote of an open database. */
public final class Remote implements AutoCloseable {
    final HandleState state;

    private Remote(HandleState state) {
        this.state = state;
    }

    /**
     * Wraps an existing handle state without opening anything.
     */
    static Remote wrap(HandleState state) {
        return new Remote(state);
    }

    /**
     * Open a file-backed remote at a local directory.
     *
     * <p>Retention defaults to bounded, as for {@link #fromStorage}.
     */
    public static Remote fromDirectory(String directory) {
        return fromDirectory(directory, RemoteOptions.DEFAULTS);
    }

    /** {@link #fromDirectory(String)} with explicit options. */
    public static Remote fromDirectory(String directory, RemoteOptions options) {
        // Both arguments are checked before any native call.
        MiviDex.requireArgument(directory, "path", "a path");
        MiviDex.requireArgument(options, "options", "RemoteOptions");
        RetentionPolicy retention = options.retention();
        // The path goes across as UTF-8 bytes. Retention goes across as its bounded flag plus
        // keepLast and collectAt, which are both 0 for an unbounded policy.
        long handle = Native.remoteFromDirectory(Native.utf8(directory),
            options.readConcurrency(), options.writeConcurrency(), retention.isBounded(),
            retention.keepLast(), retention.collectAt());
        // No keep-alive object: the backend lives inside the library.
        return new Remote(new HandleState(1, handle, true, null));
    }

    /**
     * Open a remote backed by your own storage adapter.
     *
     * <p>Retention defaults to bounded.
     */
    public static Remote fromStorage(Integrator.StorageAdapter storage) {
        return fromStorage(storage, RemoteOptions.DEFAULTS);
    }

    /** {@link #fromStorage(Integrator.StorageAdapter)} with explicit options. */
    public static Remote fromStorage(Integrator.StorageAdapter storage, RemoteOptions options) {
        MiviDex.requireArgument(storage, "storage", "storage");
        MiviDex.requireArgument(options, "options", "RemoteOptions");
        // Unlike fromDirectory, which passes null, the adapter is held by the handle state for as
        // long as the remote lives.
        return new Remote(new HandleState(
            1, openStorage(storage, options), true, storage));
    }

    /** Open a remote backed by bucket storage. */
    public static Remote fromStorage(BucketStorage storage) {
        return fromStorage(storage, RemoteOptions.DEFAULTS);
    }

    /** {@link #fromStorage(BucketStorage)} with explicit options. */
    public static Remote fromStorage(BucketStorage storage, RemoteOptions options) {
        MiviDex.requireArgument(storage, "storage", "storage");
        MiviDex.requireArgument(options, "options", "RemoteOptions");
        // The cast relies on every adapter from adapterFor being owned by a BucketBridge.
        Integrator.StorageAdapter adapter = BucketBridge.adapterFor(storage);
        BucketBridge bridge = (BucketBridge) adapter.owner();
        long handle;
        // If opening fails, no HandleState exists yet to release the bridge, so its release runs
        // here before the original error is rethrown.
        try {
            handle = openStorage(adapter, options);
        } catch (RuntimeException | Error e) {
            bridge.release().run();
            throw e;
        }
        // On success the release is handed to the handle state, so it must not also run here.
        return new Remote(new HandleState(
            1, handle, true, adapter, bridge.release()));
    }

    private static long openStorage(
        Integrator.StorageAdapter storage,
        RemoteOptions options
    ) {
        RetentionPolicy retention = options.retention();
        return Native.remoteFromStorage(
            storage.adapterPointer(),
            options.readConcurrency(),
            options.writeConcurrency(),
            retention.isBounded(),
            retention.keepLast(),
            retention.collectAt());
    }

    /** The remote's current status, read in one step. */
    public RemoteStatus status() {
        long[] fields = state.withHandle(Native::remoteStatus);
        // Fields are: has-retained flag, retained count, maintenance flag, policy failures, closed
        // flag. A set closed flag makes the handle state record the close.
        if (fields[4] != 0) {
            state.confirmClosed();
        }
        return new RemoteStatus(
            fields[0] != 0, fields[1], fields[2] != 0, fields[3], fields[4] != 0);
    }

    /** Run collection with an explicit bounded policy. */
    public CollectionReport collect(RetentionPolicy policy) {
        // Collection always runs with bounds, so a null policy or an unbounded one (both bounds 0)
        // is rejected before the handle is touched.
        if (policy == null) {
            throw MiviDexException.invalidArgument(
                "collect needs an explicit retention policy", "Pass RetentionPolicy.bounded().");
        }
        if (!policy.isBounded()) {
            throw MiviDexException.invalidArgument(
                "collect needs a bounded retention policy", "Pass RetentionPolicy.bounded().");
        }
        return Native.collectionReport(
            state.withHandle(handle -> Native.remoteCollect(
                handle, policy.keepLast(), policy.collectAt())));
    }

    /** Resume a collection that was left unfinished. */
    public CollectionReport recoverAbandonedCollection() {
        return Native.collectionReport(
            state.withHandle(Native::remoteRecoverAbandonedCollection));
    }

    @Override
    public void close() {
        state.close(Native::remoteClose, this::status);
    }
}
