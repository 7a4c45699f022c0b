// Stand-in for the Kingdee platform's metadata store: forms are the rows of bos_formmeta.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MetadataDao {

    private static final String FORM_META = "bos_formmeta";

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM_META, "id", new QFilter("number", "=", number).toArray());
        return row == null ? null : row.getString("id");
    }

    public static String getNumberById(String id) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM_META, "number", new QFilter("id", "=", Long.parseLong(id)).toArray());
        return row == null ? null : row.getString("number");
    }

    /** the runtime metadata of a form: its id, number and the form it extends */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM_META, "id,number,parentid", new QFilter("id", "=", Long.parseLong(id)).toArray());
        return row == null ? null : new FormMetadata(row.getString("id"), row.getString("number"), row.getString("parentid"));
    }
}
