// Stand-in for the Kingdee platform's input of a data set.
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    /** the rows, their values in the order of the columns */
    Iterable<Object[]> getRows();
}
