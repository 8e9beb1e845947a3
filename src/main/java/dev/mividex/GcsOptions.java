/*
 * Validated description of one Google Cloud Storage remote. The Builder takes the bucket and
 * namespace up front and the optional endpoint, service account file and remote options through
 * setters, and build() runs the checks in the private constructor. Bucket and namespace are
 * required. The two optional strings are normalized so that empty and null both mean absent, and
 * missing remote options fall back to RemoteOptions.DEFAULTS.
 */
package dev.mividex;

/** Shape of one Google Cloud Storage remote.
 *
 * <p>One bucket can hold many databases, one per namespace.
 */
public final class GcsOptions {
    private final String bucket;
    private final String namespace;
    private final String endpoint;
    private final String serviceAccount;
    private final RemoteOptions remote;

    private GcsOptions(Builder builder) {
        // Null names end up here as well as empty ones, because the Builder stores null as an
        // empty string; a blank but non-empty name such as " " passes.
        if (builder.bucket.isEmpty() || builder.namespace.isEmpty()) {
            throw MiviDexException.invalidArgument("a GCS remote needs a bucket and a namespace",
                    "Name both: one bucket holds many databases, one per namespace.");
        }
        bucket = builder.bucket;
        namespace = builder.namespace;
        endpoint = absent(builder.endpoint);
        serviceAccount = absent(builder.serviceAccount);
        remote = builder.remote == null ? RemoteOptions.DEFAULTS : builder.remote;
    }

    /**
     * Collapses both null and "" to null, so the accessors return either null or a non-empty
     * string.
     */
    private static String absent(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** @param bucket the GCS bucket
     *  @param namespace the namespace within the bucket
     */
    public static Builder builder(String bucket, String namespace) {
        return new Builder(bucket, namespace);
    }

    String bucket() {
        return bucket;
    }

    String namespace() {
        return namespace;
    }

    String endpoint() {
        return endpoint;
    }

    String serviceAccount() {
        return serviceAccount;
    }

    RemoteOptions remote() {
        return remote;
    }

    public static final class Builder {
        private final String bucket;
        private final String namespace;
        private String endpoint;
        private String serviceAccount;
        private RemoteOptions remote;

        private Builder(String bucket, String namespace) {
            // Null is kept as "" so that the failure is raised by build() rather than by
            // builder().
            this.bucket = bucket == null ? "" : bucket;
            this.namespace = namespace == null ? "" : namespace;
        }

        /** The storage endpoint; an empty value means none. */
        public Builder endpoint(String url) {
            endpoint = url;
            return this;
        }

        /** The service account file; an empty value means none. */
        public Builder serviceAccount(String absolutePath) {
            serviceAccount = absolutePath;
            return this;
        }

        public Builder remote(RemoteOptions value) {
            remote = value;
            return this;
        }

        public GcsOptions build() {
            return new GcsOptions(this);
        }
    }
}
