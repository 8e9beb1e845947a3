/*
 * Holds SQL parameter values and flattens them into parallel arrays for a native call, so that
 * Connection passes one name, type tag, long slot, double slot and byte slot per entry, all at the
 * same index. Positional bindings keep argument order, while named bindings are sorted by key
 * first. Each array only fills the slots for its own value types and leaves every other slot at 0,
 * 0.0 or null, and kinds() tells the receiver which slot to read.
 */
package dev.mividex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bound SQL parameters, either positional or by name.
 */
public final class Bindings {
    /** Empty positional bindings. */
    public static final Bindings NONE = new Bindings(Bindings.POSITIONAL, new ArrayList<>());

    /**
     * Binding-kind tags, reported by rawKind so the receiver knows whether names() carries names.
     */
    private static final int POSITIONAL = 1;
    private static final int NAMED = 2;

    /**
     * Value type tags from valueKind, one per entry in kinds(), choosing which parallel array
     * holds that entry's value.
     */
    private static final int NULL = 1;
    private static final int BOOLEAN = 2;
    private static final int INTEGER = 3;
    private static final int FLOAT = 4;
    private static final int TEXT = 5;
    private static final int BLOB = 6;

    private final int kind;
    private final List<Entry> entries;

    private Bindings(int kind, List<Entry> entries) {
        this.kind = kind;
        this.entries = entries;
    }

    /**
     * @param values values bound to SQL parameters one, two, three and so on.
     * @return positional bindings.
     */
    public static Bindings positional(Object... values) {
        // A lone null passed as the varargs array arrives as values == null; it is bound as one
        // NULL parameter rather than as zero parameters.
        if (values == null) {
            values = new Object[] { null };
        }
        List<Entry> entries = new ArrayList<>(values.length);
        for (Object value : values) {
            entries.add(new Entry(null, value));
        }
        return new Bindings(POSITIONAL, entries);
    }

    /**
     * @param values named values, bound in name order.
     * @return named bindings.
     */
    public static Bindings named(Map<String, Object> values) {
        List<Entry> entries = new ArrayList<>(values.size());
        // The TreeMap sorts keys, so {"b": 1, "a": 2} binds "a" first and then "b".
        for (Map.Entry<String, Object> entry : new TreeMap<>(values).entrySet()) {
            entries.add(new Entry(entry.getKey(), entry.getValue()));
        }
        return new Bindings(NAMED, entries);
    }

    int rawKind() {
        return kind;
    }

    int size() {
        return entries.size();
    }

    byte[][] names() {
        byte[][] names = new byte[entries.size()][];
        for (int i = 0; i < entries.size(); i++) {
            String name = entries.get(i).name;
            names[i] = name == null ? null : Native.utf8(name);
        }
        return names;
    }

    int[] kinds() {
        int[] kinds = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            kinds[i] = valueKind(entries.get(i).value);
        }
        return kinds;
    }

    /**
     * Booleans become 1 or 0 and Integers are widened, so positional(true, 5, "x") gives {1, 5,
     * 0}.
     */
    long[] longs() {
        long[] out = new long[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            Object value = entries.get(i).value;
            if (value instanceof Boolean) {
                out[i] = ((Boolean) value).booleanValue() ? 1 : 0;
            } else if (value instanceof Long) {
                out[i] = (Long) value;
            } else if (value instanceof Integer) {
                out[i] = ((Integer) value).intValue();
            }
        }
        return out;
    }

    double[] doubles() {
        double[] out = new double[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            Object value = entries.get(i).value;
            if (value instanceof Double) {
                out[i] = (Double) value;
            }
        }
        return out;
    }

    /**
     * Strings are encoded to UTF-8; a byte[] value is placed here as the caller's own array,
     * without a copy.
     */
    byte[][] bytes() {
        byte[][] out = new byte[entries.size()][];
        for (int i = 0; i < entries.size(); i++) {
            Object value = entries.get(i).value;
            if (value instanceof String) {
                out[i] = Native.utf8((String) value);
            } else if (value instanceof byte[]) {
                out[i] = (byte[]) value;
            }
        }
        return out;
    }

    /**
     * Unsupported types are only rejected here, and kinds() is the sole caller, so a Float or
     * Short is accepted by positional or named and fails only when the arrays are built.
     */
    private static int valueKind(Object value) {
        if (value == null) {
            return NULL;
        }
        if (value instanceof Boolean) {
            return BOOLEAN;
        }
        if (value instanceof Long || value instanceof Integer) {
            return INTEGER;
        }
        if (value instanceof Double) {
            return FLOAT;
        }
        if (value instanceof String) {
            return TEXT;
        }
        if (value instanceof byte[]) {
            return BLOB;
        }
        throw MiviDexException.invalidArgument(
                "binding values must be null, Boolean, Long, Integer, Double, String, or byte[]",
                "Convert the value to a supported SQL type and retry.");
    }

    private static final class Entry {
        final String name;
        final Object value;

        Entry(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
