// Stand-in for the Kingdee platform's organisation service: the root organisation is the first organisation (bos_org) made.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[0], "id", 1);
        return ids.isEmpty() ? 0L : ((Number) ids.get(0)).longValue();
    }

    /** the root organisation of each view: the stand-in has one organisation tree, so every view has the same root */
    public static java.util.Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        java.util.Map<Long, Long> roots = new java.util.HashMap<>();
        long root = getRootOrgId();
        for (Long viewId : viewIds) {
            if (root != 0L) {
                roots.put(viewId, root);
            }
        }
        return roots;
    }
}
