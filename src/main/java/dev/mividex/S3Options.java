/*
 * Collects the settings for an S3-backed database and checks them once, when Builder.build calls
 * the private constructor. The builder turns a null bucket or namespace into an empty string, so
 * the constructor's emptiness test catches both. Credentials pass through absent, which turns
 * empty strings into null. The key id and secret must then both be present or both be missing,
 * while the session token is kept or dropped on its own. A null remote setting falls back to
 * RemoteOptions.DEFAULTS.
 */
package dev.mividex;

/**
 * Everything needed to open an S3-backed database.
 *
 * <p>The access-key pair is given either both or not at all; with neither,
 * the standard AWS credential chain is used.
 */
public final class S3Options {
    private final String bucket;
    private final String namespace;
    private final String region;
    private final String endpoint;
    private final boolean forcePathStyle;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final RemoteOptions remote;

    private S3Options(Builder builder) {
        // This test reads the builder's fields, which the Builder constructor never leaves null.
        if (builder.bucket.isEmpty() || builder.namespace.isEmpty()) {
            throw MiviDexException.invalidArgument(
                "an S3 remote needs a bucket and a namespace",
                "Name both: one bucket holds many databases, one per namespace.");
        }
        // Empty and null count alike: credentials("", "") passes as no credentials, while
        // credentials("id", "") fails because only the secret becomes null.
        String keyId = absent(builder.accessKeyId);
        String secret = absent(builder.secretAccessKey);
        if ((keyId == null) != (secret == null)) {
            throw MiviDexException.invalidArgument(
                "accessKeyId and secretAccessKey are given together or not at all",
                "Pass both to use explicit credentials, or neither for the AWS chain.");
        }
        this.bucket = builder.bucket;
        this.namespace = builder.namespace;
        // Region and endpoint are copied unchecked, so null and empty values pass through as
        // given.
        this.region = builder.region;
        this.endpoint = builder.endpoint;
        this.forcePathStyle = builder.forcePathStyle;
        this.accessKeyId = keyId;
        this.secretAccessKey = secret;
        // The token is normalized but not tied to the key pair, so a token given without a key id
        // and secret still passes validation.
        this.sessionToken = absent(builder.sessionToken);
        this.remote = builder.remote != null ? builder.remote : RemoteOptions.DEFAULTS;
    }

    /**
     * Returns null for null or an empty string and the value otherwise; whitespace-only text is
     * kept as it is.
     */
    private static String absent(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** Start an S3 remote description: bucket and namespace are mandatory. */
    public static Builder builder(String bucket, String namespace) {
        return new Builder(bucket, namespace);
    }

    String bucket() { return bucket; }
    String namespace() { return namespace; }
    String region() { return region; }
    String endpoint() { return endpoint; }
    boolean forcePathStyle() { return forcePathStyle; }
    String accessKeyId() { return accessKeyId; }
    String secretAccessKey() { return secretAccessKey; }
    String sessionToken() { return sessionToken; }
    RemoteOptions remote() { return remote; }

    /** Mutable S3-options builder. */
    public static final class Builder {
        private final String bucket;
        private final String namespace;
        private String region;
        private String endpoint;
        private boolean forcePathStyle;
        private String accessKeyId;
        private String secretAccessKey;
        private String sessionToken;
        private RemoteOptions remote;

        private Builder(String bucket, String namespace) {
            // Null becomes empty here so the constructor needs only isEmpty. Both names are final
            // and can be set only through builder(bucket, namespace).
            this.bucket = bucket == null ? "" : bucket;
            this.namespace = namespace == null ? "" : namespace;
        }

        /** The bucket's region. */
        public Builder region(String region) {
            this.region = region;
            return this;
        }

        /** A custom service endpoint for an S3-compatible service. */
        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /** Use path-style addressing. */
        public Builder forcePathStyle(boolean forcePathStyle) {
            this.forcePathStyle = forcePathStyle;
            return this;
        }

        /** Sign with explicit static credentials. */
        public Builder credentials(String accessKeyId, String secretAccessKey) {
            // Delegates with a null token, which clears any token set by an earlier three-argument
            // call.
            return credentials(accessKeyId, secretAccessKey, null);
        }

        /** Sign with explicit credentials and optional session token. */
        public Builder credentials(
            String accessKeyId,
            String secretAccessKey,
            String sessionToken
        ) {
            // Each call replaces all three fields, so calling credentials a second time overwrites
            // the earlier values instead of merging with them.
            this.accessKeyId = accessKeyId;
            this.secretAccessKey = secretAccessKey;
            this.sessionToken = sessionToken;
            return this;
        }

        /** Use non-default remote concurrency or retention. */
        public Builder remote(RemoteOptions remote) {
            // Null is accepted here and means RemoteOptions.DEFAULTS at build time.
            this.remote = remote;
            return this;
        }

        /** Build and validate the S3 description. */
        public S3Options build() {
            // Each call validates afresh and returns a new instance, so one builder can be built
            // more than once.
            return new S3Options(this);
        }
    }
}
