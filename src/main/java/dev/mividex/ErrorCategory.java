package dev.mividex;

/** Coarse ABI category carried by a MiviDex error envelope. */
public enum ErrorCategory {
    CALLER,
    TEMPORARY,
    PERMANENT,
    INTERNAL;

    /**
     * Only codes 1 to 3 are recognised. Zero and any other code are reported as INTERNAL.
     */
    static ErrorCategory fromAbi(int code) {
        switch (code) {
            case 1: return CALLER;
            case 2: return TEMPORARY;
            case 3: return PERMANENT;
            default: return INTERNAL;
        }
    }
}
