/*
 * Immutable snapshot of one database's revision, write backlog, local size and budget, connection
 * count and sync schedule, as returned by Database.status and setSyncPolicy. Nullable revisions
 * surface as empty Optionals, and the next-sync delay is paired with a presence flag so that an
 * absent value can be told apart from zero. Database.status takes closed() as proof that the core
 * has closed the database and records that on the handle state.
 */
package dev.mividex;

import java.util.Optional;
import java.util.OptionalLong;

/** Status of one local database only. */
public final class DatabaseStatus {
    private final Revision revision;
    private final long pendingWrites;
    private final long localBytes;
    private final long localBudgetBytes;
    private final long connectionCount;
    private final String syncState;
    private final boolean hasNextSync;
    /**
     * Meaningful only when hasNextSync is true; otherwise nextSyncInMilliseconds() returns empty
     * whatever this field holds.
     */
    private final long nextSyncInMilliseconds;
    private final Revision conflictRemoteRevision;
    private final boolean closed;

    DatabaseStatus(Revision revision, long pendingWrites, long localBytes, long localBudgetBytes,
                   long connectionCount, String syncState, boolean hasNextSync,
                   long nextSyncInMilliseconds, Revision conflictRemoteRevision, boolean closed) {
        this.revision = revision;
        this.pendingWrites = pendingWrites;
        this.localBytes = localBytes;
        this.localBudgetBytes = localBudgetBytes;
        this.connectionCount = connectionCount;
        this.syncState = syncState;
        this.hasNextSync = hasNextSync;
        this.nextSyncInMilliseconds = nextSyncInMilliseconds;
        this.conflictRemoteRevision = conflictRemoteRevision;
        this.closed = closed;
    }

    /**
     * Maps the numeric sync state to its name. Any code outside 1 to 9, such as 0 or 10, becomes
     * "unknown" instead of throwing.
     */
    static String syncStateName(int code) {
        switch (code) {
            case 1: return "manual";
            case 2: return "unbound";
            case 3: return "scheduled";
            case 4: return "synchronizing";
            case 5: return "idle";
            case 6: return "backoff";
            case 7: return "conflict";
            case 8: return "failed";
            case 9: return "closed";
            default: return "unknown";
        }
    }

    public Optional<Revision> revision() {
        return Optional.ofNullable(revision);
    }

    public long pendingWrites() {
        return pendingWrites;
    }

    public long localBytes() {
        return localBytes;
    }

    public long localBudgetBytes() {
        return localBudgetBytes;
    }

    public long connectionCount() {
        return connectionCount;
    }

    public String syncState() {
        return syncState;
    }

    public OptionalLong nextSyncInMilliseconds() {
        return hasNextSync ? OptionalLong.of(nextSyncInMilliseconds)
                : OptionalLong.empty();
    }

    public Optional<Revision> conflictRemoteRevision() {
        return Optional.ofNullable(conflictRemoteRevision);
    }

    public boolean closed() {
        return closed;
    }
}
