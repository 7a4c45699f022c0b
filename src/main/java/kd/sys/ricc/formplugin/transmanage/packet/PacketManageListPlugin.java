/*
 * Drives the transfer-packet list page: it gates toolbar buttons by environment flags, validates
 * each list operation before it runs, and opens follow-up forms or pages afterwards.
 * beforeDoOperation loads the selected packets through DataPacketHelper and cancels the operation
 * with a notification on the first rule a packet breaks. afterDoOperation reloads the same
 * selection and routes each operation key to a dialog, a download, a log view or a new tab.
 * Dialogs opened with a CloseCallBack come back through closedCallBack, which refreshes the list.
 * The page cache and the form's custom parameters carry state between these events.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * 传输包管理界面插件
 */
public class PacketManageListPlugin extends AbstractRiccListPlugin {

    /**
     * Control key that is enabled or disabled together with the sync and upload buttons, according
     * to SysParaUtil.canUploadPacket.
     */
    public static final String SRC_DATA_CENTER = "srcdatacenter";
    private static final Log log = LogFactory.getLog(PacketManageListPlugin.class);
    private static final String BT_NEW = "tblnew";
    private static final String BT_COPY = "tblcopy";
    private static final String BT_SYNC = "tblsync";
    private static final String BT_UPLOAD = "tblupload";
    private static final String BT_DOWNLOAD = "tbldownload";
    private static final String BT_VIEWLOGS = "tblviewlogs";
    private static final String OP_SYNC = "sync";
    private static final String OP_UPLOAD = "upload";
    private static final String OP_DOWNLOAD = "download";
    private static final String OP_VIEWLOGS = "viewlogs";
    private static final String OP_RETURNPACKET = "returnpacket";
    private static final String OP_CREATETRANSFER = "createtransfer";
    private static final String OP_QUERY_TRANSFER_TASK = "querytransfertask";
    /**
     * Action id for the upload dialog's close callback; closedCallBack refreshes and reports
     * success only when that dialog returns data.
     */
    private static final String ACTION_UPLOAD = "action_upload";
    /**
     * Action id for the sync confirmation dialog's close callback; closedCallBack refreshes the
     * list unconditionally for it.
     */
    private static final String ACTION_SYNC = "sync_packet";
    /**
     * Compared with the close-callback class name in billClosedCallBack to recognise that a bill
     * form opened by a New operation has closed.
     */
    public static final String OPERATE_NEW = "kd.bos.form.operate.New";
    /**
     * Serves two roles: it is the custom parameter that holds the expected packet total, and it is
     * the page-cache key that records that the permission tip was already shown.
     */
    private static final String PACKET_COUNT = "packetCount";
    /**
     * Field key of each sub-packet entry's status, compared against PacketEntryStatusEnum.INVALID
     * when counting voided sub-packets.
     */
    private static final String PACKET_ENTRY_STATUS = "entrystatus";

    private static final String OP_COPY = "copy";
    private static final String OP_PUBLICTRANSFER = "publictransfer";
    private static final String OP_COMPARE = "compare";


    /**
     * Passes the list's own dataPacketOpenFrom custom parameter on to any bill form opened from
     * the list, so the bill sees the same origin.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().setCustomParam("dataPacketOpenFrom", getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom"));
    }

    /**
     * Button states are set once the new data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        disableBtAndHideTipsByRole();
    }

    // 按环境参数控制按钮可用性，并清除可用按钮的提示
    private void disableBtAndHideTipsByRole() {
        // Collects the keys of buttons whose tips should be cleared; the view-logs button is
        // always included, so the list is never empty when it is checked below.
        List<String> cleanTipsKeyList = new ArrayList<>();
        // 同步
        boolean canUploadPacket = SysParaUtil.canUploadPacket();
        // 操作日志作为查看按钮，无论哪个角色都需要去掉一些提示
        cleanTipsKeyList.add(BT_VIEWLOGS);
        // A single upload flag enables or disables sync, upload, the source data-center control
        // and the syncstate control together.
        getView().setEnable(canUploadPacket, BT_SYNC, BT_UPLOAD, SRC_DATA_CENTER, "syncstate");
        if (canUploadPacket) {
            cleanTipsKeyList.add(BT_UPLOAD);
            // When upload is allowed, the sync button's tip is replaced with new text through
            // updateControlMetadata, using a "tips" map whose "content" entry holds a
            // LocaleString.
            LocaleString tipsContent = new LocaleString(ResManager.loadKDString("将解析传输包内子传输包数据，并将数据同步导入系统中", "PacketManageListPlugin_0", "sys-ricc-platform"));
            Map<String, Object> itemsMap = new HashMap<>(2);
            itemsMap.put("content", tipsContent);
            Map<String, Object> ctlMap = new HashMap<>(1);
            ctlMap.put("tips", itemsMap);
            getView().updateControlMetadata(BT_SYNC, ctlMap);
        }


        // 下载
        boolean canDownLoadPacket = SysParaUtil.canDownLoadPacket();
        // The download button follows its own flag; its tip is cleared only when download is
        // allowed.
        getView().setEnable(canDownLoadPacket, BT_DOWNLOAD);
        if (canDownLoadPacket) {
            cleanTipsKeyList.add(BT_DOWNLOAD);
        }

        // 创建
        boolean canCreatePacket = SysParaUtil.canCreatePacket();
        // New and copy share one flag, so both buttons are always enabled or disabled together.
        getView().setEnable(SysParaUtil.canCreatePacket(), BT_NEW, BT_COPY);
        if (canCreatePacket) {
            cleanTipsKeyList.add(BT_NEW);
            cleanTipsKeyList.add(BT_COPY);
        }

        if (!cleanTipsKeyList.isEmpty()) {
            FormViewUtil.cleanButtonTips(cleanTipsKeyList, getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key selects which block of checks below applies; keys that match none of
        // them pass through without extra checks.
        AbstractOperate operate = (AbstractOperate) args.getSource();

        String operationKey = operate.getOperateKey();

        ListSelectedRowCollection selectedRows = getSelectedRows();
        // The selected packets are loaded once here, and each branch checks these loaded objects
        // rather than the raw list rows.
        DynamicObject[] selectedPackets = DataPacketHelper.getSelectedPackets(selectedRows.getPrimaryKeyValues());
        // Copy is allowed only if every selected packet has the DATASOURCE_NEW data source. The
        // first packet that fails cancels the operation, and the early return skips every other
        // branch.
        if (StringUtils.equals(OP_COPY, operationKey)) {
            for (DynamicObject selectedPacket : selectedPackets) {
                String datasource = selectedPacket.getString("datasource");
                if (!StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("仅手工新增的传输包才允许复制", "PacketManageListPlugin_1", "sys-ricc-platform")));
                    args.setCancel(true);
                    return;
                }
            }
            return;
        }
        // Sync runs six ordered checks per packet, and the first failure cancels the whole
        // operation. The checks are: a manual packet must have status "C", there must be
        // sub-packets and not all of them voided, the packet must not be metadata in a production
        // environment, the environment must accept the status, the packet must be enabled, and no
        // sync task may be running for it.
        if (StringUtils.equals(OP_SYNC, operationKey)) {
            for (DynamicObject selectedPacket : selectedPackets) {

                // 1.状态 当前审核
                String status = selectedPacket.getString("status");
                // 2.数据来源是新增的
                String datasource = selectedPacket.getString("datasource");
                boolean isManualNew = StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource);
                // The status rule applies only to manually added packets; packets from other data
                // sources skip it and are checked later by SysParaUtil.canSyncPacketStatus.
                if (!StringUtils.equals("C", status) && isManualNew) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("手工新增的传输包仅审核状态可同步", "PacketManageListPlugin_2", "sys-ricc-platform")));
                    args.setCancel(true);
                    return;
                }
                // 3.存在子传输包 如果没有不能同步
                DynamicObjectCollection subDataPackets = selectedPacket.getDynamicObjectCollection("subdatapacket");
                int subPacketCount = subDataPackets.size();
                int failSubPacket = 0;
                if (subDataPackets.isEmpty()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包[%s]不存在子传输包,无法进行同步,请先添加子传输包!", "PacketManageListPlugin_3", "sys-ricc-platform"), selectedPacket.getString("name")));
                    args.setCancel(true);
                    return;
                } else {
                    for (DynamicObject subDataPacket : subDataPackets) {
                        String entryStatus = (String) subDataPacket.get(PACKET_ENTRY_STATUS);
                        if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
                            failSubPacket++;
                        }
                    }
                    // Counts voided entries. For example, 3 sub-packets with 3 voided gives 3 <=
                    // 3, so sync is blocked, while 3 with 2 voided lets it continue.
                    if (subPacketCount <= failSubPacket) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("[%s]传输包内子传输包已全部作废，无法进行同步", "PacketManageListPlugin_4", "sys-ricc-platform"), selectedPacket.get("name")));
                        args.setCancel(true);
                        return;
                    }
                }
                // 4.类型为元数据 同时为生产环境不让修改
                String billType = selectedPacket.getString("packettype");
                // Metadata packets cannot be synced while EnvTypeHelper reports a production
                // environment; this is the only sync check that uses an error notification instead
                // of a tip.
                if (EnvTypeHelper.isProductEnv() && DataPacketTypeEnum.METADATA.getVal().equals(billType)) {
                    String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PacketManageListPlugin_5", "sys-ricc-platform");
                    getView().showErrorNotification(errorMsg);
                    args.setCancel(true);
                    return;
                }
                // 5.环境配置对可同步的传输包状态的限制
                if (!SysParaUtil.canSyncPacketStatus(status)) {
                    getView().showTipNotification(ResManager.loadKDString("当前环境对同步传输包的状态做了限制，只能同步审核状态的传输包，如需同步，请审核传输包或者到实施配置中心【基础设置】->【参数设置】修改环境管控配置，修改传输包状态限制。",
                            "PacketManageListPlugin_6", "sys-ricc-platform"));
                    args.setCancel(true);
                    return;
                }

                // 6.启用状态
                String enable = selectedPacket.getString("enable");
                // The enable field must equal "1", ignoring case; any other value, including null,
                // counts as disabled.
                if (!"1".equalsIgnoreCase(enable)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法进行同步操作。", "PacketManageListPlugin_7", "sys-ricc-platform"),
                            selectedPacket.get("number"), selectedPacket.get("name")));
                    args.setCancel(true);
                    return;
                }
                // The running-task key is "syn" followed by the packet number, so packet PK01 is
                // checked under "synPK01"; if TaskSerailHelper already holds that key, a second
                // sync is refused.
                String taskKey = "syn" + selectedPacket.get("number");
                if (TaskSerailHelper.taskExist(taskKey)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已经在执行同步了，请检查后台任务查看详情或等待任务结束",
                            "PacketManageListPlugin_8", "sys-ricc-platform"),
                            selectedPacket.get("number"), selectedPacket.get("name")));
                    args.setCancel(true);
                    return;
                }
            }
            // This point is reached only after every packet passes. The confirmation dialog is
            // then opened here, before the operation itself runs, and it carries the config-item
            // tips for the selected packets.
            LinkedHashMap<String, String> transTipMap = getTransTips(selectedPackets);
            showSynConfirmView(selectedRows, transTipMap);
        } else if (StringUtils.equals(OP_CREATETRANSFER, operationKey)) {
            // Create-transfer checks, per packet: the stored subpacketcount must be positive, the
            // packet must be enabled, and at least one sub-packet entry must not be voided.
            for (DynamicObject packet : selectedPackets) {
                // 子传输包的数量，如果没有，则需要直接提醒需要先添加子传输包
                int subpacketNum = packet.getInt("subpacketcount");
                if (subpacketNum <= 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>不存在子传输包,无法进行传输,请先添加子传输包!",
                            "PacketManageListPlugin_9", "sys-ricc-platform"), packet.get("number"), packet.get("name")), 10000);
                    args.setCancel(true);
                    return;
                }
                // 启用状态
                String enable = packet.getString("enable");
                if (!"1".equalsIgnoreCase(enable)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法进行传输！", "PacketManageListPlugin_10", "sys-ricc-platform"), packet.get("number"), packet.get("name")));
                    args.setCancel(true);
                    return;
                }
                // 当子传输包全部作废时也不允许创建
                DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
                int subPacketCount = subDataPackets.size();
                int failSubPacket = 0;
                for (DynamicObject subDataPacket : subDataPackets) {
                    String entryStatus = (String) subDataPacket.get(PACKET_ENTRY_STATUS);
                    if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
                        failSubPacket++;
                    }
                }
                // Uses the same voided-count rule as sync. Any packet whose entries are all
                // voided, or which has no entries at all, cancels the transfer.
                if (subPacketCount <= failSubPacket) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%s”传输包内子传输包已全部作废，无法进行在线传输", "PacketManageListPlugin_11", "sys-ricc-platform"), packet.get("name")));
                    args.setCancel(true);
                    return;
                }
            }

        } else if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
            // Download validation works on the raw selection, so an empty selection is reported
            // before any packet-level processing.
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            boolean canDownLoad = validateEvnAndPacket(listSelectedRows);
            if (!canDownLoad) {
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(OP_PUBLICTRANSFER, operationKey)) {
            // Public transfer needs exactly one selected packet, and that packet must be both
            // METADATA type and manually added; either failure cancels with a tip.
            if (selectedPackets.length == 1) {
                DynamicObject selectedPacket = selectedPackets[0];
                String packetType = selectedPacket.getString("packettype");
                String datasource = selectedPacket.getString("datasource");
                if (!DataPacketTypeEnum.METADATA.getVal().equals(packetType) || !PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal().equals(datasource)) {
                    getView().showTipNotification(ResManager.loadKDString("仅传输包类型为元数据类型且手工新增的传输包允许操作。",
                            "PacketManageListPlugin_20", "sys-ricc-platform"));
                    args.setCancel(true);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据。", "PacketManageListPlugin_13", "sys-ricc-platform"));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(OP_COMPARE, operationKey)) {
            // Compare uses the same single-selection, metadata-and-manual rule as public transfer.
            if (selectedPackets.length == 1) {
                DynamicObject selectedPacket = selectedPackets[0];
                String packetType = selectedPacket.getString("packettype");
                String datasource = selectedPacket.getString("datasource");
                if (!DataPacketTypeEnum.METADATA.getVal().equals(packetType) || !PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal().equals(datasource)) {
                    getView().showTipNotification(ResManager.loadKDString("仅传输包类型为元数据类型且手工新增的传输包允许操作。",
                            "PacketManageListPlugin_20", "sys-ricc-platform"));
                    args.setCancel(true);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据。", "PacketManageListPlugin_13", "sys-ricc-platform"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 查询传输包的提示信息（关联的配置项）
     */
    private LinkedHashMap<String, String> getTransTips(DynamicObject[] selectedPackets) {
        // Collects, for the packets' sub-packet business objects, the name of each referenced
        // config item mapped to its non-empty transtips text. Entries without a business object
        // are skipped, and the config-item ids are de-duplicated through a set, so each item is
        // loaded once. The LinkedHashMap keeps the load order; two config items with the same name
        // collapse to one entry, and the later one wins.
        LinkedHashMap<String, String> transTipMap = new LinkedHashMap<>(16);

        Set<Object> configIds = new HashSet<>(16);
        for (DynamicObject packet : selectedPackets) {
            DynamicObjectCollection packetEntryRows = packet.getDynamicObjectCollection("subdatapacket");
            for (DynamicObject row : packetEntryRows) {
                DynamicObject bizObject = row.getDynamicObject("bizobject");
                if (bizObject == null) {
                    continue;
                }
                Object bizObjectId = bizObject.getPkValue();
                configIds.add(bizObjectId);
            }
        }

        // 查询对应的配置项，封装提示语返回
        if (!configIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", configIds);
            DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems", "name,transtips", qFilter.toArray(), null);
            for (DynamicObject config : configs) {
                String configName = config.getString("name");
                String transTips = config.getString("transtips");
                if (StringUtils.isNotEmpty(transTips)) {
                    transTipMap.put(configName, transTips);
                }
            }
        }
        return transTipMap;
    }

    /**
     * Opens the ricc_synconfirm modal with the selection serialized into listselectrow and the
     * tips as JSON; its close callback is tagged ACTION_SYNC so the list is refreshed afterwards.
     */
    private void showSynConfirmView(ListSelectedRowCollection selectedRows, LinkedHashMap<String, String> transTipMap) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_synconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("listselectrow", selectedRows.serialize());
        showParameter.setCustomParam("transtips", SerializationUtils.toJsonString(transTipMap));

        // A fixed 500px by 570px size is applied only when there are tips to show; without tips
        // the modal keeps its default size.
        if (!transTipMap.isEmpty()) {
            StyleCss style = new StyleCss();
            style.setWidth("500px");
            style.setHeight("570px");
            showParameter.getOpenStyle().setInlineStyleCss(style);
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SYNC));
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // The selection is read again after the operation, and the packets are reloaded from it
        // for the branches that need them.
        ListSelectedRowCollection listSelectedRows = getSelectedRows();
        DynamicObject[] packets = DataPacketHelper.getSelectedPackets(listSelectedRows.getPrimaryKeyValues());
        if (OP_UPLOAD.equals(operationKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_packageupload");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_UPLOAD));
            getView().showForm(formShowParameter);
        } else if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
            // Each selected packet is downloaded in turn through DataPacketDownLoader, using this
            // view.
            for (DynamicObject packet : packets) {
                DataPacketDownLoader.download(packet, getView());
            }
        } else if (StringUtils.equals(OP_RETURNPACKET, operationKey)) {
            checkAndDoPacket();
        } else if (StringUtils.equals(OP_VIEWLOGS, operationKey)) {
            viewLogs();
        } else if (StringUtils.equals(OP_CREATETRANSFER, operationKey) && args.getOperationResult().isSuccess()) {
            LinkedHashMap<String, String> transTipMap = getTransTips(packets);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_fasttransfer");
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            //根据是否有提示，设置弹窗高度
            if (!transTipMap.isEmpty()) {
                StyleCss style = new StyleCss();
                style.setHeight("500px");
                formShowParameter.getOpenStyle().setInlineStyleCss(style);
            }
            formShowParameter.setCustomParam("transtips", SerializationUtils.toJsonString(transTipMap));
            formShowParameter.setCustomParam("transfertype", operationKey);
            getView().showForm(formShowParameter);
        } else if(StringUtils.equals(OP_QUERY_TRANSFER_TASK, operationKey)) {
            // Transfer tasks are looked up by the single selected row's number. A count of 0 shows
            // a tip and stops, and only a positive count opens the task list.
            boolean isOnePacket = listSelectedRows.size() == 1;
            if (isOnePacket) {
                String number = listSelectedRows.get(0).getNumber();
                QFilter qFilter = new QFilter("datapackettrans.datapacket.number", "=", number);
                int count = ORM.create().count("transfertaskcount", "ricc_transfertask", qFilter.toArray());
                if (count == 0) {
                    String msgTpl = ResManager.loadKDString("传输包【%s】暂未创建传输任务！", "PacketManageListPlugin_12", "sys-ricc-platform");
                    getView().showTipNotification(String.format(msgTpl, number));
                    return;
                }
                queryTransferTask(number, count);
            } else {
                getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据。",
                        "PacketManageListPlugin_13", "sys-ricc-platform"));
            }
        }else if (StringUtils.equals(OP_PUBLICTRANSFER, operationKey)) {
            Map<String, Object> paramMap = new HashMap<>(16);
            // This uses the first selected row. beforeDoOperation has already cancelled public
            // transfer unless exactly one packet was loaded.
            Object primaryKeyValue = listSelectedRows.get(0).getPrimaryKeyValue();
            paramMap.put("packetId", primaryKeyValue);
            FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadata_cloudmanage", ShowType.Modal, paramMap,
                    null, null);
            this.getView().showForm(showParameter);
        }else if (StringUtils.equals(OP_COMPARE, operationKey)) {
            // The compare page opens in a new main tab with the packet id and a datatype of
            // "package".
            Map<String, Object> paramMap = new HashMap<>(16);
            Object primaryKeyValue = listSelectedRows.get(0).getPrimaryKeyValue();
            paramMap.put("packetId", primaryKeyValue);
            paramMap.put("datatype", "package");
            FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadatacompare", ShowType.MainNewTabPage, paramMap,
                    null, null);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 跳转到传输任务列表页
     */
    private void queryTransferTask(String dataPacketNumber, int count) {
        // Opens ricc_transfertask as a bos_list page in a new main tab, passing the packet number
        // and the task count as custom parameters.
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_transfertask","bos_list", ShowType.MainNewTabPage,
                null, null, null, null);
        showParam.setCustomParam("dataPacketNumber", dataPacketNumber);
        showParam.setCustomParam("count", count);
        // 手动指定单据列表pageId，规则：传输包编码 + 单据列表pageId
        String pageId = getView().getFormShowParameter().getRootPageId();
        showParam.setPageId(dataPacketNumber + pageId);
        String parentPageId = ShowParameterUtil.getParentPageId(getView());
        showParam.setParentPageId(parentPageId);
        this.getView().showForm(showParam);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // When fewer rows are packaged than the packetCount custom parameter expects, a tip
        // explains that the list was filtered by the user's permissions.
        super.beforePackageData(e);
        DynamicObjectCollection packetListData = e.getPageData();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object packetCountObject = formShowParameter.getCustomParam(PACKET_COUNT);
        // A missing packetCount counts as 0, and then no tip can ever be shown, because a size is
        // never below zero.
        int packetCount = packetCountObject == null ? 0 : (int) packetCountObject;
        String tipIsShow = this.getPageCache().get(PACKET_COUNT);
        // The page-cache flag makes the tip appear once per page. For example, packetCount 10 with
        // 7 rows shows it on the first packaging, then caches "1" so later pages stay silent.
        if (packetListData.size() < packetCount && StringUtils.isEmpty(tipIsShow)) {
            this.getPageCache().put(PACKET_COUNT, "1");
            this.getView().showTipNotification(ResManager.loadKDString("已按照当前用户权限过滤出所有传输包。",
                    "PacketManageListPlugin_14", "sys-ricc-platform"));
        }
    }

    /**
     * Returns false after a tip when the selection is null or empty, or when SysParaUtil forbids
     * downloads; the caller then cancels the download.
     */
    private boolean validateEvnAndPacket(ListSelectedRowCollection listSelectedRows) {
        if (Objects.isNull(listSelectedRows) || listSelectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要下载的传输包。",
                    "PacketManageListPlugin_15", "sys-ricc-platform"));
            return false;
        }
        boolean canDownload = SysParaUtil.canDownLoadPacket();
        if (!canDownload) {
            getView().showTipNotification(ResManager.loadKDString("当前环境不支持下载传输包如需支持请到实施配置中心【基础设置】->【参数设置】修改环境管控配置，打开下载传输包开关。",
                    "PacketManageListPlugin_16", "sys-ricc-platform"));
            return false;
        }
        return true;
    }


    /**
     * Any other ordering the event carried is replaced, so the list always sorts newest-created
     * first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //默认按照创建时间排序
        e.setOrderBy("createtime desc");
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When the form is opened with a ricc_version_id custom parameter, that id, as a string,
        // becomes the default value of the packet-version name filter column.
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object versionId = formShowParameter.getCustomParam("ricc_version_id");
        if (versionId != null) {
            FilterColumn filter = args.getFilterColumn("packetversion.name");
            filter.setDefaultValue(versionId.toString());
        }
    }


    /**
     * Allows only a single selected packet to be returned. Empty or multiple selections are
     * rejected with a tip before doPacket is reached.
     */
    public void checkAndDoPacket() {
        ListSelectedRowCollection listSelectedRows = getSelectedRows();
        if (listSelectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要传输包。",
                    "PacketManageListPlugin_17", "sys-ricc-platform"));
            return;
        }
        // 传输包只能选择一个并返回
        if (listSelectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。",
                    "PacketManageListPlugin_18", "sys-ricc-platform"));
            return;
        }
        doPacket(listSelectedRows);

    }


    /**
     * Hands the selected row back to the parent and closes the list only when dataPacketOpenFrom
     * equals openFromMetadata, ignoring case; in every other case it does nothing.
     */
    public void doPacket(ListSelectedRowCollection listSelectedRows) {
        String dataOpenFrom = (String) this.getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");

        ListSelectedRow selectedPacket = listSelectedRows.get(0);
        if ("openFromMetadata".equalsIgnoreCase(dataOpenFrom)) {
            Map<String, Object> returnParams = new HashMap<>(2);
            returnParams.put("selectedPacket", selectedPacket);
            getView().returnDataToParent(returnParams);
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.equals(ACTION_UPLOAD)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功",
                        "PacketManageListPlugin_19", "sys-ricc-platform"));
            }
        } else if (actionId != null && actionId.equals(ACTION_SYNC)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Logs are shown for exactly one selected packet, filtered on packet.id, in a new main tab;
     * any other selection size shows a tip.
     */
    private void viewLogs() {
        ListSelectedRowCollection listSelectedRows = getSelectedRows();
        if (listSelectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据。",
                    "PacketManageListPlugin_13", "sys-ricc-platform"));
            return;
        }
        QFilter filter = new QFilter("packet.id", "=", listSelectedRows.get(0).getPrimaryKeyValue());
        ShowParameterUtil.showLogs(getView(), filter, ShowType.MainNewTabPage);
    }

    /**
     * Runs only when the list is shown as the bos_listf7 selector. The iterator's remove is used
     * so that columns can be dropped from the live list while it is being walked.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 传输包F7选择列表，移除数据中心相关字段
        if (StringUtils.equals("bos_listf7", getView().getFormShowParameter().getFormId())) {
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterators = columns.iterator();
            while (iterators.hasNext()) {
                IListColumn column = iterators.next();
                String listFieldKey = column.getListFieldKey();
                // The three columns removed from the selector are srcdatacenter, destdatacenter
                // and syncstate.
                if (StringUtils.equals("srcdatacenter", listFieldKey) || StringUtils.equals("destdatacenter", listFieldKey)
                        || StringUtils.equals("syncstate", listFieldKey)) {
                    iterators.remove();
                }
            }
        }
    }

    /**
     * When the closed bill came from a New operation, its primary key is added to the list's
     * selected rows, so the newly created packet is selected in the list.
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        CloseCallBack callBack = e.getCloseCallBack();
        // 新增传输包后，在列表中选中新建的传输包
        if (OPERATE_NEW.equals(callBack.getClassName())) {
            Long key = (Long) e.getPkId();
            // Only positive keys are selected; a key of 0 or less leaves the current selection
            // unchanged.
            if (key > 0) {
                ListView listView = (ListView) getView();
                listView.getSelectedRows().add(new ListSelectedRow(key));
            }
        }

    }
}
