/*
 * Describes whether object prefetch runs and with which byte budgets. The constructor is private,
 * so a policy comes only from the three static factories. Package-private accessors pass the mode
 * and budgets on, with rawMode mapping enabled to 1 and disabled to 2.
 */
package dev.mividex;

/** Bounded object-prefetch policy accepted by a bucket-backed database. */
public final class PrefetchPolicy {
    private final boolean enabled;
    private final long backgroundTargetBytes;
    private final long memoryBudgetBytes;

    private PrefetchPolicy(boolean enabled, long backgroundTargetBytes, long memoryBudgetBytes) {
        this.enabled = enabled;
        this.backgroundTargetBytes = backgroundTargetBytes;
        this.memoryBudgetBytes = memoryBudgetBytes;
    }

    /** Automatic policy with the default background target and a 64 MiB memory budget. */
    public static PrefetchPolicy automatic() {
        // 67108864 is 64 × 1024 × 1024, the 64 MiB budget; the background target passed is zero.
        return new PrefetchPolicy(true, 0, 67108864L);
    }

    /** Automatic policy with explicit background and admission budgets. */
    public static PrefetchPolicy automatic(long backgroundTargetBytes, long memoryBudgetBytes) {
        // Zero is accepted for the target but not for the budget, so automatic(0, 1) succeeds
        // while automatic(0, 0) throws invalid_argument.
        if (backgroundTargetBytes < 0) {
            throw MiviDexException.invalidArgument(
                "prefetch background target must be nonnegative",
                "Pass a nonnegative prefetch background target and retry.");
        }
        if (memoryBudgetBytes <= 0) {
            throw MiviDexException.invalidArgument(
                "prefetch memory budget must be positive",
                "Raise the prefetch memory budget and retry.");
        }
        return new PrefetchPolicy(true, backgroundTargetBytes, memoryBudgetBytes);
    }

    /** Prefetch disabled. */
    public static PrefetchPolicy disabled() {
        // Both budgets are zero, a memory budget automatic(long, long) would reject, so only the
        // enabled flag distinguishes this policy.
        return new PrefetchPolicy(false, 0, 0);
    }

    int rawMode() {
        // 1 = automatic, 2 = disabled
        return enabled
            ? 1
            : 2;
    }

    long backgroundTargetBytes() {
        return backgroundTargetBytes;
    }

    long memoryBudgetBytes() {
        return memoryBudgetBytes;
    }
}
