// Stand-in for the Kingdee platform's hot-deployed jar records: rows of bos_extjar.
package kd.bos.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Db;

public final class ExtJarApi {

    private ExtJarApi() {
    }

    /** every deployed jar: id and number */
    public static List<Map<String, Object>> list() {
        List<Map<String, Object>> jars = new ArrayList<>();
        for (Map<String, Object> row : Db.query("SELECT FID, FNUMBER FROM T_BOS_EXTJAR ORDER BY FID")) {
            Map<String, Object> jar = new LinkedHashMap<>();
            jar.put("id", row.get("FID"));
            jar.put("number", row.get("FNUMBER"));
            jars.add(jar);
        }
        return jars;
    }

    public static void delete(long id) {
        Db.update("DELETE FROM T_BOS_EXTJAR WHERE FID = ?", id);
    }
}
