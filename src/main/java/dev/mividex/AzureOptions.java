package dev.mividex;

/**
 * Azure Blob remote settings. The endpoint and account key are optional; empty values are
 * treated as absent.
 */
public final class AzureOptions {
    private final String account;
    private final String container;
    private final String namespace;
    private final String endpoint;
    private final String accountKey;
    private final RemoteOptions remote;

    private AzureOptions(Builder builder) {
        // The builder turns null names into empty strings, so a missing name and an empty name
        // both fail this one check.
        if (builder.account.isEmpty() || builder.container.isEmpty() || builder.namespace.isEmpty()) {
            // A container holds many databases; the namespace selects one, so it must
            // always be named.
            throw MiviDexException.invalidArgument(
                "an Azure remote needs an account, a container and a namespace",
                "Name all three: one container holds many databases, one per namespace.");
        }
        this.account = builder.account;
        this.container = builder.container;
        this.namespace = builder.namespace;
        // Empty strings become null here, so later code only tests for null; endpoint("") behaves
        // as if endpoint was never set.
        this.endpoint = absent(builder.endpoint);
        this.accountKey = absent(builder.accountKey);
        // A null remote falls back to RemoteOptions.DEFAULTS, so remote(null) restores the
        // defaults.
        this.remote = builder.remote == null ? RemoteOptions.DEFAULTS : builder.remote;
    }

    /**
     * Only null and the empty string map to null; any other string, including whitespace, is kept
     * as given.
     */
    private static String absent(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * @param account Azure storage account name.
     * @param container blob container.
     * @param namespace object namespace, so one container can host many databases.
     * @return a builder for the optional connection settings.
     */
    public static Builder builder(String account, String container, String namespace) {
        return new Builder(account, container, namespace);
    }

    String account() { return account; }
    String container() { return container; }
    String namespace() { return namespace; }
    String endpoint() { return endpoint; }
    String accountKey() { return accountKey; }
    RemoteOptions remote() { return remote; }

    /** Builder for {@link AzureOptions}. */
    public static final class Builder {
        private final String account;
        private final String container;
        private final String namespace;
        private String endpoint;
        private String accountKey;
        private RemoteOptions remote;

        /**
         * The required names are never null after this, and they are checked only when build()
         * runs.
         */
        private Builder(String account, String container, String namespace) {
            this.account = account == null ? "" : account;
            this.container = container == null ? "" : container;
            this.namespace = namespace == null ? "" : namespace;
        }

        /** Override the default Azure endpoint. */
        public Builder endpoint(String value) {
            this.endpoint = value;
            return this;
        }

        /** Set the storage account key. */
        public Builder accountKey(String value) {
            this.accountKey = value;
            return this;
        }

        /** Override general remote settings. */
        public Builder remote(RemoteOptions value) {
            this.remote = value;
            return this;
        }

        /** @return validated immutable Azure remote settings. */
        public AzureOptions build() {
            return new AzureOptions(this);
        }
    }
}
