/*
 * Compares the runtime metadata of this environment with a chosen target data center and turns the
 * differences into follow-up actions. The compare operation gathers metadata numbers from the
 * selected data packets or business objects, loads the local runtime info, fetches the target's
 * info through a remote API and fills the compare entry grid. From that grid the user can open
 * change logs, view a two-version diff, or generate a change confirmation bill built from target
 * log records. The user can also pack the metadata into a new data packet, which runs through a
 * confirm box and a modal form whose close callback starts the export. The hasdiff flag on each
 * row decides which buttons and row operations are enabled.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.metadata.MetaDataExportHelper;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * Registered as the F7 listener for the data packet, target data center and business object
 * fields, so beforeF7Select can narrow each lookup list by property name.
 */
public class MetaDataComparePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(MetaDataComparePlugin.class);
    /**
     * Custom parameter keys for the two metadata bodies handed to the diff form: BASE_DYM carries
     * the first log's data, and LAST_DYM carries the second's, or an empty string when only one
     * version was found.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation. OP_DETAIL and
     * OP_DETAIL_COMPARE are also the operation column items that setEntryOperationVisible hides on
     * rows without differences.
     */
    private static final String OP_COMPARE = "compare";
    private static final String OP_DETAIL_COMPARE = "comparedetail";
    private static final String OP_DETAIL = "detail";
    private static final String METADATACOMPAREENTRY = "metadatacompareentry";
    private static final String GENERATE = "generate";
    /**
     * Entry field marking a compared row as different. It enables the generate button, filters
     * rows for the confirmation bill and decides which row operations are shown.
     */
    private static final String HASDIFF = "hasdiff";
    private static final String RICC_META_CONFIRM = "ricc_meta_confirm";
    private static final String LOGDATACENTER = "logdatacenter";
    private static final String LOGCENTER = "logcenter";
    private static final String DATATYPE = "datatype";
    /**
     * Shared by exportMetadataByCloud and addLog: preWriteLog is called on this instance before
     * the export and afterWriteLog after it, so both calls work on the same log object.
     */
    private final ConfigLog configLog = new ConfigLogImpl();


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the default target center and user before the custom parameters are checked.
        TransferUtil.setDefaultCenterAndUser(this.getView());
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();

        // String.valueOf turns a missing parameter into the text "null", which is neither blank
        // nor "package". A plain open therefore skips both blocks below and leaves the selection
        // to the user.
        String datatype = String.valueOf(customParams.get(DATATYPE));
        Object dataPacketId = customParams.get("packetId");
        if (StringUtils.isNotBlank(datatype) && StringUtils.equals(datatype, "package")) {
            this.getModel().setValue(DATATYPE, datatype);
            // The multi-select packet field takes an array of ids; here it holds only the packetId
            // passed in by the caller.
            this.getModel().setValue("datapacket", new Object[]{dataPacketId});
        }
        // 从数据包进入对比时，自动执行一遍对比
        if (StringUtils.isNotBlank(datatype) && StringUtils.equals(datatype, "package")) {
            // The compare operation runs only after datatype and datapacket are set, because
            // afterDoOperation reads both from the model to find the metadata numbers.
            this.getView().invokeOperation(OP_COMPARE);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of the three lookup fields routes its F7 event to beforeF7Select on this plugin.
        MulBasedataEdit dataPacket = this.getView().getControl("datapacket");
        dataPacket.addBeforeF7SelectListener(this);
        BasedataEdit targetDataCenter = this.getView().getControl("targetdatacenter");
        targetDataCenter.addBeforeF7SelectListener(this);
        MulBasedataEdit bizObjects = this.getControl("bizobjects");
        bizObjects.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers the row operation visibility listener once, when the form initializes.
        setEntryOperationVisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Button state is rebuilt from the grid rows on every bind. Pack needs rows plus
        // compareisv switched on, generate needs at least one row whose hasdiff is true, and an
        // empty grid disables both.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(METADATACOMPAREENTRY);
        // 仅对开发商的数据做数据对比时才可打包
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            if (this.getModel().getDataEntity().getBoolean("compareisv")) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"pack"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"pack"});
            }
            Optional<DynamicObject> hasDiff = entryEntity.stream().filter(o -> o.getBoolean(HASDIFF)).findAny();
            if (hasDiff.isPresent()) {
                this.getView().setEnable(Boolean.TRUE, new String[]{GENERATE});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{GENERATE});
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{GENERATE});
            this.getView().setEnable(Boolean.FALSE, new String[]{"pack"});
        }
        Tips tips = new Tips();
        // The tip on the compareisv switch shows the current developer identifier from
        // ISVServiceHelper, the same id used to filter business objects and their F7 list.
        tips.setContent(new LocaleString(String.format(ResManager.loadKDString("开启后数据对象将仅能选择当前环境开发商的元数据，开启后可支持对比后快速打包。当前开发商标识为：%s", "MetaDataComparePlugin_2", "sys-ricc-platform", new Object[0]), ISVServiceHelper.getISVInfo().getId())));
        tips.setType("text");
        FieldEdit fieldEdit = this.getControl("compareisv");
        fieldEdit.addTips(tips);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only compareisv changes are handled here; other properties go to the base class only.
        String key = e.getProperty().getName();
        // Only the first change set entry is read, so in a batch change the first row's new value
        // decides the outcome.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("compareisv".equals(key)) {
            if ((Boolean) newValue) {
                // 1 仅对开发商的数据做数据对比,如果对象中有非当前开发商的数据删除
                DynamicObjectCollection objects = this.getModel().getDataEntity().getDynamicObjectCollection("bizobjects");
                if (CollectionUtils.isNotEmpty(objects)) {
                    // Keeps only business objects whose base data isv equals the current developer
                    // id. With id A, objects tagged A stay and those tagged B or blank are
                    // dropped, then the pruned collection is written back to the field.
                    objects.removeIf(o -> !StringUtils.equals(o.getString("fbasedataid.isv"), ISVServiceHelper.getISVInfo().getId()));
                    this.getModel().setValue("bizobjects", objects);
                }
            }
            // 仅对开发商的数据做数据对比时才可打包
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(METADATACOMPAREENTRY);
            // Mirrors afterBindData: switching compareisv on enables pack only when compare
            // results already exist, and switching it off always disables pack.
            if (CollectionUtils.isNotEmpty(entryEntity) && (Boolean) newValue) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"pack"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"pack"});
            }
            this.getView().updateView();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The lookup is narrowed by property name; F7 events from any other field pass through
        // unchanged.
        String key = evt.getProperty().getName();
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        if ("datapacket".equals(key)) {
            // The packet list hides the approved filter option, and the custom filter keeps only
            // packets whose source is new and whose packet type is "2".
            showParam.setShowApproved(false);
            // 只显示新建来源、类型为2的数据包
            QFilter filter = new QFilter("datasource", "=", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal()).and(new QFilter("packettype", "=", "2"));
            evt.addCustomQFilter(filter);
        } else if ("targetdatacenter".equals(key)) {
            // The target data center list is restricted by the shared data center filter from
            // CommonUtil.
            showParam.getListFilterParameter().getQFilters().add(CommonUtil.getDataCenterFilter());
        } else if (StringUtils.equals(key, "bizobjects")) { // 加上isv的过滤
            // When compareisv is on, the business object list is restricted to the current
            // developer; when it is off, no filter is added and any object can be chosen.
            boolean compareIsv = this.getModel().getDataEntity().getBoolean("compareisv");
            if (compareIsv) {
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("isv", "=", ISVServiceHelper.getISVInfo().getId());
                formShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the close of the fast add packet form opened by openAddPacketForm continues the
        // export; other close callbacks are ignored.
        if ("addPacketClose".equalsIgnoreCase(evt.getActionId())) {
            this.afterReturnPacketForm(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // The generate check cancels when any selected row has hasdiff false: with rows 0 and 2
        // selected and row 2 unchanged, the tip shows and no bill is built. With no selection the
        // check is skipped, and createEntry later keeps only rows with differences.
        if (StringUtils.equals(operate.getOperateKey(), GENERATE)) {
            EntryGrid entryGrid = this.getControl("metadatacompareentry");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(METADATACOMPAREENTRY);
            if (selectRows.length > 0) {
                boolean isExist = false;
                for (int selectRow : selectRows) {
                    // getSelectRows returns indexes into the entry collection, so each one is
                    // looked up directly in entryEntity.
                    DynamicObject obj = (DynamicObject) entryEntity.get(selectRow);
                    if (!obj.getBoolean(HASDIFF)) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅有差异的数据可生成变更确认单", "MetaDataComparePlugin_3", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if (StringUtils.equals(operate.getOperateKey(), OP_DETAIL_COMPARE)) {
            EntryGrid entryGrid = this.getControl("metadatacompareentry");
            int[] selectRows = entryGrid.getSelectRows();
            // 只能选中一行数据进行差异比对
            if (selectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行对比", "MetaDataComparePlugin_4", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 元数据对比操作
        if (StringUtils.equals(operateKey, OP_COMPARE)) {
            // numbers stays null when no packet or business object is chosen, and the isNotEmpty
            // check below then skips the whole compare without a message.
            List<String> numbers = null;
            String datatype = this.getModel().getDataEntity().getString(DATATYPE);
            // 获取所选数据包中的元数据编码
            if (StringUtils.equals("package", datatype)) {
                DynamicObjectCollection datapackets = this.getModel().getDataEntity().getDynamicObjectCollection("datapacket");
                if (CollectionUtils.isNotEmpty(datapackets)) {
                    // Packet ids come from the fbasedataid of each multi-select row, and
                    // DataPacketHelper resolves them into metadata numbers.
                    List<Long> ids = datapackets.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    numbers = DataPacketHelper.getMetaNumbers(ids);
                }
            } else {
                DynamicObjectCollection bizObjects = this.getModel().getDataEntity().getDynamicObjectCollection("bizobjects");
                if (CollectionUtils.isNotEmpty(bizObjects)) {
                    numbers = bizObjects.stream().map(o -> o.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                }
            }

            if (CollectionUtils.isNotEmpty(numbers)) {
                // 目标环境
                if (this.getModel().getValue("targetdatacenter") == null) {
                    return;
                }
                // 本地元数据
                List<RuntimeMetaInfo> srcRuntimeMetaInfos = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(numbers, this.getModel().getDataEntity().getBoolean("compareext"));
                if (CollectionUtils.isEmpty(srcRuntimeMetaInfos)) {
                    // An empty local result stops before any remote call, and the error lists the
                    // requested numbers.
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到编码为%s的元数据信息。", "MetaDataComparePlugin_0", "sys-ricc-platform", new Object[0]), numbers));
                } else {
                    CustomApiResult<List<RuntimeMetaInfo>> customApiResult = null;
                    // Remote failures are handled in two ways. An exception is logged and shown
                    // with the request trace id, while a result with a false status shows the
                    // message returned by the target.
                    try {
                        customApiResult = this.getTarMetaDatas(numbers,this.getModel().getDataEntity().getBoolean("compareext"));
                    } catch (Exception e) {
                        logger.error("元数据对比访问目标环境数据失败", e);
                        String error = String.format(ResManager.loadKDString("访问目标环境失败，错误信息“%2$s”，错误日志TraceId“%1$s”", "MetaDataComparePlugin_1", "sys-ricc-platform", new Object[0]), RequestContext.get().getTraceId(), e.getMessage());
                        this.getView().showErrorNotification(error);
                        return;
                    }
                    if (!customApiResult.isStatus()) {
                        this.getView().showErrorNotification(customApiResult.getMessage());
                        return;
                    }
                    List<RuntimeMetaInfo> tarRuntimeMetaInfos = customApiResult.getData();
                    // Target entries are keyed by metadata number for lookup from each local row,
                    // and Collectors.toMap throws IllegalStateException if the target returns the
                    // same number twice. A local number absent from the target maps to null, which
                    // buildMetaEntry receives as the target side.
                    Map<String, RuntimeMetaInfo> tarRuntimeMetaInfoMap = tarRuntimeMetaInfos.stream().collect(Collectors.toMap(o -> o.getNumber(), o -> o));
                    // 清空之前的对比结果
                    getModel().deleteEntryData(METADATACOMPAREENTRY);
                    int[] rows = getModel().batchCreateNewEntryRow(METADATACOMPAREENTRY, srcRuntimeMetaInfos.size());
                    List<CellStyle> cellStyles = new ArrayList<>();
                    for (int row : rows) {
                        // The local info is read with the row value as returned, before any shift
                        // below. One grid row is created per local metadata record, so metadata
                        // found only in the target gets no row.
                        RuntimeMetaInfo srcRuntimeMetaInfo = srcRuntimeMetaInfos.get(row);
                        RuntimeMetaInfo tarRuntimeMetaInfo = tarRuntimeMetaInfoMap.get(srcRuntimeMetaInfo.getNumber());
                        TreeEntryGrid grid = this.getView().getControl(METADATACOMPAREENTRY);
                        // 默认展开根节点
                        grid.setCollapse(false);
                        DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection(METADATACOMPAREENTRY);
                        // If the collection holds more rows than were just created, the index is
                        // moved into the tail block: with 5 rows in the entry and 3 created, row 1
                        // becomes 5 - 3 + 1 = 3.
                        if (entry.size() != rows.length) {
                            row = entry.size() - rows.length + row;
                        }
                        // cellStyles is handed to buildMetaEntry for every row and applied to the
                        // grid in one call after the loop.
                        MetaDataCompareHelper.buildMetaEntry(srcRuntimeMetaInfo, tarRuntimeMetaInfo, row, row, this.getView(), cellStyles);
                    }
                    FormViewUtil.setCellStyle(cellStyles, "metadatacompareentry", this.getView());
                    this.getView().updateView();
                }
            }
        } else if (StringUtils.equals(operateKey, GENERATE)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            EntryGrid entryGrid = this.getControl("metadatacompareentry");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection(METADATACOMPAREENTRY);
            List<DynamicObject> entry;
            // 没选中数据时，整单生成变更确认单；选中数据时，生成变更确认单单据体只包含选中的数据
            if (selectRows.length > 0) {
                DynamicObjectCollection entryRows = new DynamicObjectCollection();
                for (int selectRow : selectRows) {
                    entryRows.add(entryData.get(selectRow));
                }
                entry = createEntry(entryRows);
            } else {
                entry = createEntry(entryData);
            }
            // An empty list means createEntry has already shown its own message or found nothing
            // to confirm, so no bill is saved.
            if (CollectionUtils.isEmpty(entry)) {
                return;
            }
            // 生成变更确认单
            DynamicObject metaConfirm = BusinessDataServiceHelper.newDynamicObject(RICC_META_CONFIRM);
            // The bill copies the target center, user, data type and log center from this form,
            // starts with confirm status "0" and takes the current user as creator.
            metaConfirm.set("targetdatacenter", dataEntity.get("targetdatacenter"));
            metaConfirm.set("targetdatacenteruser", dataEntity.get("targetdatacenteruser"));
            metaConfirm.set(LOGDATACENTER, loadLogCenter());
            metaConfirm.set(DATATYPE, dataEntity.get(DATATYPE));
            metaConfirm.set("headerconfirmstatus", "0");
            metaConfirm.set("creator", RequestContext.get().getCurrUserId());
            metaConfirm.set(DATATYPE, dataEntity.get(DATATYPE));
            metaConfirm.set("entryentity", entry);
            ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
            // The bill number is taken from the code rule for ricc_meta_confirm before saving, and
            // the same number appears in the success message.
            String billno = coderule.getNumber(RICC_META_CONFIRM, metaConfirm, null);
            metaConfirm.set("billno", billno);
            SaveServiceHelper.save(new DynamicObject[]{metaConfirm});

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(RICC_META_CONFIRM);
            // After the save the primary key is set, and the bill opens by that key in a new main
            // tab in edit status.
            billShowParameter.setPkId(metaConfirm.getPkValue());
            billShowParameter.setStatus(OperationStatus.EDIT);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("元数据变更单【%1$s】生成成功", "MetaDataComparePlugin_5", "sys-ricc-platform", new Object[0]),billno));
        } else if (StringUtils.equals(operateKey, OP_DETAIL)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_meta_log");
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Detail uses the grid's current row, not the selection. Its source id and both
            // versions, plus the log center pk and the target user, go to the ricc_meta_log form
            // as custom parameters.
            int index = this.getModel().getEntryCurrentRowIndex(METADATACOMPAREENTRY);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(METADATACOMPAREENTRY);
            DynamicObject entryObj = (DynamicObject) entryEntity.get(index);
            long destAccountPk = loadLogCenter();
            String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser");
            formShowParameter.setCustomParam("metaId", entryObj.getString("srcid"));
            formShowParameter.setCustomParam("srcVersion", entryObj.getLong("srcversion"));
            formShowParameter.setCustomParam("tarVersion", entryObj.getLong("tarVersion"));
            formShowParameter.setCustomParam("destAccountPk", destAccountPk);
            formShowParameter.setCustomParam("targetdatacenteruser", targetCenterUser);
            this.getView().showForm(formShowParameter);
        } else if (StringUtils.equals(operateKey, OP_DETAIL_COMPARE)) { // 差异比对
            int index = this.getModel().getEntryCurrentRowIndex(METADATACOMPAREENTRY);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(METADATACOMPAREENTRY);
            DynamicObject entryObj = (DynamicObject) entryEntity.get(index);
            this.compareEntry(entryObj);
        } else if (StringUtils.equals(operateKey, "pack")) {// 打包
            // Pack only opens a confirm box. The export then continues in confirmCallBack,
            // openAddPacketForm, closedCallBack and exportMetadataByCloud, in that order.
            dealConfirmMessage();
        }
    }

    /**
     * 详情比对
     */
    private void compareEntry(DynamicObject entryData) {
        // Fetches the target change logs for one metadata id and opens a diff of the log versions
        // that match the row's source and target versions.
        List<String> metaIds = Collections.singletonList(entryData.getString("srcid"));
        long destAccountPk = loadLogCenter();
        String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser");
        CustomApiResult<List<MetaLog>> customApiResult = null;
        try {
            // The request goes to the log center chosen on the form, or to 0 when none is set,
            // with the target center user name.
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(metaIds, destAccountPk, targetCenterUser);
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                return;
            }
            if (CollectionUtils.isNotEmpty(customApiResult.getData())) {
                // 构造数据对比
                Map<String, List<MetaLog>> metaLogMap = customApiResult.getData().stream().collect(Collectors.groupingBy(o -> o.getMetaId()));
                List<MetaLog> metaLogs = metaLogMap.get(entryData.getString("srcid"));
                if (CollectionUtils.isNotEmpty(metaLogs)) {

                    // Only logs whose metaver equals one of the two row versions are kept: with
                    // srcversion 7 and tarversion 4, logs at 4 and 7 remain and 5 or 6 are
                    // dropped. A metaver that is not a number throws NumberFormatException, which
                    // the catch below reports.
                    Long tarVersion = entryData.getLong("tarversion");
                    Long srcVersion = entryData.getLong("srcversion");
                    metaLogs = metaLogs.stream().filter(o -> Long.parseLong(o.getMetaver()) == tarVersion || Long.parseLong(o.getMetaver()) == srcVersion).collect(Collectors.toList());

                    if (CollectionUtils.isNotEmpty(metaLogs)) {
                        // Two or more matches compare the first two in returned order; a single
                        // match opens the diff with no second version; no match opens nothing.
                        if (metaLogs.size() > 1) {
                            showMerge(metaLogs.get(0), metaLogs.get(1));
                        } else {
                            showMerge(metaLogs.get(0), null);
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("元数据差异比对构造分录失败", e);
            String error = String.format(ResManager.loadKDString("元数据差异比对构造分录失败，错误信息“%2$s”，错误日志TraceId“%1$s”", "MetaDataComparePlugin_6", "sys-ricc-platform", new Object[0]), RequestContext.get().getTraceId(), e.getMessage());
            this.getView().showErrorNotification(error);
        }
    }

    /**
     * Opens the metadata diff form as a modal. The first log is the new side, with its data and
     * metaver, and the app number is looked up from its bizAppId.
     */
    private void showMerge(MetaLog src, MetaLog target) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("ricc_metadatadiff");
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        formShowParam.setCustomParam(BASE_DYM, src.getData());
        formShowParam.setCustomParam("bizappid", EntityMetadataCache.getAppInfo(src.getBizAppId()).getNumber());
        formShowParam.setCustomParam("newCommitId", src.getMetaver());
        if (target != null) {
            formShowParam.setCustomParam(LAST_DYM, target.getData());
            formShowParam.setCustomParam("oldCommitId", target.getMetaver());
            formShowParam.setCustomParam("isNotShowTree", "false");
        } else {
            // With no second log, the old side is empty, oldCommitId is "0" and the tree is
            // hidden. The display name and number of the metadata are passed instead, for the form
            // to show.
            formShowParam.setCustomParam(LAST_DYM, "");
            formShowParam.setCustomParam("oldCommitId", "0");
            formShowParam.setCustomParam("isNotShowTree", "true");
            formShowParam.setCustomParam("name", EntityMetadataCache.getDataEntityType(src.getMetaNumber()).getDisplayName().getLocaleValue());
            formShowParam.setCustomParam("number", src.getMetaNumber());
        }
        this.getView().showForm(formShowParam);
    }

    /**
     * 返回添加数据包
     */
    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        // Return data is null when the packet form closes without a choice, and then nothing is
        // exported; otherwise the chosen packet row is passed on.
        Map<String, Object> params = (Map) closedCallBackEvent.getReturnData();
        if (params != null) {
            ListSelectedRow selectedPacket = (ListSelectedRow) params.get("selectedPacket");
            exportMetadataByCloud(selectedPacket);
        }
    }

    /**
     * 打包前的提示框
     */
    private void dealConfirmMessage() {
        // The confirm text depends only on whether rows are selected. No selection warns that
        // every row will be packed, and a selection asks to pack the chosen rows; both use the
        // packConfirm callback id.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = this.getControl("metadatacompareentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection(METADATACOMPAREENTRY);
        DynamicObjectCollection entryRows = new DynamicObjectCollection();
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                entryRows.add(entryData.get(selectRow));
            }
        }
        if (selectRows.length == 0) {
            this.getView().showConfirm(ResManager.loadKDString("将打包所有分录数据元数据，若仅需打包有差异数据可过滤后选中需要分录，请确认是否打包所有数据？", "MetaDataComparePlugin_7", "sys-ricc-platform", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("packConfirm", this));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("将打包所选分录元数据，请确认是否打包？", "MetaDataComparePlugin_8", "sys-ricc-platform", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("packConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes on the pack confirm box moves on to the packet form.
        if (StringUtils.equals(callBackId, "packConfirm") && e.getResult() == MessageBoxResult.Yes) {
            this.openAddPacketForm();
        }
    }

    /**
     * 新增数据包
     */
    private void openAddPacketForm() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(METADATACOMPAREENTRY);
        // Packing needs compare results; an empty grid shows a tip and the packet form is not
        // opened.
        if (CollectionUtils.isEmpty(entryEntity)) {
            String msg = ResManager.loadKDString("请先进行元数据对比", "MetaDataComparePlugin_9", "sys-ricc-platform", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }

        Map<String, Object> customParams = new HashMap<>(2);
        // The openFromMetadata marker is handed to the fast add packet form, and the
        // addPacketClose callback brings its result back to closedCallBack.
        customParams.put("addDataPacketOpenFrom", "openFromMetadata");
        FormShowParameter listShowParameter =
                ShowParameterUtil.formShowParameter("ricc_fastaddpacket", ShowType.Modal, customParams, null, "");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Exports the metadata of the chosen rows into the packet just selected, and deletes that
     * packet again when the export does not report success.
     */
    private void exportMetadataByCloud(ListSelectedRow selectedPacket) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = this.getControl("metadatacompareentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection(METADATACOMPAREENTRY);
        DynamicObjectCollection entryObjs = new DynamicObjectCollection();
        // Selection decides the scope as in the confirm text: only the chosen rows, or every row
        // when nothing is selected.
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                entryObjs.add(entryData.get(selectRow));
            }
        } else {
            entryObjs.addAll(entryData);
        }
        if (CollectionUtils.isNotEmpty(entryObjs)) {
            List<String> metaNumbers = new ArrayList<>();
            List<String> pageIds = new ArrayList<>();
            // Rows without a source number are skipped, so metadata that exists only in the target
            // is never exported; metaNumbers and pageIds are filled in the same pass.
            entryObjs.stream()
                    .filter(o -> StringUtils.isNotBlank(o.getString("srcnumber")))
                    .forEach(o -> {
                        metaNumbers.add(o.getString("srcnumber"));
                        pageIds.add(o.getString("srcid"));
                    });
            if (CollectionUtils.isNotEmpty(metaNumbers)) {
                List<DynamicObject> runtimeMetaInfoObjs = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(metaNumbers);
                if (CollectionUtils.isNotEmpty(runtimeMetaInfoObjs)) {
                    // Runtime records are grouped by application. Each id starts a one-item list
                    // and the merge function appends later lists, so records A1 and A2 in app A
                    // and B1 in app B give {A:[A1,A2], B:[B1]}.
                    Map<String, List<String>> bizIdToIdMap = runtimeMetaInfoObjs.stream()
                            .collect(Collectors.toMap(s -> s.getString("bizappid"),
                                    s -> {
                                        List<String> list = new ArrayList<>();
                                        list.add(s.getString("id"));
                                        return list;
                                    },
                                    (value1, value2) -> {
                                        value1.addAll(value2);
                                        return value1;
                                    }));
                    // 按应用导出元数据到数据包
                    List<String> appIdList = bizIdToIdMap.keySet().stream().collect(Collectors.toList());
                    // 添加日志记录
                    configLog.preWriteLog("3", "0", (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);
                    MetaDataExportHelper metaDataExportHelper = new MetaDataExportHelper(this.getView(), null);
                    LogRecorder message = new LogRecorder();
                    // gitResult starts empty, so an exception leaves it without "success". The
                    // finally block then deletes the packet even after the catch returns.
                    String gitResult = "";
                    try {
                        gitResult = metaDataExportHelper.exportMetadataByCloud(selectedPacket, appIdList, bizIdToIdMap);
                        message.setEndTime(System.currentTimeMillis());
                        addLog(appIdList.size(),message);
                    } catch (Exception e) {
                        // The exception detail is added to the log record, so addLog then counts
                        // zero successes.
                        message.append(CommonUtil.getExceptionDetailInfo(e), e);
                        this.getView().showErrorNotification(CommonUtil.getExceptionDetailInfo(e));
                        message.setEndTime(System.currentTimeMillis());
                        addLog(appIdList.size(),message);
                        return;
                    } finally {
                        // 若导出失败，则这次添加数据包删除
                        if (!gitResult.contains("success")) {
                            // Runs on every exit path: any result without "success", including the
                            // empty string left by an exception, deletes the ricc_datapacket
                            // record by its id.
                            QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
                            DeleteServiceHelper.delete("ricc_datapacket", filter.toArray());
                        }
                    }
                    // A result without "success" is shown to the user as is, after the packet has
                    // already been deleted.
                    if (!gitResult.contains("success")) {
                        this.getView().showErrorNotification(gitResult);
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。", "MetaDataComparePlugin_10", "sys-ricc-platform", new Object[0]));
                }
            }
        }
    }

    private String getNeedSelectedAppTip() {
        return ResManager.loadKDString("请选择需要导出的元数据。", "MetaDataComparePlugin_11", "sys-ricc-platform", new Object[0]);
    }

    /**
     * Success is counted as all or nothing: an empty or null message string counts every
     * application as exported, and any message counts none. For a total of 3 with a recorded
     * error, the log gets 3 and 0.
     */
    private void addLog(int total,AbstractLogRecord logRecord) {
        int successCount = 0;
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        }
        configLog.afterWriteLog(total,successCount,logRecord);
    }

    /**
     * Builds the confirmation bill's entry rows from compare rows, fetching change logs for all
     * source ids from the target log center in one request.
     */
    private List<DynamicObject> createEntry(DynamicObjectCollection entryData) {
        List<DynamicObject> result = new ArrayList<>(entryData.size());
        // 源id集合
        List<String> metaIds = entryData.stream().map(o -> o.getString("srcid")).collect(Collectors.toList());
        long destAccountPk = loadLogCenter();
        String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser");
        CustomApiResult<List<MetaLog>> customApiResult = null;
        try {
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(metaIds, destAccountPk, targetCenterUser);
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                // A false status shows the remote message and returns an empty list, which stops
                // bill generation in afterDoOperation.
                return Collections.EMPTY_LIST;
            }
            if (CollectionUtils.isNotEmpty(customApiResult.getData())) {
                Map<String, List<MetaLog>> metaLogMap = customApiResult.getData().stream().collect(Collectors.groupingBy(o -> o.getMetaId()));
                // index counts only rows that pass the filter, so seq runs 1, 2, 3 without gaps
                // even when unchanged rows lie between them.
                int index = 0;
                for (DynamicObject rowData : entryData) {
                    // 此处只针对数据差异生成单据
                    if (StringUtils.equals(rowData.getString(HASDIFF),"1") && (metaLogMap.containsKey(rowData.getString("srcid")) || metaLogMap.containsKey(rowData.getString("tarid")))) {
                        DynamicObject entryRow = ORM.create().newDynamicObject("ricc_meta_confirm.entryentity");
                        entryRow.set(HASDIFF, StringUtils.equals(rowData.getString(HASDIFF),"1") ? true : false);
                        if (metaLogMap.containsKey(rowData.getString("srcid"))) {
                            // Logs under srcid take priority; logs under tarid are used only when
                            // none came back for srcid.
                            createSubEntry(metaLogMap.get(rowData.getString("srcid")), entryRow, rowData);
                        } else {
                            createSubEntry(metaLogMap.get(rowData.getString("tarid")), entryRow, rowData);
                        }
                        entryRow.set("entryconfirmstatus", "0");
                        entryRow.set("srcnumber", rowData.get("srcnumber"));
                        entryRow.set("srcname", rowData.get("srcname"));
                        entryRow.set("srcisv", rowData.get("srcisv"));
                        entryRow.set("srcid", rowData.get("srcid"));
                        // Blank versions are stored as 0. For a row whose version fields read 0,
                        // createSubEntry keeps every log for the id instead of a version range.
                        entryRow.set("srcversion", StringUtils.isBlank(rowData.get("srcversion")) ? 0L : rowData.get("srcversion"));
                        entryRow.set("srcmodifytime", rowData.getDate("srcmodifytime"));
                        entryRow.set("tarnumber", rowData.get("tarnumber"));
                        entryRow.set("tarname", rowData.get("tarname"));
                        entryRow.set("tarisv", rowData.get("tarisv"));
                        entryRow.set("tarid", rowData.get("tarid"));
                        entryRow.set("tarversion", StringUtils.isBlank(rowData.get("tarversion")) ? 0L : rowData.get("tarversion"));
                        entryRow.set("tarmodifytime", rowData.getDate("tarmodifytime"));
                        entryRow.set("seq",index + 1);
                        result.add(entryRow);
                        index++;
                    }
                }
                return result;
            }
            // Reached only when the request succeeded but returned no logs at all.
            this.getView().showErrorNotification(ResManager.loadKDString("日志环境中未查询到相关元数据变更日志", "MetaDataComparePlugin_12", "sys-ricc-platform", new Object[0]));
            return Collections.EMPTY_LIST;
        } catch (Exception e) {
            logger.error("元数据差异比对构造分录失败", e);
            String error = String.format(ResManager.loadKDString("元数据差异比对构造分录失败，错误信息“%2$s”，错误日志TraceId“%1$s”", "MetaDataComparePlugin_6", "sys-ricc-platform", new Object[0]), RequestContext.get().getTraceId(), e.getMessage());
            this.getView().showErrorNotification(error);
            // On an exception the rows built so far are returned, not an empty list, so
            // afterDoOperation still saves a bill if some rows were completed before the failure.
            return result;
        }
    }

    /**
     * Adds one sub-entry per change log between the two versions of a compare row, each starting
     * with confirm status "0" and numbered from 1.
     */
    private void createSubEntry(List<MetaLog> metaLogs, DynamicObject entryRow, DynamicObject rowData) {
        // 取源版本到目标版本之间的日志
        Long tarVersion = rowData.getLong("tarversion");
        Long srcVersion = rowData.getLong("srcversion");
        // The version range filter applies only when both versions are set and non-zero. If either
        // side is 0, as for metadata missing on one side, every log for the id is kept.
        if (tarVersion != null && tarVersion != 0L && srcVersion != null && srcVersion != 0L) {
            metaLogs = metaLogs.stream().filter(o -> isBetween(srcVersion, tarVersion, o)).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(metaLogs)) {
            DynamicObjectCollection subentryentity = entryRow.getDynamicObjectCollection("subentryentity");
            for (int index = 0; index < metaLogs.size(); index++) {
                MetaLog metaLog = metaLogs.get(index);
                DynamicObject subObj = subentryentity.addNew();
                subObj.set("isv", metaLog.getIsv());
                subObj.set("type", metaLog.getType());
                subObj.set("operator", metaLog.getOperator());
                subObj.set("operatetime", metaLog.getOperateTime());
                subObj.set("version", metaLog.getVersion());
                subObj.set("content", metaLog.getContent());
                subObj.set("version", metaLog.getVersion());
                subObj.set("metaid", metaLog.getMetaId());
                subObj.set("metanumber", metaLog.getMetaNumber());
                subObj.set("metatype", metaLog.getMetaType());
                subObj.set("data", metaLog.getMetaNumber());
                subObj.set("data_tag", metaLog.getData());
                subObj.set("bizappid", metaLog.getBizAppId());
                subObj.set("metaver", metaLog.getMetaver());
                subObj.set("confirmstatus", "0");
                subObj.set("seq", index+1);
            }
        }

    }

    /**
     * Inclusive range check that works in either order: with source 9 and target 6, metaver 6
     * through 9 pass and 5 or 10 fail. A non-numeric metaver throws NumberFormatException.
     */
    private static boolean isBetween(Long srcVersion, Long tarVersion, MetaLog obj) {
        return (Long.parseLong(obj.getMetaver()) >= tarVersion && Long.parseLong(obj.getMetaver()) <= srcVersion) ||
                (Long.parseLong(obj.getMetaver()) >= srcVersion && Long.parseLong(obj.getMetaver()) <= tarVersion);
    }
    /**
     * 目标环境日志库中心
     */
    private Long loadLogCenter() {
        // Returns the id of the chosen log center, or 0 when none is set. The value serves as
        // destAccountPk for every log request and for the detail form.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(LOGCENTER);
        if (obj != null) {
            return obj.getLong("id");
        }
        return 0L;
    }

    private void setEntryOperationVisible() {
        EntryGrid entryGrid = this.getControl(METADATACOMPAREENTRY);
        // The listener runs as each cell is packaged for the client. For operation column cells it
        // hides the detail and detail compare items on rows whose hasdiff is false and leaves
        // other items visible.
        entryGrid.addPackageDataListener(pkgEvent -> {
            //当前分录行数据
            boolean hasDiff = pkgEvent.getRowData().getBoolean(HASDIFF);
            Object source = pkgEvent.getSource();
            boolean isOperationColumn = source instanceof OperationColumn;
            if (isOperationColumn) {
                //操作列数据
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkgEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ((OP_DETAIL.equalsIgnoreCase(operationColItem.getOperationKey())
                            || OP_DETAIL_COMPARE.equalsIgnoreCase(operationColItem.getOperationKey())) && !hasDiff) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Queries the target data center's "meta" API with the given numbers and the compareext flag,
     * and parses the JSON reply into a typed result.
     */
    private CustomApiResult<List<RuntimeMetaInfo>> getTarMetaDatas(List<String> numbers,boolean isCompareExt) {
        DynamicObject desAccountObj = (DynamicObject) this.getModel().getValue("targetdatacenter");
        // targetdatacenter must be set before this call; afterDoOperation returns early when it is
        // empty.
        long destAccountPk = (Long) desAccountObj.getPkValue();
        // 目标环境登录用户
        String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser");
        // Login parameters are built from the center primary key and the target user name read
        // from the form.
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
        Map<String, Object> formParams = new HashMap<>(1);
        formParams.put("number", numbers);
        formParams.put("iscompareext", isCompareExt);
        String response = ApiUtil.getDestAccountData(formParams, loginParams, "meta");
        // The anonymous TypeReference keeps the nested generic type, so the data parses into a
        // list of RuntimeMetaInfo objects instead of plain JSON maps.
        return JSON.parseObject(response, new TypeReference<CustomApiResult<List<RuntimeMetaInfo>>>() {
        }, new Feature[0]);
    }


}
