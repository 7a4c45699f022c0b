// Stand-in for the Kingdee platform's coding-rule service: a plain sequence per entity, PREFIX-000001, past the numbers already in its table.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Db;
import kd.bos.stub.Meta;

public final class CodeRuleServiceHelper {

    private static final Map<String, Long> ISSUED = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** the next number of the entity: its key without the app prefix, upper case, a dash and six digits */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        String key = entityNumber.toLowerCase();
        String prefix = (key.indexOf('_') > 0 ? key.substring(key.indexOf('_') + 1) : key).toUpperCase() + "-";
        long next = Math.max(ISSUED.getOrDefault(key, 0L), maxInTable(key, prefix)) + 1;
        ISSUED.put(key, next);
        return prefix + String.format("%06d", next);
    }

    /** a new database: the numbers issued so far belong to the old one */
    public static synchronized void reset() {
        ISSUED.clear();
    }

    /** the coding rules of the apps; the stand-in's coding rule keeps no rule records, so none */
    public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
        return new ArrayList<>();
    }

    public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> codeRuleIds) {
        throw new UnsupportedOperationException("exporting coding rules is not in the stand-in");
    }

    /** the highest sequence among the numbers (or bill numbers) with this prefix already saved */
    private static long maxInTable(String entityNumber, String prefix) {
        Meta.Form form = Meta.find(entityNumber);
        if (form == null || !form.hasTable) {
            return 0L;
        }
        DynamicObjectType type = form.entityType;
        IDataEntityProperty field = type.getProperty("number") != null ? type.getProperty("number") : type.getProperty("billno");
        if (field == null) {
            return 0L;
        }
        long max = 0L;
        String column = field.getAlias();
        for (Map<String, Object> row : Db.query("SELECT " + column + " FROM " + type.getAlias() + " WHERE " + column + " LIKE ?", prefix + "%")) {
            String suffix = String.valueOf(row.get(column.toUpperCase())).substring(prefix.length());
            if (suffix.matches("\\d{1,18}")) {
                max = Math.max(max, Long.parseLong(suffix));
            }
        }
        return max;
    }
}
