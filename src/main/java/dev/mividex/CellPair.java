package dev.mividex;

import java.util.Optional;

/**
 * Both head and floor cells, observed together as a pair.
 */
public final class CellPair {
    private final byte[] head;
    private final byte[] floor;

    public CellPair(byte[] head, byte[] floor) {
        // Copies on the way in and on the way out, so neither the caller's array nor a returned
        // one can change the stored cells.
        this.head = head == null ? null : head.clone();
        this.floor = floor == null ? null : floor.clone();
    }

    public Optional<byte[]> head() {
        return head == null ? Optional.empty() : Optional.of(head.clone());
    }

    /** @return the floor value, or empty when the floor cell is absent. */
    public Optional<byte[]> floor() {
        return floor == null ? Optional.empty() : Optional.of(floor.clone());
    }
}
