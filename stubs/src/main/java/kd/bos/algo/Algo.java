// Stand-in for the Kingdee platform's data-set engine: a data set over the rows of its inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** the rows of the inputs one after another, read by the columns of the first input */
    public DataSet createDataSet(Input[] inputs) {
        final RowMeta rowMeta = inputs.length == 0 ? new RowMeta(new Field[0]) : inputs[0].getRowMeta();
        List<Object[]> all = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] row : input.getRows()) {
                all.add(row);
            }
        }
        final Iterator<Object[]> rows = all.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                final Object[] values = rows.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        int index = rowMeta.getFieldIndex(field);
                        return index < 0 || index >= values.length ? null : values[index];
                    }

                    @Override
                    public String getString(String field) {
                        Object v = get(field);
                        return v == null ? null : v.toString();
                    }

                    @Override
                    public Long getLong(String field) {
                        Object v = get(field);
                        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }
}
