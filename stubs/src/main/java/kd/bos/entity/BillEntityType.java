// Stand-in for the Kingdee platform's bill entity type.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String alias) {
        super(name, alias);
    }

    /** the bill number field: billno where the bill has one, else number */
    public String getBillNo() {
        return getProperty("billno") != null ? "billno" : "number";
    }
}
