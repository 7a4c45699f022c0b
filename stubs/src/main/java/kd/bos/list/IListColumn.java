// Stand-in for the Kingdee platform's list column.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}
