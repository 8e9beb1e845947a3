package dev.mividex;

/** An open snapshot's status. */
public final class SnapshotStatus {
    private final Revision revision;
    private final long localBytes;
    private final boolean closed;

    /**
     * Each value reflects the snapshot at the moment status() read it, and is not updated
     * afterwards.
     */
    SnapshotStatus(Revision revision, long localBytes, boolean closed) {
        this.revision = revision;
        this.localBytes = localBytes;
        this.closed = closed;
    }

    /** The revision this snapshot observes. */
    public Revision revision() {
        return revision;
    }

    /** Local bytes held for this snapshot. */
    public long localBytes() {
        return localBytes;
    }

    public boolean closed() {
        return closed;
    }
}
