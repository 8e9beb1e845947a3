package dev.mividex;

import java.util.AbstractList;
import java.util.List;

/** The result of a query: an immutable list of rows sharing one list of column names. */
public final class Rows extends AbstractList<Row> {
    private final List<String> columns;
    private final List<Row> rows;

    Rows(List<String> columns, List<Row> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** The column names, in select order. */
    public List<String> columns() {
        return columns;
    }

    @Override
    public Row get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
