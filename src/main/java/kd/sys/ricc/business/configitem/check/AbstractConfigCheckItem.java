/*
 * Runs one check item against one config item and records the outcome as a row in
 * T_RICC_CONFIGCHECKLOGS. execute either skips the config item, when its id is in the exclusion
 * list, or calls doAction. Any exception from either path is caught and recorded as a failed
 * result, and report is called afterwards. The result and log are held in instance fields between
 * doAction and report, so one instance handles one config item at a time. report clears the log
 * after a successful insert.
 */
package kd.sys.ricc.business.configitem.check;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.exception.RiccBizException;

public abstract class AbstractConfigCheckItem implements ConfigCheck {

    private static final Log logger = LogFactory.getLog(AbstractConfigCheckItem.class);

    /** 系统库路由 */
    private static final DBRoute SYS_DB_ROUTE = DBRoute.of("sys");

    /**
     * Id of the check item definition this instance was built from; it is written to
     * FLOG_CHECKITEM.
     */
    private Long checkItemId;

    /**
     * Config item ids this check must not run against; ConfigCheckProcessor.build sets them from
     * the entry's exclusion rows.
     */
    private List<Long> excludeConfigItemIds;

    private String checkResult;

    /**
     * Starts empty and is reset to empty after each successful report, so a log left by one config
     * item is not written again for the next.
     */
    private String log = "";

    public Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public List<Long> getExcludeConfigItemIds() {
        return excludeConfigItemIds;
    }

    public void setExcludeConfigItemIds(List<Long> excludeConfigIds) {
        this.excludeConfigItemIds = excludeConfigIds;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    /**
     * 是否跳过该检查项的执行
     */
    public boolean isSkip(DynamicObject configItem) {
        // Unboxing assumes the primary key is a Long; contains then compares it against the boxed
        // Long ids in the exclusion list.
        long configId = (Long)configItem.getPkValue();
        // 需要跳过的情况
        return getExcludeConfigItemIds().contains(configId);
    }

    @Override
    public void execute(DynamicObject configItem, String taskNo, long checkBillId, int seq) {
        try {
            Map<String, Object> paramsMap = new HashMap<>(2);
            paramsMap.put("excludeConfigIds", getExcludeConfigItemIds());
            paramsMap.put("configItem", configItem);
            paramsMap.put("taskNo", taskNo);
            if (isSkip(configItem)) {
                setCheckResult(ConfigCheckConstants.IGNORE);
                setLog(ResManager.loadKDString("该检查项跳过该配置项，无须检查。", "AbstractConfigCheckItem_0",
                    "sys-ricc-platform", new Object[0]));
            } else {
                // The map passes excludeConfigIds, configItem and taskNo to the overriding check
                // body.
                this.doAction(paramsMap);
            }
        } catch (Exception e) {
            logger.error("健康检查任务分录日志：", e);
            setCheckResult(ConfigCheckConstants.FAILED);
            setLog(e.toString());
        }
        // Runs outside the try, so a failure while writing the log row reaches the caller as a
        // RiccBizException.
        this.report(configItem, checkBillId, seq);
    }

    /**
     * 执行检查的核心方法
     */
    public void doAction(Map<String, Object> paramsMap) {}

    /**
     * 检查结果汇报
     */
    private void report(DynamicObject configItem, long checkBillId, int seq) {
        long entryId = DB.genLongId("t_ricc_configchecklogs");
        String entryLog = this.getLog();
        // Caps the stored log at 500 characters, so a 620-character exception text is stored as
        // its first 500.
        int logMaxSize = 500;
        if (entryLog.length() > logMaxSize) {
            entryLog = this.getLog().substring(0, logMaxSize);
        }
        Object[] params = {checkBillId, entryId, seq, getCheckItemId(), configItem.getPkValue(), getCheckResult(), entryLog};
        String entrySql =
            "INSERT INTO T_RICC_CONFIGCHECKLOGS (FID, FENTRYID, FSEQ, FLOG_CHECKITEM, FLOG_CONFIGITEM, FCHECKRESULT, FLOG) values (?, ?, ?, ?, ?, ?, ?);";
        // requiresNew commits the log row in its own transaction, apart from any transaction the
        // caller holds; on failure the handle is marked for rollback before the exception is
        // rethrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(SYS_DB_ROUTE, entrySql, params);
                setLog(""); // Clear大的临时字段
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw new RiccBizException(e.getMessage(), e);
            }
        }
    }
}
