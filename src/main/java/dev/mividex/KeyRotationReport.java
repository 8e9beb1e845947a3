package dev.mividex;

/** What a key rotation copied from the source chain into the target. */
public final class KeyRotationReport {
    private final Revision sourceFrom;
    private final Revision sourceHead;
    private final Revision targetFrom;
    private final Revision targetHead;
    private final long revisionsCopied;
    private final boolean targetHeadPublished;

    KeyRotationReport(Revision sourceFrom, Revision sourceHead, Revision targetFrom,
            Revision targetHead, long revisionsCopied, boolean targetHeadPublished) {
        this.sourceFrom = sourceFrom;
        this.sourceHead = sourceHead;
        this.targetFrom = targetFrom;
        this.targetHead = targetHead;
        this.revisionsCopied = revisionsCopied;
        this.targetHeadPublished = targetHeadPublished;
    }

    /** The oldest source revision copied. */
    public Revision sourceFrom() {
        return sourceFrom;
    }

    /** The source head, the newest revision copied. */
    public Revision sourceHead() {
        return sourceHead;
    }

    /** The target revision that holds the copy of sourceFrom. */
    public Revision targetFrom() {
        return targetFrom;
    }

    /** The target revision that holds the copy of sourceHead. */
    public Revision targetHead() {
        return targetHead;
    }

    public long revisionsCopied() {
        return revisionsCopied;
    }

    /** Whether the target's head cell now names targetHead. */
    public boolean targetHeadPublished() {
        return targetHeadPublished;
    }
}
