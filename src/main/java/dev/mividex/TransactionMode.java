/*
 * Maps each transaction start behavior to the integer 1, 2 or 3 returned by raw().
 */
package dev.mividex;

/** Transaction start behavior. */
public enum TransactionMode {
    DEFERRED(1),
    IMMEDIATE(2),
    EXCLUSIVE(3);

    private final int raw;

    TransactionMode(final int raw) {
        this.raw = raw;
    }

    int raw() {
        return raw;
    }
}
