/*
 * Drives the dialog that creates a transfer packet. When the form opens, afterCreateNewData fills
 * in the defaults: the target data center and user, the latest packet version, a generated name
 * and tip labels taken from the caller's custom params. The "ok" operation is checked in
 * beforeDoOperation, in order: name, required entry fields, environment and permissions, and then
 * an optional sync prompt. The progress form is opened from afterDoOperation on success, and also
 * from confirmCallBack when that prompt is answered Yes. Closing the progress form closes this
 * dialog, and "preview" opens a preview for the focused entry row.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * 新增传输包
 */
public class AddTransferPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(AddTransferPlugin.class);

    private static final String PACKET_NAME = "packetname";
    private static final String PACKET_VERSION = "packetversion";
    /**
     * Custom-param key of the guide name; click reads the same key as a literal string.
     */
    private static final String GUIDE_NAME = "guideName";
    /**
     * 确定按钮
     */
    private static final String OK = "ok";
    /**
     * 回调id
     */
    private static final String ADDTRANSFER_CLOSE = "addTransferClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The "iconclick" control is handled in click, where batch packaging is offered.
        this.addClickListeners("iconclick");

        BasedataEdit targetDataCenter = this.getControl("targetdatacenter");
        // The plugin itself is the listener, so beforeF7Select runs whenever a data center
        // selector opens in the entry grid.
        targetDataCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置默认数据中心和用户
        TransferUtil.setDefaultCenterAndUserMulti(getView());

        // 获取最新传输包版本号
        long packetVersionId = DataPacketHelper.getLatestPacketVersion();
        // Stores the id in the packetversion field; showAddTransferProgress later reads it back as
        // an object and passes on its primary key.
        this.getModel().setValue(PACKET_VERSION, packetVersionId);

        // 传输包名称
        String packetName = (String) this.getModel().getValue(PACKET_NAME);
        // A name is generated only when none is set. For example, guide name "Org" on 3 March at
        // 14:05 gives "Org-03031405". A missing guide name is formatted by String.format as
        // "null".
        if (StringUtils.isEmpty(packetName)) {
            String guideName = (String) this.getView().getFormShowParameter().getCustomParam(GUIDE_NAME);
            String timestamp = new SimpleDateFormat("MMddHHmm").format(new Date());
            this.getModel().setValue(PACKET_NAME, String.format("%1$s-%2$s", guideName, timestamp));
        }

        //默认传输说明到对应的文本框中
        String transTips = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
        // The hint2 container is shown only when the caller passed transfer tips.
        this.getView().setVisible(StringUtils.isNotEmpty(transTips), "hint2");
        if (StringUtils.isNotEmpty(transTips)) {
            Label tipLabel = this.getControl("labeltranstips");
            tipLabel.setText(transTips);
        }
        // 依赖数据传输提示
        String relyItemName = (String) this.getView().getFormShowParameter().getCustomParam("relyitemname");
        boolean showTips = StringUtils.isNotEmpty(relyItemName) || StringUtils.isNotEmpty(transTips);
        // The outer transferhint container stays visible if either kind of tip exists, while hint
        // and hint2 are toggled on their own.
        this.getView().setVisible(showTips, "transferhint");
        if (StringUtils.isEmpty(relyItemName)) {
            this.getView().setVisible(Boolean.FALSE, "hint");
        } else {
            this.getView().setVisible(Boolean.TRUE, "hint");
            Label label = this.getView().getControl("relyitem");
            // relyitemname is a comma-separated list. Arrays.toString turns "a,b" into "[a, b]"
            // inside the localized sentence.
            String[] split = relyItemName.split(",");
            String text = String.format(ResManager.loadKDString("检测到已选数据依赖%s数据;", "AddTransferPlugin_0", "sys-ricc-platform", new Object[0]), Arrays.toString(split));
            label.setText(text);
        }

        // 设置传输类型
        TransferUtil.setEntryTransferType(getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("iconclick".equalsIgnoreCase(source.getKey())) {
            // 判断当前是否支持批量打包
            boolean whetherBatchPack = CommonUtil.whetherBatchPack();
            // Batch packaging support is checked before anything else; without it only the
            // permission tip is shown.
            if (!whetherBatchPack) {
                this.getView().showTipNotification(CommonConstant.getBatchPackPerm());
                return;
            }
            // 判断能否全部导出
            boolean canExportAll = (boolean) this.getView().getFormShowParameter().getCustomParam("canexportall");
            // When the caller allows exporting everything, the packing scheme form opens in a new
            // main tab with the item number and the selected data, and this dialog closes.
            if (canExportAll) {
                String itemNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
                BaseShowParameter showParameter = new BaseShowParameter();
                String data = (String) this.getView().getFormShowParameter().getCustomParam("selectedData");
                showParameter.setFormId("ricc_packscheme");
                showParameter.setAppId("ricc");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("ServiceAppId", "ricc");
                showParameter.setCustomParam("itemNumber", itemNumber);
                showParameter.setCustomParam("selectData", data);
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                // The scheme form is shown through the parent page's view, not this dialog, so it
                // stays open after the close below.
                IFormView viewNoPlugin = this.getView().getViewNoPlugin(parentPageId);
                viewNoPlugin.showForm(showParameter);
                // Pushes the actions queued on the parent view along with this response, because
                // that view is not the one handling the current request.
                this.getView().sendFormAction(viewNoPlugin);
                this.getView().close();
            } else {
                String itemName = (String) this.getView().getFormShowParameter().getCustomParam("guideName");
                String tip = ResManager.loadKDString("添加依赖数据失败，[%s]不支持批量打包，请手工选择数据传输", "AddTransferPlugin_1", "sys-ricc-platform", new Object[0]);
                this.getView().showTipNotification(String.format(tip,itemName));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        // For "ok" the checks run in a fixed order, and the first failure cancels the operation
        // and returns. Because of this, afterDoOperation never opens the progress form for invalid
        // input.
        if (StringUtils.equals(OK, opKey)) {
            String packetName = (String) this.getModel().getValue(PACKET_NAME);
            if (StringUtils.isEmpty(packetName)) {
                this.getView().showTipNotification(ResManager.loadKDString("新建传输包名称不能为空", "AddTransferPlugin_2", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 校验目标数据分录的必填项
            DynamicObjectCollection targetDataEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("targetdataentry");
            String errMsg = TransferUtil.mustInputValidate(targetDataEntry);
            if (StringUtils.isNotEmpty(errMsg)) {
                this.getView().showTipNotification(errMsg);
                args.setCancel(true);
                return;
            }

            // 校验环境参数和用户的传输包相关权限
            String msg = checkTransferPerm();
            if (msg != null) {
                args.setCancel(true);
                this.getView().showErrorNotification(msg);
                return;
            }

            // 判断 传输方式 是否有 同步
            boolean isHasSyn = TransferUtil.isHasSyn(targetDataEntry);
            if (isHasSyn) {
                //提示 是否已经做好数据同步的准备
                SyncUtil.showSyncMessageBox(getView(), args, getPluginName());
            }
        } else if (StringUtils.equals("preview", opKey)) {
            // Preview works on the focused row only. Both the center and the user must be present
            // there, because preView dereferences the center without a null check.
            int focusRow = getFocusRow();
            // 目标数据中心
            Object destAccount = this.getModel().getValue("targetdatacenter", focusRow);
            Object targetCenterUser = this.getModel().getValue("targetdatacenteruser", focusRow);
            if (Objects.isNull(destAccount) || Objects.isNull(targetCenterUser)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写目标数据中心或目标数据中心用户。", "AddTransferPlugin_3", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns the first failing message, or null when every check passes. The order is:
     * environment parameter, then the create, submit, audit and "online transfer or sync"
     * permissions on ricc_datapacket for the current user.
     */
    private String checkTransferPerm() {
        // 当前环境类型能否创建传输包
        boolean canCreatePacket = SysParaUtil.canCreatePacket();
        if (!canCreatePacket) {
            return ResManager.loadKDString("当前环境类型不允许新建传输包，请联系管理员确认参数配置情况。", "AddTransferPlugin_4", "sys-ricc-platform", new Object[0]);
        }


        // 有无数据传输包创建权限
        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasAddPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "47156aff000000ac");
        if (!hasAddPerm) {
            return ResManager.loadKDString("当前用户没有创建传输包的权限，请联系管理员。", "AddTransferPlugin_5", "sys-ricc-platform", new Object[0]);
        }

        // 有无数据传输包提交权限
        boolean hasSubmitPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "804f6478000000ac");
        if (!hasSubmitPerm) {
            return ResManager.loadKDString("当前用户没有提交传输包的权限，请联系管理员。", "AddTransferPlugin_6", "sys-ricc-platform", new Object[0]);
        }

        // 有无数据传输包审核权限
        boolean hasAuditPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "47162f66000000ac");
        if (!hasAuditPerm) {
            return ResManager.loadKDString("当前用户没有审核传输包的权限，请联系管理员。", "AddTransferPlugin_7", "sys-ricc-platform", new Object[0]);
        }

        // 有无“在线传输”或“同步”权限
        boolean haveTransferOnlinePerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "1VXY8XGP/EFK");
        if (!haveTransferOnlinePerm) {
            return ResManager.loadKDString("当前用户没有“在线传输”或“同步”的权限，请联系管理员。", "AddTransferPlugin_8", "sys-ricc-platform", new Object[0]);
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The focused row is read up front but used only by the preview branch.
        int focusRow = getFocusRow();
        // Adding or deleting entry rows must not trigger the progress form or a preview.
        if (!"newentry".equals(opKey) && !"deleteentry".equals(opKey)) {
            boolean isSuccess = args.getOperationResult().isSuccess();
            // The progress form opens only after a successful "ok"; a cancelled or failed
            // operation shows nothing.
            if (isSuccess && OK.equals(opKey)) {
                // 显示进度条窗口
                showAddTransferProgress();
            } else if (StringUtils.equals("preview", opKey)) {
                preView(focusRow);
            }
        }
    }

    /**
     * Returns the index of the row that has focus in the targetdataentry grid.
     */
    private int getFocusRow() {
        EntryGrid entryGrid = this.getControl("targetdataentry");
        return entryGrid.getEntryState().getFocusRow();
    }

    private void preView(int focusRow) {
        DynamicObject destAccount = (DynamicObject) this.getModel().getValue("targetdatacenter", focusRow);// 目标数据中心
        // Casts the primary key to Long, so the data center key must be numeric.
        long destAccountPk = (Long) destAccount.getPkValue();
        String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser", focusRow);
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);

        Map<String, Object> showParam = new HashMap<>(2);
        showParam.put("previewType", "curToTar");
        showParam.put("loginParams", JSON.toJSONString(loginParams));
        // putAll runs after the two puts, so a caller param named previewType or loginParams would
        // replace them.
        showParam.putAll(this.getView().getFormShowParameter().getCustomParams());
        FormShowParameter formShowParameter = ShowParameterUtil.simpleFormShowParameter("ricc_dapacket_preview", showParam);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 开始新建进度显示窗口
     */
    private void showAddTransferProgress() {
        // Opens the modal progress form. It passes the packet name, version, description and a
        // target map from data center id to user, built only from rows that have both values.
        IDataModel model = this.getModel();
        DynamicObject packetVersion = (DynamicObject) model.getValue("packetversion");
        DynamicObjectCollection targetDataEntry = model.getDataEntity(true).getDynamicObjectCollection("targetdataentry");
        // LinkedHashMap keeps the grid's row order, and transferTypeList gets one element per
        // accepted row in that same order. For example, rows (A,u1,t1), (no center), (B,""),
        // (C,u3,t3) give map {A:u1, C:u3} and list [t1, t3]. The two line up only while the
        // centers are distinct, which the F7 filter in beforeF7Select maintains.
        Map<Long, String> targetDataMap = new LinkedHashMap<>(targetDataEntry.size());
        List<String> transferTypeList = new ArrayList<>(10);
        for (DynamicObject target : targetDataEntry) {
            if (target.getDynamicObject("targetdatacenter") != null && StringUtils.isNotEmpty(target.getString("targetdatacenteruser"))) {
                targetDataMap.put(target.getDynamicObject("targetdatacenter").getLong("id"), target.getString("targetdatacenteruser"));
                transferTypeList.add(target.getString("transfertype"));
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addtransferprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Copies all of the caller's custom params first, so the keys set after it override any
        // caller values with the same names.
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("transfertype", transferTypeList);
        formShowParameter.setCustomParam(PACKET_NAME, this.getModel().getValue(PACKET_NAME));
        // A cleared packet version is passed as null rather than causing a failure.
        formShowParameter.setCustomParam(PACKET_VERSION, Optional.ofNullable(packetVersion).map(DataEntityBase::getPkValue).orElse(null));
        formShowParameter.setCustomParam("targetdata", targetDataMap);
        formShowParameter.setCustomParam("description", this.getModel().getValue("description"));
        // The callback id lets closedCallBack close this dialog once the progress form is closed.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ADDTRANSFER_CLOSE));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Whatever the task's result, this dialog closes together with its progress form.
        if (ADDTRANSFER_CLOSE.equals(actionId)) {
            // 关闭当前窗口
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes to the sync prompt starts the progress form; any other answer leaves the
        // dialog open.
        if ("transferandsyn".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            showAddTransferProgress();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeField = e.getProperty().getName();
        // Only the first change in the set is used, and its row index tells which entry row
        // receives the user.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("targetdatacenter".equals(changeField)) {
            DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing a center leaves that row's user and the transfer-type editability
            // unchanged.
            if (newCenter == null) {
                return;
            }
            long newCenterId = newCenter.getLong("id");
            // Fills in the user from the latest transfer recorded for the new center, overwriting
            // whatever the row held.
            this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId), rowIndex);

            // 切换 传输方式 的可编辑状态
            TransferUtil.setEntryTransferType(getView());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("targetdatacenter".equals(propertyName)) {
            // 不显示分录中已选择的数据中心
            DynamicObjectCollection targetDataEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("targetdataentry");
            // Collects the centers already chosen in any row, including the row being edited, so
            // picking the same center twice through the selector is not possible.
            List<Long> selectDataCenterIds = targetDataEntrys.stream().filter(targetData -> targetData.getDynamicObject("targetdatacenter") != null)
                    .map(targetData -> targetData.getDynamicObject("targetdatacenter").getLong("id")).collect(Collectors.toList());
            // The "not in" filter is added only when the list is non-empty.
            if (!selectDataCenterIds.isEmpty()) {
                QFilter filter = new QFilter("id", "not in", selectDataCenterIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
            // 追加可选数据中心的过滤条件
            showParameter.setCustomParam("openStyle", "openStyle_f7");
            // The general data center filter is added on every open, alongside the exclusion
            // filter.
            showParameter.getListFilterParameter().getQFilters().add(CommonUtil.getDataCenterFilter());
        }
    }
}
