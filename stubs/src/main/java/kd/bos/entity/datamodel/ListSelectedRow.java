// Stand-in for the Kingdee platform's selected list row.
package kd.bos.entity.datamodel;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;
    private String number;
    private String name;
    private String billNo;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    @JSONField(name = "pkv")
    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @JSONField(name = "pkv")
    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    @JSONField(name = "nu")
    public String getNumber() {
        return number;
    }

    @JSONField(name = "nu")
    public void setNumber(String number) {
        this.number = number;
    }

    /** the bill number of a bill's row */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** the row's index in the list */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @JSONField(name = "na")
    public String getName() {
        return name;
    }

    @JSONField(name = "na")
    public void setName(String name) {
        this.name = name;
    }
}
