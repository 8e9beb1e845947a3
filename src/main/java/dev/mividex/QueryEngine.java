package dev.mividex;

/**
 * Which SQL backend evaluates a query.
 *
 * <p>A {@code null} engine is rejected with a reason.
 */
public enum QueryEngine {
    SQLITE,
    DUCKDB;

    /** ABI tag (0 = SQLite, 1 = DuckDB). */
    static int abiSelector(QueryEngine engine) {
        // Null is caught first because switching on a null enum would throw NullPointerException
        // instead of this error.
        if (engine == null) {
            throw MiviDexException.unknownQueryEngine(engine);
        }
        switch (engine) {
            case SQLITE: return 0;
            case DUCKDB: return 1;
            default: throw MiviDexException.unknownQueryEngine(engine);
        }
    }
}
