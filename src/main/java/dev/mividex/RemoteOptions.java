/*
 * Holds the read and write concurrency limits and the retention policy a remote opens with. It is
 * built through a Builder that starts at 32 readers, 16 writers and default bounded retention. The
 * bounds are checked only when build runs the private constructor, so a builder can hold
 * out-of-range values until then. DEFAULTS is one shared instance built from an untouched builder.
 */
package dev.mividex;

import java.util.Objects;

/** Remote concurrency and automatic retention policy. */
public final class RemoteOptions {
    /**
     * Built during class initialization, so the builder's starting values must pass the
     * constructor's range check.
     */
    public static final RemoteOptions DEFAULTS = builder().build();

    private final int readConcurrency;
    private final int writeConcurrency;
    private final RetentionPolicy retention;

    private RemoteOptions(Builder builder) {
        // The ranges are inclusive: 256 readers and 128 writers pass, while 257 readers or 0
        // writers throw.
        if (builder.readConcurrency < 1
                || builder.readConcurrency > 256
                || builder.writeConcurrency < 1
                || builder.writeConcurrency > 128) {
            throw MiviDexException.invalidArgument(
                "remote concurrency is outside the supported bounds",
                "Use read concurrency 1 through 256 and write concurrency 1 through 128.");
        }
        this.readConcurrency = builder.readConcurrency;
        this.writeConcurrency = builder.writeConcurrency;
        // Retention needs no check here, because the builder starts with RetentionPolicy.bounded()
        // and its setter rejects null.
        this.retention = builder.retention;
    }

    public static Builder builder() {
        return new Builder();
    }

    int readConcurrency() {
        return readConcurrency;
    }

    int writeConcurrency() {
        return writeConcurrency;
    }

    RetentionPolicy retention() {
        return retention;
    }

    /** Mutable remote-option builder. */
    public static final class Builder {
        private int readConcurrency = 32;
        private int writeConcurrency = 16;
        private RetentionPolicy retention = RetentionPolicy.bounded();

        private Builder() {}

        /**
         * The value is stored unchecked, so a range error appears only when build is called.
         */
        public Builder readConcurrency(int value) {
            readConcurrency = value;
            return this;
        }

        public Builder writeConcurrency(int value) {
            writeConcurrency = value;
            return this;
        }

        public Builder retention(RetentionPolicy value) {
            // Null fails here with NullPointerException, not MiviDexException.
            retention = Objects.requireNonNull(value, "retention");
            return this;
        }

        public RemoteOptions build() {
            return new RemoteOptions(this);
        }
    }
}
