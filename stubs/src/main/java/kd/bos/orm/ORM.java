// Stand-in for the Kingdee platform's ORM entry point.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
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
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        final java.util.Iterator<DynamicObject> rows = kd.bos.servicehelper.QueryServiceHelper.query(entityName, selectFields, filters).iterator();
        return new kd.bos.algo.DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public kd.bos.algo.Row next() {
                final DynamicObject row = rows.next();
                return new kd.bos.algo.Row() {
                    @Override
                    public Object get(String field) {
                        return row.get(field);
                    }

                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }

                    @Override
                    public Long getLong(String field) {
                        return row.getLong(field);
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }
}
