package dev.mividex;

/** A read-only view of the database at one revision. */
public final class Snapshot implements AutoCloseable {
    private final HandleState state;

    Snapshot(HandleState state) {
        this.state = state;
    }

    /** Run a parameterless SQL query on this snapshot with SQLite. */
    public Rows query(String sql) {
        return query(sql, Bindings.NONE);
    }

    /** Run a query with bindings on this snapshot with SQLite. */
    public Rows query(String sql, Bindings bindings) {
        return query(sql, bindings, QueryEngine.SQLITE);
    }

    /**
     * Run one query against this snapshot with the chosen engine.
     *
     * <p>{@code engine} is required; {@code null} is rejected. {@code null}
     * bindings mean none.
     */
    public Rows query(String sql, Bindings bindings, QueryEngine engine) {
        // The engine is checked before bindings and before the handle is used.
        int engineCode = QueryEngine.abiSelector(engine);
        Bindings values = bindings == null ? Bindings.NONE : bindings;
        // Bindings cross as parallel arrays even for NONE, and the SQL crosses as UTF-8 bytes.
        return state.withHandle(handle -> Native.rows(Native.snapshotQuery(
            handle, Native.utf8(sql), engineCode, values.rawKind(),
            values.names(), values.kinds(), values.longs(), values.doubles(), values.bytes())));
    }

    /** This snapshot's status. */
    public SnapshotStatus status() {
        Object[] fields = state.withHandle(Native::snapshotStatus);
        // Slots are revision, local bytes, and the closed flag as a long that is nonzero when
        // closed.
        return new SnapshotStatus(Native.revision(fields[0]), (long) fields[1], (long) fields[2] != 0);
    }

    /** Close this snapshot. */
    @Override
    public void close() {
        state.close(Native::snapshotClose);
    }
}
