/*
 * Driver-level entry points: statement classification and parameter counts for databases,
 * connections and transactions, independent transactions with an explicit lifetime, and wrappers
 * for foreign storage adapter pointers. Every native call goes through the owner's HandleState.
 * Transactions get their own HandleState of owner kind 5, which holds the source state until
 * release. A Transaction moves from usable through ended to released: commit or rollback ends it,
 * close rolls back if needed, and release detaches the handle even when the native release fails.
 */
package dev.mividex;

import java.lang.ref.Reference;

/** Support for an integrator's driver layer, kept separate from the application API. */
public final class Integrator {
    private Integrator() {
    }

    /** Whether a statement returns a result set or writes only. */
    public enum StatementKind {
        QUERY,
        EXECUTE
    }

    /** Metadata for a preparable one-statement SQL text. */
    public static final class StatementInfo {
        private final StatementKind kind;
        private final int parameterCount;

        private StatementInfo(StatementKind kind, int parameterCount) {
            this.kind = kind;
            this.parameterCount = parameterCount;
        }

        public StatementKind kind() {
            return kind;
        }

        public int parameterCount() {
            return parameterCount;
        }
    }

    /**
     * Only 1 and 2 are valid kinds. Any other value from the core is an internal failure, not a
     * caller error.
     */
    private static StatementKind statementKind(int raw) {
        switch (raw) {
            case 1:
                return StatementKind.QUERY;
            case 2:
                return StatementKind.EXECUTE;
            default:
                throw MiviDexException.internalFailure("native statement kind is invalid");
        }
    }

    // The native metadata is {kind, parameter count}.
    private static StatementInfo statementInfo(int[] values) {
        // Rejects anything but a two-element array with a non-negative count. For example, {1, 3}
        // becomes a QUERY with three parameters, while {2, -1} or a three-element array throws.
        if (values == null || values.length != 2 || values[1] < 0)
            throw MiviDexException.internalFailure("native statement metadata is invalid");
        return new StatementInfo(statementKind(values[0]), values[1]);
    }

    public static StatementKind statementKind(Database database, String sql) {
        if (database == null || sql == null)
            throw MiviDexException.invalidArgument(
                    "database and SQL must not be null",
                    "Supply a live database and SQL.");
        // The native classification runs under the database handle lock, so a released database
        // fails with invalid_state before the core is called.
        return database.state.withHandle(
                handle -> statementKind(Native.databaseStatementKind(handle, Native.utf8(sql))));
    }

    public static StatementKind statementKind(Connection connection, String sql) {
        if (connection == null || sql == null)
            throw MiviDexException.invalidArgument(
                    "connection and SQL must not be null",
                    "Supply a live connection and SQL.");
        return connection.state.withHandle(
                handle -> statementKind(Native.connectionStatementKind(handle, Native.utf8(sql))));
    }

    public static StatementInfo statementInfo(Database database, String sql) {
        if (database == null || sql == null)
            throw MiviDexException.invalidArgument(
                    "database and SQL must not be null",
                    "Supply a live database and SQL.");
        return database.state.withHandle(
                handle -> statementInfo(Native.databaseStatementInfo(handle, Native.utf8(sql))));
    }

    public static StatementInfo statementInfo(Connection connection, String sql) {
        if (connection == null || sql == null)
            throw MiviDexException.invalidArgument(
                    "connection and SQL must not be null",
                    "Supply a live connection and SQL.");
        return connection.state.withHandle(
                handle -> statementInfo(Native.connectionStatementInfo(handle, Native.utf8(sql))));
    }

    /** Begins a transaction on a live connection. */
    public static Transaction beginConnectionTransaction(
            Connection connection, TransactionMode mode) {
        if (connection == null || mode == null)
            throw MiviDexException.invalidArgument(
                    "connection and transaction mode must not be null",
                    "Supply a live connection and a transaction mode.");
        HandleState source = connection.state;
        // Owner kind 5 is a transaction; it keeps its source reachable until released.
        return source.withHandle(
                handle -> new Transaction(new HandleState(
                        5,
                        Native.connectionTransactionBegin(handle, mode.raw()),
                        false,
                        source,
                        () -> Reference.reachabilityFence(source))));
    }

    /** Starts an independent transaction handle backed by one database owner. */
    public static Transaction beginTransaction(Database database, TransactionMode mode) {
        if (database == null || mode == null)
            throw MiviDexException.invalidArgument(
                    "database and transaction mode must not be null",
                    "Supply a live database and a transaction mode.");
        HandleState source = database.state;
        // Same construction as for a connection: the database lock covers the native begin, and
        // the fence keeps the database reachable until release.
        return source.withHandle(
                handle -> new Transaction(new HandleState(
                        5,
                        Native.databaseTransactionBegin(handle, mode.raw()),
                        false,
                        source,
                        () -> Reference.reachabilityFence(source))));
    }

    /** An independent transaction whose lifetime is explicit. */
    public static final class Transaction implements AutoCloseable {
        private final HandleState state;
        /**
         * State only moves one way: usable is cleared by commit, rollback or close; ended is set
         * once the core has committed or rolled back; and released is set once a release has been
         * attempted.
         */
        private boolean usable = true;
        private boolean ended;
        private boolean released;

        private Transaction(HandleState state) {
            this.state = state;
        }

        public synchronized boolean isActive() {
            // No usability check here. It answers while the handle is attached, including after a
            // failed commit, and throws invalid_state once release has zeroed the handle, which a
            // successful commit does.
            return state.withHandle(Native::transactionActive);
        }

        /** Classifies one SQL statement within this transaction. */
        public synchronized StatementKind statementKind(String sql) {
            requireUsable();
            // Checked after requireUsable, so an ended transaction reports invalid_state even for
            // null SQL.
            if (sql == null)
                throw MiviDexException.invalidArgument(
                        "SQL must not be null",
                        "Supply one SQL statement.");
            return state.withHandle(handle ->
                    Integrator.statementKind(Native.transactionStatementKind(handle, Native.utf8(sql))));
        }

        /** Returns the metadata of one SQL statement within this transaction. */
        public synchronized StatementInfo statementInfo(String sql) {
            requireUsable();
            if (sql == null)
                throw MiviDexException.invalidArgument(
                        "SQL must not be null",
                        "Supply one SQL statement.");
            return state.withHandle(handle ->
                    Integrator.statementInfo(Native.transactionStatementInfo(handle, Native.utf8(sql))));
        }

        public Rows query(String sql) {
            return query(sql, Bindings.NONE);
        }

        public Rows query(String sql, Bindings bindings) {
            return query(sql, bindings, QueryEngine.SQLITE);
        }

        public synchronized Rows query(
                String sql, Bindings bindings, QueryEngine engine) {
            requireUsable();
            // The engine selector is resolved before the handle is locked, and null bindings mean
            // no parameters.
            int selector = QueryEngine.abiSelector(engine);
            Bindings values = bindings == null ? Bindings.NONE : bindings;
            return state.withHandle(handle -> Native.rows(Native.transactionQuery(
                    handle,
                    Native.utf8(sql),
                    selector,
                    values.rawKind(),
                    values.names(),
                    values.kinds(),
                    values.longs(),
                    values.doubles(),
                    values.bytes())));
        }

        public ExecuteResult execute(String sql) {
            return execute(sql, Bindings.NONE);
        }

        public synchronized ExecuteResult execute(String sql, Bindings bindings) {
            requireUsable();
            Bindings values = bindings == null ? Bindings.NONE : bindings;
            return state.withHandle(handle -> Native.executeResult(Native.transactionExecute(
                    handle,
                    Native.utf8(sql),
                    values.rawKind(),
                    values.names(),
                    values.kinds(),
                    values.longs(),
                    values.doubles(),
                    values.bytes())));
        }

        public synchronized void commit() {
            requireUsable();
            // If the native commit throws, the flag updates below are not reached, so the
            // transaction stays usable and can still be rolled back or closed.
            state.withHandle(handle -> {
                Native.transactionCommit(handle);
                return null;
            });
            usable = false;
            ended = true;
            // Release follows a successful commit at once, so a later close returns early because
            // released is set.
            release();
        }

        public synchronized void rollback() {
            requireUsable();
            // After the usability check, rollback is the same as close: a native rollback, then
            // release.
            close();
        }

        @Override
        public synchronized void close() {
            // Close after release is a no-op, which keeps try-with-resources after a commit
            // harmless.
            if (released) return;
            usable = false;
            if (!ended) {
                try {
                    state.withHandle(handle -> {
                        Native.transactionRollback(handle);
                        return null;
                    });
                    ended = true;
                } catch (RuntimeException | Error rollbackFailure) {
                    try {
                        release();
                    } catch (RuntimeException | Error releaseFailure) {
                        rollbackFailure.addSuppressed(releaseFailure);
                    }
                    throw rollbackFailure;
                }
            }
            release();
        }

        /**
         * released is set even if release throws, so close never attempts release twice.
         * HandleState.release detaches a transaction handle even when the native release fails.
         */
        private void release() {
            try {
                // Because the handle is zeroed either way, any method that reaches withHandle
                // afterwards fails with invalid_state.
                state.release(Native::transactionRelease);
            } finally {
                released = true;
            }
        }

        private void requireUsable() {
            // Checked under the Transaction monitor before any native call, so query, execute, the
            // statement checks, commit and rollback all fail with invalid_state once commit
            // succeeds or close begins.
            if (!usable)
                throw new MiviDexException(
                        "invalid_state",
                        ErrorCategory.CALLER,
                        "transaction has ended",
                        "Begin a new transaction; retry close if cleanup failed.");
        }
    }

    /** Foreign storage lifetime policy.
     *
     * <p>{@link #retain} keeps a host storage owner together with the adapter pointer.
     * {@link #borrowed} trusts the integrator to keep the adapter pointer live for as
     * long as native code may use it.
     */
    public static final class StorageAdapter {
        private final long adapterPointer;
        private final Object owner;

        private StorageAdapter(long adapterPointer, Object owner) {
            // A zero pointer is refused for both retain and borrowed.
            if (adapterPointer == 0L) {
                throw MiviDexException.invalidArgument(
                        "storage adapter pointer must not be null",
                        "Supply a live native bucket adapter and retry.");
            }
            this.adapterPointer = adapterPointer;
            // Holding the owner here keeps it reachable for as long as this adapter object is;
            // borrowed stores null.
            this.owner = owner;
        }

        /** Keeps the host object reachable together with the adapter pointer. */
        public static StorageAdapter retain(long adapterPointer, Object owner) {
            return new StorageAdapter(adapterPointer, owner);
        }

        /** Uses external reachability as the storage lifetime contract. */
        public static StorageAdapter borrowed(long adapterPointer) {
            return new StorageAdapter(adapterPointer, null);
        }

        long adapterPointer() {
            return adapterPointer;
        }

        Object owner() {
            return owner;
        }
    }
}
