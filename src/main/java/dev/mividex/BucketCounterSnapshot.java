/*
 * Immutable holder for the sixteen long counters that a BucketStorage returns from counters().
 * BucketBridge.counterValues reads them back in constructor order into an array of longs. Values
 * are stored exactly as given, with no range or consistency checks, so negative counts or more
 * swap wins than swaps pass through unchanged.
 */
package dev.mividex;

/** Adapter-owned counters reported by a bucket backend. */
public final class BucketCounterSnapshot {
    /**
     * Counts for the logical object operations get, put, exists, list and delete.
     */
    private final long gets;
    private final long puts;
    private final long idempotentPuts;
    private final long exists;
    private final long lists;
    private final long deletes;
    /**
     * Counts for operations on the head and floor cells.
     */
    private final long cellGets;
    private final long cellSwaps;
    private final long cellSwapWins;
    /**
     * Counts for the transport layer, including bytes received and submitted.
     */
    private final long transportGets;
    private final long transportPuts;
    private final long transportHeads;
    private final long transportLists;
    private final long transportDeletes;
    private final long transportBytesReceived;
    private final long transportBytesSubmitted;

    /**
     * All sixteen parameters are long, so the compiler cannot catch two swapped arguments; the
     * order must match the order counterValues reads them back.
     */
    public BucketCounterSnapshot(long gets, long puts, long idempotentPuts, long exists,
            long lists, long deletes, long cellGets, long cellSwaps, long cellSwapWins,
            long transportGets, long transportPuts, long transportHeads, long transportLists,
            long transportDeletes, long transportBytesReceived, long transportBytesSubmitted) {
        this.gets = gets;
        this.puts = puts;
        this.idempotentPuts = idempotentPuts;
        this.exists = exists;
        this.lists = lists;
        this.deletes = deletes;
        this.cellGets = cellGets;
        this.cellSwaps = cellSwaps;
        this.cellSwapWins = cellSwapWins;
        this.transportGets = transportGets;
        this.transportPuts = transportPuts;
        this.transportHeads = transportHeads;
        this.transportLists = transportLists;
        this.transportDeletes = transportDeletes;
        this.transportBytesReceived = transportBytesReceived;
        this.transportBytesSubmitted = transportBytesSubmitted;
    }

    public long gets() { return gets; }
    public long puts() { return puts; }
    public long idempotentPuts() { return idempotentPuts; }
    public long exists() { return exists; }
    public long lists() { return lists; }
    public long deletes() { return deletes; }
    public long cellGets() { return cellGets; }
    public long cellSwaps() { return cellSwaps; }
    public long cellSwapWins() { return cellSwapWins; }
    public long transportGets() { return transportGets; }
    public long transportPuts() { return transportPuts; }
    public long transportHeads() { return transportHeads; }
    public long transportLists() { return transportLists; }
    public long transportDeletes() { return transportDeletes; }
    public long transportBytesReceived() { return transportBytesReceived; }
    public long transportBytesSubmitted() { return transportBytesSubmitted; }
}
