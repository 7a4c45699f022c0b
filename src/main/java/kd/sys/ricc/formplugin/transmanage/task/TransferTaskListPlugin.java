/*
 * Lists transfer tasks, and from that list starts transfers, transfer-and-sync runs and log views.
 * When the opener passes a data packet number, the filter is preset to that packet and a one-time
 * tip appears if user filtering hides some of the packet's tasks. Before transfer-and-sync, each
 * selected task's target environment must be recognised and must allow remote sync, or the
 * operation is cancelled. After a successful transfer operation, the selected tasks are checked
 * again and a modal progress form opens. Closing that form refreshes the list.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 传输任务列表
 *
 */
public class TransferTaskListPlugin extends AbstractListPlugin {
    /**
     * The same string is the CloseCallBack id used when opening the progress form, and
     * closedCallBack matches it.
     */
    private static final String ACTION_TRANSFER = "transfer";
    //查看日志操作
    private static final String OP_VIEWLOGS = "viewlogs";
    //在线传输操作
    private static final String OP_TRANSFER_ONLINE = "transferonline";
    //传输日志-传输状态
    private static final String TRANSFER_STATUS = "transferstatus";
    //传输并同步操作
    private static final String OP_TRANSFERANDSYN = "transferandsyn";
    //列表过滤是否弹出提示信息标记
    public static final String TIP_IS_SHOW = "tipIsShow";

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        String dataPacketNumber = (String) this.getView().getFormShowParameter().getCustomParam("dataPacketNumber");
        // An empty packet number means the list was opened normally, so no per-user count is made.
        if(!StringUtils.isEmpty(dataPacketNumber)){
            long creator = UserServiceHelper.getCurrentUserId ();
            // 当前用户创建的传输任务
            QFilter creatorFilter = new QFilter ("creator.id" , "=" , creator);
            //根据传输包过滤
            QFilter numberFilter = new QFilter ("datapackettrans.datapacket.number" , "=" , dataPacketNumber);
            //用户有权限的数据包传输任务条数
             int filteredTransferTaskCount = ORM.create ().count ("transfertaskcount" , "ricc_transfertask" , new QFilter[]{ creatorFilter,numberFilter });
            //传输包下的某个数据包的传输任务总数
            int allTransferTaskCount = (int) this.getView ().getFormShowParameter ().getCustomParam ("count");
            String tipIsShow =getPageCache ().get(TIP_IS_SHOW);
            // Example: the opener passes count 5 and the user created 3, so the tip shows and the
            // cache marker is set, and later reloads stay silent; with 5 of 5, no tip is shown.
            if(filteredTransferTaskCount<allTransferTaskCount&& StringUtils.isEmpty (tipIsShow)){
                getPageCache ().put(TIP_IS_SHOW,"1");
                this.getView ().showTipNotification (ResManager.loadKDString("已按照当前用户权限过滤出所有传输任务。", "TransferTaskListPlugin_0", "sys-ricc-platform"));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取过滤树选中节点（数据包编码）
        String dataPacketNumber = (String) formShowParameter.getCustomParam("dataPacketNumber");
        if(!StringUtils.isEmpty(dataPacketNumber)){
            //根据‘传输包编码’逻辑字段进行过滤
            FilterColumn filter = args.getFilterColumn("datapacket.number");
            // Presets the packet-number filter column to the packet chosen in the opener.
            filter.setDefaultValue(dataPacketNumber);
            //‘时间段’不使用默认值，直接查所有
            FilterColumn dataFilter = args.getFilterColumn("createtime");
            // Clearing the date default keeps older tasks from being hidden by the default time
            // range.
            dataFilter.setDefaultValue(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //传输并同步操作时，校验目标数据中心的环境类型
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if (StringUtils.equals(opKey, OP_TRANSFERANDSYN)) {
                ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
                // The first failing task cancels the whole operation, and later tasks are not
                // checked.
                for (DynamicObject task : getSelectedTransferTasks(listSelectedRows)) {
                    DynamicObject tarAccount = task.getDynamicObject("targetdatacenter");
                    String destEnvType = tarAccount.getString("evntype");
                    // An environment type string that EnvRoleEnum cannot map gives null; the
                    // message names the task by its billno.
                    EnvRoleEnum tarEnvRole = EnvRoleEnum.fromVal(destEnvType);
                    if (tarEnvRole == null) {
                        String msgtpl = ResManager.loadKDString("您选择的传输任务【%s】的目标数据中心的环境类型无法识别，请联系管理员处理", "TransferTaskListPlugin_1", "sys-ricc-platform");
                        String taskNo = task.getString("billno");
                        getView().showMessage(String.format(msgtpl, taskNo));
                        args.setCancel(true);
                        return;
                    }
                    final String evnTypeName = tarEnvRole.getName();
                    //目标环境类型是否允许远程同步
                    boolean canRemoteSyn = SysParaUtil.hasPermInEnvType(destEnvType, ConfigControlItems.CAN_REMOTE_SYNC.getValue());
                    if (!canRemoteSyn) {
                        String msgTpl = ResManager.loadKDString("您选择的目标数据中心【%1$s】环境类型为【%2$s】，不能直接传输并同步，请使用在线传输后在目标数据中心中同步，或联系管理员处理。", "TransferTaskListPlugin_2", "sys-ricc-platform");
                        getView().showErrorNotification(String.format(msgTpl, tarAccount.getString("name"), evnTypeName));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = args.getOperateKey();
        // 在线传输或传输并同步操作
        boolean isTransferOp = StringUtils.equals(opKey, OP_TRANSFER_ONLINE) || StringUtils.equals(opKey, OP_TRANSFERANDSYN);
        // These checks run only after the operation reported success; a failing check just stops
        // the progress form from opening.
        if (isTransferOp && args.getOperationResult().isSuccess()) {
            // Uses the list's current selection, not the operation's argument data.
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            DynamicObject[] selectedTransferTasks = getSelectedTransferTasks(listSelectedRows);
            Set<String> taskKeySet = new HashSet<>(listSelectedRows.size());
            for (DynamicObject selectedTransferTask : selectedTransferTasks) {
                String taskNo = selectedTransferTask.getString("billno");
                String taskKey = "transfer" + taskNo;
                // The key is "transfer" plus the billno, e.g. "transferT001"; a running job with
                // that key aborts the whole batch, even tasks already checked.
                if (TaskSerailHelper.taskExist(taskKey)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%s>已经在执行传输了，请检查后台任务查看详情或等待任务结束", "TransferTaskListPlugin_3", "sys-ricc-platform"), taskNo));
                    return;
                }
                //如果传输用户没有填写，不能传输
                String targetUser = selectedTransferTask.getString("targetdatacenteruser");
                if (StringUtils.isEmpty(targetUser)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%s>传输的目标数据中心用户没有填写。", "TransferTaskListPlugin_4", "sys-ricc-platform"), taskNo));
                    return;
                }
                //如果目标数据中心被禁用，则不能传输
                DynamicObject targetCenter = selectedTransferTask.getDynamicObject("targetdatacenter");
                String targetCenterEnable = targetCenter.getString("enable");
                String targetCenterName = targetCenter.getString("name");
                // Only the value "0" counts as disabled; any other enable value passes.
                if ("0".equals(targetCenterEnable)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%1$s>传输的目标数据中心<%2$s>已禁用，无法进行传输。", "TransferTaskListPlugin_5", "sys-ricc-platform"), taskNo, targetCenterName));
                    return;
                }
                //如果其中某个传输包被禁用，则不能传输
                DynamicObjectCollection taskPkgs = selectedTransferTask.getDynamicObjectCollection("datapackettrans");
                for (DynamicObject entry : taskPkgs) {
                    DynamicObject pkg = entry.getDynamicObject("datapacket");
                    String pkgName = pkg.getString("name");
                    String pkgEnable = pkg.getString("enable");
                    if ("0".equals(pkgEnable)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%1$s>传输的传输包<%2$s>已禁用，无法进行传输。", "TransferTaskListPlugin_6", "sys-ricc-platform"), taskNo, pkgName));
                        return;
                    }
                }
                // Each key is added only after its task passes every check; because any failure
                // returns, the form opens only when all selected tasks passed.
                taskKeySet.add(taskKey);
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_transferprogress");
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            //传输类型为在线传输，还是传输并同步
            String transferType = StringUtils.equals(opKey, TransferTaskListPlugin.OP_TRANSFER_ONLINE) ? "transfer" : "transferandsyn";
            formShowParameter.setCustomParam("transfertype", transferType);
            formShowParameter.setCustomParam("ricconcekey", taskKeySet);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "transfer"));
            this.getView().showForm(formShowParameter);
        }

        // The log view is checked separately from the operation's success flag.
        if (StringUtils.equals(opKey, "viewlogs")) {

            viewLogs();
        }
    }


    private DynamicObject[] getSelectedTransferTasks(ListSelectedRowCollection listSelectedRows) {
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        // Loads the full task entity by the selected ids, so the nested center, packet and entry
        // fields read by the callers are available.
        DynamicObjectType transferTaskType = EntityMetadataCache.getDataEntityType("ricc_transfertask");
        return BusinessDataServiceHelper.load(primaryKeyValues, transferTaskType);
    }

    /**
     * 查看日志，要求只选一条传输任务且已执行过传输，否则无法查看日志
     */
    private void viewLogs() {
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        // Both zero and several selected rows are rejected here.
        if (primaryKeyValues.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿勾选多条传输任务进行日志查看！", "TransferTaskListPlugin_7", "sys-ricc-platform"));
            return;
        }
        DynamicObject[] selectedTransferTasks = getSelectedTransferTasks(listSelectedRows);
        for (DynamicObject selectedTransferTask : selectedTransferTasks) {
            String taskNo = selectedTransferTask.getString("billno");
            // A task counts as transferred if it is completed or its first entry row has a status;
            // otherwise there is nothing to show.
            if (!isTransferred(selectedTransferTask)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务 %s 还未执行在线传输，没有传输日志", "TransferTaskListPlugin_8", "sys-ricc-platform"), taskNo));
                return;
            }

        }
        // 日志不记录传输任务编号：按任务的传输包及目标数据中心查找在线传输、传输并同步的日志
        DynamicObject task = selectedTransferTasks[0];
        // Any log for one of the task's packets to this center matches, including runs started by
        // other tasks with the same packet and center.
        QFilter filter = new QFilter("packet", "in", task.getDynamicObjectCollection("datapackettrans").stream().map(row -> row.getDynamicObject("datapacket").getPkValue()).toArray())
            .and(new QFilter("destdatacenter", "=", task.getDynamicObject("targetdatacenter").getPkValue())).and(new QFilter("optype", "in", new String[] {"1", "5"}));
        ShowParameterUtil.showLogs(this.getView(), filter, ShowType.Modal);
    }

    /**
     * 当前选中的传输任务是否执行过传输
     * 1. 如果传输任务的单据状态为完成，说明已传输
     * 2. 检查传输任务的传输分录中是否有传输状态，说明已传输
     */
    private boolean isTransferred(DynamicObject task) {
        String billStatus = task.getString("billstatus");
        // Bill status "C" is taken as completed and therefore transferred.
        if (StringUtils.equals(billStatus, "C")) {
            return true;
        }

        DynamicObjectCollection entrys = task.getDynamicObjectCollection("datapackettrans");
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }
        // Only the first entry row is checked; a status on any later row is ignored.
        DynamicObject entry = entrys.get(0);
        //检查传输状态
        String entryStatus = entry.getString(TRANSFER_STATUS);
        return !StringUtils.isEmpty(entryStatus);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, ACTION_TRANSFER)) {
            AbstractListView view = (AbstractListView) this.getView();
            // The tree is not rebuilt; only the list rows reload so updated task statuses appear.
            view.setNeedRefreshTree(false);
            view.refresh();
        }
    }

}
