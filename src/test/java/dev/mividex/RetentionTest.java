/*
 * Exercises history retention on remotes: pushing revisions through a writer database, collecting
 * old ones under bounded policies, finishing a collection that stopped mid-sweep, re-encrypting a
 * revision chain into other remotes, and opening read-only snapshots at a past revision. Most
 * remotes keep every revision, so history shrinks only when a test calls collect. pushRevisions
 * supplies the revisions oldest first for assertions to index into. Directory remotes are checked
 * by counting files under objects/revisions, and caller storages by MemoryBucket failure hooks.
 */
package dev.mividex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

class RetentionTest {
    /**
     * With unbounded retention pushes never trigger a collection, so only explicit collect calls
     * change the history.
     */
    private static final RemoteOptions KEEP_ALL =
        RemoteOptions.builder().retention(RetentionPolicy.unbounded()).build();

    @TempDir
    Path folder;

    private static void assertCode(String code, Executable call) {
        // Passes only if the call throws MiviDexException whose code equals the given one.
        assertEquals(code, assertThrows(MiviDexException.class, call).code());
    }

    /** Pushes one revision per value, each adding one row, and returns them oldest first. */
    private List<Revision> pushRevisions(Remote remote, int count) {
        List<Revision> revisions = new ArrayList<>();
        try (Database db = MiviDex.open(folder.resolve("writer.db").toString(),
                OpenOptions.builder().remote(remote).build())) {
            // IF NOT EXISTS lets a test call this twice against the same writer file, as the
            // second rotation test does.
            db.execute("CREATE TABLE IF NOT EXISTS t(n INTEGER)");
            for (int i = 0; i < count; i++) {
                db.execute("INSERT INTO t VALUES (?)", Bindings.positional(i));
                // Every sync must push or the test fails, so each value yields exactly one new
                // revision.
                revisions.add(assertInstanceOf(SyncResult.Pushed.class, db.sync()).revision());
            }
        }
        return revisions;
    }

    private long revisionFiles(String remote) throws Exception {
        // Counts entries directly under the remote's objects/revisions directory;
        // try-with-resources closes the listing stream.
        try (var files = Files.list(folder.resolve(remote).resolve("objects/revisions"))) {
            return files.count();
        }
    }

    @Test
    void collectRemovesOldRevisionsAndMovesTheFloor() throws Exception {
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString(), KEEP_ALL)) {
            List<Revision> revisions = pushRevisions(remote, 5);
            assertEquals(5, remote.status().retainedRevisions().getAsLong());
            // From five revisions, bounded(2, 3) moves the floor from the first revision to the
            // fourth, marks two and sweeps three, leaving two revision files.
            CollectionReport report = remote.collect(RetentionPolicy.bounded(2, 3));
            assertEquals(revisions.get(0), report.floorBefore().orElseThrow());
            assertEquals(revisions.get(3), report.floorAfter().orElseThrow());
            assertEquals(1, report.epoch());
            assertEquals(2, report.marked());
            assertEquals(3, report.swept());
            assertFalse(report.aborted());
            assertEquals(2, revisionFiles("remote"));
            // A second collection on the same remote reports epoch 2.
            assertEquals(2, remote.collect(RetentionPolicy.bounded(2, 3)).epoch());
            // A revision below the floor can no longer be opened as a snapshot.
            assertCode("history_retired", () -> MiviDex.openSnapshot(revisions.get(0),
                OpenOptions.builder().remote(remote).build()));
        }
    }

    @Test
    void boundedRetentionCollectsAfterAPushAndUnboundedNever() throws Exception {
        // Here the policy is set on the remote itself: after four pushes only two revisions
        // remain, with no collect call and no policy failures.
        RemoteOptions bounded = RemoteOptions.builder().retention(RetentionPolicy.bounded(2, 4)).build();
        try (Remote remote = Remote.fromDirectory(folder.resolve("bounded").toString(), bounded)) {
            pushRevisions(remote, 4);
            assertEquals(2, remote.status().retainedRevisions().getAsLong());
            assertEquals(0, remote.status().policyFailures());
        }
        try (Remote remote = Remote.fromDirectory(folder.resolve("unbounded").toString(), KEEP_ALL)) {
            pushRevisions(remote, 4);
            assertEquals(4, revisionFiles("unbounded"));
        }
        MemoryBucket bucket = new MemoryBucket();
        // One failing delete during the collection that follows a push is counted in
        // policyFailures instead of failing that push, since pushRevisions still sees every sync
        // push.
        bucket.deleteFailures = 1;
        try (Remote remote = Remote.fromStorage(bucket, bounded)) {
            pushRevisions(remote, 4);
            assertEquals(1, remote.status().policyFailures());
        }
    }

    @Test
    void recoveryFinishesACollectionAbandonedMidSweep() {
        MemoryBucket bucket = new MemoryBucket();
        try (Remote remote = Remote.fromStorage(bucket, KEEP_ALL)) {
            List<Revision> revisions = pushRevisions(remote, 4);
            // The first delete of the sweep fails, leaving the collection half done and marked
            // pending; a further collect is refused with invalid_state until recovery runs.
            bucket.deleteFailures = 1;
            assertCode("internal_failure", () -> remote.collect(RetentionPolicy.bounded(1, 2)));
            assertTrue(remote.status().maintenancePending());
            assertCode("invalid_state", () -> remote.collect(RetentionPolicy.bounded(1, 2)));
            // Recovery completes the same epoch 1, sweeping the three older revisions, and a
            // second recovery finds nothing left to sweep.
            CollectionReport report = remote.recoverAbandonedCollection();
            assertEquals(1, report.epoch());
            assertEquals(3, report.swept());
            assertEquals(revisions.get(3), report.floorAfter().orElseThrow());
            assertFalse(remote.status().maintenancePending());
            assertEquals(1, remote.status().retainedRevisions().getAsLong());
            assertEquals(0, remote.recoverAbandonedCollection().swept());
        }
    }

    @Test
    void collectRefusesANullOrUnboundedPolicyBeforeAnyNativeCall() {
        Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
        remote.close();
        // A closed remote would fail in the core; these fail before it is reached.
        assertCode("invalid_argument", () -> remote.collect(null));
        assertCode("invalid_argument", () -> remote.collect(RetentionPolicy.unbounded()));
        // A bounded policy passes the argument checks and only then meets the closed remote, so it
        // fails as invalid_state.
        assertCode("invalid_state", () -> remote.collect(RetentionPolicy.bounded()));
    }

    @Test
    void keyRotationCopiesTheChainUnderANewKeyAndBack() {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        try (Remote source = Remote.fromDirectory(folder.resolve("source").toString(), KEEP_ALL);
             Remote target = Remote.fromDirectory(folder.resolve("target").toString());
             Remote back = Remote.fromDirectory(folder.resolve("back").toString())) {
            List<Revision> revisions = pushRevisions(source, 3);
            // Copying from the second revision re-encrypts it and the head, two revisions, and
            // publishes a target head whose revision differs from the source head.
            KeyRotationReport report = Admin.reencrypt(source, target, key, null, revisions.get(1));
            assertEquals(revisions.get(1), report.sourceFrom());
            assertEquals(revisions.get(2), report.sourceHead());
            assertEquals(2, report.revisionsCopied());
            assertTrue(report.targetHeadPublished());
            assertFalse(report.targetHead().equals(report.sourceHead()));
            // The target chain is encrypted, so opening its head without a key fails.
            assertCode("key_required", () -> MiviDex.openSnapshot(report.targetHead(),
                OpenOptions.builder().remote(target).build()));

            assertCode("key_required", () -> Admin.reencrypt(target, back, key));
            // Reading the target needs its key, and a source key other than the one it was written
            // with is refused; with the right key, copying back starts from the target's first
            // copied revision and carries the same two revisions.
            assertCode("wrong_key_or_corrupt", () -> Admin.reencrypt(target, back, key, new byte[32], null));
            KeyRotationReport returned = Admin.reencrypt(target, back, key, key, null);
            assertEquals(report.targetFrom(), returned.sourceFrom());
            assertEquals(2, returned.revisionsCopied());
            // A starting revision that is not in the source chain is reported as history_retired.
            assertCode("history_retired", () -> Admin.reencrypt(source, back, key, null,
                Revision.parse("00".repeat(32))));
            // A 31-byte key, and the same remote as both source and target, are refused before
            // copying.
            assertCode("invalid_argument", () -> Admin.reencrypt(source, back, new byte[31]));
            assertCode("invalid_argument", () -> Admin.reencrypt(source, source, key));
        }
    }

    @Test
    void aSecondRotationMovesTheTargetFloorToTheChainItWrote() {
        byte[] key = new byte[32];
        try (Remote source = Remote.fromDirectory(folder.resolve("source").toString(), KEEP_ALL);
             Remote target = Remote.fromDirectory(folder.resolve("target").toString(), KEEP_ALL);
             Remote onward = Remote.fromDirectory(folder.resolve("onward").toString())) {
            pushRevisions(source, 1);
            Admin.reencrypt(source, target, key);
            pushRevisions(source, 2);
            KeyRotationReport second = Admin.reencrypt(source, target, key);
            // Both rotations land in the target, so the onward copy finds three revisions there.
            assertEquals(3, Admin.reencrypt(target, onward, new byte[32], key, null).revisionsCopied());
            // The target's floor sits at the first revision the second rotation wrote.
            assertEquals(second.targetFrom(), target.collect(RetentionPolicy.bounded(1, 2)).floorBefore().orElseThrow());
        }
    }

    @Test
    void snapshotShowsTheRowsOfItsOwnRevision() {
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString())) {
            List<Revision> revisions = pushRevisions(remote, 3);
            // The snapshot at the first revision sees only row 0, not the rows pushed after it.
            Snapshot snapshot = MiviDex.openSnapshot(revisions.get(0), OpenOptions.builder().remote(remote).build());
            assertEquals(List.of(List.of(0L)), snapshot.query("SELECT n FROM t WHERE n >= ?", Bindings.positional(0)));
            SnapshotStatus status = snapshot.status();
            assertEquals(revisions.get(0), status.revision());
            assertTrue(status.localBytes() > 0);
            // Snapshots are read-only, so a write fails as sqlite_error.
            assertCode("sqlite_error", () -> snapshot.query("INSERT INTO t VALUES (9)"));
            snapshot.close();
            assertTrue(snapshot.status().closed());
            // After close, status still answers and reports closed, but queries are refused.
            assertCode("invalid_state", () -> snapshot.query("SELECT 1"));
        }
    }
}
