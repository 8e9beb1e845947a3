/*
 * Exercises a database opened without a remote: status before and after close, binding and reading
 * each value type, callback and explicit transactions and how their writes count as pending,
 * connection limits and checkpoint counters, statement metadata, revision text, cleanup of
 * unreachable owners, option bounds and error codes. Each test opens local.db inside its own
 * temporary folder, and most refusals go through assertCode, which expects a MiviDexException with
 * the given code.
 */
package dev.mividex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

class LocalDatabaseTest {
    @TempDir
    Path folder;

    private Database open() {
        return MiviDex.open(folder.resolve("local.db").toString());
    }

    private static void assertCode(String code, Executable call) {
        assertEquals(code, assertThrows(MiviDexException.class, call).code());
    }

    @Test
    void opensReportsStatusAndCloses() {
        Database db = open();
        DatabaseStatus status = db.status();
        // A database with no remote reports the unbound sync state, and even an empty file has a
        // positive size.
        assertEquals("unbound", status.syncState());
        assertFalse(status.closed());
        assertTrue(status.localBytes() > 0);
        db.close();
        // Status stays readable after close and reports closed both as a flag and as the sync
        // state.
        assertTrue(db.status().closed());
        assertEquals("closed", db.status().syncState());
    }

    @Test
    void writesAndReadsEveryValueTypeWithBothBindingKinds() {
        try (Database db = open()) {
            db.execute("CREATE TABLE t(id INTEGER PRIMARY KEY, n, b, i, d, s, x)");
            ExecuteResult inserted = db.execute("INSERT INTO t(n, b, i, d, s, x) VALUES (?, ?, ?, ?, ?, ?)",
                Bindings.positional(null, true, 7, 2.5, "héllo", new byte[] {1, 2}));
            assertEquals(1, inserted.rowsAffected());
            assertEquals(OptionalLong.of(1), inserted.lastInsertId());
            // A HashMap is used because Map.of refuses null values; withNull then binds x to null
            // by name.
            Map<String, Object> named = new HashMap<>();
            named.put("id", 2L);
            named.put("s", "named");
            // The three prefixes :, @ and $ all bind by the bare names in the map.
            db.execute("INSERT INTO t(id, s, x) VALUES (:id, @s, $x)", Bindings.named(withNull(named, "x")));
            // Row 1 held i = 7, so this sets it to 8; an update reports no last insert id.
            ExecuteResult updated = db.execute("UPDATE t SET i = i + 1 WHERE id = ?", Bindings.positional(1));
            assertEquals(1, updated.rowsAffected());
            assertFalse(updated.lastInsertId().isPresent());

            Rows rows = db.query("SELECT * FROM t ORDER BY id");
            assertEquals(List.of("id", "n", "b", "i", "d", "s", "x"), rows.columns());
            Row first = rows.get(0);
            // Values read back as stored: true becomes 1L, the int 7 became 8L after the update,
            // and the bound null stays null.
            assertEquals(Arrays.asList(1L, null, 1L, 8L, 2.5, "héllo"), first.subList(0, 6));
            // The blob is compared with assertArrayEquals, since arrays compare by identity inside
            // a list.
            assertArrayEquals(new byte[] {1, 2}, (byte[]) first.get("x"));
            assertEquals("named", rows.get(1).get("s"));
            assertNull(rows.get(1).get("x"));
        }
    }

    /**
     * Puts a null under name into the given map and returns that same map, so it can be used
     * inline.
     */
    private static Map<String, Object> withNull(Map<String, Object> values, String name) {
        values.put(name, null);
        return values;
    }

    @Test
    void callbackTransactionCommitsOnReturnAndRollsBackOnThrow() {
        try (Database db = open()) {
            db.execute("CREATE TABLE t(v INTEGER)");
            // Each mode inserts its own raw value and the count after the insert must equal it,
            // which holds only while values() yields modes with raws 1, 2 and 3 in that order.
            for (TransactionMode mode : TransactionMode.values()) {
                long seen = db.transaction(mode, tx -> {
                    tx.execute("INSERT INTO t VALUES (?)", Bindings.positional(mode.raw()));
                    return (Long) tx.query("SELECT count(*) FROM t").get(0).get(0);
                });
                assertEquals(mode.raw(), seen);
            }
            IllegalStateException failure = new IllegalStateException("stop");
            // The callback's exception is rethrown as the same instance, and its insert of 99 is
            // rolled back.
            assertSame(failure, assertThrows(IllegalStateException.class, () -> db.transaction(tx -> {
                tx.execute("INSERT INTO t VALUES (99)");
                throw failure;
            })));
            assertEquals(List.of(List.of(1L), List.of(2L), List.of(3L)), db.query("SELECT v FROM t ORDER BY v"));
            // The rolled back write is not a pending change; the three commits and the create are.
            assertEquals(4, db.status().pendingWrites());
        }
    }

    @Test
    void writesOnTheOwnerJoinItsOpenTransaction() {
        try (Database db = open(); Connection connection = db.connect()) {
            db.execute("CREATE TABLE t(s TEXT)");
            // Writes through the database inside its own callback transaction join it, so the
            // throw discards the ghost row.
            assertThrows(IllegalStateException.class, () -> db.transaction(tx -> {
                db.execute("INSERT INTO t VALUES ('ghost')");
                throw new IllegalStateException();
            }));
            // Plain BEGIN and ROLLBACK through execute behave the same, as does a callback
            // transaction on the connection below.
            db.execute("BEGIN");
            db.execute("INSERT INTO t VALUES ('ghost')");
            db.execute("ROLLBACK");
            assertThrows(IllegalStateException.class, () -> connection.transaction(tx -> {
                connection.execute("INSERT INTO t VALUES ('ghost')");
                throw new IllegalStateException();
            }));
            // Only the create is pending after the three ghost inserts were rolled back.
            assertEquals(1, db.status().pendingWrites());
            db.execute("BEGIN");
            db.execute("INSERT INTO t VALUES ('kept')");
            // A write inside an open BEGIN is not counted until COMMIT, which moves the count from
            // 1 to 2.
            assertEquals(1, db.status().pendingWrites());
            db.execute("COMMIT");
            assertEquals(2, db.status().pendingWrites());
        }
    }

    @Test
    void executeResultCountsAndIdsOnlyWhatTheStatementDid() {
        try (Database db = open()) {
            db.execute("CREATE TABLE t(id INTEGER PRIMARY KEY, s TEXT)");
            assertEquals(2, db.execute("INSERT INTO t VALUES (1, 'a'), (2, 'b')").rowsAffected());
            // Schema statements report zero rows affected.
            ExecuteResult index = db.execute("CREATE INDEX i ON t(s)");
            assertEquals(0, index.rowsAffected());
            db.transaction(tx -> {
                // The conflicting insert becomes an update: one row affected but no insert id.
                ExecuteResult upsert = tx.execute("INSERT INTO t VALUES (1, 'z') ON CONFLICT(id) DO UPDATE SET s = 'z'");
                assertEquals(1, upsert.rowsAffected());
                assertFalse(upsert.lastInsertId().isPresent());
                return null;
            });
            ExecuteResult with = db.execute("WITH src(s) AS (VALUES ('w')) INSERT INTO t(s) SELECT s FROM src");
            // An insert fed by a WITH clause still reports its id, 3, after rows 1 and 2.
            assertEquals(OptionalLong.of(3), with.lastInsertId());
        }
    }

    @Test
    void connectionHonoursLimitsAndReportsCheckpoints() {
        try (Database db = open()) {
            db.execute("CREATE TABLE t(v INTEGER)");
            // Not in the try-with-resources; it is closed by hand at the end to check the state
            // after close.
            Connection connection = db.connect(ConnectionOptions.builder().maximumRows(2)
                .checkpoint(CheckpointPolicy.automatic(1, 1)).build());
            for (int i = 0; i < 3; i++) connection.execute("INSERT INTO t VALUES (?)", Bindings.positional(i));
            // A result of exactly the maximum of two rows passes; the select over all three rows
            // is refused.
            assertEquals(2, connection.query("SELECT v FROM t LIMIT 2").size());
            assertCode("result_too_large", () -> connection.query("SELECT v FROM t"));
            assertEquals(1, db.status().connectionCount());

            CheckpointResult result = connection.checkpoint();
            assertTrue(result.logFrames() >= result.checkpointedFrames());
            CheckpointStatus checkpoint = connection.status().checkpoint().orElseThrow();
            assertEquals(1, checkpoint.manual());
            assertEquals(1, checkpoint.softLimitBytes());
            // Each write passed the one-byte soft limit, so each was followed by a checkpoint.
            assertEquals(3, checkpoint.softScheduled());
            // Four completed checkpoints are the three scheduled by the soft limit plus the manual
            // one.
            assertEquals(4, checkpoint.completed());
            // No prefetch policy was set, so the connection reports no prefetch status.
            assertFalse(connection.status().prefetch().isPresent());

            connection.transaction(tx -> {
                assertTrue(connection.status().transactionActive());
                return null;
            });
            assertFalse(connection.status().transactionActive());
            connection.close();
            assertTrue(connection.status().closed());
            // Closing the connection removes it from the database's count, and later queries fail
            // with invalid_state.
            assertEquals(0, db.status().connectionCount());
            assertCode("invalid_state", () -> connection.query("SELECT 1"));
        }
    }

    @Test
    void reportsStatementMetadata() {
        try (Database db = open(); Connection connection = db.connect()) {
            db.execute("CREATE TABLE t(a, b)");
            assertEquals(Integrator.StatementKind.QUERY, Integrator.statementKind(db, "SELECT a FROM t"));
            assertEquals(Integrator.StatementKind.EXECUTE, Integrator.statementKind(connection, "DELETE FROM t"));
            // Both the positional ? and the named :b are counted, giving 2.
            Integrator.StatementInfo info = Integrator.statementInfo(connection, "SELECT * FROM t WHERE a = ? AND b = :b");
            assertEquals(Integrator.StatementKind.QUERY, info.kind());
            assertEquals(2, info.parameterCount());
            assertEquals(0, Integrator.statementInfo(db, "INSERT INTO t VALUES (1, 2)").parameterCount());
            // More than one statement, or a null text, is refused; the cast picks the String
            // overload.
            assertCode("invalid_argument", () -> Integrator.statementKind(db, "SELECT 1; SELECT 2"));
            assertCode("invalid_argument", () -> Integrator.statementKind(db, (String) null));
        }
    }

    @Test
    void explicitTransactionsCommitRollBackAndClose() {
        try (Database db = open(); Connection connection = db.connect()) {
            db.execute("CREATE TABLE t(v TEXT)");
            Integrator.Transaction kept = Integrator.beginTransaction(db, TransactionMode.DEFERRED);
            kept.execute("INSERT INTO t VALUES ('kept')");
            assertTrue(kept.isActive());
            assertEquals(Integrator.StatementKind.EXECUTE, kept.statementKind("DELETE FROM t"));
            assertEquals(1, kept.statementInfo("SELECT ?").parameterCount());
            kept.commit();
            // After commit, isActive and rollback are both refused with invalid_state rather than
            // returning false or doing nothing.
            assertCode("invalid_state", kept::isActive);
            assertCode("invalid_state", kept::rollback);

            Integrator.Transaction dropped = Integrator.beginConnectionTransaction(connection, TransactionMode.IMMEDIATE);
            dropped.execute("INSERT INTO t VALUES ('dropped')");
            // The count of 2 sees the committed kept row and this transaction's own uncommitted
            // insert.
            assertEquals(2L, dropped.query("SELECT count(*) FROM t").get(0).get(0));
            dropped.rollback();
            // Close after rollback is accepted.
            dropped.close();

            Integrator.Transaction closed = Integrator.beginConnectionTransaction(connection, TransactionMode.EXCLUSIVE);
            closed.execute("INSERT INTO t VALUES ('closed')");
            // Closing without commit discards the insert, so only kept remains; the create and
            // that commit make the two pending writes.
            closed.close();
            assertEquals(List.of(List.of("kept")), db.query("SELECT v FROM t"));
            assertEquals(2, db.status().pendingWrites());
        }
    }

    @Test
    void revisionTextRoundTripsAndRefusesBadText() {
        // Sixty-four lowercase hex digits, the text of a 32-byte revision.
        String text = "00ff112233445566778899aabbccddeeff00112233445566778899aabbccddee";
        Revision revision = Revision.parse(text);
        assertEquals(text, revision.formatted());
        assertEquals(revision, new Revision(revision.bytes()));
        // Too-short text and uppercase hex are both refused.
        for (String bad : new String[] {"00", text.toUpperCase()}) {
            assertCode("invalid_argument", () -> Revision.parse(bad));
        }
    }

    @Test
    void ownersCloseOnceRefuseUseAfterCloseAndAreCleanedWhenUnreachable() throws InterruptedException {
        Database db = open();
        // The returned connection is dropped at once, so nothing reachable holds it.
        db.connect();
        // The unreachable connection is closed by the cleaner, which the database's count shows.
        for (int i = 0; i < 100 && db.status().connectionCount() > 0; i++) {
            // Retries up to 100 times with a 20 ms pause, about two seconds, since collection
            // timing is not fixed.
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(0, db.status().connectionCount());
        db.close();
        // A second close is accepted without error.
        db.close();
        MiviDexException failure = assertThrows(MiviDexException.class, () -> db.execute("SELECT 1"));
        assertEquals("invalid_state", failure.code());
        // Use after close is a caller error, and the callback transaction is refused the same way.
        assertEquals(ErrorCategory.CALLER, failure.category());
        assertCode("invalid_state", () -> db.transaction(tx -> null));
    }

    @Test
    void optionBuildersRefuseValuesOutsideTheirBounds() {
        // Bounds: timeout 0 to 86,400,000 ms inclusive, maximum rows 1 to 2^64 - 1 passed as
        // BigInteger; the build below these refusals takes both upper edges.
        assertCode("invalid_argument", () -> ConnectionOptions.builder().timeoutMilliseconds(-1).build());
        assertCode("invalid_argument", () -> ConnectionOptions.builder().timeoutMilliseconds(86_400_001L).build());
        assertCode("invalid_argument", () -> ConnectionOptions.builder().maximumRows(0).build());
        assertCode("invalid_argument", () -> ConnectionOptions.builder().maximumRows(BigInteger.ONE.shiftLeft(64)).build());
        ConnectionOptions.builder().timeoutMilliseconds(86_400_000L).maximumRows(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)).build();
        // Read concurrency 257 and write concurrency 0 fall outside the accepted ranges.
        assertCode("invalid_argument", () -> RemoteOptions.builder().readConcurrency(257).build());
        assertCode("invalid_argument", () -> RemoteOptions.builder().writeConcurrency(0).build());
        // Retention, checkpoint, prefetch and sync policies each refuse the argument sets below;
        // CheckpointPolicy.automatic(1, 1) is accepted, so equal values pass there, unlike
        // RetentionPolicy.bounded(10, 10).
        assertCode("invalid_argument", () -> RetentionPolicy.bounded(10, 10));
        assertCode("invalid_argument", () -> RetentionPolicy.bounded(0, 1));
        assertCode("invalid_argument", () -> CheckpointPolicy.automatic(10, 5));
        CheckpointPolicy.automatic(1, 1);
        assertCode("invalid_argument", () -> PrefetchPolicy.automatic(-1, 1));
        assertCode("invalid_argument", () -> PrefetchPolicy.automatic(0, 0));
        assertCode("invalid_argument", () -> SyncPolicy.automatic(new AutomaticSyncOptions(0, 1, 1, 1, 1)));
        assertCode("invalid_argument", () -> SyncPolicy.automatic(new AutomaticSyncOptions(1, 2, 1, 1, 1)));
        assertCode("invalid_argument", () -> SyncPolicy.automatic(new AutomaticSyncOptions(1, 1, 1, 2, 1)));
    }

    @Test
    void bindingsRefuseUnsupportedTypesAndUnknownNames() {
        try (Database db = open()) {
            db.execute("CREATE TABLE t(v)");
            // A Short is not a bindable type, the map names w where the statement expects v, and
            // two values exceed one placeholder.
            assertCode("invalid_argument", () -> db.execute("INSERT INTO t VALUES (?)", Bindings.positional((short) 1)));
            assertCode("invalid_argument", () -> db.execute("INSERT INTO t VALUES (:v)", Bindings.named(Map.of("w", 1))));
            assertCode("invalid_argument", () -> db.execute("INSERT INTO t VALUES (?)", Bindings.positional(1, 2)));
            // The cast passes null as the varargs array itself; the statement still runs and the
            // stored value reads back as null.
            db.execute("INSERT INTO t VALUES (?)", Bindings.positional((Object[]) null));
            assertEquals(Arrays.asList((Object) null), db.query("SELECT v FROM t").get(0));
            // Refused statements are not recorded: the create and the insert are.
            assertEquals(2, db.status().pendingWrites());
        }
    }

    @Test
    void rowByNameTakesTheLastDuplicateAndRefusesMissingNames() {
        try (Database db = open()) {
            Row row = db.query("SELECT 1 AS a, 2 AS a").get(0);
            // Of two columns both named a, lookup by name returns the later one, 2.
            assertEquals(2L, row.get("a"));
            assertThrows(IllegalArgumentException.class, () -> row.get("b"));
            // Rows are unmodifiable lists.
            assertThrows(UnsupportedOperationException.class, () -> row.add(3));
        }
    }

    @Test
    void sqliteFailuresCarryTheirCategory() {
        try (Database db = open()) {
            MiviDexException failure = assertThrows(MiviDexException.class, () -> db.query("SELECT missing FROM nowhere"));
            assertEquals("sqlite_error", failure.code());
            // A SQLite failure keeps the sqlite_error code, the PERMANENT category and a message
            // naming the missing table.
            assertEquals(ErrorCategory.PERMANENT, failure.category());
            assertTrue(failure.getMessage().contains("nowhere"));
            // execute takes one statement only; two are refused as invalid_argument.
            assertCode("invalid_argument", () -> db.execute("CREATE TABLE a(x); CREATE TABLE b(x)"));
        }
    }
}
