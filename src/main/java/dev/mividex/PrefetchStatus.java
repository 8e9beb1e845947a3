/*
 * Wraps a flat array of counters from the prefetch runtime and exposes each slot under a name.
 * Slot 0 holds a numeric background state that backgroundStateName turns into text, and slots 1
 * through 22 are returned as they are. Each accessor reads a fixed index, so the array must have
 * at least 23 slots.
 */
package dev.mividex;

/** Diagnostic view of one bucket-backed database's prefetch runtime. */
public final class PrefetchStatus {
    private final long[] values;

    /**
     * Package-private, and the array is kept as given rather than copied into a new array.
     */
    PrefetchStatus(long[] values) {
        this.values = values;
    }

    /**
     * Any value outside 0 through 8 maps to unknown rather than throwing, for example 9 or -1.
     */
    static String backgroundStateName(int raw) {
        switch (raw) {
            case 0:
                return "disabled";
            case 1:
                return "idle";
            case 2:
                return "fetching";
            case 3:
                return "installing";
            case 4:
                return "paused";
            case 5:
                return "complete";
            case 6:
                return "saturated";
            case 7:
                return "failed";
            case 8:
                return "closed";
            default:
                return "unknown";
        }
    }

    /**
     * The cast keeps only the low 32 bits of slot 0, so 4294967297 reads as 1 and reports idle.
     */
    public String backgroundState() { return backgroundStateName((int) values[0]); }
    public long limit() { return values[1]; }
    public long active() { return values[2]; }
    public long queued() { return values[3]; }
    public long readyPages() { return values[4]; }
    public long readyBytes() { return values[5]; }
    public long backgroundTargetBytes() { return values[6]; }

    public long demandSubmitted() { return values[7]; }
    public long demandJoined() { return values[8]; }
    public long demandReady() { return values[9]; }
    public long statementSubmitted() { return values[10]; }

    public long backgroundSubmitted() { return values[11]; }
    public long speculativeCancelled() { return values[12]; }
    public long speculativeCompleted() { return values[13]; }
    public long speculativeDiscarded() { return values[14]; }
    public long speculativeFailed() { return values[15]; }

    public long backgroundInstalled() { return values[16]; }
    public long backgroundInstallRefused() { return values[17]; }
    public long backgroundBatches() { return values[18]; }
    public long backgroundInstallFailed() { return values[19]; }

    public long policyFailures() { return values[20]; }
    public long limitIncreases() { return values[21]; }
    public long limitDecreases() { return values[22]; }
}
