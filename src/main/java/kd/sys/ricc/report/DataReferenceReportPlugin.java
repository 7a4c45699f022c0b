/*
 * Drives the filter form of the data reference report. A click on the referenced-data field opens
 * a list of the chosen base data type. The rows picked there come back through the close callback,
 * and their names and primary keys are stored in two fields as semicolon-joined text. Changing the
 * base data type clears both fields, and choosing query type "2" makes the referenced-data field
 * optional. Before a query runs, verifyQuery checks the filter in a fixed order and stops at the
 * first failure with a tip message.
 */
package kd.sys.ricc.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
* <pre>
  * 1、类描述：数据引用查询插件
  * </pre>
 */
public class DataReferenceReportPlugin extends AbstractReportFormPlugin {

    /**
     * Query type value for entity dependency; it must match the same constant in the report query
     * class, which switches its row layout on it.
     */
    private static final String ENTITY_DEPENDENCY = "2";

    /**
     * 注册事件
     *
     * @param e e
     */
    @Override
    public void registerListener(EventObject e) {
        // Without this registration the click handler below never fires, and no list can be opened
        // to fill the referenced data.
        addClickListeners("referenceddata");
    }

    /**
     * 监听控件改变事件
     *
     * @param e e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Selected ids belong to the previous base data type, so both the display text and the id
        // text are cleared to keep the query from mixing types.
        if ("basedatatype".equals(propertyName)) {
            this.getModel().setValue("referenceddata", null);
            this.getModel().setValue("referenceddataid", null);
        } else if ("querytype".equals(propertyName)) {
            // Reads the new value from the first entry of the change set; a single field edit is
            // expected here.
            String queryType = (String) e.getChangeSet()[0].getNewValue();
            TextEdit textEdit = (TextEdit) this.getControl("referenceddata");
            // This mirrors verifyQueryParams, which only requires referenced data when the query
            // type is not "2".
            if (StringUtils.equals(ENTITY_DEPENDENCY, queryType)) {
                // 实体依赖不需要录入被引用数据
                textEdit.setMustInput(false);
            } else {
                textEdit.setMustInput(true);
            }
        }
    }

    /**
     * 1、被引用数据框点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("referenceddata".equalsIgnoreCase(key)) {
            // 判断基础资料类型是否已经录入
            DynamicObject baseDataType = this.getModel().getDataEntity().getDynamicObject("basedatatype");
            // The list to open depends on the base data type's number, so without a type there is
            // nothing to show.
            if (baseDataType == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先录入基础资料类型", "DataReferenceReportPlugin_0", "sys-ricc-platform"));
                return;
            }
            String baseDataNumber = this.getModel().getDataEntity().getDynamicObject("basedatatype").getString("number");
            ListShowParameter listParameter = ShowFormHelper.createShowListForm(baseDataNumber, true);
            // The action id "dataCallBack" is matched case-insensitively in closedCallBack;
            // changing one side alone leaves the selection unhandled.
            listParameter.setCloseCallBack(new CloseCallBack(this, "dataCallBack"));
            this.getView().showForm(listParameter);
        }
    }

    /**
     * 1、子页面返回事件
     *
     * @param closedCallBackEvent 返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value, such as when the list is closed without a choice, leaves the
        // current selection untouched.
        if (closedCallBackEvent.getReturnData() != null) {
            String callBackID = closedCallBackEvent.getActionId();
            IDataModel model = this.getModel();

            if ("dataCallBack".equalsIgnoreCase(callBackID)) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                StringBuilder name = new StringBuilder();
                StringBuilder id = new StringBuilder();
                for (ListSelectedRow row : returnData) {
                    // Each row adds a trailing ";", so rows named A and B with keys 1 and 2 give
                    // "A;B;" and "1;2;". String.split drops the trailing empty piece when the text
                    // is read back.
                    name.append(row.getName()).append(";");
                    id.append(row.getPrimaryKeyValue()).append(";");
                }
                // 被引用数据编码与名称
                model.setValue("referenceddata", name.toString());
                // 被引用数据ID（报表查询时使用ID不需要再加载数据）
                model.setValue("referenceddataid", id.toString());
            }
        }
    }

    /**
     * 2、处理查询前参数校验
     *
     * @param queryParam 查询参数
     * @return 是否通过校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Returning false stops the query, and the tip shown by the helper tells the user why.
        return verifyQueryParams(filter);
    }

    /**
     * 2、参数校验逻辑实现
     *
     * @param filterInfo 查询参数
     * @return 是否通过校验
     */
    private boolean verifyQueryParams(FilterInfo filterInfo) {
        // Checks run in this order, and only the first failing one shows its message.
        if (StringUtils.isBlank(filterInfo.getString("querytype"))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择查询类型", "DataReferenceReportPlugin_1", "sys-ricc-platform"));
            return false;
        }
        if (StringUtils.isBlank(filterInfo.getString("basedatatype"))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择基础资料类型", "DataReferenceReportPlugin_2", "sys-ricc-platform"));
            return false;
        }
        if (!StringUtils.equals(ENTITY_DEPENDENCY, filterInfo.getString("querytype"))
                && StringUtils.isBlank((Object) filterInfo.getValue("referenceddata"))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择被引用数据", "DataReferenceReportPlugin_3", "sys-ricc-platform"));
            return false;
        }
        // With the stored text "A;B;", split(";") yields 2 items, so the count matches the number
        // of picked rows despite the trailing separator.
        if (StringUtils.isNotBlank((Object) filterInfo.getValue("referenceddata"))) {
            // 被引用数据选择过多校验
            String value = (String) filterInfo.getValue("referenceddata");
            if (value.split(";").length > 100000) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("被引用数据选择不得超过100000条，请重新选择", "DataReferenceReportPlugin_4", "sys-ricc-platform"));
                return false;
            }
        }
        return true;
    }
}
