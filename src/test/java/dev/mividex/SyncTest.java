/*
 * Tests how databases bound to a remote exchange changes: manual sync results, conflicts and their
 * resolution, automatic sync with backoff and pausing, and each kind of storage a remote can sit
 * on, from directories and caller BucketStorage to S3BucketStorage over MemoryS3Client and a
 * native adapter pointer. Most tests open two databases on one remote or one storage, write on
 * one, sync both and compare rows. MemoryBucket hooks inject put failures, lost swap replies and
 * callbacks during get, and the tests assert the error codes and sync states that reach the
 * caller. Timing tests poll status through await rather than sleeping a fixed time.
 */
package dev.mividex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncTest {
    @TempDir
    Path folder;

    /**
     * Each name is its own database file in the temp folder, with only the remote set in its
     * options.
     */
    private Database open(String name, Remote remote) {
        return MiviDex.open(folder.resolve(name).toString(), OpenOptions.builder().remote(remote).build());
    }

    private static List<List<Object>> values(Database db) {
        // ORDER BY v makes row lists comparable whatever the insert order; List.copyOf returns an
        // unmodifiable copy.
        return List.copyOf(db.query("SELECT v FROM t ORDER BY v"));
    }

    /** Writes a row on one database, pushes it and pulls it into the other. */
    private static void exchange(Database writer, Database reader) {
        writer.execute("CREATE TABLE t(v TEXT)");
        writer.execute("INSERT INTO t VALUES (?)", Bindings.positional("shared"));
        // The reader must pull exactly the pushed revision and then report it in status, so
        // pulling any other head fails the test.
        Revision pushed = assertInstanceOf(SyncResult.Pushed.class, writer.sync()).revision();
        SyncResult.Pulled pulled = assertInstanceOf(SyncResult.Pulled.class, reader.sync());
        assertEquals(pushed, pulled.revision());
        assertEquals(List.of(List.of("shared")), values(reader));
        assertEquals(pushed, reader.status().revision().orElseThrow());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 25 ms apart, about five seconds, then asserts once more so a
        // condition that never holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void directoryRemoteReportsStatusAndCloses() {
        Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
        try (Database db = open("a.db", remote)) {
            db.execute("CREATE TABLE t(v TEXT)");
            // Syncing the table creation publishes one revision, which status reports as retained.
            db.sync();
        }
        RemoteStatus status = remote.status();
        assertEquals(1, status.retainedRevisions().getAsLong());
        assertFalse(status.maintenancePending());
        remote.close();
        // A second close is accepted; status still answers afterwards and shows the remote closed.
        remote.close();
        assertTrue(remote.status().closed());
        // Opening a database on a closed remote is refused.
        assertEquals("invalid_state", assertThrows(MiviDexException.class,
            () -> open("b.db", remote)).code());
    }

    @Test
    void syncPushesPullsAndReportsUpToDate() {
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
             Database a = open("a.db", remote); Database b = open("b.db", remote)) {
            // Before any write the state is manual and a sync has nothing to push or pull.
            assertEquals("manual", a.status().syncState());
            assertInstanceOf(SyncResult.UpToDate.class, a.sync());
            a.execute("CREATE TABLE t(v TEXT)");
            a.execute("INSERT INTO t VALUES ('one')");
            // The CREATE and the INSERT each count as a pending write: two before the push, zero
            // after it.
            assertEquals(2, a.status().pendingWrites());
            Revision first = assertInstanceOf(SyncResult.Pushed.class, a.sync()).revision();
            assertEquals(0, a.status().pendingWrites());
            assertEquals(first, assertInstanceOf(SyncResult.UpToDate.class, a.sync()).revision().orElseThrow());
            assertInstanceOf(SyncResult.Pulled.class, b.sync());
            b.execute("INSERT INTO t VALUES ('two')");
            assertInstanceOf(SyncResult.Pushed.class, b.sync());
            assertInstanceOf(SyncResult.Pulled.class, a.sync());
            assertEquals(List.of(List.of("one"), List.of("two")), values(a));
            // A database opened without a remote has nothing to sync with, so sync throws.
            assertThrows(MiviDexException.class, () -> MiviDex.open(folder.resolve("c.db").toString()).sync());
        }
    }

    @Test
    void conflictIsSavedAndResolvedWithOneChangeQuarantined() {
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
             Database a = open("a.db", remote); Database b = open("b.db", remote)) {
            a.execute("CREATE TABLE t(id INTEGER PRIMARY KEY, v TEXT)");
            a.sync();
            b.sync();
            a.execute("INSERT INTO t VALUES (1, 'from a')");
            b.execute("INSERT INTO t VALUES (1, 'from b')");
            b.execute("INSERT INTO t VALUES (2, 'also from b')");
            // a pushes first, so b's sync finds the head moved under its own local changes and
            // stops in conflict instead of pushing.
            Revision remoteHead = assertInstanceOf(SyncResult.Pushed.class, a.sync()).revision();
            SyncResult.Conflict conflict = assertInstanceOf(SyncResult.Conflict.class, b.sync());
            assertEquals(remoteHead, conflict.remoteRevision().orElseThrow());
            assertEquals("conflict", b.status().syncState());
            assertEquals(remoteHead, b.status().conflictRemoteRevision().orElseThrow());

            ConflictResolution resolution = b.resolveConflict();
            // b's row 1 collides with a's and is quarantined; row 2 is replayed on a's head,
            // giving the rows shown and a revision a then pulls.
            assertEquals(1, resolution.quarantined().size());
            assertEquals(1, resolution.replayed().size());
            assertEquals(List.of(), resolution.alreadyPublished());
            assertEquals(List.of(), resolution.pending());
            assertEquals("manual", b.status().syncState());
            assertEquals(List.of(List.of("also from b"), List.of("from a")), values(b));
            assertEquals(resolution.revision(), assertInstanceOf(SyncResult.Pulled.class, a.sync()).revision());
            // Clearing returns how many records it removed, so a second call returns 0; with no
            // conflict open, resolveConflict is refused.
            assertEquals(1, b.clearQuarantineRecords());
            assertEquals(0, b.clearQuarantineRecords());
            assertEquals("invalid_state", assertThrows(MiviDexException.class, b::resolveConflict).code());
        }
    }

    @Test
    void resolutionSkipsChangesTheRemoteAlreadyPublished() {
        MemoryBucket bucket = new MemoryBucket();
        try (Remote remote = Remote.fromStorage(bucket); Database db = open("a.db", remote)) {
            db.execute("CREATE TABLE t(v TEXT)");
            db.sync();
            db.execute("INSERT INTO t VALUES ('once')");
            // The storage publishes the head but reports the swap as failed, so the change stays pending.
            bucket.failAfterSwap = true;
            assertInstanceOf(SyncResult.Failed.class, db.sync());
            bucket.failAfterSwap = false;
            // The head already holds the change, so this sync reports Conflict; resolution finds
            // the change already published, replays nothing and leaves nothing pending.
            assertInstanceOf(SyncResult.Conflict.class, db.sync());
            ConflictResolution resolution = db.resolveConflict();
            assertEquals(1, resolution.alreadyPublished().size());
            assertEquals(List.of(), resolution.replayed());
            assertEquals(List.of(List.of("once")), values(db));
            assertEquals(0, db.status().pendingWrites());
        }
    }

    @Test
    void automaticSyncPublishesWithoutASyncCall() throws InterruptedException {
        AutomaticSyncOptions quick = new AutomaticSyncOptions(10, 30, 60, 20, 100);
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
             Database a = open("a.db", remote); Database b = open("b.db", remote)) {
            a.setSyncPolicy(SyncPolicy.automatic(quick));
            // An automatic policy schedules the next sync, shown in status as a delay.
            assertTrue(a.status().nextSyncInMilliseconds().isPresent());
            b.setSyncPolicy(SyncPolicy.automatic(quick));
            a.execute("CREATE TABLE t(v TEXT)");
            a.execute("INSERT INTO t VALUES ('auto')");
            // The background schedule pushes and pulls; await polls until the counters match
            // instead of calling sync.
            await(() -> a.status().pendingWrites() == 0);
            await(() -> b.status().revision().equals(a.status().revision()));
            assertEquals(List.of(List.of("auto")), values(b));
            // setSyncPolicy returns the status after the change, and manual clears the schedule.
            assertEquals("manual", a.setSyncPolicy(SyncPolicy.manual()).syncState());
            assertFalse(a.status().nextSyncInMilliseconds().isPresent());
        }
        try (Database unbound = MiviDex.open(folder.resolve("c.db").toString())) {
            // Without a remote an automatic policy leaves the database unbound.
            assertEquals("unbound", unbound.setSyncPolicy(SyncPolicy.automatic()).syncState());
        }
    }

    @Test
    void automaticSyncBacksOffOnAFullBucketAndPausesAtAConflictUntilResolved() throws InterruptedException {
        AutomaticSyncOptions quick = new AutomaticSyncOptions(10, 30, 60, 20, 100);
        MemoryBucket failing = new MemoryBucket();
        // storage_full is temporary whatever category the caller's exception carries.
        failing.putFailure = new MiviDexException("storage_full", ErrorCategory.PERMANENT, "full", "Free space.");
        try (Remote remote = Remote.fromStorage(failing); Database db = open("c.db", remote)) {
            db.setSyncPolicy(SyncPolicy.automatic(quick));
            db.execute("CREATE TABLE t(v TEXT)");
            // Failing puts move the state to backoff; once putFailure is cleared, a later retry
            // pushes the pending write.
            await(() -> db.status().syncState().equals("backoff"));
            failing.putFailure = null;
            await(() -> db.status().pendingWrites() == 0);
        }
        try (Remote remote = Remote.fromDirectory(folder.resolve("remote").toString());
             Database a = open("a.db", remote); Database b = open("b.db", remote)) {
            a.execute("CREATE TABLE t(v TEXT)");
            a.sync();
            b.sync();
            a.execute("INSERT INTO t VALUES ('a')");
            a.sync();
            b.setSyncPolicy(SyncPolicy.automatic(quick));
            b.execute("INSERT INTO t VALUES ('b')");
            // b's write meets a's newer head, so automatic sync stops at conflict with no next
            // sync scheduled; resolving restarts the schedule so later writes are pushed.
            await(() -> b.status().syncState().equals("conflict"));
            assertFalse(b.status().nextSyncInMilliseconds().isPresent());
            b.resolveConflict();
            assertNotEquals("conflict", b.status().syncState());
            assertTrue(b.status().nextSyncInMilliseconds().isPresent());
            b.execute("INSERT INTO t VALUES ('later')");
            await(() -> b.status().pendingWrites() == 0);
        }
    }

    @Test
    void statusAnswersWhileAnAutomaticSyncRuns() throws InterruptedException {
        // Each put sleeps 1.5 seconds before storing, holding a sync open long enough to poll
        // status during it.
        MemoryBucket slow = new MemoryBucket() {
            @Override
            public void put(String key, byte[] bytes) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                super.put(key, bytes);
            }
        };
        try (Remote remote = Remote.fromStorage(slow); Database db = open("a.db", remote)) {
            db.setSyncPolicy(SyncPolicy.automatic(new AutomaticSyncOptions(10, 30, 60, 20, 100)));
            db.execute("CREATE TABLE t(v TEXT)");
            long started = System.nanoTime();
            await(() -> db.status().syncState().equals("synchronizing"));
            // Status must report synchronizing within one second, before the first slow put can
            // finish, so status calls are not blocked behind the running sync.
            assertTrue(System.nanoTime() - started < 1_000_000_000L);
        }
    }

    @Test
    void callerBucketStorageExchangesRows() {
        MemoryBucket bucket = new MemoryBucket();
        try (Remote first = Remote.fromStorage(bucket); Remote second = Remote.fromStorage(bucket);
             Database a = open("a.db", first); Database b = open("b.db", second)) {
            exchange(a, b);
            // Every object in the map is under revisions/, while head and floor live in their own
            // cells rather than the object map.
            assertTrue(bucket.objects.keySet().stream().allMatch(key -> key.startsWith("revisions/")));
        }
    }

    @Test
    void s3BucketStorageExchangesRows() {
        MemoryS3Client client = new MemoryS3Client();
        // The two prefixes, with and without a trailing slash, must reach the same objects for the
        // second remote to pull what the first pushed; the head lands at team/db/cells/head.
        try (S3BucketStorage storage = new S3BucketStorage(client, "team/db/");
             Remote first = Remote.fromStorage(storage);
             Remote second = Remote.fromStorage(new S3BucketStorage(client, "team/db"));
             Database a = open("a.db", first); Database b = open("b.db", second)) {
            exchange(a, b);
            assertTrue(client.data.containsKey("team/db/cells/head"));
        }
    }

    @Test
    void nativeAdapterHandedInByPointerExchangesRows() {
        String document = Storage.document(S3Options.builder("bucket", "ns")
            .endpoint("file://" + folder.resolve("cloud")).build());
        // One native pointer serves both remotes, once through retain with an owner object and
        // once through borrowed; the finally block releases it after try-with-resources has closed
        // both databases and remotes.
        long pointer = Native.storageCreate(Native.packagedStorageLibrary(),
            "mividex_storage_s3_create_v1", Native.utf8(document));
        Object owner = new Object();
        try (Remote first = Remote.fromStorage(Integrator.StorageAdapter.retain(pointer, owner));
             Remote second = Remote.fromStorage(Integrator.StorageAdapter.borrowed(pointer));
             Database a = open("a.db", first); Database b = open("b.db", second)) {
            exchange(a, b);
        } finally {
            Native.storageRelease(pointer);
        }
    }

    @Test
    void seamCodeThrownByBucketStorageReachesTheCaller() {
        MemoryBucket bucket = new MemoryBucket();
        try (Remote remote = Remote.fromStorage(bucket); Database db = open("a.db", remote)) {
            db.execute("CREATE TABLE t(v TEXT)");
            // A MiviDexException thrown by storage keeps its code and message in the Failed
            // result; any other exception reaches the caller as internal_failure, and the write
            // stays pending either way.
            bucket.putFailure = new MiviDexException("storage_full", ErrorCategory.PERMANENT, "no room", "free");
            MiviDexException error = assertInstanceOf(SyncResult.Failed.class, db.sync()).error();
            assertEquals("storage_full", error.code());
            assertEquals("no room", error.getMessage());
            bucket.putFailure = new IllegalStateException("plain");
            assertEquals("internal_failure", assertInstanceOf(SyncResult.Failed.class, db.sync()).error().code());
            assertEquals(1, db.status().pendingWrites());
        }
    }

    @Test
    void closeFromInsideAStorageCallbackIsRefused() {
        MemoryBucket bucket = new MemoryBucket();
        AtomicReference<MiviDexException> refused = new AtomicReference<>();
        try (Remote remote = Remote.fromStorage(bucket); Database a = open("a.db", remote);
             Database b = open("b.db", remote)) {
            a.execute("CREATE TABLE t(v TEXT)");
            a.sync();
            // The callback runs inside b's pull, so closing b there is refused with invalid_state,
            // caught, and the pull still completes with b open.
            bucket.onGet = () -> {
                try {
                    b.close();
                } catch (MiviDexException e) {
                    refused.set(e);
                }
            };
            assertInstanceOf(SyncResult.Pulled.class, b.sync());
            assertEquals("invalid_state", refused.get().code());
            assertFalse(b.status().closed());
        }
    }

    @Test
    void s3ConditionalWriteProbeRefusesAStoreThatIgnoresIfNoneMatch() {
        MemoryS3Client client = new MemoryS3Client();
        // Because put-if-absent overwrites here, sync fails as storage_unsupported and no head
        // object is written.
        client.ignoreIfNoneMatch = true;
        try (Remote remote = Remote.fromStorage(new S3BucketStorage(client, "ns"));
             Database db = open("a.db", remote)) {
            db.execute("CREATE TABLE t(v TEXT)");
            assertEquals("storage_unsupported", assertInstanceOf(SyncResult.Failed.class, db.sync()).error().code());
            assertFalse(client.data.containsKey("ns/cells/head"));
        }
    }

    @Test
    void s3PutsAreIdempotentConflictingPutsFailAndKeysAreValidated() {
        MemoryS3Client client = new MemoryS3Client();
        S3BucketStorage storage = new S3BucketStorage(client, "ns");
        byte[] body = "body".getBytes(StandardCharsets.UTF_8);
        // A second put of equal bytes is never sent: the client counts one put and the storage one
        // idempotent put, while a different body for the same key is a conflict.
        storage.put("a/b", body);
        storage.put("a/b", body.clone());
        assertEquals(1, client.puts);
        assertEquals(1, storage.counters().idempotentPuts());
        assertEquals("conflict", assertThrows(MiviDexException.class,
            () -> storage.put("a/b", "other".getBytes(StandardCharsets.UTF_8))).code());
        // An empty key, a leading dash, a space and an empty segment are each rejected as
        // contract_violation, as is a prefix made only of slashes.
        for (String key : new String[] {"", "-x", "a b", "a//b"}) {
            assertEquals("contract_violation", assertThrows(MiviDexException.class,
                () -> storage.get(key)).code(), key);
        }
        assertEquals("contract_violation", assertThrows(MiviDexException.class,
            () -> new S3BucketStorage(client, "///")).code());
        // Listing returns keys without the ns prefix, as callers passed them in.
        assertEquals(List.of("a/b"), storage.list("a/"));
    }
}
