package dev.mividex;

/** Options for opening a database: its remote and the analytical engine's library. */
public final class OpenOptions {
    /** No remote and no analytical engine. */
    public static final OpenOptions DEFAULTS = builder().build();

    private final Remote remote;
    private final String analyticalEngine;

    private OpenOptions(Builder builder) {
        this.remote = builder.remote;
        this.analyticalEngine = builder.analyticalEngine;
    }

    public static Builder builder() {
        return new Builder();
    }

    Remote remote() {
        return remote;
    }

    String analyticalEngine() {
        return analyticalEngine;
    }

    /** Mutable open-option builder. */
    public static final class Builder {
        private Remote remote;
        private String analyticalEngine;

        private Builder() {}

        /** The remote the database synchronizes with; null means none. */
        public Builder remote(Remote value) {
            remote = value;
            return this;
        }

        /** The path of the DuckDB library that runs QueryEngine.DUCKDB queries. */
        public Builder analyticalEngine(String path) {
            analyticalEngine = path;
            return this;
        }

        public OpenOptions build() {
            return new OpenOptions(this);
        }
    }
}
