/*
 * Scopes SQL work to a callback. run() wraps the native handle in a HandleState that is tied to
 * the parent, calls the callback, and commits on normal return. If anything is thrown, including
 * by the commit itself, it rolls back and rethrows the original throwable unchanged. Queries and
 * executes go through state.withHandle. Each path ends with the handle released, and rollback or
 * release failures are suppressed so they never replace the callback's failure.
 */
package dev.mividex;

import java.util.function.Function;

/** Short-lived execution scope valid only inside the transaction callback. */
public final class Transaction {
    private final HandleState state;

    private Transaction(final HandleState state) {
        this.state = state;
    }

    /**
     * Runs a transaction callback, committing on normal return and rolling back if the callback throws.
     *
     * @return the callback's return value
     */
    static <T> T run(final long handle, final HandleState parent, final Function<Transaction, T> body) {
        final Transaction transaction = new Transaction(new HandleState(5, handle, false, parent));
        try {
            final T result = body.apply(transaction);
            // Commit sits inside the try, so a failing commit also triggers rollbackQuietly and
            // its exception is the one rethrown.
            transaction.commit();
            return result;
        } catch (final Throwable failure) {
            transaction.rollbackQuietly();
            throw unchecked(failure);
        }
    }

    /** Rethrows the caller's original exception unchanged, including checked user exceptions. */
    private static RuntimeException unchecked(final Throwable failure) {
        return sneaky(failure);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(final Throwable failure) throws E {
        throw (E) failure;
    }

    public Rows query(final String sql) {
        return query(sql, Bindings.NONE);
    }

    public Rows query(final String sql, final Bindings bindings) {
        return query(sql, bindings, QueryEngine.SQLITE);
    }

    public Rows query(final String sql, final Bindings bindings, final QueryEngine engine) {
        final int abiSelector = QueryEngine.abiSelector(engine);
        // A null bindings argument is treated as no bindings.
        final Bindings resolved = bindings == null ? Bindings.NONE : bindings;
        return state.withHandle(handle -> Native.rows(Native.transactionQuery(handle, Native.utf8(sql),
                abiSelector, resolved.rawKind(), resolved.names(), resolved.kinds(), resolved.longs(),
                resolved.doubles(), resolved.bytes())));
    }

    public ExecuteResult execute(final String sql) {
        return execute(sql, Bindings.NONE);
    }

    public ExecuteResult execute(final String sql, final Bindings bindings) {
        final Bindings resolved = bindings == null ? Bindings.NONE : bindings;
        return state.withHandle(handle -> Native.executeResult(Native.transactionExecute(handle, Native.utf8(sql),
                resolved.rawKind(), resolved.names(), resolved.kinds(), resolved.longs(), resolved.doubles(),
                resolved.bytes())));
    }

    private void commit() {
        state.withHandle(handle -> {
            Native.transactionCommit(handle);
            return null;
        });
        // Skipped if the commit throws; in that case the finally block in rollbackQuietly performs
        // the release.
        state.release(Native::transactionRelease);
    }

    private void rollbackQuietly() {
        try {
            state.withHandle(handle -> {
                Native.transactionRollback(handle);
                return null;
            });
        } catch (final MiviDexException ignored) {
            // The callback's original failure remains authoritative.
        } finally {
            try {
                // Release failures are swallowed as well, so the caller sees only the callback's
                // or commit's exception.
                state.release(Native::transactionRelease);
            } catch (final MiviDexException ignored) {
            }
        }
    }
}
