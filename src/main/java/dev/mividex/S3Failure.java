package dev.mividex;

/** The S3 failure categories an {@link S3Client} reports. */
public enum S3Failure {
    /** The object does not exist. */
    MISSING,
    /** The target bucket itself does not exist. */
    NO_SUCH_BUCKET,
    /** A conditional write's precondition did not hold (ETag mismatch). */
    PRECONDITION,
    /** The object store was temporarily unreachable or refused this request. */
    UNAVAILABLE,
    /** The bucket does not support a required feature. */
    UNSUPPORTED
}
