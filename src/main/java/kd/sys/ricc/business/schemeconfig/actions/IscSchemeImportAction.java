/*
 * Imports the preset integration resources bundled as a zip on the classpath, one entry at a time,
 * through the isc IscResourceService. Status, message and progress are reported through the state
 * inherited from AbstractIscInitAction. isOver decides whether the import is already done by
 * counting RICC-numbered data-copy triggers and service flows. doAction streams the zip and hands
 * the text of each file entry to the service. It refreshes the progress message on every fifth
 * count and ends by replacing the message with a completion summary.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;

/**
 * 集成资源数据导入
 */
public class IscSchemeImportAction extends AbstractIscInitAction {
    private static final Log logger = LogFactory.getLog(IscSchemeImportAction.class);
    private static final String SCHEMEFILEPATH = "/kd/sys/ricc/scheme/ricc_scheme.zip";
    /**
     * TOTAL only drives the progress text and percentage; it is never compared with the number of
     * entries actually read.
     */
    private static final int TOTAL = 130;
    /**
     * ISC_DATA_COPY_COUNT only appears in messages, while TRIGGER_COUNT and FLOW_COUNT are the
     * thresholds isOver checks.
     */
    private static final int ISC_DATA_COPY_COUNT = 126;
    private static final int TRIGGER_COUNT = 134;
    private static final int FLOW_COUNT = 14;

    public IscSchemeImportAction() {
        super();
        this.setId(IscInitActionHelper.ACTION_SCHEMEIMPORT_PK);
        this.setName(ResManager.loadKDString("集成方案导入", "IscSchemeImportAction_0", "sys-ricc-platform", new Object[0]));
    }

    /**
     * 判断方案是否已经导入
     * @return true，全部导入；否则，false
     */
    @Override
    public boolean isOver() {
        // One filter, matching numbers that begin with RICC, is reused for both the trigger and
        // the service flow queries.
        QFilter[] riccSchemeFilter = new QFilter("number", "like", "RICC%").toArray();
        // 启动方案
        List<Object> schemeCount = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger", riccSchemeFilter, null, -1);
        // 服务流程
        List<Object> flowCount = QueryServiceHelper.queryPrimaryKeys("isc_service_flow", riccSchemeFilter, null, -1);
        // Both counts must reach their thresholds, so 134 triggers with only 13 flows still
        // returns false and leaves the import undone.
        if (schemeCount.size() < TRIGGER_COUNT || flowCount.size() < FLOW_COUNT) {
            return false;
        }
        String msgTpl = ResManager.loadKDString("集成方案：%1$s，启动方案：%2$s，服务流程：%3$s，已全部导入", "IscSchemeImportAction_1", "sys-ricc-platform", new Object[0]);
        getMsg().append(String.format(msgTpl, ISC_DATA_COPY_COUNT, TRIGGER_COUNT, FLOW_COUNT));
        setProgress(70);
        return true;
    }

    /**
     * 导入集成方案。
     */
    @Override
    public void doAction() {
        String msg = ResManager.loadKDString("方案导入开始,总数:%d", "IscSchemeImportAction_2", "sys-ricc-platform", new Object[0]);
        getMsg().append(String.format(msg, TOTAL));
        //检查文件是否存在
        URL url = getClass().getResource(SCHEMEFILEPATH);
        // A missing bundled zip ends the action with status 3 and an explanatory message instead
        // of raising an error.
        if (url == null){
            setStatus(3);
            getMsg().append(ResManager.loadKDString("暂无预置集成方案文件需要导入。", "IscSchemeImportAction_3", "sys-ricc-platform", new Object[0]));
            setProgress(70);
            return;
        }

        // Try-with-resources closes both streams even when an entry import throws; GBK is the
        // charset used to decode entry names.
        try(InputStream in = IscSchemeImportAction.class.getResourceAsStream(SCHEMEFILEPATH);
            ZipInputStream inputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
            String name = "";
            // Count starts at 1, so after the first file entry it is 2 and after the fifth it is
            // 6.
            int count = 1;
            // Each getNextEntry call positions the zip stream at that entry's data, so reading
            // inputStream inside the loop yields only the current entry.
            for (ZipEntry nextEntry = inputStream.getNextEntry(); nextEntry != null; nextEntry = inputStream.getNextEntry()) {
                name = nextEntry.getName();
                // Directory entries carry no content and are skipped, but they still reach the
                // progress update with the unchanged count.
                if (!name.endsWith("/")) {
                    String str = FileUtils.inputStreamToString(inputStream);
                    importIscResource(str);
                    count ++;
                }
                // 更新进度
                updateImportProgress(count);
                inputStream.closeEntry();
            }
        } catch (Exception e){
            // Any exception from reading or from the service stops the loop at that entry, sets
            // status 4 and appends the exception detail.
            logger.error("集成方案导入异常",e);
            setStatus(4);
            getMsg().append(String.format(ResManager.loadKDString("集成方案导入发生异常:%s", "IscSchemeImportAction_4", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
            return;
        }

        // 完全执行结束，重置状态
        getMsg().delete(0, getMsg().length());
        // The buffer was cleared just before, so this summary replaces the last progress text
        // rather than adding to it.
        String msgTpl = ResManager.loadKDString("集成方案：%1$s，启动方案：%2$s，服务流程：%3$s，已全部导入", "IscSchemeImportAction_1", "sys-ricc-platform", new Object[0]);
        getMsg().append(String.format(msgTpl, ISC_DATA_COPY_COUNT, TRIGGER_COUNT, FLOW_COUNT));
        setStatus(3);
        setProgress(70);
    }

    /**
     * 周期性更新进度提示
     * @param count 完成数量
     */
    private void updateImportProgress(int count){
        int flag = 5;
        // For example, count 65 passes the check and sets progress to 65 * 70 / 130 = 35; with
        // integer division, count 5 gives 2.
        if (count % flag == 0){
            getMsg().delete(0, getMsg().length());
            getMsg().append(String.format(ResManager.loadKDString("方案总数：%1$s，已导入 %2$s", "IscSchemeImportAction_6", "sys-ricc-platform", new Object[0]), TOTAL, count));
            setProgress(count * 70 / TOTAL);
            updateActionData();
        }
    }

    /**
     * 集成资源导入
     * @param str 导入的JSON串
     */
    private void importIscResource(String str){
        // The entry text is passed with the flag true; exceptions thrown by the dispatched service
        // reach the catch in doAction.
        DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern", new Object[]{str, true});
    }

}
