package dev.mividex;

/**
 * The S3 operations MiviDex needs, expressed against any S3-compatible
 * engine.
 *
 * <p>An integrator supplies the concrete implementation. Every failure is
 * reported as an {@link S3Exception} carrying a {@link S3Failure}.
 */
public interface S3Client {

    /**
     * Fetch an object's bytes and entity tag. Missing objects are reported via
     * {@link S3Exception} with {@link S3Failure#MISSING}.
     */
    S3Object getObject(String key);

    /**
     * Store bytes only when the key does not yet exist; return the new entity
     * tag. Fail with {@link S3Failure#PRECONDITION} on conflict.
     */
    String putObjectIfAbsent(String key, byte[] data);

    /**
     * Store bytes only when the key's current {@code entityTag} still matches
     * (compare-and-swap); return the new entity tag. Fail with
     * {@link S3Failure#PRECONDITION} on mismatch.
     */
    String putObjectIfMatch(String key, byte[] data, String entityTag);

    /**
     * Read an object's metadata (entity tag and size). Missing objects are
     * reported via {@link S3Exception} with {@link S3Failure#MISSING}.
     */
    S3Head headObject(String key);

    /**
     * List objects under {@code prefix}, returning their keys and the
     * continuation token to resume from.
     *
     * <p>{@code continuationToken} resumes a previously truncated listing;
     * {@code null} starts from the beginning.
     */
    S3Page listObjects(String prefix, String continuationToken);

    /** Remove an object. */
    void deleteObject(String key);
}
