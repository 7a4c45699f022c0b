/*
 * Reproduces, through server-side form views, the act of adding a configuration item's list data
 * to a transport packet, and reports whether that worked. doAction opens the configuration item
 * tree list, clicks the item's hyperlink to open its data list, loads that list and requires at
 * least one row. getAddPacketResult then selects the first row, clicks the addpacket toolbar item,
 * marks the dialog to create a new packet named from the task number and item number, and
 * confirms. Each step uses a page id returned by the step before it, so the order cannot change.
 * Items that do not support transport, or that are dynamic forms, are ignored.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.business.configitem.check.util.ConfigCheckItemUtil;
import kd.sys.ricc.business.configitem.check.util.FormViewUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 判断列表数据是否可以加入到传输包
 */
public class DataPacketCheck extends AbstractConfigCheckItem {
    /**
     * Records the raw responses of each simulated action in getAddPacketResult.
     */
    private static final Log logger = LogFactory.getLog(DataPacketCheck.class);
    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");
        boolean supportAddToPacket = configItem.getBoolean("supportaddtopacket");
        String pageType = configItem.getString("pagetype");
        // Both conditions must hold; the else branch below chooses the log message by which one
        // failed.
        if (supportAddToPacket && !"bos_dynamicform".equals(pageType)) {
            ListShowParameter configItemListShowParam = new ListShowParameter();
            configItemListShowParam.setBillFormId("ricc_configitems");
            configItemListShowParam.setFormId("ricc_templatetreelist");
            // The returned page id is the session key that all later actions against this list
            // view use.
            String configItemListViewPageId = FormViewUtil.openFormView(configItemListShowParam);

            // Builds the hyperlink-click request for this item, which is sent to the list under
            // the "ricc" app.
            String configItemListParam = ConfigCheckItemUtil.getHyperLinkClickParam(configItemListViewPageId, configItem);
            String configItemListCallBackArg = FormViewUtil.batchInvokeAction("ricc", configItemListViewPageId, configItemListParam);
            // An empty id here means the click did not open the data list, and the response text
            // becomes the failure reason.
            String dataListPageId = FormViewUtil.findPageId(configItemListCallBackArg);
            String I18_DataPacketCheck_1 = ResManager.loadKDString("配置项数据列表页面打开失败，无法添加到传输包，%1$s。", "DataPacketCheck_1", "sys-ricc-platform");
            if (StringUtils.isEmpty(dataListPageId)) {
                // When "errorInfo" occurs, the message shows the response from that marker onward;
                // otherwise it shows the whole response.
                int errorInfoIndex = configItemListCallBackArg.indexOf("errorInfo");
                String log = String.format(I18_DataPacketCheck_1, errorInfoIndex >= 0 ? configItemListCallBackArg.substring(errorInfoIndex) : configItemListCallBackArg);
                setCheckResult("failed");
                setLog(log);
                return;
            }
            //列表加载数据
            String param = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";
            // The data list belongs to the page's own app, so actions on it are routed with that
            // app id rather than "ricc".
            String appId = FormMetadataCache.getFormAppId(configItem.getDynamicObject("page").getString("basedatafield.number"));
            // Rows are read from the view only after this load request has run on it.
            FormViewUtil.batchInvokeAction(appId, dataListPageId, param);
            IFormView configListView = SessionManager.getCurrent().getViewNoPlugin(dataListPageId);
            BillList billList = (BillList) configListView.getControl("billlistap");
            // Starting with an empty collection means a missing billlistap control is reported as
            // "no data" instead of throwing.
            ListSelectedRowCollection configListData = new ListSelectedRowCollection();
            if (billList != null) {
                //拿到列表全部行
                configListData = billList.getCurrentListAllRowCollection();
            }
            if (configListData.isEmpty()) {
                setCheckResult("failed");
                String I18_DataPacketCheck_2 = ResManager.loadKDString("配置项列表暂无数据，若要进行打包，请先新增一条数据。", "DataPacketCheck_2", "sys-ricc-platform", new Object[0]);
                setLog(I18_DataPacketCheck_2);
                return;
            }
            // The task number becomes the prefix of the new packet's name.
            String taskNo = (String) paramsMap.get("taskNo");
            String addPacketResult = getAddPacketResult(taskNo, configItem, dataListPageId, configListData);
            String I18_DataPacketCheck_3 = ResManager.loadKDString("添加到传输包成功。", "DataPacketCheck_3", "sys-ricc-platform");
            // Success is detected by matching the localized success text against the response, so
            // both must come from the same language resources.
            if (addPacketResult.contains(I18_DataPacketCheck_3)) {
                setCheckResult("success");
            } else {
                String log = String.format(ResManager.loadKDString("添加到传输包失败，%1$s", "DataPacketCheck_4", "sys-ricc-platform", new Object[0]), addPacketResult);
                setCheckResult("failed");
                setLog(log);
            }
        } else {
            String log;
            // Reaching this branch with transport supported means the page type is a dynamic form.
            if (!supportAddToPacket) {
                log = ResManager.loadKDString("配置项暂不支持传输，无法添加到传输包。", "DataPacketCheck_0", "sys-ricc-platform", new Object[0]);
            } else {
                log = ResManager.loadKDString("该配置项暂不支持数据打包检查。", "DataPacketCheck_5", "sys-ricc-platform", new Object[0]);
            }
            setCheckResult("ignore");
            setLog(log);
        }
    }

    /**
     * Returns the raw response of the dialog's OK click, or the addpacket click response when the
     * dialog did not open; the caller searches it for the success text. The caller guarantees that
     * configListData has at least one row.
     */
    private String getAddPacketResult(String taskNo, DynamicObject configItem, String dataListPageId, ListSelectedRowCollection configListData) {
        Object firstDataId = configListData.get(0).getPrimaryKeyValue();
        // The first row's primary key is embedded in the post data so the server marks row 0 as
        // selected before the toolbar click.
        String param = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0,\"__selectByCheckBox__\"],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0],\"selDatas\":[[\"" +
                firstDataId + "\",\"\",\"\",\"\",\"\"]],\"isClientNewRow\":false,\"clientNewRows\":\"\"}},[]]}]";
        //选中第一行数据
        String appId = FormMetadataCache.getFormAppId(configItem.getDynamicObject("page").getString("basedatafield.number"));
        String result = FormViewUtil.batchInvokeAction(appId, dataListPageId, param);
        logger.info("selectedData：{}", result);

        // Clicking addpacket opens the packet dialog, whose page id is taken from this response.
        param = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"addpacket\",\"\"],\"postData\":[{},[]]}]";
        String callBackArg = FormViewUtil.batchInvokeAction(appId, dataListPageId, param);
        logger.info("addPacketF7：{}", callBackArg);

        String loadData = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";
        String packetF7PageId = FormViewUtil.findPageId(callBackArg);
        // Returning the click response lets the caller report it as the reason for the failure.
        if (StringUtils.isEmpty(packetF7PageId)) {
            return callBackArg;
        }
        String loadDataResult = FormViewUtil.batchInvokeAction("ricc", packetF7PageId, loadData);
        logger.info("loadDataResult：{}", loadDataResult);

        // Setting isnewdatapacket to true makes the dialog create a new packet instead of choosing
        // an existing one.
        param = "[{\"key\":\"\",\"methodName\":\"updateValue\",\"args\":[],\"postData\":[{},[{\"k\":\"isnewdatapacket\",\"v\":true,\"r\":-1}]]}]";
        String setNewPacket = FormViewUtil.batchInvokeAction("ricc", packetF7PageId, param);
        logger.info("setNewPacket：{}", setNewPacket);

        IFormView packetF7View = SessionManager.getCurrent().getView(packetF7PageId);
        // The name is set directly on the model; for example, task "T01" and item "CI9" give
        // "T01CI9".
        packetF7View.getModel().setValue("packetname", taskNo + configItem.getString("number"));
        // Clicking btnok submits the dialog, and its response carries either the success text or
        // the error.
        param = "[{\"key\":\"btnok\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
        return FormViewUtil.batchInvokeAction("ricc", packetF7PageId, param);
    }
}
