/*
 * Immutable result of a write: the affected row count and, when the core reports one, the last
 * inserted row id.
 */
package dev.mividex;

import java.util.OptionalLong;

/** Statement write summary. */
public final class ExecuteResult {
    private final long rowsAffected;
    /**
     * When false, lastInsertId() is empty and the stored id is ignored.
     */
    private final boolean hasLastInsertId;
    private final long lastInsertId;

    ExecuteResult(long rowsAffected, boolean hasLastInsertId, long lastInsertId) {
        this.rowsAffected = rowsAffected;
        this.hasLastInsertId = hasLastInsertId;
        this.lastInsertId = lastInsertId;
    }

    public long rowsAffected() {
        return rowsAffected;
    }

    public OptionalLong lastInsertId() {
        return hasLastInsertId ? OptionalLong.of(lastInsertId) : OptionalLong.empty();
    }
}
