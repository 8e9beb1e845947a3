package dev.mividex;

/**
 * Automatic synchronization timing. Every duration is in milliseconds.
 */
public final class AutomaticSyncOptions {
    /** Default timings. */
    public static final AutomaticSyncOptions DEFAULTS =
        new AutomaticSyncOptions(30, 200, 1000, 250, 30000);

    private final long outboundDebounceMilliseconds;
    private final long activePullIntervalMilliseconds;
    private final long idlePullIntervalMilliseconds;
    private final long retryInitialMilliseconds;
    /**
     * Upper bound for the retry backoff that begins at retryInitialMilliseconds.
     */
    private final long retryMaximumMilliseconds;

    /**
     * @param outboundDebounceMilliseconds quiet period before publishing local commits.
     * @param activePullIntervalMilliseconds pull interval while active.
     * @param idlePullIntervalMilliseconds pull interval while idle.
     * @param retryInitialMilliseconds first retry backoff.
     * @param retryMaximumMilliseconds maximum retry backoff.
     */
    public AutomaticSyncOptions(
        long outboundDebounceMilliseconds,
        long activePullIntervalMilliseconds,
        long idlePullIntervalMilliseconds,
        long retryInitialMilliseconds,
        long retryMaximumMilliseconds)
    {
        // Values are stored unchanged, in milliseconds. With DEFAULTS, local commits wait 30 ms,
        // pulls run every 200 ms while active and every 1000 ms while idle, and retry backoff
        // starts at 250 ms, capped at 30000 ms.
        this.outboundDebounceMilliseconds = outboundDebounceMilliseconds;
        this.activePullIntervalMilliseconds = activePullIntervalMilliseconds;
        this.idlePullIntervalMilliseconds = idlePullIntervalMilliseconds;
        this.retryInitialMilliseconds = retryInitialMilliseconds;
        this.retryMaximumMilliseconds = retryMaximumMilliseconds;
    }

    public long outboundDebounceMilliseconds() {
        return outboundDebounceMilliseconds;
    }

    public long activePullIntervalMilliseconds() {
        return activePullIntervalMilliseconds;
    }

    public long idlePullIntervalMilliseconds() {
        return idlePullIntervalMilliseconds;
    }

    public long retryInitialMilliseconds() {
        return retryInitialMilliseconds;
    }

    public long retryMaximumMilliseconds() {
        return retryMaximumMilliseconds;
    }
}
