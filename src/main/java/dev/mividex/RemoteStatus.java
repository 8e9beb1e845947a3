/*
 * Immutable record of the facts a remote reports, created only inside this package. A flag paired
 * with the count lets retainedRevisions tell an unreported count apart from a reported zero.
 */
package dev.mividex;

import java.util.OptionalLong;

/** Facts about a remote. */
public final class RemoteStatus {
    private final boolean hasRetainedRevisions;
    private final long retainedRevisions;
    private final boolean maintenancePending;
    private final long policyFailures;
    private final boolean closed;

    RemoteStatus(boolean hasRetainedRevisions, long retainedRevisions,
                 boolean maintenancePending, long policyFailures, boolean closed) {
        this.hasRetainedRevisions = hasRetainedRevisions;
        this.retainedRevisions = retainedRevisions;
        this.maintenancePending = maintenancePending;
        this.policyFailures = policyFailures;
        this.closed = closed;
    }

    /** Retained revisions; absent when not reported. */
    public OptionalLong retainedRevisions() {
        // When the flag is false the stored count is ignored, so (false, 5) yields an empty
        // OptionalLong.
        return hasRetainedRevisions ? OptionalLong.of(retainedRevisions) : OptionalLong.empty();
    }

    /** Maintenance is waiting to run. */
    public boolean maintenancePending() { return maintenancePending; }

    /** Automatic housekeeping failures. */
    public long policyFailures() { return policyFailures; }

    public boolean closed() { return closed; }
}
