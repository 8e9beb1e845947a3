package dev.mividex;

/**
 * The retention policy a collection runs with.
 *
 * <p>The default is {@linkplain #bounded() bounded}: keep the newest 10,
 * collect once 20 accumulate.
 */
public final class RetentionPolicy {
    private final long keepLast;
    private final long collectAt;

    private RetentionPolicy(long keepLast, long collectAt) {
        this.keepLast = keepLast;
        this.collectAt = collectAt;
    }

    /** Default bounded retention. */
    public static RetentionPolicy bounded() {
        return bounded(10L, 20L);
    }

    /** Explicit retention bounds. */
    public static RetentionPolicy bounded(long keepLast, long collectAt) {
        // collectAt must strictly exceed keepLast, so bounded(10, 10) is rejected. A keepLast of 0
        // is reserved for unbounded().
        if (keepLast <= 0 || collectAt <= keepLast) {
            throw MiviDexException.invalidArgument(
                "retention keepLast must be positive and collectAt must be greater",
                "Correct the retention bounds and retry.");
        }
        return new RetentionPolicy(keepLast, collectAt);
    }

    /** No automatic collection. */
    public static RetentionPolicy unbounded() {
        // Zero is the native sentinel for disabled automatic retention.
        return new RetentionPolicy(0, 0);
    }

    /**
     * Only unbounded() yields keepLast 0, because bounded() rejects it.
     */
    public boolean isBounded() {
        return keepLast != 0;
    }

    long keepLast() {
        return keepLast;
    }

    long collectAt() {
        return collectAt;
    }
}
