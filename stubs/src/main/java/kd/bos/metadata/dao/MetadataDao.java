// Stand-in for the Kingdee platform's metadata store: forms are the rows of bos_formmeta.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;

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

    /** the runtime metadata of a form (its id, number and the form it extends), or of its entity (its fields) */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM_META, "id,number,parentid", new QFilter("id", "=", Long.parseLong(id)).toArray());
        if (row == null) {
            return null;
        }
        return category == MetaCategory.Entity ? new EntityMetadata(Meta.entityType(row.getString("number")))
                : new FormMetadata(row.getString("id"), row.getString("number"), row.getString("parentid"));
    }

    /** the designer metadata of a form: its id, number, name and the form it extends; null for an unknown id */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(FORM_META, "id,number,name,parentid", new QFilter("id", "=", Long.parseLong(id)).toArray());
        if (row == null) {
            return null;
        }
        // The category is ignored here: an Entity read yields FormMetadata, unlike the platform,
        // so a cast to EntityMetadata throws.
        FormMetadata meta = new FormMetadata(row.getString("id"), row.getString("number"), row.getString("parentid"));
        meta.setName(new LocaleString(row.getString("name")));
        return meta;
    }
}
