package dev.mividex;

import java.util.AbstractList;
import java.util.List;

/** One result row: an immutable list of values, addressable by column name. */
public final class Row extends AbstractList<Object> {
    private final List<String> columns;
    private final List<Object> values;

    /**
     * Both lists are kept as given and must line up index for index. Mutators inherited from
     * AbstractList throw.
     */
    Row(List<String> columns, List<Object> values) {
        this.columns = columns;
        this.values = values;
    }

    /** The column names, in select order. */
    public List<String> columns() {
        return columns;
    }

    @Override
    public Object get(int index) {
        return values.get(index);
    }

    /** The value under a column name. The last occurrence wins for a duplicate name. */
    public Object get(String name) {
        // A missing name throws instead of returning null, so a null result always comes from the
        // values list.
        int index = columns.lastIndexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("the result has no column named " + name);
        }
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }
}
