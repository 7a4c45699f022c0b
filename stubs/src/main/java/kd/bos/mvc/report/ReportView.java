// Stand-in for the Kingdee platform's report view: its query runs the report's query plug-in over the filter panel's values and shows the rows.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Plugins;

public class ReportView extends FormView {

    /**
     * the query (operation type refresh): the form plug-ins verify the filter, then the query plug-in (metadata queryPlugin)
     * gives the rows and may hide columns (metadata columns: groups of field keys)
     */
    @Override
    protected OperationResult doOperate(String operateKey, String type, OperateOption option) {
        OperationResult result = super.doOperate(operateKey, type, option);
        if (!"refresh".equals(type)) {
            return result;
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        for (IDataEntityProperty p : getForm().entityType.getProperties()) {
            if (!(p instanceof EntryProp)) {
                filter.addFilterItem(p.getName(), getModel().getDataEntity().get(p));
            }
        }
        queryParam.setFilter(filter);
        for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                result.setSuccess(false);
                return result;
            }
        }
        JSONObject meta = JSON.parseObject(Meta.readResource("metadata/" + getForm().number + ".json"));
        AbstractReportListDataPlugin query = Plugins.create(meta.getString("queryPlugin"));
        query.setQueryParam(queryParam);
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray groups = meta.getJSONArray("columns");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setKey(groups.getJSONObject(i).getString("key"));
            group.setCaption(groups.getJSONObject(i).getString("caption"));
            for (Object fieldKey : groups.getJSONObject(i).getJSONArray("children")) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(fieldKey.toString());
                group.getChildren().add(column);
            }
            columns.add(group);
        }
        List<String> shown = new ArrayList<>();
        try (DataSet rows = query.query(queryParam, null)) {
            for (AbstractReportColumn group : query.getColumns(columns)) {
                for (AbstractReportColumn column : ((ReportColumnGroup) group).getChildren()) {
                    if (!((ReportColumn) column).isHide()) {
                        shown.add(((ReportColumn) column).getFieldKey());
                    }
                }
            }
            Host.print("REPORT " + String.join(" | ", shown));
            int index = 0;
            while (rows.hasNext()) {
                Row row = rows.next();
                List<String> values = new ArrayList<>();
                for (String fieldKey : shown) {
                    values.add(String.valueOf(row.get(fieldKey)));
                }
                Host.print("[" + index++ + "] " + String.join(" | ", values));
            }
        }
        return result;
    }
}
