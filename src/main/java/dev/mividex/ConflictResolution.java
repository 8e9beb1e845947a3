/*
 * Holds the revision reached after a conflict was resolved, plus four string lists: already
 * published, replayed, quarantined and pending. The lists are stored and returned as given,
 * without a copy, so any change made through an accessor or by the creator is visible to every
 * holder.
 */
package dev.mividex;

import java.util.List;

/**
 * The result of resolving a conflict.
 */
public final class ConflictResolution {
    private final Revision revision;
    private final List<String> alreadyPublished;
    private final List<String> replayed;
    private final List<String> quarantined;
    private final List<String> pending;

    ConflictResolution(Revision revision, List<String> alreadyPublished, List<String> replayed,
            List<String> quarantined, List<String> pending) {
        this.revision = revision;
        this.alreadyPublished = alreadyPublished;
        this.replayed = replayed;
        this.quarantined = quarantined;
        this.pending = pending;
    }

    public Revision revision() {
        return revision;
    }

    public List<String> alreadyPublished() {
        return alreadyPublished;
    }

    public List<String> replayed() {
        return replayed;
    }

    public List<String> quarantined() {
        return quarantined;
    }

    public List<String> pending() {
        return pending;
    }
}
