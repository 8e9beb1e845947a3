/*
 * Carries a failure as an unchecked exception with three extra fields: a machine-readable code, an
 * ErrorCategory and a suggested action for the caller. The static factories fix the code and
 * category for common failure kinds, invalidArgument is the shared path for caller mistakes, and
 * unknownQueryEngine builds on it. The constructor replaces the action whenever the code is
 * analytical_engine_unavailable, so a caller passing that code cannot supply its own action text.
 */
package dev.mividex;

/** A MiviDex operation failed. */
public final class MiviDexException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final ErrorCategory category;
    private final String action;

    /**
     * Any action argument is discarded when code equals analytical_engine_unavailable; calling
     * equals on the literal also lets a null code through without a NullPointerException.
     */
    public MiviDexException(String code, ErrorCategory category, String message, String action) {
        super(message);
        this.code = code;
        this.category = category;
        // A missing analytical engine always gets the same download instruction.
        this.action = "analytical_engine_unavailable".equals(code)
            ? "Download the platform DuckDB library from "
                + "https://docs.dbvendor.example/install/jvm/#analytics and set "
                + "OpenOptions.Builder.analyticalEngine to its path."
            : action;
    }

    /**
     * Package-private factory for caller mistakes: code invalid_argument with category CALLER.
     */
    static MiviDexException invalidArgument(String message, String action) {
        return new MiviDexException("invalid_argument", ErrorCategory.CALLER, message, action);
    }

    /** An unexpected internal failure. */
    static MiviDexException internalFailure(String message) {
        return new MiviDexException("internal_failure", ErrorCategory.INTERNAL, message,
            "Preserve the failure details and report this error.");
    }

    /** The storage library could not be loaded. */
    static MiviDexException storageUnavailable(String message) {
        return new MiviDexException("storage_library_unavailable", ErrorCategory.PERMANENT,
            message,
            "Ship libpotluckdb_storage beside the program, or set "
                + "MIVIDEX_STORAGE_LIBRARY to one already on this machine.");
    }

    /** The query-engine selector is unset or unknown. */
    static MiviDexException unknownQueryEngine(QueryEngine engine) {
        // The engine is joined into the message by string concatenation, so a null engine shows as
        // "null".
        return invalidArgument("unknown query engine \"" + engine + "\"",
            "Use 'sqlite' or 'duckdb'.");
    }

    /** The stable machine-readable error code. */
    public String code() { return code; }

    public ErrorCategory category() { return category; }

    public String action() { return action; }
}
