/*
 * Lets a user choose an existing transfer packet or create a new one, then adds the data handed in
 * through the form's custom parameters to it. afterCreateNewData fills the form according to the
 * opening source (packing scheme, metadata query or selected data), preselects the current user's
 * newest matching packet and proposes a name. When the ok operation runs, beforeDoOperation checks
 * the permissions and the packet choice, and afterDoOperation gets or saves the packet. It then
 * returns the packet to the parent, adds up to 1000 rows directly with logging, or hands larger
 * selections to a modal progress form keyed so the same job cannot be started twice.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Desc : 选择用已选传输包选择 或 新建传输包后执行传输
 */
public class FastAddToPacketPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FastAddToPacketPlugin.class);

    /**
     * 传输包名称
     */
    private static final String DATA_PACKET_NAME = "packetname";

    /**
     * 传输包F7选择字段名
     */
    private static final String DATA_PACKET = "datapacket";

    /**
     * 数据单
     */
    private static final String GUIDE_NAME = "guideName";

    /**
     * 确定按钮
     */
    private static final String OK = "ok";

    /**
     * 是否新增传输包字段名
     */
    private static final String IS_NEW_DATA_PACKET = "isnewdatapacket";

    /**
     * 传输板版本号
     */
    private static final String PACKET_VERSION = "packetversion";

    /**
     * 进度条关闭
     */
    private static final String PROGRESSFORM_CLOSE = "progressClose";

    /**
     * 手动添加
     */
    private static final String MANUALADD = "0";

    /**
     * 备注
     */
    private static final String REMARKS = "remarks";

    /**
     * Registers this plugin for the packet field's F7 selection so beforeF7Select can filter the
     * list, and for clicks on the iconclick control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataPacket = (BasedataEdit) getView().getControl(DATA_PACKET);
        dataPacket.addBeforeF7SelectListener(this);
        addClickListeners("iconclick");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stays empty when the selected-data branch finds a packet name already in the model,
        // which gives a proposed name that starts with the hyphen.
        String guideName = "";
        String schemeName = (String) getView().getFormShowParameter().getCustomParam("schemeName");
        //打开的来源
        String openFrom = (String) getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
        getView().setVisible(false, "transtippanelap");
        getView().setVisible(false, "flexpanelap");
        // A scheme name marks the packing-scheme or quick-add path: dependency hints are hidden, a
        // new packet is forced and the name is built from the scheme name.
        if (StringUtils.isNotEmpty(schemeName)) {
            //配置打包的设置 or快速添加到传输包
            hideRelyPanel();
            //命名传输名称固定为方案的名称+时间戳（月日时分）
            guideName = schemeName;
            //添加传输信息分录
            String transTipMapStr = (String) getView().getFormShowParameter().getCustomParam("transtips");
            // The tips arrive as a JSON object string, which is deserialized in insertion order.
            // An empty map shows the flexpanelap panel, and the map is then written into the tip
            // entry.
            LinkedHashMap<String, String> transTipMap = SerializationUtils.fromJsonString(transTipMapStr, LinkedHashMap.class);
            if (transTipMap.isEmpty()) {
                getView().setVisible(true, "flexpanelap");
            }
            TransferUtil.fillTransTipEntry(getView(), transTipMap);
        } else if (StringUtils.equals(openFrom, "openFromMetadata")) {
            hideRelyPanel();
            //命名传输包名称为指定 “元数据打包”+自定义字符串
            guideName = ResManager.loadKDString("元数据打包",  "FastAddToPacketPlugin_8", "sys-ricc-platform",  new Object[0]);
        } else {
            // Selected-data path: the guide name from the caller is used only when the model has
            // no packet name yet.
            String packetName = (String) getModel().getValue(DATA_PACKET_NAME);
            if (StringUtils.isEmpty(packetName)) {
                guideName = (String) getView().getFormShowParameter().getCustomParam("guideName");
            }
            //转换提示由调用方组装后通过 transtips 参数传入
            String transTips = (String) getView().getFormShowParameter().getCustomParam("transtips");
            getView().setVisible(StringUtils.isNotEmpty(transTips), "hint2");
            if (StringUtils.isNotEmpty(transTips)) {
                //加入转换提示
                Label tipLabel = (Label) getControl("labeltranstips");
                tipLabel.setText(transTips);
            }

            //提示 依赖数据提示
            String relyItemName = (String) getView().getFormShowParameter().getCustomParam("relyitemname");
            //依赖数据或转换提示任一非空时显示提示面板
            boolean showTips = StringUtils.isNotEmpty(relyItemName) || StringUtils.isNotEmpty(transTips);
            getView().setVisible(showTips, "transferhint");
            // The hint label and the transferhint panel are driven separately: the panel shows
            // when either text exists, the hint label only when dependency names were passed.
            if (StringUtils.isEmpty(relyItemName)) {
                getView().setVisible(Boolean.FALSE, "hint");
            } else {
                getView().setVisible(Boolean.TRUE, "hint");
                //接收传入的多个依赖数据源
                Label label = (Label) getView().getControl("relyitem");
                // The comma-separated names are shown through Arrays.toString, so "a,b" is
                // displayed as "[a, b]" inside the localized sentence.
                String[] split = relyItemName.split(",");
                //拼接前端提示
                String text = String.format(ResManager.loadKDString("检测已选数据依赖%s数据;",  "FastAddToPacketPlugin_4", "sys-ricc-platform",  new Object[0]), Arrays.toString(split));
                label.setText(text);
            }
        }
        // Runs after every branch, so a matching existing packet is preselected even when a branch
        // has just switched the form to creating a new one.
        setDefaultPacket();
        //生成传输包名称（方案名-MMddHHmm）
        String timestamp = new SimpleDateFormat("MMddHHmm").format(new Date());
        // The name is the guide name, a hyphen and eight digits for month, day, hour and minute,
        // so the metadata path gives the localized prefix followed by "-" and those digits.
        getModel().setValue(DATA_PACKET_NAME, String.format("%1$s-%2$s", guideName, timestamp));
    }

    /**
     * Turning the new-packet switch on here also hides the existing-packet choice as the default
     * for the scheme and metadata paths.
     */
    private void hideRelyPanel() {
        //隐藏依赖字段
        getView().setVisible(Boolean.FALSE, "transferhint");
        //新增传输包显示
        getModel().setValue(IS_NEW_DATA_PACKET, Boolean.TRUE);
    }

    /**
     * Preselects the newest packet of the current user that has status A and data source "0". Its
     * packet type is "2" when opened from the metadata query and "1" otherwise, the same split
     * that beforeF7Select uses.
     */
    private void setDefaultPacket() {
        //设置默认数据包，默认选择当前用户最新的手动新建传输包id
        long currentUserId = UserServiceHelper.getCurrentUserId();
        //打开的来源
        String openFrom = (String) getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
        //待发布状态 数据来源为手动新增 当前操作人 的传输包集合 默认取第一个传输包，可修改切换
        QFilter packetFilter = new QFilter("status", "=", "A");
        packetFilter.and(new QFilter("creator.id", "=", currentUserId)).and(new QFilter("datasource", "=", "0"));
        if (StringUtils.equals(openFrom, "openFromMetadata")) {
            packetFilter.and(new QFilter("packettype", "=", "2"));
        } else {
            packetFilter.and(new QFilter("packettype", "=", "1"));
        }
        // Only the id is loaded, sorted by creation time descending with a limit of one, so at
        // most the newest packet is returned.
        DynamicObject[] packets = BusinessDataServiceHelper.load("ricc_datapacket", "id", packetFilter.toArray(), "createtime desc", 1);
        if (!Objects.isNull(packets) && packets.length > 0) {
            String packetId = packets[0].getString("id");
            getModel().setValue(DATA_PACKET, packetId);
        }
        //如果上述生成默认传输包不为空，则给传输包备注，和包版本号赋初始值
        DynamicObject dataPacket = (DynamicObject) getModel().getValue(DATA_PACKET);
        if (dataPacket != null) {
            String remarks = dataPacket.getString(REMARKS);
            long packetVersionId = (dataPacket.getLong("packetversion.id"));
            getModel().setValue(REMARKS, remarks);
            getModel().setValue(PACKET_VERSION, packetVersionId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The icon opens a packing scheme, but only if CommonUtil reports batch-pack permission;
        // without it a tip is shown and nothing else happens.
        if ("iconclick".equalsIgnoreCase(control.getKey())) {
            boolean whetherBatchPack = CommonUtil.whetherBatchPack();
            if (!whetherBatchPack) {
                getView().showTipNotification(CommonConstant.getBatchPackPerm());
                return;
            }
            //弹出打包方案
            boolean canExportAll = (boolean) getView().getFormShowParameter().getCustomParam("canexportall");
            // Items that allow full export open ricc_packscheme with the selected data and item
            // number. Other items only get a tip naming the item.
            if (canExportAll) {
                //创建一个打包方案，放一个额外参数itemNumber
                String itemNumber = (String) getView().getFormShowParameter().getCustomParam("number");
                BaseShowParameter showParameter = new BaseShowParameter();
                String data = (String) getView().getFormShowParameter().getCustomParam("selectedData");
                showParameter.setAppId("ricc");
                showParameter.setFormId("ricc_packscheme");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("ServiceAppId", "ricc");
                showParameter.setCustomParam("selectData", data);
                showParameter.setCustomParam("itemNumber", itemNumber);
                //获取主界面父窗口id
                String parentPageId = getView().getFormShowParameter().getParentPageId();
                IFormView viewNoPlugin = getView().getViewNoPlugin(parentPageId);
                viewNoPlugin.showForm(showParameter);
                //把父页面的动作发送出去
                getView().sendFormAction(viewNoPlugin);

                getView().close();
            } else {
                String itemName = (String) getView().getFormShowParameter().getCustomParam("guideName");
                String tip = String.format(ResManager.loadKDString("添加依赖数据失败，[%s]不支持批量打包，请手工选择数据传输",  "FastAddToPacketPlugin_5", "sys-ricc-platform",  new Object[0]), itemName);
                getView().showTipNotification(tip);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the new-packet switch is handled: turning it on proposes the latest packet version
        // from DataPacketHelper, turning it off clears both the chosen packet and the version.
        if (IS_NEW_DATA_PACKET.equals(key)) {
            //状态变化时，显示最新的传输包版本号
            boolean isNewDataPacket = (boolean) getModel().getValue(IS_NEW_DATA_PACKET);
            if (isNewDataPacket) {
                long packetVersionId = DataPacketHelper.getLatestPacketVersion();
                getModel().setValue(PACKET_VERSION, packetVersionId);
            } else {
                //若用已有传输包传输时，就把已有传输包字段和包版本号字段全部清除
                getModel().setValue(DATA_PACKET, null);
                getModel().setValue(PACKET_VERSION, null);
            }
            //切换时，备注置空
            getModel().setValue(REMARKS, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Checks for the ok operation run in this order: a new packet needs the create permission,
        // and an existing-packet choice needs a selected packet. Both then need the save
        // permission, and any failure cancels the operation with a tip.
        if (StringUtils.equals(OK, opKey)) {
            boolean isNewPacket = (boolean) getModel().getValue(IS_NEW_DATA_PACKET);
            if (isNewPacket) {
                boolean hasNewPacketPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "ricc", "ricc_datapacket", "47156aff000000ac");
                if (!hasNewPacketPerm) {
                    getView().showTipNotification(ResManager.loadKDString("您没有传输包的新增权限，请分配权限后再试",  "FastAddToPacketPlugin_7", "sys-ricc-platform",  new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if (getModel().getValue(DATA_PACKET) == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择传输包",  "FastAddToPacketPlugin_9", "sys-ricc-platform",  new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean hasSavePacketPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "ricc", "ricc_datapacket", "0=KX5+QVF5+R");
            if (!hasSavePacketPerm) {
                getView().showTipNotification(ResManager.loadKDString("您没有传输包的保存权限，请分配权限后再试",  "FastAddToPacketPlugin_6", "sys-ricc-platform",  new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        boolean success = args.getOperationResult().isSuccess();
        // Runs only after a successful ok, so the cancellations in beforeDoOperation stop any
        // packet from being created here.
        if (success && OK.equals(key)) {
            //打开的来源
            String openFrom = (String) getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
            // The metadata caller receives the whole selected-row object (name, number and id)
            // under selectedPacket and closes this form. No data is added to the packet here.
            if (StringUtils.equals(openFrom, "openFromMetadata")) {
                ListSelectedRow selectPacket = getOrCreatePacket(DataPacketTypeEnum.METADATA.getVal());
                Map<String, Object> returnParams = new HashMap<>(2);
                //把新增或选择的传输包信息返回，供元数据查询使用
                returnParams.put("selectedPacket", selectPacket);
                getView().returnDataToParent(returnParams);
                getView().close();
                return;
            }
            ListSelectedRow selectPacket = getOrCreatePacket(DataPacketTypeEnum.CONFIG.getVal());
            String schemeName = (String) getView().getFormShowParameter().getCustomParam("schemeName");
            // The packing-scheme caller receives only the packet's primary key. The selected-data
            // path goes on to doPacket.
            if (!StringUtils.isEmpty(schemeName)) {
                //为打包配置时，只返回传输包id
                Object primaryKeyValue = selectPacket.getPrimaryKeyValue();
                getView().returnDataToParent(primaryKeyValue);
                getView().close();
            } else {
                doPacket(selectPacket);
            }
        }
    }

    /**
     * 获取或新建传输包
     *
     * @param type 传输包类型，METADATA（元数据查询，新增的传输包只在元数据查询中可以使用），CONFIG（配置或选择数据传输，新增的传输包只在配置或选择数据传输中可以使用）
     * @return 新建或选择的传输包
     */
    private ListSelectedRow getOrCreatePacket(String type) {
        // Builds the ListSelectedRow that every caller gets back. In the new-packet branch it is
        // filled only after the save succeeds, and a save failure becomes a RiccBizException
        // instead of returning a half-filled row.
        boolean isNewPacket = (Boolean) getModel().getValue(IS_NEW_DATA_PACKET);
        ListSelectedRow selectPacket = new ListSelectedRow();
        if (isNewPacket) {
            //保存前获取传输包备注和包版本号，传入保存的头字段
            String remarks = (String) getModel().getValue(REMARKS);
            String packetName = (String) getModel().getValue(DATA_PACKET_NAME);
            DynamicObject packetVersion = (DynamicObject) getModel().getValue(PACKET_VERSION);
            //新建传输包
            DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
            // The id is generated and set before the number is requested, so the code rule sees a
            // packet that already has its id, type and name.
            long packetId = DB.genLongId("ricc_datapacket");
            newPacket.set("id", packetId);
            // A missing version leaves the packet's version empty instead of failing.
            newPacket.set("packetversion", Optional.ofNullable(packetVersion).map(DataEntityBase::getPkValue).orElse(null));
            newPacket.set("status", "A");
            newPacket.set("creator", RequestContext.get().getCurrUserId());
            newPacket.set("createtime", System.currentTimeMillis());
            newPacket.set("dltrcount", 0);
            newPacket.set("enable", "1");
            newPacket.set("packettype", type);
            newPacket.set("name", packetName);
            String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
            newPacket.set("number", readNumber);
            newPacket.set(REMARKS, remarks);
            //手动新增
            newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
            //默认不锁定状态
            newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
            try {
                SaveServiceHelper.save(new DynamicObject[]{newPacket});
            } catch (Exception e) {
                throw new RiccBizException(ResManager.loadKDString("创建传输包时出现异常，保存失败： ",  "FastAddToPacketPlugin_1", "sys-ricc-platform",  new Object[0]), e);
            }
            selectPacket.setName(packetName);
            selectPacket.setNumber(readNumber);
            selectPacket.setPrimaryKeyValue(packetId);
        } else {
            // Relies on beforeDoOperation having ensured a packet is selected when the new-packet
            // switch is off.
            DynamicObject packet = (DynamicObject) getModel().getValue(DATA_PACKET);
            selectPacket.setName(packet.getString("name"));
            selectPacket.setNumber(packet.getString("number"));
            selectPacket.setPrimaryKeyValue(packet.getPkValue());
        }
        return selectPacket;
    }

    /**
     * Reads the caller's guide id, form id, packet type, extra parameters and serialized selected
     * rows, then chooses between adding in this request and a background task.
     */
    private void doPacket(ListSelectedRow selectedPacket) {
        Object selectGuideId = getView().getFormShowParameter().getCustomParam("guideId");
        String formId = (String) getView().getFormShowParameter().getCustomParam("riccFormId");
        String parentPageId = (String) getView().getFormShowParameter().getCustomParam("parentPageId");
        String packetType = (String) getView().getFormShowParameter().getCustomParam("packettype");
        Map<String, Object> custParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("custParam");
        String selectedDataStr = (String) getView().getFormShowParameter().getCustomParam("selectedData");
        ListSelectedRowCollection dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);
        // Up to 1000 rows are added synchronously, so 1000 rows stay here and 1001 go to the
        // progress form.
        if (dataRows.size() <= 1000) {
            startAddToPacket(selectedPacket, selectGuideId, parentPageId, packetType, custParam, dataRows);
        } else {
            // A running task with the same key for this data and packet blocks a second start with
            // an error notification.
            String taskKey = getTaskUniqueKey(selectedPacket, dataRows);
            if (TaskSerailHelper.taskExist(taskKey)) {
                getView().showErrorNotification(ResManager.loadKDString("您选择的数据添加到这个传输包的任务已经在执行了，请检查传输包日志或传输包列表",  "FastAddToPacketPlugin_2", "sys-ricc-platform",  new Object[0]));
                return;
            }
            startAddToPacketTask(selectedPacket, formId, custParam, selectedDataStr, taskKey);
        }
    }

    /**
     * Copies every custom parameter of this form and adds the packet, form id, extra parameters
     * and raw selected data. The task key is passed as ricconcekey, and a close callback is
     * registered so closing the progress form also closes this one.
     */
    private void startAddToPacketTask(ListSelectedRow selectedPacket, String formId, Map<String, Object> custParam, String selectedDataStr, String taskKey) {
        Set<String> taskKeySet = new HashSet<>(2);
        taskKeySet.add(taskKey);
        Map<String, Object> allParam = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        allParam.put("custParam", custParam);
        allParam.put("formId", formId);
        allParam.put("selectedPacket", selectedPacket);
        allParam.put("selectedData", selectedDataStr);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addpacketprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(allParam);
        formShowParameter.setCustomParam("ricconcekey", taskKeySet);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PROGRESSFORM_CLOSE));
        getView().showForm(formShowParameter);
    }

    /**
     * Writes a pre-log, exports the rows into a sub-packet through SubDataPacketDispatch and saves
     * it. The log is then completed on every exit: 0 successes after an export or save failure,
     * all rows after success.
     */
    private void startAddToPacket(ListSelectedRow selectedPacket, Object selectGuideId, String parentPageId, String packetType, Map<String, Object> custParam, ListSelectedRowCollection dataRows) {
        //正向传输时，记录日志
        ConfigLog configLog = new ConfigLogImpl();
        //传输数据 或 生成传输包时 都算作正向传输时异常日志类型都算作 3
        configLog.preWriteLog("3", MANUALADD, (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);

        SdpOutputParams sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket, dataRows, parentPageId, custParam, null);
        String errMsg = ResManager.loadKDString("添加到传输包失败！原因：%s",   "FastAddToPacketPlugin_3", "sys-ricc-platform",  new Object[0]);
        // A failed export finishes the log with the dispatcher's own log records and shows its
        // error string. Nothing is saved.
        if (!sdpOutputParams.isSuccess()) {
            //记录日志（生成子包错误）
            configLog.afterWriteLog(dataRows.size(), 0, sdpOutputParams.getLogRecordBuilder());
            getView().showErrorNotification(String.format(errMsg, sdpOutputParams.getErrorStr()));
            return;
        }
        try {
            //保存子包及依赖数据子包
            DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
            // The dependency list is copied into a new ArrayList because the empty default from
            // Collections.emptyList cannot take addAll or add.
            List<DynamicObject> relyPacketList = new ArrayList<>((List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("relyBdPacketList", Collections.emptyList()));
            List<DynamicObject> multiPacketList = (List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("multiDataPacketList", Collections.emptyList());
            relyPacketList.addAll(multiPacketList);
            // Without dependency or multi packets the sub-packet is saved alone. Otherwise it is
            // appended last and saved in one batch with the others.
            if (relyPacketList.isEmpty()) {
                SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
            } else {
                //依赖子包与当前子包一起批量保存
                relyPacketList.add(subDataPacket);
                SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), relyPacketList);
            }
        } catch (RiccBizException e) {
            logger.error("startAddToPacket快速添加到传输包保存失败", e);
            String tips = String.format(errMsg, e.getMessage());
            getView().showErrorNotification(String.format(errMsg, e.getMessage()));
            LogRecorder logRecorder = new LogRecorder();
            logRecorder.append(tips, e);
            configLog.afterWriteLog(dataRows.size(), 0, logRecorder);
            return;
        }
        //记录日志（成功）
        configLog.afterWriteLog(dataRows.size(), dataRows.size(), sdpOutputParams.getLogRecordBuilder());
        getView().returnDataToParent("success");
        getView().close();

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the progress form's callback closes this form. Other close callbacks are ignored.
        if (PROGRESSFORM_CLOSE.equals(actionId)) {
            getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (DATA_PACKET.equals(key)) {
            //打开的来源
            String openFrom = (String) getView().getFormShowParameter().getCustomParam("addDataPacketOpenFrom");
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            showParam.setShowApproved(false);
            QFilter filter = new QFilter("status", "=", "A");
            filter.and(new QFilter("datasource", "=", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal()));
            if (StringUtils.equals(openFrom, "openFromMetadata")) {
                filter.and(new QFilter("packettype", "=", "2"));
            } else {
                filter.and(new QFilter("packettype", "=", "1"));
            }
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * The key joins the first row's key, the row count, the last row's key and the packet id
     * without separators. For example rows 11…99 with 1500 rows into packet 7 give "111500997".
     * The caller only uses it for more than 1000 rows, so the collection is never empty here.
     */
    private String getTaskUniqueKey(ListSelectedRow selectedPacket, ListSelectedRowCollection dataRows) {
        StringBuilder result = new StringBuilder();
        //取第一条、总数、最后一条、传输包id拼接
        return result.append(dataRows.get(0).getPrimaryKeyValue()).append(dataRows.size()).append(dataRows.get(dataRows.size() - 1).getPrimaryKeyValue()).append(selectedPacket.getPrimaryKeyValue()).toString();
    }

}
