package dev.mividex;

import java.util.function.Function;

/**
 * A database connection.
 */
public final class Connection implements AutoCloseable {
    final HandleState state;

    Connection(HandleState state) {
        this.state = state;
    }

    public Rows query(String sql) {
        return query(sql, Bindings.NONE);
    }

    public Rows query(String sql, Bindings bindings) {
        return query(sql, bindings, QueryEngine.SQLITE);
    }

    public Rows query(String sql, Bindings bindings, QueryEngine engine) {
        int selector = QueryEngine.abiSelector(engine);
        // Null bindings are treated the same as no bindings.
        Bindings values = bindings == null ? Bindings.NONE : bindings;
        // The binding arrays are built inside the handle callback, so an unsupported value type
        // throws from Bindings.kinds() during this call.
        return state.withHandle(handle -> Native.rows(Native.connectionQuery(
                handle, Native.utf8(sql), selector, values.rawKind(), values.names(),
                values.kinds(), values.longs(), values.doubles(), values.bytes())));
    }

    /**
     * Execute one SQL statement.
     */
    public ExecuteResult execute(String sql) {
        return execute(sql, Bindings.NONE);
    }

    public ExecuteResult execute(String sql, Bindings bindings) {
        Bindings values = bindings == null ? Bindings.NONE : bindings;
        return state.withHandle(handle -> Native.executeResult(Native.connectionExecute(
                handle, Native.utf8(sql), values.rawKind(), values.names(), values.kinds(),
                values.longs(), values.doubles(), values.bytes())));
    }

    /**
     * Run a closure in an {@code IMMEDIATE} transaction.
     *
     * @param <T> return type.
     * @param action user operation that returns a value.
     * @return the value returned by {@code action}.
     */
    public <T> T transaction(Function<Transaction, T> action) {
        return transaction(TransactionMode.IMMEDIATE, action);
    }

    /**
     * Run a closure in a transaction of the given mode.
     *
     * @param <T> return type.
     * @param mode transaction mode.
     * @param action user operation that returns a value.
     * @return the value returned by {@code action}.
     */
    public <T> T transaction(TransactionMode mode, Function<Transaction, T> action) {
        // Only the begin call runs under withHandle; the returned transaction id and the same
        // state are then handed to Transaction.run.
        long transaction = state.withHandle(handle ->
                Native.connectionTransactionBegin(handle, mode.raw()));
        return Transaction.run(transaction, state, action);
    }

    /**
     * Checkpoint the write-ahead log.
     */
    public CheckpointResult checkpoint() {
        // Slot 0 holds log frames and slot 1 holds checkpointed frames, matching the
        // CheckpointResult constructor.
        int[] result = state.withHandle(Native::connectionCheckpoint);
        return new CheckpointResult(result[0], result[1]);
    }

    /**
     * @return the current connection status.
     */
    public ConnectionStatus status() {
        ConnectionStatus status = Native.connectionStatus(
                state.withHandle(Native::connectionStatus));
        // Keep the handle state in agreement with a status that reports the connection closed.
        if (status.closed()) {
            state.confirmClosed();
        }
        return status;
    }

    /**
     * Close the connection.
     */
    @Override
    public void close() {
        state.close(Native::connectionClose, this::status);
    }
}
