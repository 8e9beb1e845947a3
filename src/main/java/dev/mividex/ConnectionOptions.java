/*
 * Immutable connection limits built through a fluent Builder: the setters only record values, and
 * build() hands the builder to the private constructor, which validates the row limit and the
 * timeout before copying everything into final fields. Database.connect reads the package-private
 * accessors and passes the timeout, the row limit, and each policy's raw mode and byte sizes to
 * the native connect call. DEFAULTS is built once, when the class loads, from the builder's own
 * defaults.
 */
package dev.mividex;

import java.math.BigInteger;

/** Connection policy. */
public final class ConnectionOptions {
    public static final ConnectionOptions DEFAULTS = builder().build();

    private final long timeoutMilliseconds;
    private final long maximumRows;
    private final PrefetchPolicy prefetch;
    private final CheckpointPolicy checkpoint;

    private ConnectionOptions(Builder builder) {
        UnsignedOptions.validate(builder.maximumRows, true, "maximumRows");
        // The timeout must lie between 0 and 86_400_000 ms inclusive, which is one day, so 0 and
        // 86_400_000 pass while -1 and 86_400_001 throw. The row limit is checked first, so a bad
        // row limit is reported before a bad timeout.
        if (builder.timeoutMilliseconds < 0L || builder.timeoutMilliseconds > 86_400_000L)
            throw MiviDexException.invalidArgument("connection timeout or result limit is outside the supported bounds",
                    "Use a timeout up to one day and a positive maximumRows.");
        timeoutMilliseconds = builder.timeoutMilliseconds;
        maximumRows = builder.maximumRows.longValue();
        prefetch = builder.prefetch;
        checkpoint = builder.checkpoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    long timeoutMilliseconds() {
        return timeoutMilliseconds;
    }

    long maximumRows() {
        return maximumRows;
    }

    PrefetchPolicy prefetch() {
        return prefetch;
    }

    CheckpointPolicy checkpoint() {
        return checkpoint;
    }

    public static final class Builder {
        private long timeoutMilliseconds = 5_000L;
        private BigInteger maximumRows = BigInteger.valueOf(1_000_000L);
        private PrefetchPolicy prefetch = PrefetchPolicy.automatic();
        private CheckpointPolicy checkpoint = CheckpointPolicy.automatic();

        private Builder() {
        }

        public Builder timeoutMilliseconds(long value) {
            timeoutMilliseconds = value;
            return this;
        }

        public Builder maximumRows(long value) {
            return maximumRows(BigInteger.valueOf(value));
        }

        public Builder maximumRows(BigInteger value) {
            maximumRows = value;
            return this;
        }

        public Builder prefetch(PrefetchPolicy value) {
            prefetch = value;
            return this;
        }

        public Builder checkpoint(CheckpointPolicy value) {
            checkpoint = value;
            return this;
        }

        public ConnectionOptions build() {
            return new ConnectionOptions(this);
        }
    }
}
