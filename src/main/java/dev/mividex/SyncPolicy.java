/*
 * Describes whether synchronization runs automatically or only on explicit host calls. It carries
 * timer options that are validated when supplied and defaults otherwise, so options() is never
 * null. The automatic(options) factory checks five timers against an inclusive range, then checks
 * the ordering between paired timers; the first violation throws invalid-argument. rawMode() maps
 * the choice to 1 for automatic and 2 for manual.
 */
package dev.mividex;

/** Host-supplied synchronization scheduling policy. */
public final class SyncPolicy {
    /**
     * Inclusive upper bound for every timer.
     */
    private static final long MAXIMUM_TIMER_MILLISECONDS = 86_400_000L;

    private final boolean automatic;
    private final AutomaticSyncOptions options;

    private SyncPolicy(final boolean automatic, final AutomaticSyncOptions options) {
        this.automatic = automatic;
        this.options = options;
    }

    /** Applies the default automatic-synchronization policy. */
    public static SyncPolicy automatic() {
        return new SyncPolicy(true, AutomaticSyncOptions.DEFAULTS);
    }

    /** Applies automatic synchronization with validated host timer overrides. */
    public static SyncPolicy automatic(final AutomaticSyncOptions options) {
        for (final long timer : new long[] {options.outboundDebounceMilliseconds(),
                options.activePullIntervalMilliseconds(), options.idlePullIntervalMilliseconds(),
                options.retryInitialMilliseconds(), options.retryMaximumMilliseconds()}) {
            // Example: 0 and 86_400_001 are both rejected, while 1 and 86_400_000 pass.
            if (timer < 1 || timer > MAXIMUM_TIMER_MILLISECONDS) {
                throw MiviDexException.invalidArgument(
                        "sync timers must be from 1 through 86400000 milliseconds",
                        "Correct the timer values and retry.");
            }
        }
        // Equal intervals are allowed; only an idle interval shorter than the active one fails.
        if (options.idlePullIntervalMilliseconds() < options.activePullIntervalMilliseconds()) {
            throw MiviDexException.invalidArgument(
                    "idle pull interval must be at least the active pull interval",
                    "Correct the pull intervals and retry.");
        }
        // The range check has already passed, so both delays are known to be positive here.
        if (options.retryMaximumMilliseconds() < options.retryInitialMilliseconds()) {
            throw MiviDexException.invalidArgument(
                    "maximum retry delay must be at least the initial retry delay",
                    "Correct the retry delays and retry.");
        }
        return new SyncPolicy(true, options);
    }

    /** Leaves synchronization to explicit host calls. */
    public static SyncPolicy manual() {
        return new SyncPolicy(false, AutomaticSyncOptions.DEFAULTS);
    }

    int rawMode() {
        return automatic ? 1 : 2;
    }

    AutomaticSyncOptions options() {
        return options;
    }
}
