// Stand-in for the Kingdee platform's data-set engine: a data set over the rows of its inputs.
package kd.bos.algo;

import java.util.ArrayList;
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
        List<Row> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] values : input.getRows()) {
                rows.add(field -> {
                    int index = rowMeta.getFieldIndex(field);
                    return index < 0 || index >= values.length ? null : values[index];
                });
            }
        }
        return DataSet.of(rows.iterator());
    }
}
