package dev.mividex;

/** An S3 operation failed. Carries the {@link S3Failure} category. */
public final class S3Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final S3Failure failure;

    /** Build with the default message, derived from {@code failure}. */
    public S3Exception(S3Failure failure) {
        // The message appends the enum name, for example "S3 request failed: MISSING".
        this(failure, "S3 request failed: " + failure);
    }

    /** Build with an explicit message. */
    public S3Exception(S3Failure failure, String message) {
        super(message);
        this.failure = failure;
    }

    /** Build with an explicit message and a cause. */
    public S3Exception(S3Failure failure, String message, Throwable cause) {
        super(message, cause);
        this.failure = failure;
    }

    /** The failure category this exception maps to. */
    public S3Failure failure() {
        return failure;
    }
}
