// Stand-in for the Kingdee platform's operations of an entity.
package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.stub.Meta;

public class Operations {

    private final Map<String, Meta.Op> operations;

    public Operations(Map<String, Meta.Op> operations) {
        this.operations = operations;
    }

    /** the operation of type save, or null */
    public String getSave() {
        for (Meta.Op op : operations.values()) {
            if ("save".equals(op.type)) {
                return op.key;
            }
        }
        return null;
    }
}
