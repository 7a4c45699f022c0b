// Stand-in for the Kingdee platform's base-data reference check: reads the reference metadata (t_meta_objecttyperef) and the referencing tables.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.stub.Db;

public class BaseDataCheckRefrence {

    /**
     * the referenced ones among the base data: for each the first reference found (entities in order of their number), the
     * entities that share the base data's table counted as the same type
     */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType dataEntityType, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        if (pks == null || pks.length == 0) {
            return result;
        }
        String sql = "SELECT r.FOBJECTTYPEID, r.FTABLENAME, r.FFIELDNAME, m.FTABLENAME AS FMAINTABLE FROM t_meta_objecttyperef r"
                + " LEFT JOIN t_meta_mainentityinfo m ON r.FOBJECTTYPEID = m.FID WHERE r.FREFOBJECTTYPEID IN"
                + " (SELECT FID FROM t_meta_mainentityinfo WHERE FTABLENAME = ? AND FPKFIELDNAME = ?)"
                + " AND r.FOBJECTTYPEID NOT IN (SELECT FENTITYNUMBER FROM t_bd_ignorerefcheck WHERE FENABLE = '1' AND FIGNOREALL = '1')"
                + " ORDER BY r.FOBJECTTYPEID, r.FTABLENAME, r.FFIELDNAME";
        List<Map<String, Object>> refs = Db.query(sql, dataEntityType.getAlias().toLowerCase(),
                dataEntityType.getPrimaryKey().getAlias().toLowerCase());
        String marks = String.join(",", Collections.nCopies(pks.length, "?"));
        for (Map<String, Object> ref : refs) {
            List<Object> open = new ArrayList<>();
            for (Object pk : pks) {
                if (!result.containsKey(pk)) {
                    open.add(pk);
                }
            }
            if (open.isEmpty()) {
                break;
            }
            String column = (String) ref.get("FFIELDNAME");
            List<Map<String, Object>> used = Db.query("SELECT DISTINCT " + column + " AS FVALUE FROM " + ref.get("FTABLENAME") + " WHERE "
                    + column + " IN (" + marks + ")", pks);
            for (Map<String, Object> row : used) {
                for (Object pk : open) {
                    if (String.valueOf(pk).equals(String.valueOf(row.get("FVALUE")))) {
                        BaseDataRefenceKey key = BaseDataRefenceKey.create(dataEntityType, (String) ref.get("FOBJECTTYPEID"));
                        key.setRefMainTable((String) ref.get("FMAINTABLE"));
                        key.setRefTable((String) ref.get("FTABLENAME"));
                        key.setRefCol(column);
                        result.put(pk, new BaseDataCheckRefrenceResult(key));
                    }
                }
            }
        }
        return result;
    }
}
