// Stand-in for the Kingdee platform's ORM entry point.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** a new object of an entity, or of an entry when the name is entity.entry */
    public DynamicObject newDynamicObject(String entityName) {
        String[] parts = entityName.split("\\.");
        DynamicObjectType type = Meta.entityType(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            type = ((EntryProp) type.getProperty(parts[i])).getItemType();
        }
        return Orm.newObject(type);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.query(entityName, filters, null, -1).size();
    }

    /** the rows of a query as a data set, their columns named as selected */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, selectFields, filters)) {
            rows.add(row::get);
        }
        return DataSet.of(rows.iterator());
    }
}
