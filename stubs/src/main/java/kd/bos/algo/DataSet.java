// Stand-in for the Kingdee platform's data set: the rows of a query, read one after another.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {

    @Override
    void close();
}
