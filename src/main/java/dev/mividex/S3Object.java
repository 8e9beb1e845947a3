package dev.mividex;

import java.util.Objects;

/** An S3 object read back: its full bytes and the entity tag it was stored under. */
public final class S3Object {
    private final byte[] data;
    private final String etag;

    public S3Object(byte[] data, String etag) {
        // Copied on the way in and out, so neither array reaches this object's state. Null data is
        // rejected, but a null etag is not.
        this.data = Objects.requireNonNull(data, "object data").clone();
        this.etag = etag;
    }

    /** The object's full byte content (a defensive copy). */
    public byte[] data() {
        return data.clone();
    }

    /** The object's entity tag (ETag). Opaque to the binding. */
    public String etag() {
        return etag;
    }
}
