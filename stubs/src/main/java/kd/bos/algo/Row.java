// Stand-in for the Kingdee platform's row of a data set: column values by name.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);
}
