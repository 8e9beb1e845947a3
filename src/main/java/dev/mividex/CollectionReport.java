/*
 * Immutable result of one collection attempt: floor revisions before and after, an epoch, marked
 * and swept counts, and an aborted flag. Either floor may be stored as null.
 */
package dev.mividex;

import java.util.Optional;

/**
 * The result of a collection attempt.
 */
public final class CollectionReport {
    private final Revision floorBefore;
    private final Revision floorAfter;
    private final long epoch;
    private final long marked;
    private final long swept;
    private final boolean aborted;

    CollectionReport(Revision floorBefore, Revision floorAfter, long epoch, long marked,
            long swept, boolean aborted) {
        this.floorBefore = floorBefore;
        this.floorAfter = floorAfter;
        this.epoch = epoch;
        this.marked = marked;
        this.swept = swept;
        this.aborted = aborted;
    }

    /**
     * Both floors are wrapped with ofNullable, so a floor stored as null reaches callers as an
     * empty Optional rather than as null.
     */
    public Optional<Revision> floorBefore() {
        return Optional.ofNullable(floorBefore);
    }

    public Optional<Revision> floorAfter() {
        return Optional.ofNullable(floorAfter);
    }

    public long epoch() {
        return epoch;
    }

    public long marked() {
        return marked;
    }

    public long swept() {
        return swept;
    }

    public boolean aborted() {
        return aborted;
    }
}
