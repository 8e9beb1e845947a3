/*
 * Holds two frame counts from a checkpoint, which Connection.checkpoint fills from elements 0 and
 * 1 of the native int array.
 */
package dev.mividex;

/**
 * The result of a checkpoint attempt.
 */
public final class CheckpointResult {
    private final int logFrames;
    private final int checkpointedFrames;

    CheckpointResult(int logFrames, int checkpointedFrames) {
        this.logFrames = logFrames;
        this.checkpointedFrames = checkpointedFrames;
    }

    public int logFrames() {
        return logFrames;
    }

    public int checkpointedFrames() {
        return checkpointedFrames;
    }
}
