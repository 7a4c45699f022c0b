/*
 * Drives the form for one sync scheme configuration record with a fixed id. On first open it
 * creates and saves the record, then loads it and shows its main init status through one status
 * label, locked or unlocked controls and a polled progress bar. Starting init dispatches a
 * schedule job and saves its task id on the record. Each progress tick reads the status, asks the
 * scheduler about the job, saves failures and triggers a refresh so afterBindData redraws the
 * form. Reset returns every sub-task to not-started, and clear-data, after an admin check and a
 * confirmation, deletes configuration and log data in one new transaction.
 */
package kd.sys.ricc.formplugin.schemeconfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description 同步方案配置页面插件
 **/
public class SynSchemeConfigFormPlugin extends AbstractBillPlugIn implements ProgresssListener, HyperLinkClickListener {
    private final static Log log = LogFactory.getLog(SynSchemeConfigFormPlugin.class);

    /**
     * Callback id given to the confirm dialog; confirmCallBack reacts only to a closed dialog
     * carrying this id.
     */
    private static final String RESTORE_FACTORY_CALLBACK = "bdcenter_restore_factory_setting";
    /**
     * Operation keys compared in beforeDoOperation and afterDoOperation to pick the branch that
     * runs.
     */
    private static final String OP_CLEARDATA = "cleardata";
    private static final String OP_START_INIT = "begininit";
    private static final String OP_RESET_SETTING = "resetsetting";
    /**
     * Invoked after each status change so the view reloads the saved record and afterBindData
     * applies the new status.
     */
    private static final String REFRESH = "refresh";
    /**
     * Toolbar items whose enabled state follows the main status.
     */
    private static final String BAR_BEGIN_INIT = "bar_begin_init";
    private static final String BAR_RESET_SETTING = "bar_reset_setting";
    /**
     * Header fields locked while the job runs or after it succeeds, together with the toolbar
     * items above.
     */
    private static final String CURRENT_TYPE = "currenttype";
    private static final String IERP_PROXY_USER = "ierpproxyuser";
    private static final String CONNECTION = "connectionenv";
    private static final String USER = "user";
    /**
     * Main status field. It is read from the model as text and parsed to an int, but written as
     * one of the STATUS_* ints.
     */
    private static final String MAIN_TASK_STATUS = "init_status";
    private static final String CURRENT_SYS_URL = "current_sys_url";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String PRO_GRESS_BAR = "progressbar";
    /**
     * Grid column whose hyperlink opens the list form for that sub-task row.
     */
    private static final String HANDLEPAGE = "handlepage";
    // 执行状态
    private static final String LAB_NOT_START = "notstart";
    /**
     * Each LAB_* key names a label control; updateStatusLabel keeps exactly one of them visible.
     */
    private static final String LAB_EXECUTING = "executing";
    private static final String LAB_SUCCESS = "success";
    private static final String LAB_FAIL = "fail";
    // 结果明细描述
    private static final String IMPLEDETAILS_TAG = "impledetails_tag";
    //任务id
    private static final String INITTASK_ID = "inittaskid";
    /**
     * Status field on each sub-task entry. It uses the same STATUS_* codes as the main status.
     */
    private static final String TASK_STATUS = "taskStatus";

    // 5分钟
    private static final int FIVE_MINUTES = 300000;

    //基础数据项
    private static final String RICC_BASEDATA_ITEM = "ricc_basedata_item";
    //基础配置项
    private static final String RICC_CONFIG_ITEMS = "ricc_configitems";
    /**
     * Sub-task entry fields that reset clears. PROGRESS is also summed by getSuccessBar to give
     * the bar's percent.
     */
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String USEDTIMES = "usedtimes";
    private static final String PROGRESS = "progress";

    // 任务状态
    private static final int STATUS_NOT_START = 1;
    /**
     * Codes shared by the main status and the sub-task statuses. afterBindData shows any main
     * status other than 1, 2 or 3 as failed.
     */
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_SUCCESS = 3;
    private static final int STATUS_FAIL = 4;

    private static final String ISC_SCHEME_CONFIG = "ricc_schemeconfig";
    // 同步方案配置单的固定id
    private static final long SCHEMEID = 1384008697021203456L;
    /**
     * Primary key field; it is set to SCHEMEID so the single record can always be loaded by that
     * id.
     */
    private static final String DBID_TAG = "id";
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";
    /**
     * Handler class name passed to ScheduleUtil when the init job is built.
     */
    private static final String ISC_INIT_TASK = "kd.sys.ricc.business.schemeconfig.IscInitTask";
    /**
     * App id set on the dispatched job.
     */
    private static final String PLATFORM = "ricc";
    /**
     * Log entities emptied by delete during restore-to-factory.
     */
    private static final String RICC_BASEDATA_LOG = "ricc_basedata_log";
    private static final String RICC_BDSYNC_LOG = "ricc_bdsync_log";

    // 子任务分录id
    private static final long SUBTASK_ONE = 1553603468705404928L;
    /**
     * Fixed ids of the sub-task entries, matched in hyperLinkClick. An entry id not matched there
     * opens the database link list.
     */
    private static final long SUBTASK_TWO = 1553603468705404929L;
    private static final long SUBTASK_THREE = 1553603468705404930L;
    private static final long SUBTASK_FOUR = 1553603468705404931L;
    private static final long SUBTASK_FIVE = 1553603468705404935L;

    /**
     * Form id and template id constants, paired in hyperLinkClick and schemeCheck to open the
     * matching list.
     */
    private static final String ISC_DATACOPY_FORM = "isc_data_copy";
    private static final String ISC_INTEGRATION_SCHEMA = "isc_integration_schema";
    private static final String ISC_DATACOPY_TRIGGER_FORM = "isc_data_copy_trigger";
    private static final String ISC_TRIGGER_SCHEMA = "isc_trigger_schema";
    private static final String ISC_SERVICE_FLOW_FORM = "isc_service_flow";
    private static final String ISC_SERVICE_FLOW_OF_TREE = "isc_service_flow_tree";
    private static final String BOS_TEMPLATETREELIST = "bos_templatetreelist";
    private static final String RICC_TEMPLATETREELIST = "ricc_templatetreelist";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String BOS_LIST = "bos_list";

    // 集成方案类型
    private static final String IMSC_ISC_TYPE = "isc_type";
    /**
     * Value put into the list's isc_type custom parameter by schemeCheck, one value for each of
     * the first three sub-tasks.
     */
    private static final int ISC_TYPE_FIELDMAPPING = 1;
    private static final int ISC_TYPE_TRIGGER = 2;
    private static final int ISC_TYPE_BILL_FLOW = 3;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        //只允许管理员权限才可打开该页面
        PermissionUtil.preOpenFormIsAdmin(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks, progress-bar ticks (handled in onProgress) and grid hyperlinks (handled
        // in hyperLinkClick) all come back to this plugin.
        super.registerListener(e);
        addItemClickListeners("tbmain");
        ProgressBar progressbar = this.getControl("progressbar");
        progressbar.addProgressListener(this);
        EntryGrid entryEntity = this.getView().getControl("entryentity");
        entryEntity.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar  bar = this.getView().getControl("progressbar");
        // The main status sets the whole form state. Running resumes polling and locks the inputs,
        // not-started unlocks them, success leaves only reset enabled, and any other value is
        // shown as failed.
        int initStatus = Integer.parseInt((String)this.getModel().getValue(MAIN_TASK_STATUS));
        if (initStatus == STATUS_RUNNING){
            // Restarting the bar resumes onProgress polling whenever the form is bound while the
            // job runs, for example after the refresh each tick invokes.
            bar.start();
            // 设置状态显示
            updateStatusLabel(LAB_EXECUTING);
            this.getView().setVisible(Boolean.TRUE,PRO_GRESS_BAR);
            this.setFormControlEnable(false);
        }else if(initStatus == STATUS_NOT_START){
            this.updateStatusLabel(LAB_NOT_START);
            this.setFormControlEnable(true);
        }else if(initStatus ==  STATUS_SUCCESS){
            updateStatusLabel(LAB_SUCCESS);
            // After success only reset stays usable. Init and the connection fields stay locked,
            // so the finished setup cannot be changed until it is reset.
            this.getView().setEnable(Boolean.TRUE,BAR_RESET_SETTING);
            this.getView().setVisible(Boolean.FALSE,PRO_GRESS_BAR);
            this.getView().setEnable(Boolean.FALSE,new String[]{BAR_BEGIN_INIT,CURRENT_TYPE,IERP_PROXY_USER,
                CONNECTION,USER,CURRENT_SYS_URL});
        }else {
            updateStatusLabel(LAB_FAIL);
            this.getView().setVisible(Boolean.TRUE,PRO_GRESS_BAR);
            // On failure the bar stays visible and frozen at the summed sub-task progress, so it
            // shows how far the run got.
            bar.setPercent(getSuccessBar());
            this.setFormControlEnable(true);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Fills a default URL when the loaded record has none.
        this.setCurrentSystemUrl();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //管理台第一打开集成方案自动创建一张同步方案配置配置单
        boolean exists = QueryServiceHelper.exists(ISC_SCHEME_CONFIG,SCHEMEID);
        if (!exists){
            this.initSchemeConfig();
        }
        // Switching to edit and loading SCHEMEID replaces the blank new-data model with the stored
        // record. The form therefore always edits that single row.
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(Boolean.FALSE, PRO_GRESS_BAR);
        BillView view = (BillView) getView();
        view.load(SCHEMEID);
        this.setCurrentSystemUrl();
    }

    /**
     * Writes a default only when the field is empty, so a URL the user entered is kept.
     */
    private void setCurrentSystemUrl(){
        try {
            String curUrl = (String) this.getModel().getValue(CURRENT_SYS_URL);
            if (StringUtils.isEmpty(curUrl)){
                // The platform domain context URL with every "localhost" replaced by this server's
                // IP address, so the saved URL can be reached from other machines.
                String defaultUrl = UrlService.getDomainContextUrl().replace("localhost", InetAddress.getLocalHost().getHostAddress());
                this.getModel().setValue(CURRENT_SYS_URL,defaultUrl);
            }
        } catch (UnknownHostException exception) {
            log.warn("ricc.DeployUrlConfirmForm.获取本地ip地址出现异常: " + CommonUtil.getExceptionDetailInfo(exception));
        }
    }

    /**
     * 初始化同步方案配置表
     */
    private void initSchemeConfig(){
        // New record: main status not-started, fixed id, and sub-task entries built by
        // IscInitActionHelper. It is saved at once so the load in afterCreateNewData finds it.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(ISC_SCHEME_CONFIG);
        config.set(MAIN_TASK_STATUS, STATUS_NOT_START);
        config.set(DBID_TAG,SCHEMEID);
        config.set(ENTRY_ENTITY,IscInitActionHelper.createSubTaskEntries());
        SaveServiceHelper.save(new DynamicObject[]{config});
        this.getView().setVisible(Boolean.FALSE,PRO_GRESS_BAR);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each tick reads the main status and the init task id from the model and asks the
        // scheduler for that task's current state.
        int initStatus = Integer.parseInt((String)this.getModel().getValue(MAIN_TASK_STATUS));
        String initTaskId = (String) this.getModel().getValue(INITTASK_ID);
        TaskInfo initTask = ScheduleServiceHelper.queryTask(initTaskId);
        long dispatchTime;
        boolean isScheduled ;
        boolean isTimeOut;
        switch (initStatus){
            case STATUS_NOT_START:
                this.getView().setVisible(Boolean.FALSE,PRO_GRESS_BAR);
                // Not started but a task id exists: the job was dispatched and has not yet been
                // picked up.
                if(!StringUtils.isEmpty(initTaskId)){
                    //当等待超过5分钟未执行
                    dispatchTime = initTask.getDispachTime();
                    isScheduled = StringUtils.equals(initTask.getStatus(), "SCHEDULED");
                    // Timeout check on the dispatch time. For example, dispatched at T and checked
                    // at T+300001 ms counts as timed out. Exactly 300000 ms does not, because the
                    // test is strictly greater.
                    isTimeOut = System.currentTimeMillis() - dispatchTime > FIVE_MINUTES;
                    if(isScheduled && isTimeOut){
                        // The stuck job is saved as failed and polling stops. The refresh below
                        // then shows the failed state.
                        this.handleScheduleSystemError();
                        this.startOrStopBar(false);
                    }
                }
                progressEvent.setProgress(0);
                // Refreshes so a status change the background job saved shows on the form.
                // afterBindData then restarts or stops the bar as needed.
                this.getView().invokeOperation(REFRESH);
                break;
            case STATUS_RUNNING:
                // The scheduler reports the job as failed: its failure reason is saved on the
                // running sub-task and polling stops.
                if(initTask.isFailure()){
                    this.handleErrorTaskStatus(initTask.getFailureReason());
                    this.startOrStopBar(false);
                }
                // Bar percent is the sum of the sub-task progress values in the current model.
                progressEvent.setProgress(getSuccessBar());
                this.getView().invokeOperation(REFRESH);
                break;
            case STATUS_SUCCESS:
                // Success and failure both end polling. Only failure keeps the bar visible at its
                // last summed value.
                this.getView().setVisible(Boolean.FALSE, PRO_GRESS_BAR);
                this.startOrStopBar(false);
                break;
            case STATUS_FAIL:
                this.startOrStopBar(false);
                progressEvent.setProgress(getSuccessBar());
                break;
            default:
                break;
        }
    }

    /**
     * 获取进度条的成功率
     */
    private int getSuccessBar(){
        // Adds up PROGRESS over all entries. For example, three sub-tasks at 20, 20 and 5 give 45.
        // The sum is returned as it is.
        DynamicObjectCollection subTasks = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int progress = 0;
        for (DynamicObject subTask:subTasks) {
            int taskProgress = (Integer) subTask.get(PROGRESS);
            progress += taskProgress;
        }
        return progress;
    }


    /**
     * 任务超过5分钟未执行
     */
    private void handleScheduleSystemError(){
        // Works on a copy loaded from the database rather than the form model. The refresh that
        // follows in onProgress shows the saved result.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(SCHEMEID,ISC_SCHEME_CONFIG);
        DynamicObjectCollection subTasks = config.getDynamicObjectCollection(ENTRY_ENTITY);
        config.set(MAIN_TASK_STATUS, STATUS_FAIL);
        ((DynamicObject)subTasks.get(0)).set(TASK_STATUS, STATUS_FAIL);
        ((DynamicObject)subTasks.get(0)).set(IMPLEDETAILS_TAG,
                ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转"
                , "SynSchemeConfigFormPlugin_0", SYS_RICC_PLATFORM, new Object[0]));
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private void handleErrorTaskStatus(String error){
        DynamicObject config = BusinessDataServiceHelper.loadSingle(SCHEMEID,ISC_SCHEME_CONFIG);
        DynamicObjectCollection subTasks = config.getDynamicObjectCollection(ENTRY_ENTITY);
        // Marks only the first sub-task found running. If none is running, the first entry takes
        // the failure instead, so the reason is always saved on some row.
        boolean isSubTaskStarted = false;
        String failureReason = String.format(ResManager.loadKDString("系统发生异常，任务失败，请重试 。%s"
                , "SynSchemeConfigFormPlugin_1", SYS_RICC_PLATFORM, new Object[0]), error);
        for (DynamicObject subTask:subTasks) {
            // Entry status is stored as text and parsed before it is compared with the int codes.
            int taskStatus = Integer.parseInt((String) subTask.get(TASK_STATUS));
            if (taskStatus == STATUS_RUNNING){
                subTask.set(TASK_STATUS, STATUS_FAIL);
                subTask.set(IMPLEDETAILS_TAG,failureReason);
                isSubTaskStarted = true;
                break;
            }
        }
        if(!isSubTaskStarted){
           ((DynamicObject)subTasks.get(0)).set(TASK_STATUS, STATUS_FAIL);
           ((DynamicObject)subTasks.get(0)).set(IMPLEDETAILS_TAG,failureReason);
        }
        // The main status and the changed entry are saved together in one save call.
        config.set(MAIN_TASK_STATUS, STATUS_FAIL);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 校验权限 客户端发起请求进行校验
        String opKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // Clear-data repeats the admin check at request time. Passing only opens the confirmation
        // dialog; the deletion itself runs later in confirmCallBack.
        if (StringUtils.equals(opKey,OP_CLEARDATA)){
            if(!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())){
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。"
                        , "SynSchemeConfigFormPlugin_2", SYS_RICC_PLATFORM, new Object[0]));
                args.setCancel(true);
                return;
            }
            try {
                this.restoreFactorySettingConfirm();
            } catch (RiccBizException e){
                log.error("ricc_clearbddata_error: " + CommonUtil.getExceptionDetailInfo(e));
                args.setCancelMessage(String.format(ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：%s"
                        , "SynSchemeConfigFormPlugin_3", SYS_RICC_PLATFORM, new Object[0]),CommonUtil.getExceptionDetailInfo(e)));
                args.setCancel(true);
            }
        }else if(StringUtils.equals(opKey,OP_START_INIT)){
            // Init cannot start unless the current system URL passes the StringUtils URL check;
            // otherwise a tip is shown.
            String url = (String)this.getModel().getValue(CURRENT_SYS_URL);
            if(!StringUtils.isUrl(url)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("地址格式不正确"
                        , "SynSchemeConfigFormPlugin_4", SYS_RICC_PLATFORM, new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (StringUtils.equals(opKey,OP_START_INIT)){
            // The rest runs only when the begininit operation succeeded. Its default message is
            // replaced by the notification below.
            if (args.getOperationResult().isSuccess()){
                args.getOperationResult().setShowMessage(false);
                this.getView().setVisible(Boolean.TRUE,PRO_GRESS_BAR);
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化任务开始执行"
                        , "SynSchemeConfigFormPlugin_5", SYS_RICC_PLATFORM, new Object[0]));
                this.startOrStopBar(true);
                // Empty parameter map handed to the job builder.
                Map<String,Object> param = new HashMap<>(2);
                // 调度
                JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(
                        ResManager.loadKDString("初始化任务"
                                , "SynSchemeConfigFormPlugin_6", SYS_RICC_PLATFORM, new Object[0]),
                        ISC_INIT_TASK,"",this.getView(),param);
                jobFormInfo.getJobInfo().setAppId(PLATFORM);
                // 任务id
                String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
                DynamicObject config = BusinessDataServiceHelper.loadSingle(SCHEMEID,ISC_SCHEME_CONFIG);
                config.set(INITTASK_ID,taskId);
                SaveServiceHelper.save(new DynamicObject[]{config});
                this.getView().invokeOperation(REFRESH);
            }
        }else if(StringUtils.equals(opKey,OP_RESET_SETTING)){
            // Reset first stops and hides the bar, then returns the main status and every sub-task
            // entry to not-started with empty details, times and zero progress.
            this.startOrStopBar(false);
            this.getView().setVisible(Boolean.FALSE,PRO_GRESS_BAR);
            DynamicObject config = BusinessDataServiceHelper.loadSingle(SCHEMEID,ISC_SCHEME_CONFIG);
            DynamicObjectCollection subTasks = config.getDynamicObjectCollection(ENTRY_ENTITY);
            config.set(MAIN_TASK_STATUS,STATUS_NOT_START);
            for (DynamicObject subTask:subTasks) {
                subTask.set(TASK_STATUS,STATUS_NOT_START);
                subTask.set(IMPLEDETAILS_TAG,"");
                subTask.set(STARTTIME,null);
                subTask.set(ENDTIME,null);
                subTask.set(USEDTIMES,null);
                subTask.set(PROGRESS,0);
            }
            SaveServiceHelper.save(new DynamicObject[]{config});
            // 删除集成关联的数据源与方案
            boolean success = SysParaUtil.iscLinkDelete();
            if (success){
                this.getView().showSuccessNotification(ResManager.loadKDString("重置设置成功"
                        , "SynSchemeConfigFormPlugin_7", SYS_RICC_PLATFORM, new Object[0]));
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("重置设置成功,相关联的集成连接未成功删除"
                        , "SynSchemeConfigFormPlugin_8", SYS_RICC_PLATFORM, new Object[0]));
            }
            this.getView().invokeOperation(REFRESH);
        }
    }

    /**
     * true starts the bar, which begins onProgress ticks; false stops it.
     */
    private void startOrStopBar(boolean action){
        ProgressBar bar = getView().getControl(PRO_GRESS_BAR);
        if (action){
            bar.start();
        }else {
            bar.stop();
        }
    }

    /**
     * Includes both toolbar items, unlike the success branch of afterBindData, which keeps reset
     * enabled.
     */
    private void setFormControlEnable(boolean enable){
        this.getView().setEnable(enable,new String[]{BAR_BEGIN_INIT,BAR_RESET_SETTING,CURRENT_TYPE,IERP_PROXY_USER,
                CONNECTION,USER,CURRENT_SYS_URL});
    }

    /**
     * 确认是否删除
     */
    private void restoreFactorySettingConfirm(){
        // Title plus four detail lines, joined with line breaks, that list what restore-to-factory
        // clears.
        String msg = ResManager.loadKDString("恢复出厂设置后会清除以下数据，请确认是否操作?"
                , "SynSchemeConfigFormPlugin_9", SYS_RICC_PLATFORM, new Object[0]);
        String detail = ResManager.loadKDString("1.集成同步方案配置信息；"
                , "SynSchemeConfigFormPlugin_13", SYS_RICC_PLATFORM, new Object[0]) + "\n" +
                ResManager.loadKDString("2.集成同步日志数据；"
                        , "SynSchemeConfigFormPlugin_14", SYS_RICC_PLATFORM, new Object[0]) + "\n" +
                ResManager.loadKDString("3.基础配置中心配置项的集成方案列表信息；"
                        , "SynSchemeConfigFormPlugin_15", SYS_RICC_PLATFORM, new Object[0]) + "\n" +
                ResManager.loadKDString("4.集成服务连接配置。"
                        , "SynSchemeConfigFormPlugin_16", SYS_RICC_PLATFORM, new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Delete;
        // Ties the dialog's result to RESTORE_FACTORY_CALLBACK on this plugin.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(RESTORE_FACTORY_CALLBACK,this);
        this.getView().showConfirm(msg,detail,options,confirmTypes,callBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (RESTORE_FACTORY_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())){
            MessageBoxResult messageboxResult = messageBoxClosedEvent.getResult();
            // Only a Yes result deletes. After that the parent page, or the main view when the
            // parent cannot be found, gets a success notice, and this form closes.
            if(MessageBoxResult.Yes.equals(messageboxResult)){
                this.delete();
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                if (parentView == null){
                    parentView = this.getView().getMainView();
                }
                if (parentView != null){
                    parentView.showSuccessNotification(ResManager.loadKDString("恢复出厂设置完成"
                            , "SynSchemeConfigFormPlugin_11", SYS_RICC_PLATFORM, new Object[0]));
                    // Sends the pending actions to the parent view so its notification is shown
                    // even though this form then closes.
                    this.getView().sendFormAction(parentView);
                }
                this.getView().close();
            }
        }
    }

    /**
     * <p>
     * 清理台数据
     * </p>
     */
    private  void delete() {
        // The five deletions run in a new transaction. Any exception marks it for rollback and is
        // rethrown as RiccBizException, which beforeDoOperation catches. The handle is closed in
        // finally on both paths.
        TXHandle handler = TX.requiresNew();
        try {
            // Each step logs the count that its delete or save call returns.
            log.info(String.format("1.ricc_clearbddata_同步方案配置_成功删除%d",DeleteServiceHelper.delete(ISC_SCHEME_CONFIG, null)));
            log.info(String.format("2.ricc_clearbddata_集成同步日志管理_成功删除%d",DeleteServiceHelper.delete(RICC_BASEDATA_LOG,null)));
            log.info(String.format("3.ricc_clearbddata_基础数据项方案_成功删除%d",deleteBdItemSchemeEntry()));
            log.info(String.format("4.ricc_clearbddata_基础配置项集成方案_成功删除%d",deleteBcItemSchemeEntry()));
            log.info(String.format("5.ricc_clearbddata_基础数据同步日志_成功删除%d",DeleteServiceHelper.delete(RICC_BDSYNC_LOG,null)));
        } catch (Exception e) {
            handler.markRollback();
            throw new RiccBizException(e.getMessage(), e);
        } finally {
            handler.close();
        }
        // Runs after the transaction is closed, so its result never rolls back the deletions. The
        // result is only logged.
        boolean success = SysParaUtil.iscLinkDelete();
        log.info("6.ricc_clearbddata_集成连接与数据源_去掉关联%s",String.valueOf(success));
    }

    /**
     * 删除ricc_basedata_item 基础数据项方案数据实体的分录 ricc_schemeentry
     */
    private  int deleteBdItemSchemeEntry(){
        // Loads every ricc_basedata_item record (limit -1 in the query), empties each one's
        // ricc_schemeentry collection and saves them. The count returned is the number of saved
        // records, not the number of entries removed.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(RICC_BASEDATA_ITEM, null, null, -1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(RICC_BASEDATA_ITEM));
        for (DynamicObject bdItem:bdItems) {
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection("ricc_schemeentry");
            schemeEntry.clear();
        }
        return SaveServiceHelper.save(bdItems).length;
    }

    /**
     * 删除ricc_configitems 基础配置项集成方案数据实体的分录 ricc_schemeentry
     */
    private  int deleteBcItemSchemeEntry(){
        // Same steps as deleteBdItemSchemeEntry, applied to every ricc_configitems record.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(RICC_CONFIG_ITEMS, null, null, -1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(RICC_CONFIG_ITEMS));
        for (DynamicObject bdItem:bdItems) {
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection("ricc_schemeentry");
            schemeEntry.clear();
        }
        return SaveServiceHelper.save(bdItems).length;
    }

    // 更新状态标签
    private void updateStatusLabel(String lab){
        // Hides all four status labels and then shows the requested one, so exactly one is
        // visible.
        this.getView().setVisible(Boolean.FALSE,LAB_NOT_START,LAB_EXECUTING,LAB_SUCCESS,LAB_FAIL);
        this.getView().setVisible(Boolean.TRUE,lab);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        IEntryOperate entryOperate = this.getModel();

        // Only the handlepage column reacts. The row index picks the entry whose fixed id chooses
        // which list to open.
        if(HANDLEPAGE.equals(e.getFieldName())){
            int rowIndex = e.getRowIndex();
            DynamicObject entry = (DynamicObject)entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            // An id of 0 means the entry has no stored id, so no target can be chosen.
            long entryPk = (long)entry.getPkValue();
            if (entryPk == 0){
                this.getView().showMessage(ResManager.loadKDString("分录的数据异常，无法获取到分录id，请重新打开界面试试"
                        , "SynSchemeConfigFormPlugin_12", SYS_RICC_PLATFORM, new Object[0]));
                return;
            }
            //处理同步方案时需要进行检测
            else if (entryPk == SUBTASK_ONE){
                String formId = ISC_DATACOPY_FORM;
                String formTemplateId = ISC_INTEGRATION_SCHEMA;
                this.schemeCheck(formId, formTemplateId, ISC_TYPE_FIELDMAPPING);
                return;
            }else if(entryPk == SUBTASK_TWO){
                String formId = ISC_DATACOPY_TRIGGER_FORM;
                String formTemplateId = ISC_TRIGGER_SCHEMA;
                this.schemeCheck(formId, formTemplateId,ISC_TYPE_TRIGGER);
                return;
            }else if(entryPk == SUBTASK_THREE){
                String formId = ISC_SERVICE_FLOW_FORM;
                String formTemplateId = ISC_SERVICE_FLOW_OF_TREE;
                this.schemeCheck(formId, formTemplateId, ISC_TYPE_BILL_FLOW);
                return;
            }
            String formId;
            String formTemplateId;
            // Sub-task four opens the basedata items, sub-task five the config items, and any
            // other entry opens the database link list.
            if (entryPk == SUBTASK_FOUR){
               formId = RICC_BASEDATA_ITEM;
               formTemplateId = BOS_TEMPLATETREELIST;
            }
             else if(entryPk == SUBTASK_FIVE){
               formId = RICC_CONFIG_ITEMS;
               formTemplateId = RICC_TEMPLATETREELIST;
            }
            else {
                formId = ISC_DATABASE_LINK;
                formTemplateId = BOS_LIST;
            }
            // The list opens in a new main tab, with this view's parent page set as its parent.
            String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
            ListShowParameter showParam = ShowParameterUtil.listShowParameter(formId,formTemplateId,
                    ShowType.MainNewTabPage,null, null, null, null);
            showParam.setParentPageId(parentPageId);
            this.getView().showForm(showParam);
        }
    }

    private void schemeCheck(String formId, String templateId,int iscType){
        List<QFilter> filters = new ArrayList<>();
        // Only schemes whose number starts with "RICC" are listed.
        filters.add(new QFilter("number", "like", "RICC%"));
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(formId,templateId,
                ShowType.MainNewTabPage,null, filters, null, "");
        // The scheme type travels as a custom parameter, together with an extra list plugin named
        // by class.
        listShowParameter.setCustomParam(IMSC_ISC_TYPE, iscType);
        listShowParameter.addCustPlugin("kd.bos.ext.imsc.ricc.form.listext.TriggerSchemaTreeExtPlugin");
        String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
        // With no parent page a new tab has no host, so the list opens as a modal dialog instead.
        if (parentPageId == null) {
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        listShowParameter.setParentPageId(parentPageId);
        getView().showForm(listShowParameter);
    }
}
