// Stand-in for the Kingdee platform's data set: the rows of a query, read one after another.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {

    @Override
    void close();

    /** a data set over rows already read */
    static DataSet of(Iterator<Row> rows) {
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                return rows.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
