/*
 * Checks that QueryEngine.DUCKDB queries over a local database return the same columns and values
 * as the default SQLite path, and that bindings, row limits and engine errors surface through it.
 * It also checks that a database opened without a usable engine still opens but refuses analytical
 * queries with a fixed code and action. Each test opens its own file in a JUnit temporary folder.
 */
package dev.mividex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyticalTest {
    @TempDir
    Path folder;

    @Test
    void groupByOnDuckDbMatchesSqlite() {
        // The DuckDB library path comes from the mividex.duckdb system property, so the run must
        // set it.
        String engine = System.getProperty("mividex.duckdb");
        try (Database db = MiviDex.open(folder.resolve("a.db").toString(),
                OpenOptions.builder().analyticalEngine(engine).build())) {
            db.execute("CREATE TABLE sales(region TEXT, units INTEGER, price REAL, note BLOB)");
            Object[][] rows = {{"north", 3, 1.5}, {"north", 4, 2.0}, {"south", 10, 0.25}};
            for (Object[] row : rows) {
                db.execute("INSERT INTO sales VALUES (?, ?, ?, ?)", Bindings.positional(row[0], row[1], row[2], new byte[] {1}));
            }
            String sql = "SELECT region, count(*) AS n, sum(units) AS units, avg(price) AS price, "
                + "min(note) AS note FROM sales GROUP BY region ORDER BY region";
            Rows sqlite = db.query(sql);
            Rows duck = db.query(sql, Bindings.NONE, QueryEngine.DUCKDB);
            assertEquals(sqlite.columns(), duck.columns());
            for (int i = 0; i < sqlite.size(); i++) {
                // Only the first four columns are compared as lists, since a blob reads back as a
                // byte array and arrays compare by identity; the blob is checked by its single
                // byte instead.
                assertEquals(sqlite.get(i).subList(0, 4), duck.get(i).subList(0, 4));
                assertEquals(1, ((byte[]) duck.get(i).get("note"))[0]);
            }
            // Rows and Row are lists, so the result compares to nested lists: north holds 3 + 4 =
            // 7 units.
            assertEquals(List.of(List.of(7L)), db.query("SELECT sum(units) FROM sales WHERE region = $region",
                Bindings.named(Map.of("region", "north")), QueryEngine.DUCKDB));
            try (Connection connection = db.connect(ConnectionOptions.builder().maximumRows(1).build())) {
                // A limit of one row is exceeded by the three sales rows.
                assertEquals("result_too_large", assertThrows(MiviDexException.class,
                    () -> connection.query("SELECT * FROM sales", null, QueryEngine.DUCKDB)).code());
            }
            assertEquals("execution_engine_error", assertThrows(MiviDexException.class,
                () -> db.query("SELECT nope FROM sales", null, QueryEngine.DUCKDB)).code());
        }
    }

    @Test
    void columnsCopyAsTheTypesOfTheValuesTheyHold() {
        try (Database db = MiviDex.open(folder.resolve("a.db").toString(),
                OpenOptions.builder().analyticalEngine(System.getProperty("mividex.duckdb")).build())) {
            // Declared types differ from the stored values: the count column receives 'n/a' as
            // text, and untyped has no type at all.
            db.execute("CREATE TABLE events(day DATE, amount DECIMAL, untyped, count INTEGER)");
            db.execute("INSERT INTO events VALUES ('2024-03-01', 3, 1, 'n/a'), ('2024-03-02', 4, 2, 5)");
            String sql = "SELECT max(day), sum(amount), sum(untyped), count(count) FROM events";
            // The later date comes back as text, 3 + 4 = 7, 1 + 2 = 3, and count sees two non-null
            // cells; DuckDB must produce the same list.
            assertEquals(List.of(List.of("2024-03-02", 7L, 3L, 2L)), db.query(sql));
            assertEquals(List.of(List.of("2024-03-02", 7L, 3L, 2L)), db.query(sql, Bindings.NONE, QueryEngine.DUCKDB));
        }
    }

    @Test
    void withoutAnEngineTheQueryIsRefusedWithTheFixedAction() {
        try (Database db = MiviDex.open(folder.resolve("a.db").toString());
             Database broken = MiviDex.open(folder.resolve("b.db").toString(),
                 OpenOptions.builder().analyticalEngine(folder.resolve("none.so").toString()).build())) {
            // A missing engine and a path that loads nothing give the same code and an action
            // naming the builder method.
            for (Database target : List.of(db, broken)) {
                MiviDexException failure = assertThrows(MiviDexException.class,
                    () -> target.query("SELECT 1", null, QueryEngine.DUCKDB));
                assertEquals("analytical_engine_unavailable", failure.code());
                assertTrue(failure.action().contains("OpenOptions.Builder.analyticalEngine"));
            }
            // A null engine is refused as an argument error, unlike the null bindings that the
            // calls above accept.
            assertEquals("invalid_argument", assertThrows(MiviDexException.class,
                () -> db.query("SELECT 1", null, null)).code());
        }
    }
}
