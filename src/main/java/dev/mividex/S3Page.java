package dev.mividex;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** One page of an S3 listing: the keys found and the continuation token to resume. */
public final class S3Page {
    private final List<String> keys;
    private final String nextToken;

    public S3Page(List<String> keys, String nextToken) {
        // Copied so later edits to the caller's list do not show through. List.copyOf also rejects
        // null keys with NullPointerException.
        this.keys = List.copyOf(Objects.requireNonNull(keys, "listing keys"));
        this.nextToken = nextToken;
    }

    /** The keys in this page (an immutable copy). */
    public List<String> keys() {
        return keys;
    }

    /** The continuation token to resume from, or absent when the listing is complete. */
    public Optional<String> nextToken() {
        // A null token becomes an empty Optional, which marks the end of the listing.
        return Optional.ofNullable(nextToken);
    }
}
