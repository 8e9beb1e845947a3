/*
 * Wraps a raw long array and maps each named accessor to a fixed index from 0 to 12. The two
 * boolean accessors count any nonzero value as true.
 */
package dev.mividex;

/**
 * Checkpoint scheduling and execution state.
 */
public final class CheckpointStatus {
    /**
     * Kept as passed, without a copy; it needs at least 13 elements or an accessor throws
     * ArrayIndexOutOfBoundsException.
     */
    private final long[] values;

    CheckpointStatus(long[] values) {
        this.values = values;
    }

    public long softLimitBytes() {
        return values[0];
    }

    public long forcedLimitBytes() {
        return values[1];
    }

    public long walBytes() {
        return values[2];
    }

    public boolean due() {
        return values[3] != 0;
    }

    public boolean scheduled() {
        return values[4] != 0;
    }

    public long softScheduled() {
        return values[5];
    }

    public long forcedCheckpointAttempts() {
        return values[6];
    }

    public long manual() {
        return values[7];
    }

    public long completed() {
        return values[8];
    }

    public long failures() {
        return values[9];
    }

    public long staleCommands() {
        return values[10];
    }

    public long pagesVerified() {
        return values[11];
    }

    public long walBytesReclaimed() {
        return values[12];
    }
}
