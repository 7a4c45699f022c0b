/*
 * Verifies that a configuration item's data packet synchronizes by pushing it through submit,
 * audit and sync on the data packet list, then reading back its sync state. Items that cannot be
 * added to a packet, or whose page type is a dynamic form, are ignored. The packet is found by a
 * name built from the task number and the item number, and a missing packet fails before any list
 * action. After starting the sync the check waits five seconds. It treats sync state "1" as
 * success and otherwise fails with the packet's synchronization log text.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.business.configitem.check.util.FormViewUtil;

/**
 * 数据同步结果检查器
 */
public class DataSyncCheck extends AbstractConfigCheckItem {
    private static final Log logger = LogFactory.getLog(DataSyncCheck.class);
    /**
     * Fixed wait in milliseconds before the sync state is read; there is no polling, so a sync
     * still running then counts as failed.
     */
    private static final int FIVE_SECONDS = 5000;
    /**
     * Only this syncstate value counts as success; any other value, including null, leads to
     * failed.
     */
    private static final String SYNC_SUCCESS = "1";

    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");

        boolean supportAddToPacket = configItem.getBoolean("supportaddtopacket");
        String pageType = configItem.getString("pagetype");

        // A dynamic-form page type gets its own ignore message even when packet support is on.
        if (!supportAddToPacket || "bos_dynamicform".equals(pageType)) {

            String log;
            if (!supportAddToPacket) {
                log = ResManager.loadKDString("配置项暂不支持传输，无需进行数据同步检查。",
                        "DataSyncCheck_2",
                        "sys-ricc-platform",
                        new Object[0]);
            } else {
                log = ResManager.loadKDString("该配置项暂不支持数据打包检查，无需进行数据同步检查。",
                        "DataSyncCheck_3",
                        "sys-ricc-platform",
                        new Object[0]);
            }
            setCheckResult("ignore");
            setLog(log);
            return;
        }

        ListShowParameter packetListShowParam = new ListShowParameter();

        FormConfig listFormConfig = FormMetadataCache.getListFormConfig("ricc_datapacket");
        String listFormId = listFormConfig.getListFormId();

        packetListShowParam.setBillFormId("ricc_datapacket");
        packetListShowParam.setFormId(listFormId);

        String packetListViewPageId = FormViewUtil.openFormView(packetListShowParam);

        // The task number is directly followed by the item number: task T01 and item abc give
        // T01abc. The same filter is reused for the re-query after the sync.
        String packetName = paramsMap.get("taskNo") + configItem.getString("number");

        QFilter packetNameF = new QFilter("name", "=", packetName);
        DynamicObject packetDyo = QueryServiceHelper.queryOne(
                "ricc_datapacket",
                "id, number, status, syncstate",
                packetNameF.toArray());


        if (packetDyo == null) {
            setCheckResult("failed");
            String log = ResManager.loadKDString("数据打包失败，无法进行数据同步。",
                    "DataSyncCheck_0",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }

        // Searches the list for the packet name with the other filter fields blank, so that row 0
        // is expected to be this packet when clicked next.
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"number\",\"name\"],\"Value\":[\"" +
                packetName +
                "\"]}],[{\"FieldName\":[\"status\"],\"Value\":[\"\"],\"Compare\":[\"\"]},\n" +
                "{\"FieldName\":[\"syncstate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"packetversion.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ricc_datapacket\"],\"postData\":[{},[]]}]";

        FormViewUtil.batchInvokeAction("ricc", packetListViewPageId, param);

        long packetId = packetDyo.getLong("id");
        String packetNumber = packetDyo.getString("number");
        String packetStatus = packetDyo.getString("status");

        // Selects row 0 with the queried id, number, name and status. Submit, audit and sync below
        // act on this selection in that order.
        param = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0,\"__selectByCheckBox__\"],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0],\"selDatas\":[[\"" +
                packetId +
                "\",\"" +
                packetNumber +
                "\",\"" +
                packetName +
                "\",\"" +
                packetStatus +
                "\"]],\"isClientNewRow\":false,\"clientNewRows\":\"\"}},[]]}]";

        FormViewUtil.batchInvokeAction("ricc", packetListViewPageId, param);

        param = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblsubmit\",\"submit\"],\"postData\":[{},[]]}]";

        FormViewUtil.batchInvokeAction("ricc", packetListViewPageId, param);

        param = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblaudit\",\"audit\"],\"postData\":[{},[]]}]";

        FormViewUtil.batchInvokeAction("ricc", packetListViewPageId, param);

        param = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblsync\",\"sync\"],\"postData\":[{},[]]}]";

        // The sync click opens a confirmation page whose ID comes from the callback. Clicking its
        // btnsyn button then opens the progress pop-up.
        String confirmPageId = FormViewUtil.findPageId(FormViewUtil.batchInvokeAction("ricc", packetListViewPageId, param));

        param = "[{\"key\":\"btnsyn\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
        String syncCallBackArg = FormViewUtil.batchInvokeAction("ricc", confirmPageId, param);
        String popPageId = FormViewUtil.findPageId(syncCallBackArg);

        param = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";

        // The loaded progress and the percent read are not inspected; the outcome is judged only
        // from the stored sync state.
        FormViewUtil.batchInvokeAction("ricc", popPageId, param);

        param = "[{\"key\":\"progressbarap\",\"methodName\":\"getPercent\",\"args\":[],\"postData\":[{},[]]}]";

        FormViewUtil.batchInvokeAction("ricc", popPageId, param);

        // An interrupt during the wait is only logged, and the check still goes on to read the
        // sync state.
        try {
            Thread.sleep(FIVE_SECONDS);
        } catch (InterruptedException e) {
            logger.error("数据同步检查项等待异常：", e);
        }

        packetDyo = QueryServiceHelper.queryOne("ricc_datapacket", "id, syncstate", packetNameF.toArray());

        String syncState = packetDyo.getString("syncstate");

        if (SYNC_SUCCESS.equals(syncState)) {
            setCheckResult("success");
            return;
        }

        setCheckResult("failed");

        // The failure reason comes from the packet's ricc_log record with optype "0"; with no such
        // record the message gets an empty string.
        QFilter[] packetF = new QFilter[]{new QFilter("packet_id", "=", packetId),
                new QFilter("optype", "=", "0")};

        DynamicObject packetLog = QueryServiceHelper.queryOne(
                "ricc_log",
                "synlogentry.synlog_tag",
                packetF);

        String synLog = packetLog == null ? "" : packetLog.getString("synlogentry.synlog_tag");
        String log = String.format(ResManager.loadKDString("同步失败，%1$s",
                "DataSyncCheck_1",
                "sys-ricc-platform",
                new Object[0]), synLog);

        setLog(log);
    }
}
