/*
 * String keys for the health check bill's fields, plus task status codes and check result codes,
 * shared by the task, the processor and the check items.
 */
package kd.sys.ricc.business.configitem.check;

/**
 * 配置健康检查常量类
 */
public class ConfigCheckConstants {

    /**
     * Entity key that ConfigCheckTask uses to load the bill.
     */
    public static final String CONFIG_CHECKBILL = "ricc_config_checktask";

    public static final String TASK_NAME = "name";
    public static final String TASK_BILLNO = "billno";
    public static final String TASK_STATUS = "taskstatus";
    public static final String TASK_ID = "taskid";

    /**
     * Task status codes; ConfigCheckTask writes complete, suspend and error to FTASKSTATUS.
     */
    public static final String TASK_NOT_START = "wait";
    public static final String TASK_RUNNING = "running";
    public static final String TASK_COMPLETE = "complete";
    public static final String TASK_SUSPEND = "suspend";
    public static final String TASK_ERROR = "error";
    public static final String CHECK_CONFIGS = "checkconfigs";

    public static final String TASK_CHECKITEMS = "task_checkitems";

    public static final String CHECK_ITEM_ENTRY = "checkitem_entry";

    public static final String EXCLUDE_CONFIGS = "excludeconfigs";

    /**
     * Check result codes written to FCHECKRESULT; ignore marks an excluded config item and failed
     * marks a caught exception.
     */
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String IGNORE = "ignore";

}
