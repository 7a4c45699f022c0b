// Stand-in for the Kingdee platform's ORM entry point.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.query(entityName, filters, null, -1).size();
    }
}
