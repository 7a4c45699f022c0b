// Stand-in for the Kingdee platform's provider of a list's rows: the bill's rows that pass the list's filters, in its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    /** set by the list before it reads its rows */
    void init(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** the rows from start, at most limit of them (limit <= 0: all) */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Orm.query(entityId, qFilters.toArray(new QFilter[0]), orderBy, -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(Meta.entityType(entityId), null);
        for (int i = start; i < all.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
