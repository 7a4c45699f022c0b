/*
 * An upgrade step that reads every value of the fpage and rightpage columns in t_ricc_configitems
 * and looks up the bos_formmeta rows whose number matches one of them. For each match it adds an
 * UPDATE statement that swaps the stored number for that row's id. Each column's statements run as
 * one script through SqlImportUtil. Every step appends a localized line to a shared StringBuilder,
 * which becomes the log of the returned UpgradeResult. The result is marked successful before any
 * work starts, so the outcome of each script shows up only in that log text.
 */
package kd.sys.ricc.api.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * Replaces form numbers stored in the config items' page fields with the matching form metadata ids.
 */
public class UpgradeConfigItemServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(UpgradeConfigItemServiceImpl.class);

    /**
     * None of the four parameters is read; the work always covers the whole t_ricc_configitems
     * table on the "sys" route.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder info = new StringBuilder();
        info.append(ResManager.loadKDString("ricc\u57fa\u7840\u914d\u7f6e\u9879\u9875\u9762\u57fa\u7840\u8d44\u6599\u4fee\u6539\u5f00\u59cb", "UpgradeConfigItemServiceImpl_0", "sys-ricc-platform", new Object[0]));
        // Both calls append to the same builder, so all page entries appear in the log before the
        // rightpage entries.
        updatePageField("page", info);
        updatePageField("rightpage", info);
        logger.info("ricc\u57fa\u7840\u914d\u7f6e\u9879\u9875\u9762\u57fa\u7840\u8d44\u6599\u4fee\u6539\u7ed3\u675f");
        info.append(ResManager.loadKDString("ricc\u57fa\u7840\u914d\u7f6e\u9879\u9875\u9762\u57fa\u7840\u8d44\u6599\u4fee\u6539\u7ed3\u675f", "UpgradeConfigItemServiceImpl_1", "sys-ricc-platform", new Object[0]));
        // The log is attached only after both columns are processed, so an exception thrown inside
        // updatePageField leaves the result without this text.
        upgradeResult.setLog(info.toString());
        return upgradeResult;
    }

    /**
     * Maps fieldKey to its column by prefixing 'f'. It returns without writing anything to info
     * when the table has no rows or when no form number matches.
     */
    private void updatePageField(String fieldKey, StringBuilder info) {
        StringBuilder riccConfigItemsSql = new StringBuilder("select ");
        // For example, "page" becomes the column fpage and "rightpage" becomes frightpage.
        String dbField = 'f' + fieldKey;
        riccConfigItemsSql.append(dbField).append(" from t_ricc_configitems");
        // Collects every row's value as it stands, so null values and duplicates are passed on to
        // the IN filter below.
        List<String> numberList = DB.query(DBRoute.of("sys"), riccConfigItemsSql.toString(), new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList(128);
                while(rs.next()) {
                    list.add(rs.getString(dbField));
                }
                return list;
            }
        });
        int numberListLength = numberList.size();
        // With an empty table the bos_formmeta query is skipped entirely.
        if (numberListLength > 0) {
            QFilter bosFormmetaF = new QFilter("number", "in", numberList);
            DynamicObjectCollection bosFormmeta = QueryServiceHelper.query("bos_formmeta", "id, number", bosFormmetaF.toArray());
            List<Map<String, String>> bosFormmetas = new ArrayList(bosFormmeta.size());
            for (DynamicObject entry : bosFormmeta) {
                Map<String, String> map = new HashMap();
                // The cast requires the id to come back as a String; any other type would throw
                // ClassCastException here.
                map.put("id", (String) entry.get("id"));
                map.put("number", entry.getString("number"));
                bosFormmetas.add(map);
            }
            // When no stored value matches a form number, nothing is updated and nothing is logged
            // for this column.
            if (bosFormmetas.isEmpty()) {
                return;
            }
            int total = bosFormmetas.size();
            StringBuilder sqll = new StringBuilder();
            // Each matching form produces one UPDATE statement ending in ';', and all of them are
            // concatenated into a single script. For example, number "abc" with id "X1" yields:
            // update t_ricc_configitems set fpage='X1' where fpage='abc';
            for (int i = 0; i < total; i++) {
                String oldId = bosFormmetas.get(i).get("number");
                String newId = bosFormmetas.get(i).get("id");
                // replace the stored form number with the form id
                sqll.append("update t_ricc_configitems");
                sqll.append(" set ").append('f').append(fieldKey).append("='").append(newId).append('\'');
                sqll.append(" where ").append('f').append(fieldKey).append("='").append(oldId).append('\'').append(';');
                // record the change in the upgrade log
                info.append(String.format(ResManager
                        .loadKDString("ricc\u57fa\u7840\u914d\u7f6e\u9879\u9875\u9762\u57fa\u7840\u8d44\u6599key\uff1a%1$s\u4fee\u6539 \u539fkey\u503c\uff1a%2$s\uff0c\u65b0key\u503c\uff1a%3$s",
                                "UpgradeConfigItemServiceImpl_2", "sys-ricc-platform", new Object[0]),
                        fieldKey, oldId, newId)).append('\n');
            }
            // log the result depending on whether the sql succeeded
            boolean res = SqlImportUtil.executeSql(DBRoute.of("sys"), sqll.toString());
            // The script runs in a single call, so the log reports either all total statements as
            // succeeded or none; the success count is never partial.
            if (res) {
                info.append(String.format(ResManager
                        .loadKDString("ricc\u57fa\u7840\u914d\u7f6e\u9879\u9875\u9762\u57fa\u7840\u8d44\u6599key\uff1a%1$s\u4fee\u6539 \u603b\u914d\u7f6e\u6570\uff1a%2$s\uff0c\u6210\u529f\u914d\u7f6e\u6570\uff1a%3$s",
                                "UpgradeConfigItemServiceImpl_3", "sys-ricc-platform", new Object[0]),
                        fieldKey, total, total)).append('\n');
            } else {
                info.append(String.format(ResManager
                        .loadKDString("ricc\u57fa\u7840\u914d\u7f6e\u9879\u9875\u9762\u57fa\u7840\u8d44\u6599key\uff1a%1$s\u4fee\u6539 \u603b\u914d\u7f6e\u6570\uff1a%2$s\uff0c\u6210\u529f\u914d\u7f6e\u6570\uff1a%3$s",
                                "UpgradeConfigItemServiceImpl_3", "sys-ricc-platform", new Object[0]),
                        fieldKey, total, 0)).append('\n');
            }
        }
    }


}
