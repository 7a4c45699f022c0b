/*
 * Checks whether a configuration item's batch-pack data preview works by replaying client actions
 * on server-side pages, then records success, failed or ignore. An item is ignored before any page
 * opens if it cannot be exported in bulk, has no list form, is on a fixed exclusion list or has no
 * rows under its export filter. Otherwise the check opens the configuration-item list and selects
 * the item. It then triggers one-key packing, opens the preview from the pack scheme and fails on
 * any "error" text in the preview's load response.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.business.configitem.check.util.FormViewUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据预览检查器
 */
public class DataPreviewCheck extends AbstractConfigCheckItem {

    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");

        // Without canexportall the item has no batch pack scheme to preview, so the check stops
        // before reading any metadata.
        boolean isBatchPackScheme = configItem.getBoolean("canexportall");
        if (!isBatchPackScheme) {
            setCheckResult("ignore");
            String log = ResManager.loadKDString("配置项不支持批量打包，不做数据预览的检查。",
                    "DataPreviewCheck_2",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }

        //排除不支持批量打包预览的单据
        String pageNumber = configItem.getString("number");
        String entityNumber = configItem.getDynamicObject("page")
                .getString("basedatafield.number");

        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);

        boolean forbiddenPreview = StringUtils.equals(pageNumber, "botp_crlist")
                || StringUtils.equals(pageNumber, "bos_manageprinttpl")
                || StringUtils.equals(pageNumber, "botp_wrlistcheckin")
                || StringUtils.equals(pageNumber, "perm_role")
                || StringUtils.equals(pageNumber, "gl_initbalance");

        if (listFormConfig != null && !forbiddenPreview) {

            //判断按导出过滤条件是否有可预览的数据
            String filterStr = (String) configItem.get("exportfilters_tag");
            QFilter filter;
            if (StringUtils.isEmpty(filterStr)) {
                filter = null;
            } else {
                // The tag holds a serialized CRCondition, and buildFilter must run before
                // getQFilter returns the built filter.
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                        crCondition.getFilterCondition());
                fb.buildFilter();
                filter = fb.getQFilter();
            }
            boolean exists = QueryServiceHelper.exists(entityNumber, filter == null ? new QFilter[0] : filter.toArray());
            if (!exists) {
                setCheckResult("ignore");
                String log = ResManager.loadKDString("无数据可预览。",
                        "DataPreviewCheck_3",
                        "sys-ricc-platform",
                        new Object[0]);
                setLog(log);
                return;
            }

            // Each later page ID is only obtainable from the callback of the preceding click, so
            // the steps below cannot be reordered.
            ListShowParameter configListShowParam = new ListShowParameter();
            configListShowParam.setBillFormId("ricc_configitems");
            configListShowParam.setFormId("ricc_templatetreelist");

            String configListViewPageId = FormViewUtil.openFormView(configListShowParam);

            long itemId = (long) configItem.getPkValue();
            String itemName = configItem.getString("name");
            String itemNumber = configItem.getString("number");

            // Simulates clicking row 0 with this item's id, number and name as the selected row
            // data, so the following toolbar click acts on this item.
            String param = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0,\"importtype\"],\"postData\":[{\"treeview\":{\"focus\":{\"id\":\"8609760E-EF83-4775-A9FF-CCDEC7C0B689\",\"parentid\":\"\",\"text\":\"全部\",\"isParent\":true}},\"billlistap\":{\"fieldKey\":\"importtype\",\"row\":0,\"selRows\":[0],\"selDatas\":[[\"" +
                    itemId +
                    "\",\"" +
                    itemNumber +
                    "\",\"" +
                    itemName +
                    "\",\"C\"]],\"isClientNewRow\":false,\"clientNewRows\":\"\"}},[]]}]";


            FormViewUtil.batchInvokeAction("ricc", configListViewPageId, param);

            param = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"onekeypack\",\"onekeypack\"],\"postData\":[{},[]]}]";

            // The one-key pack click opens the pack scheme page, and findPageId extracts that
            // page's ID from the callback.
            String callBackArg = FormViewUtil.batchInvokeAction("ricc", configListViewPageId, param);

            param = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";

            String batchPackSchemePageId = FormViewUtil.findPageId(callBackArg);

            FormViewUtil.batchInvokeAction("ricc", batchPackSchemePageId, param);

            // Selects the first pack scheme entry and clicks its datapreview item in one batch;
            // the response carries the preview page ID.
            param = "[{\"key\":\"packschemeentry\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"packschemeentry\":{\"fieldKey\":\"action\",\"row\":0,\"selRows\":[0],\"selDatas\":[],\"isClientNewRow\":false,\"clientNewRows\":\"\"}},[]]},{\"key\":\"packschemeentry\",\"methodName\":\"itemClick\",\"args\":[\"33TZ=2D6Q5+D\",\"datapreview\"],\"postData\":[{},[]]}]";

            String dataPreviewCallBackArg = FormViewUtil.batchInvokeAction("ricc", batchPackSchemePageId, param);

            String dataPreviewF7PageId = FormViewUtil.findPageId(dataPreviewCallBackArg);

            param = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";

            String loadResponse = FormViewUtil.batchInvokeAction("ricc", dataPreviewF7PageId, param);

            // The log quotes up to 500 characters from the first "error". For example, a
            // 300-character response with "error" at 120 yields characters 120 to 299, and a
            // 2000-character one yields 120 to 619.
            if (loadResponse.contains("error")) {
                int index = loadResponse.indexOf("error");
                String subStr = loadResponse.substring(index, Math.min(index + 500, loadResponse.length()));
                String log = String.format(ResManager.loadKDString("配置项数据预览失败，%1$s。",
                        "DataPreviewCheck_0",
                        "sys-ricc-platform",
                        new Object[0]), subStr);
                setCheckResult("failed");
                setLog(log);
                return;
            }

            setCheckResult("success");

        } else {
            // Reached when the entity has no list form or the item number is on the exclusion
            // list.
            setCheckResult("ignore");
            String log = ResManager.loadKDString("配置项不支持数据预览。",
                    "DataPreviewCheck_1",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
        }
    }
}
