package dev.mividex;

/** Entry points: open a local database or a read-only snapshot of a remote revision. */
public final class MiviDex {
    private MiviDex() {}

    /** Rejects a null argument as invalid_argument, naming it and what was expected. */
    static void requireArgument(Object value, String name, String expected) {
        if (value == null) {
            throw MiviDexException.invalidArgument(
                name + " must not be null", "Supply " + expected + " and retry.");
        }
    }

    /** Opens a local database with the default options: no remote, no analytical engine. */
    public static Database open(String path) {
        return open(path, OpenOptions.DEFAULTS);
    }

    /** Opens a local database, bound to the options' remote when one is set. */
    public static Database open(String path, OpenOptions options) {
        requireArgument(path, "path", "a path");
        requireArgument(options, "options", "OpenOptions");
        byte[] engine = Native.utf8(options.analyticalEngine());
        Remote remote = options.remote();
        if (remote == null) {
            return new Database(new HandleState(
                2, Native.databaseOpen(Native.utf8(path), 0L, engine), true, null));
        }
        // The remote is read under its own lock, and its state is retained by the database so the
        // remote stays reachable for as long as the database does.
        long handle = remote.state.withHandle(
            remoteHandle -> Native.databaseOpen(Native.utf8(path), remoteHandle, engine));
        return new Database(new HandleState(2, handle, true, remote.state));
    }

    /** Opens a read-only snapshot of one revision of the options' remote. */
    public static Snapshot openSnapshot(Revision revision, OpenOptions options) {
        requireArgument(revision, "revision", "a revision");
        requireArgument(options, "options", "OpenOptions");
        requireArgument(options.remote(), "remote", "OpenOptions with a remote");
        byte[] engine = Native.utf8(options.analyticalEngine());
        // Owner kind 4 is a snapshot; it holds its own copy of the revision.
        long handle = options.remote().state.withHandle(
            remoteHandle -> Native.snapshotOpen(remoteHandle, revision.raw(), engine));
        return new Snapshot(new HandleState(4, handle, true, null));
    }
}
