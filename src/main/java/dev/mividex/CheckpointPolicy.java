package dev.mividex;

/**
 * Checkpoint policy.
 */
public final class CheckpointPolicy {
    private final boolean enabled;
    private final long softLimitBytes;
    private final long forcedLimitBytes;

    private CheckpointPolicy(boolean enabled, long softLimitBytes, long forcedLimitBytes) {
        this.enabled = enabled;
        this.softLimitBytes = softLimitBytes;
        this.forcedLimitBytes = forcedLimitBytes;
    }

    /**
     * @return the standard automatic policy.
     */
    public static CheckpointPolicy automatic() {
        // 64 MiB soft and 128 MiB forced: 67108864 is 64 * 1024 * 1024, and 134217728 is twice
        // that.
        return new CheckpointPolicy(true, 67108864L, 134217728L);
    }

    /**
     * @param softLimitBytes soft checkpoint limit in bytes.
     * @param forcedLimitBytes forced checkpoint limit in bytes.
     * @return an automatic policy.
     */
    public static CheckpointPolicy automatic(long softLimitBytes, long forcedLimitBytes) {
        // Equal limits are allowed: (1, 1) passes, while (0, 8) and (10, 5) are rejected.
        if (softLimitBytes <= 0 || forcedLimitBytes < softLimitBytes) {
            throw MiviDexException.invalidArgument(
                    "checkpoint limits must be positive and forced must not be below soft",
                    "Correct the checkpoint limits and retry.");
        }
        return new CheckpointPolicy(true, softLimitBytes, forcedLimitBytes);
    }

    /**
     * @return a policy with automatic maintenance disabled.
     */
    public static CheckpointPolicy disabled() {
        // Zero limits occur only here; the automatic policies never allow them.
        return new CheckpointPolicy(false, 0, 0);
    }

    int rawMode() {
        // Raw mode for native code: 1 means automatic, 2 means disabled.
        return enabled ? 1 : 2;
    }

    long softLimitBytes() {
        return softLimitBytes;
    }

    long forcedLimitBytes() {
        return forcedLimitBytes;
    }
}
