package dev.mividex;

import java.util.List;
import java.util.Optional;

/**
 * Result of an optimistic synchronization attempt. Conflicts and failures are structured data rather than
 * exceptions, keeping them visible to ordinary workflow handling.
 */
public abstract class SyncResult {
    /**
     * The private constructor means only the nested classes can extend SyncResult. These five
     * variants are the full set to switch over.
     */
    private SyncResult() {
    }

    /** Already up to date, with the revision when one is known. */
    public static final class UpToDate extends SyncResult {
        private final Revision revision;

        UpToDate(final Revision revision) {
            this.revision = revision;
        }

        /**
         * The revision may be unknown even when nothing needed syncing.
         */
        public Optional<Revision> revision() {
            return Optional.ofNullable(revision);
        }
    }

    /** Local changes were pushed. */
    public static final class Pushed extends SyncResult {
        private final Revision revision;

        Pushed(final Revision revision) {
            this.revision = revision;
        }

        /**
         * Unlike UpToDate, the pushed revision is returned directly without an Optional.
         */
        public Revision revision() {
            return revision;
        }
    }

    /** Remote changes were pulled and replayed. */
    public static final class Pulled extends SyncResult {
        private final Revision revision;
        private final List<String> replayed;
        private final List<String> quarantined;

        Pulled(final Revision revision, final List<String> replayed, final List<String> quarantined) {
            this.revision = revision;
            this.replayed = replayed;
            this.quarantined = quarantined;
        }

        public Revision revision() {
            return revision;
        }

        /**
         * Both lists are returned as received by the constructor.
         */
        public List<String> replayed() {
            return replayed;
        }

        public List<String> quarantined() {
            return quarantined;
        }
    }

    /** A conflict was detected. */
    public static final class Conflict extends SyncResult {
        private final Revision remoteRevision;
        private final String reason;

        Conflict(final Revision remoteRevision, final String reason) {
            this.remoteRevision = remoteRevision;
            this.reason = reason;
        }

        /**
         * Absent when the conflict was detected without learning the remote revision.
         */
        public Optional<Revision> remoteRevision() {
            return Optional.ofNullable(remoteRevision);
        }

        public String reason() {
            return reason;
        }
    }

    /** Synchronization failed. */
    public static final class Failed extends SyncResult {
        private final MiviDexException error;

        Failed(final MiviDexException error) {
            this.error = error;
        }

        public MiviDexException error() {
            return error;
        }
    }
}
