/*
 * Checks that an option value fits an unsigned 64-bit integer and, when requested, is at least 1.
 */
package dev.mividex;

import java.math.BigInteger;

/** Shared option scalar validation. */
final class UnsignedOptions {
    private UnsignedOptions() {
    }

    static void validate(final BigInteger value, final boolean requirePositive, final String name) {
        // A null value is rejected before it is dereferenced. The signum test rejects negatives,
        // and also zero when requirePositive is set. bitLength above 64 rejects 2^64, whose bit
        // length is 65, while 18446744073709551615 has a bit length of 64 and passes.
        if (value == null || value.signum() < (requirePositive ? 1 : 0) || value.bitLength() > 64) {
            throw MiviDexException.invalidArgument(name + " is outside the unsigned 64-bit range",
                    "Use " + (requirePositive ? "1" : "0") + " through 18446744073709551615.");
        }
    }
}
