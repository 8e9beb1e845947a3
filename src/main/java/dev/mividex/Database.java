package dev.mividex;

import java.util.function.Function;

/**
 * A synchronous owner for one local database.
 */
public final class Database implements AutoCloseable {
    /**
     * Package-private so Integrator can call the handle directly.
     */
    final HandleState state;

    Database(HandleState state) {
        this.state = state;
    }

    /** Runs a read using SQLite. */
    public Rows query(String sql) {
        return query(sql, Bindings.NONE);
    }

    /** Runs a read using SQLite. */
    public Rows query(String sql, Bindings bindings) {
        return query(sql, bindings, QueryEngine.SQLITE);
    }

    /** Runs a read with the requested engine. */
    public Rows query(String sql, Bindings bindings, QueryEngine engine) {
        // The engine selector is resolved before the handle lock is taken.
        int selector = QueryEngine.abiSelector(engine);
        // Null bindings are sent as no bindings.
        Bindings values = bindings == null ? Bindings.NONE : bindings;
        return state.withHandle(handle -> Native.rows(Native.databaseQuery(
                handle, Native.utf8(sql), selector, values.rawKind(), values.names(), values.kinds(),
                values.longs(), values.doubles(), values.bytes())));
    }

    /** Runs SQL and reports rows written. */
    public ExecuteResult execute(String sql) {
        return execute(sql, Bindings.NONE);
    }

    /** Runs SQL and reports rows written. */
    public ExecuteResult execute(String sql, Bindings bindings) {
        Bindings values = bindings == null ? Bindings.NONE : bindings;
        return state.withHandle(handle -> Native.executeResult(Native.databaseExecute(
                handle, Native.utf8(sql), values.rawKind(), values.names(), values.kinds(),
                values.longs(), values.doubles(), values.bytes())));
    }

    /** Runs an immediate transaction. */
    public <T> T transaction(Function<Transaction, T> action) {
        return transaction(TransactionMode.IMMEDIATE, action);
    }

    /** Runs a transaction with an explicit mode. */
    public <T> T transaction(TransactionMode mode, Function<Transaction, T> action) {
        // Only the native begin runs under the handle lock. The lock is released before
        // Transaction.run gets the begun handle, so the action never runs while this owner is
        // locked.
        return Transaction.run(state.withHandle(
                handle -> Native.databaseTransactionBegin(handle, mode.raw())), state, action);
    }

    /** Opens a connection with default resource limits. */
    public Connection connect() {
        return connect(ConnectionOptions.DEFAULTS);
    }

    public Connection connect(ConnectionOptions options) {
        // Every option is flattened to primitives under the lock, so a null prefetch or checkpoint
        // policy fails here, before any native call.
        long connectionHandle = state.withHandle(handle -> Native.databaseConnect(
                handle,
                options.timeoutMilliseconds(),
                options.maximumRows(),
                options.prefetch().rawMode(),
                options.prefetch().backgroundTargetBytes(),
                options.prefetch().memoryBudgetBytes(),
                options.checkpoint().rawMode(),
                options.checkpoint().softLimitBytes(),
                options.checkpoint().forcedLimitBytes()));
        // Owner kind 3 is a connection; it keeps this database reachable.
        return new Connection(new HandleState(3, connectionHandle, true, state));
    }

    /** Synchronizes this database with its bound remote. */
    public SyncResult sync() {
        return Native.syncResult(state.withHandle(Native::databaseSync));
    }

    /** Resolves a saved conflict. */
    public ConflictResolution resolveConflict() {
        return Native.conflictResolution(state.withHandle(Native::databaseResolveConflict));
    }

    /** Returns a status snapshot and records a close the core has already completed. */
    public DatabaseStatus status() {
        DatabaseStatus value = Native.databaseStatus(state.withHandle(Native::databaseStatus));
        if (value.closed()) state.confirmClosed();
        return value;
    }

    /**
     * Sends the mode and five timing values in one native call and returns the status the core
     * reports afterwards.
     */
    public DatabaseStatus setSyncPolicy(SyncPolicy policy) {
        AutomaticSyncOptions options = policy.options();
        return Native.databaseStatus(state.withHandle(handle -> Native.databaseSetSyncPolicy(
                handle, policy.rawMode(), options.outboundDebounceMilliseconds(),
                options.activePullIntervalMilliseconds(), options.idlePullIntervalMilliseconds(),
                options.retryInitialMilliseconds(), options.retryMaximumMilliseconds())));
    }

    /** Removes quarantine records. */
    public long clearQuarantineRecords() {
        return state.withHandle(Native::databaseClearQuarantineRecords);
    }

    @Override
    public void close() {
        // If native close throws, status() runs as the refresh step. When the core reports itself
        // closed, this owner is marked closed anyway. The close failure is still rethrown, with
        // any status failure suppressed onto it.
        state.close(Native::databaseClose, this::status);
    }
}
