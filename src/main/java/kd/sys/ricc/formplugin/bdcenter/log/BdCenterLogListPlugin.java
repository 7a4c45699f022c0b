/*
 * Intercepts bill-number link clicks in an execution-record list, loads the clicked log record and
 * opens a new main tab listing runs tied to that record's scheme. The log's isctype value picks
 * the target. Data-copy trigger executions are filtered directly by scheme id. Service-flow
 * process instances are filtered through primary keys first queried from a second entity. Any
 * other type opens nothing.
 */
package kd.sys.ricc.formplugin.bdcenter.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * 执行记录信息，添加流程链接跳转
 */
public class BdCenterLogListPlugin extends AbstractListPlugin {

    /**
     * 用于跳转流程日志信息展示列表，按当前记录的方案过滤后再跳转
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the billno column is intercepted; other columns keep the default hyperlink
        // behaviour.
        if ("billno".equals(fieldName)) {
            // The default open-record action is cancelled up front, so it stays suppressed even
            // when no list is opened later, for a missing record or an unmatched isctype.
            args.setCancel(true);
            Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource())
                    .getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle(selectedId, "ricc_basedata_log");
            // The row may have been deleted after the list loaded, so a null load shows a tip with
            // the id and stops.
            if (Objects.isNull(logDy)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString(
                                "您要读取的数据在系统中不存在，可能已经被删除。请刷新页面重试！[ID=%s,Type=ricc_basedata_log]",
                                "BdCenterLogListPlugin_0", "sys-ricc-platform"), selectedId));
                return;
            }
            String iscType = logDy.getString("isctype");
            DynamicObject scheme = logDy.getDynamicObject("scheme");
            // The scheme id is the filter value in both branches below.
            long schemeId = scheme.getLong("id");
            // equalsIgnoreCase lets stored type values match regardless of letter case.
            if ("isc_data_copy_trigger".equalsIgnoreCase(iscType)) {
                QFilter qFilter = new QFilter("data_copy_trigger", "=", schemeId);
                ListShowParameter listShowParameter = ShowParameterUtil.simpleListShowParameter(
                        "isc_data_copy_execution", ShowType.MainNewTabPage, qFilter);
                listShowParameter.setParentPageId(ShowParameterUtil.getParentPageId(this.getView()));
                // The iscType custom parameter passes the source type on to the opened list.
                listShowParameter.getCustomParams().put("iscType", "isc_data_copy_trigger");
                getView().showForm(listShowParameter);
            } else if ("isc_service_flow".equalsIgnoreCase(iscType)) {
                QFilter[] filters = {new QFilter("flow", "=", schemeId)};
                // At most 500 primary keys are fetched for flow rows whose flow equals the scheme
                // id. Those keys then filter the process instances by their flow field.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("isc_service_flow_r", filters, null, 500);
                QFilter filter = new QFilter("flow", "in", pks);
                List<QFilter> qFilterList = new ArrayList<>(1);
                qFilterList.add(filter);
                // Unlike the simpler branch above, this list is built on bos_list with an extra
                // list plugin class attached.
                ListShowParameter listShowParameter =
                        ShowParameterUtil.listShowParameter("isc_sf_proc_inst", "bos_list", ShowType.MainNewTabPage,
                                null, qFilterList, null, "kd.bos.ext.imsc.ricc.form.listext.CheckFlowLogPlugin");
                listShowParameter.setParentPageId(ShowParameterUtil.getParentPageId(this.getView()));
                listShowParameter.getCustomParams().put("iscType", "isc_service_flow");
                getView().showForm(listShowParameter);
            }
        }
    }
}
