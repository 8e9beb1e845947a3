/*
 * Read-only snapshot of one connection's transaction flag, its closed flag, and its optional
 * checkpoint and prefetch status, built by the package-private constructor.
 */
package dev.mividex;

import java.util.Optional;

/** Status of one live connection only. */
public final class ConnectionStatus {
    private final boolean transactionActive;
    private final CheckpointStatus checkpoint;
    private final PrefetchStatus prefetch;
    private final boolean closed;

    ConnectionStatus(boolean transactionActive, CheckpointStatus checkpoint, PrefetchStatus prefetch,
                     boolean closed) {
        this.transactionActive = transactionActive;
        this.checkpoint = checkpoint;
        this.prefetch = prefetch;
        this.closed = closed;
    }

    public boolean transactionActive() {
        return transactionActive;
    }

    /**
     * A null checkpoint or prefetch status given to the constructor comes back as an empty
     * Optional, here and in prefetch().
     */
    public Optional<CheckpointStatus> checkpoint() {
        return Optional.ofNullable(checkpoint);
    }

    public Optional<PrefetchStatus> prefetch() {
        return Optional.ofNullable(prefetch);
    }

    public boolean closed() {
        return closed;
    }
}
