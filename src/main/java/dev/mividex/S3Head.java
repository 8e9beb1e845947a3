package dev.mividex;

/** Metadata for one S3 object: its entity tag and size in bytes. */
public final class S3Head {
    private final String etag;
    private final long size;

    /**
     * Values are stored unchecked, so a null etag or a negative size passes through.
     */
    public S3Head(String etag, long size) {
        this.etag = etag;
        this.size = size;
    }

    /** The object's entity tag (ETag). Opaque to the binding. */
    public String etag() {
        return etag;
    }

    /** The object's byte length. */
    public long size() {
        return size;
    }
}
