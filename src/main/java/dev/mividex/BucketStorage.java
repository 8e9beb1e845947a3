package dev.mividex;

import java.util.List;

/**
 * A developer-written bucket of opaque byte objects plus two atomic cells, head and floor.
 * An exception escaping an implementation is reported to the native adapter as a failure.
 */
public interface BucketStorage {
    /**
     * Fetch one logical object.
     *
     * @param key complete logical object key.
     * @return the stored bytes, or {@code null} when no such object exists.
     */
    byte[] get(String key);

    /**
     * Publish one logical object.
     *
     * @param key complete logical object key.
     * @param bytes exact body to store.
     */
    void put(String key, byte[] bytes);

    /**
     * Test existence without fetching the object.
     *
     * @param key complete logical object key.
     * @return {@code true} iff the object exists.
     */
    boolean exists(String key);

    /**
     * List every key beneath a logical prefix.
     *
     * @param prefix logical key prefix.
     * @return every key currently observed beneath the prefix; never {@code null}.
     */
    List<String> list(String prefix);

    /**
     * Delete one logical object.
     *
     * @param key complete logical object key.
     */
    void delete(String key);

    /**
     * Read the head cell.
     *
     * @return the head cell bytes, or {@code null} when the cell is absent.
     */
    byte[] headGet();

    /**
     * Atomically replace the head cell iff its current value matches {@code expected};
     * {@code null} means the cell must currently be absent.
     *
     * @param expected required current value.
     * @param desired replacement value.
     * @return {@code true} iff the swap succeeded.
     */
    boolean headSwap(byte[] expected, byte[] desired);

    /**
     * Read the floor cell.
     *
     * @return the floor cell bytes, or {@code null} when the cell is absent.
     */
    byte[] floorGet();

    /**
     * Atomically replace the floor cell iff its current value matches {@code expected};
     * {@code null} means the cell must currently be absent.
     *
     * @param expected required current value.
     * @param desired replacement value.
     * @return {@code true} iff the swap succeeded.
     */
    boolean floorSwap(byte[] expected, byte[] desired);

    /**
     * Report counters for this backend.
     *
     * @return current counter values.
     */
    BucketCounterSnapshot counters();

    /**
     * Read both cells in one call. The default throws; override it to declare the
     * cell-pair capability.
     */
    default CellPair cellPairGet() {
        // The adapter declares the cell-pair capability only when this is overridden, so the
        // default is reached only by a direct call. Its contract_violation code reaches native
        // code as 18, not as an internal failure. An override must not return null, which is
        // refused the same way.
        throw new MiviDexException("contract_violation", ErrorCategory.CALLER,
                "bucket declared no cell-pair capability",
                "Override cellPairGet to offer the capability, or do not call it.");
    }
}
