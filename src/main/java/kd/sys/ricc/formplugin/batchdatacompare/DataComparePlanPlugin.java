/*
 * Backs the editing form of a data comparison plan: it picks a target data center and contact
 * phone for new plans, keeps key fields, filter and manual selection in step with the chosen
 * configuration item, and checks the plan before preview, save and compare. The filter editor and
 * the manual-selection list hand their results back through closedCallBack into model fields, and
 * getDataFilter turns those fields into the query filter used by preview, save, compare and the
 * row limit check. Switching the data selection way is a two-step exchange: dataSelectWayChange
 * stores the requested way in the page cache, puts the field back and asks for confirmation, and
 * confirmCallBack applies the switch. The page cache mark under DATA_SELECT_MARK tells
 * propertyChanged which selection-way changes the plugin made itself. After a compare operation
 * the plugin saves a report record in the beginning status, dispatches a background job for it and
 * opens the report in a new tab.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据对比方案插件
 */
public class DataComparePlanPlugin extends AbstractBasePlugIn {

    /**
     * 配置项
     */
    private static final String CONFIG_ITEM = "page";

    /**
     * 关键字段
     */
    private static final String KEY_FIELDS = "keyfields";

    /**
     * 过滤条件
     */
    private static final String FILTER_CONDITION = "filtercondition";

    /**
     * 过滤条件存储
     */
    private static final String FILTER_CONDITION_STORE = "filterconditionstore";

    /**
     * 过滤条件后台标记
     */
    private static final String FILTER_CONDITION_STORE_TAG = "filterconditionstore_tag";

    /**
     * 手工选择
     */
    private static final String MANUAL_SEL = "manualsel";

    /**
     * 手动选择回调动作
     */
    private static final String MANUAL_SELECT_CLOSE_ACTION = "manualselectcloseaction";

    /**
     * 手动选择后台标记
     */
    private static final String MANUAL_SELECT_DATA_TAG = "manualselectdata_tag";

    /**
     * 手动选择条件
     */
    private static final String MANUAL_SEL_CONDITION = "manualselcondition";

    /**
     * 数据选择方式
     */
    private static final String DATA_SELECT_WAY = "dataselectway";

    /**
     * 数据选择方式回调动作
     */
    private static final String DATA_SELECT_WAY_ACTION = "dataselectwayaction";

    /**
     * 数据选择互斥标记
     */
    private static final String DATA_SELECT_MARK = "dataselectmark";

    /**
     * Operation key that opens a read-only list of the rows the plan currently selects.
     */
    private static final String DATA_PREVIEW = "datapreview";

    /**
     * Operation key for running a comparison; beforeCompareCheck guards it and afterDoOperation
     * starts the job.
     */
    private static final String COMPARE = "compare";

    /**
     * Operation key that opens the list of comparison reports for this plan.
     */
    private static final String COMPARE_REPORT = "comparereport";

    /**
     * Plan field copied into the new report as its batch count.
     */
    private static final String BATCH_COUNT = "batchcount";

    /**
     * Value stored under DATA_SELECT_MARK before the plugin itself sets the selection way, so
     * propertyChanged skips the confirmation step for that one change.
     */
    private static final String SYS = "sys";

    /**
     * Property path to the form number of the configuration item's page; the plan uses this entity
     * number for queries and metadata.
     */
    private static final String PAGE_NUMBER = "page.number";

    /**
     * Configuration item entities with this number and the next one, along with gl_initbalance,
     * are refused by previewData.
     */
    private static final String BOTP_CRLIST = "botp_crlist";

    private static final String BOS_MANAGE_PRINT_TPL = "bos_manageprinttpl";

    /**
     * Report field that links a report back to the plan that produced it.
     */
    private static final String DATA_COMPARE_PLAN = "datacompareplan";

    /**
     * 忽略创建信息/审核信息
     */
    private static final String IS_IGNORE_CREATE_INFO = "isignorecreateinfo";

    /**
     * 忽略主键id
     */
    private static final String IS_IGNORE_KEY = "isignorekey";

    /**
     * 忽略基础资料id
     */
    private static final String IS_IGNORE_BD_ID = "isignorebdid";

    /**
     * 忽略多语言信息
     */
    private static final String IS_IGNORE_MULTILINGUAL = "isignoremultilingual";

    /**
     * Fully qualified task class handed to ScheduleUtil.buildJobFormInfo; the dispatched job
     * receives the filter, plan id and report id in its parameters.
     */
    private static final String DATA_COMPARE_TASK = "kd.sys.ricc.formplugin.batchdatacompare.task.BatchDataCompareTask";

    /**
     * Report field read before a compare; a latest report still in the beginning status blocks a
     * new run of the same plan.
     */
    private static final String COMPARE_STATUS = "comparestatus";

    /**
     * Reference on the configuration item's page to form metadata, used by getEntityNumber to
     * reach the entity behind the page.
     */
    private static final String RIGHT_PAGE = "rightpage";

    /**
     * Both controls are handled in click: the filter field opens the condition editor, the
     * manual-select control opens the multi-select list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(FILTER_CONDITION);
        this.addClickListeners(MANUAL_SEL);
    }

    /**
     * After a saved plan loads, the view and the entity number resolved from the configuration
     * item go to PageChangeUtil.getKeyFields; the same call follows a copy and a configuration
     * item change.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String entityNumber = getEntityNumber();
        PageChangeUtil.getKeyFields(getView(), entityNumber);
    }

    /**
     * A new plan only gets defaults here; loaded or copied plans keep their stored target center
     * and phone.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBeforeCenterAndUser();
    }

    /**
     * Does nothing when a target data center is already set. The phone is filled only inside that
     * branch, so a phone is defaulted only together with a defaulted center. Example: the user's
     * newest report used center 100 and the phone is blank, so the center becomes 100 and the
     * phone comes from the user's newest report for center 100, or the user's own phone if none
     * exists.
     */
    private void setBeforeCenterAndUser() {
        Object td = getView().getModel().getValue("targetdatacenter");
        // 目标数据中心字段未填写时，赋值上次使用的目标数据中心
        if (td == null) {
            //查找当前用户
            long currentUserId = UserServiceHelper.getCurrentUserId();
            //获取当前用户上次使用的数据中心
            long dataCenter = getBeforeDataCenter(currentUserId);
            // The value can be 0 when the user is not among the authorized users of the chosen
            // center.
            getView().getModel().setValue("targetdatacenter", dataCenter);
            // 若用户手机号为空，赋值上次该用户填写过的手机号
            String phone = (String) getView().getModel().getValue("targetdatacenteruser");
            if (StringUtils.isEmpty(phone)) {
                getView().getModel().setValue("targetdatacenteruser", getLatestUserPhone(dataCenter, currentUserId));
            }
        }
    }

    /**
     * Looks at the current user's newest comparison report, ordered by starttime and limited to
     * one row, and takes its target center; with no report it falls back to CommonQuery's default
     * center. If that center is controlled and its authorized-user list does not contain the
     * current user, 0 is returned instead. Example: the newest report points to center 7, center 7
     * is controlled and lists users 1 and 2, and the current user is 3, so the result is 0.
     */
    private long getBeforeDataCenter(long currentUserId) {
        QFilter creatorFilter = new QFilter("creator.id", QCP.equals, currentUserId);
        DynamicObject[] rptDyo = BusinessDataServiceHelper.load("ricc_datacompare_rpt", "targetdatacenter",
            creatorFilter.toArray(), "starttime" + " desc", 1);
        long beforeDataCenter;
        // 有历史单据则获取最近操作人（创建人）的目标数据中心，否则获取为默认目标数据中心
        if (rptDyo != null && rptDyo.length > 0) {
            // The target center is a base data reference, so the id is read from the referenced
            // object.
            beforeDataCenter = ((DynamicObject) rptDyo[0].get("targetdatacenter")).getLong("id");
        } else {
            beforeDataCenter = CommonQuery.getDefaultDataCenter();
        }
        //判断该目标数据中心授权人员是否包含当前操作人，不包含时赋值0
        DynamicObject dataCenter = BusinessDataServiceHelper.loadSingle(beforeDataCenter, "ricc_destaccount");
        boolean controlled = dataCenter.getBoolean("controlled");
        // Uncontrolled centers accept every user, so the id is kept without looking at the list.
        if (controlled) {
            //授权人员
            DynamicObjectCollection controlledUsers = dataCenter.getDynamicObjectCollection("authorizeduser");
            if (Objects.nonNull(controlledUsers)) {
                // Authorized users are stored as multi-select base data rows; fbasedataid_id holds
                // each user's id.
                List<Long> userIds = controlledUsers.stream()
                    .map(l -> l.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
                if (!userIds.contains(currentUserId)) {
                    beforeDataCenter = 0L;
                }
            }
        }
        return beforeDataCenter;
    }

    /**
     * Returns the phone entered on the user's newest report (by createtime) for the given center.
     * When no such report exists it returns the current user's phone from CommonQuery. When the
     * center is 0 the filter matches reports whose target center equals 0.
     */
    private String getLatestUserPhone(long centerId, long currentUserId) {
        String phone = "";
        QFilter[] idFilter = {new QFilter("creator.id", QCP.equals, currentUserId),
            new QFilter("targetdatacenter", QCP.equals, centerId)};
        DynamicObject[] currentUser = BusinessDataServiceHelper.load("ricc_datacompare_rpt", "targetdatacenteruser", idFilter,
            "createtime" + " desc", 1);
        // 根据当前用户id和目标数据中心获取当前用户填写过的手机号，为空则返回当前用户默认手机
        if (!Objects.isNull(currentUser) && currentUser.length > 0) {
            phone = (currentUser[0]).getString("targetdatacenteruser");
        } else {
            phone = CommonQuery.getCurrentUserPhone();
        }
        return phone;
    }

    /**
     * A copied plan keeps its configuration item, so key field handling is refreshed just as after
     * a load.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        String entityNumber = getEntityNumber();
        PageChangeUtil.getKeyFields(getView(), entityNumber);
    }

    /**
     * Dispatches on the operation key. Preview, save and compare may cancel the operation through
     * the event. The report branch only opens a list and never cancels. The plan number is read up
     * front but only the report branch uses it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        AbstractOperate operate = (AbstractOperate) event.getSource();
        String opKey = operate.getOperateKey();
        String planNumber = (String) this.getModel().getValue("number");
        if (StringUtils.equals(opKey, DATA_PREVIEW)) {
            this.previewData(event);
        } else if (StringUtils.equals(opKey, "save")) {
            this.beforeSaveCheck(event);
        } else if (StringUtils.equals(opKey, COMPARE)) {
            this.beforeCompareCheck(event);
        } else if (StringUtils.equals(opKey, COMPARE_REPORT)) {
            this.openDataCompareRpt(planNumber);
        }
    }

    /**
     * Three gates in order, each of which cancels the save: a configuration item must be chosen,
     * the plan's filter must match at least one primary key, and the match count must stay within
     * the system limit. isOverDataLimit shows its own message, so this method only cancels on that
     * result. Example: manual mode with nothing selected yields an "id in ()" filter, no keys come
     * back, and the save is cancelled with the empty-data tip.
     */
    private void beforeSaveCheck(BeforeDoOperationEventArgs event) {
        DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
        if (configItem == null) {
            this.getView().showTipNotification(this.getConfigItemMessage());
            event.setCancel(true);
            return;
        }
        String entityNumber = configItem.getString(PAGE_NUMBER);
        // Uses the same filter as preview and compare, so a saved plan is known to match the rows
        // a compare would process.
        QFilter[] dataFilter = this.getDataFilter(entityNumber);
        List<Object> pksList = QueryServiceHelper.queryPrimaryKeys(entityNumber, dataFilter, null, -1);
        if (pksList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择进行对比的数据为空，请重新配置过滤条件或检查过滤条件配置是否正确",
                "DataComparePlanPlugin_15", "sys-ricc-platform", new Object[0]));
            event.setCancel(true);
            return;
        }
        boolean overDataLimit = this.isOverDataLimit(entityNumber);
        if (overDataLimit) {
            event.setCancel(true);
        }
    }

    /**
     * Without a configuration item a tip is shown but the operation is not cancelled. Otherwise
     * unsupported entities cancel the operation. All others open a modal 1000 by 600 lookup list
     * built from the entity's F7 list form, filtered by getDataFilter and extended by
     * DataPreviewListPlugin, with single selection and the entity number passed as a custom
     * parameter.
     */
    private void previewData(BeforeDoOperationEventArgs event) {
        DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
        if (configItem == null) {
            this.getView().showTipNotification(this.getConfigItemMessage());
        } else {
            String entityNumber = configItem.getString(PAGE_NUMBER);
            // The list form configuration decides which F7 list form the preview opens.
            FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
            String f7ListFormId = listFormConfig.getF7ListFormId();
            // 以下配置项暂不支持数据预览
            if (StringUtils.equals(entityNumber, BOTP_CRLIST) || StringUtils.equals(entityNumber,
                BOS_MANAGE_PRINT_TPL) || StringUtils.equals(entityNumber, "gl_initbalance")) {
                this.getView().showTipNotification(ResManager.loadKDString("该配置项暂不支持数据预览",
                    "DataComparePlanPlugin_7", "sys-ricc-platform", new Object[0]));
                event.setCancel(true);
            } else {
                // The preview filter comes from getDataFilter, so it shows the same rows that save
                // and compare count.
                QFilter[] filters = this.getDataFilter(entityNumber);
                ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId,
                    ShowType.Modal, null, Arrays.asList(filters), "",
                    "kd.bos.ext" + "" + ".imsc.ricc.form.f7ext.DataPreviewListPlugin"
                );
                listShowParameter.setMultiSelect(false);
                listShowParameter.setShowApproved(false);
                listShowParameter.setF7Style(0);
                // The configuration item may carry page entry parameters, which are applied to the
                // list before it opens.
                String pageParam = (String) configItem.get("pageenterparam");
                ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
                StyleCss style = new StyleCss();
                style.setWidth("1000");
                style.setHeight("600");
                listShowParameter.getOpenStyle().setInlineStyleCss(style);
                listShowParameter.setShowTitle(false);
                listShowParameter.setLookUp(true);
                listShowParameter.setCustomParam("entityNumber", entityNumber);
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * 获取本次对比数据的过滤条件
     */
    private QFilter[] getDataFilter(String entityNumber) {
        // The result depends on the selection way. In filter mode with no stored condition the
        // filter stays null and an empty array is returned, so the whole entity is selected. In
        // any other mode with no manual selection the filter is "id in ()", which matches nothing.
        // With a manual selection it is "id in" the stored ids.
        QFilter filter = null;
        String dataSelectWay = (String) getModel().getValue(DATA_SELECT_WAY);
        if (DataSelectWayEnum.FILTER_SELECT_WAY.getVal().equals(dataSelectWay)) {
            String filterStr = (String) getModel().getValue(FILTER_CONDITION_STORE_TAG);
            if (!StringUtils.isEmpty(filterStr)) {
                // The tag field holds the full CRCondition JSON returned by the filter editor.
                // FilterBuilder resolves it against the entity's metadata into a QFilter.
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                    crCondition.getFilterCondition());
                fb.buildFilter();
                filter = fb.getQFilter();
            }
        } else {
            // Any value other than the filter way is treated as manual selection.
            String selectData = (String) getModel().getValue(MANUAL_SELECT_DATA_TAG);
            if (StringUtils.isEmpty(selectData)) {
                filter = new QFilter("id", QCP.in, new Object[0]);
            } else {
                // 手动选择对比id
                List<Object> ids = getManualSelectDataIds();
                filter = new QFilter("id", QCP.in, ids);
            }
        }
        return filter == null ? new QFilter[0] : filter.toArray();
    }

    /**
     * The manual-selection tag holds a JSON object whose keys are the selected primary keys, as
     * written by setManualSelectData. Keys are converted to match the entity's primary key type.
     * Example: keys "11" and "12" give [11L, 12L] for a long key, or the strings themselves for a
     * varchar key. An empty tag gives an empty list. Any other key type throws RiccBizException
     * naming the entity.
     */
    private List<Object> getManualSelectDataIds() {
        ArrayList<Object> selectDataIdsList = new ArrayList<>();
        String selectDataStr = (String) getModel().getValue(MANUAL_SELECT_DATA_TAG);
        if (StringUtils.isEmpty(selectDataStr)) {
            return selectDataIdsList;
        }
        String entityNumber = ((DynamicObject) this.getModel().getValue("page"))
             .getString(PAGE_NUMBER);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        JSONObject selectData = JSON.parseObject(selectDataStr);
        // JSON object keys are always strings, so long keys must be parsed back before they are
        // used in an id filter.
        if (primaryKey instanceof LongProp) {
            // 如果主键类型是long，则key直接转换为long
            return selectData.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        }
        if (primaryKey instanceof VarcharProp) {
            // 如果主键是varchar则直接用key作为数据主键
            return new ArrayList<>(selectData.keySet());
        }
        String msgTpl = ResManager.loadKDString("配置项%s的主键数据类型不符合苍穹的规范，请修改主键的数据类型为long或者varchar",
            "DataComparePlanPlugin_20", "sys-ricc-platform", new Object[0]);
        throw new RiccBizException(String.format(msgTpl, entityNumber));
    }

    /**
     * Gates in order, each showing a message and cancelling. The plan must be saved and unchanged.
     * It must not be disabled. In manual mode every selected row must still exist. A target center
     * must be set. The plan's newest report must not still be in the beginning status. Finally,
     * the row count must stay within the limit. The saved and unchanged checks come first because
     * the job reads the stored plan by its id.
     */
    private void beforeCompareCheck(BeforeDoOperationEventArgs event) {
        boolean fromDatabase = this.getModel().getDataEntity()
            .getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("执行对比失败，请先保存数据对比方案", "DataComparePlanPlugin_8",
                    "sys-ricc-platform", new Object[0]));
            event.setCancel(true);
            return;
        }
        boolean dataChanged = this.getView().getModel().getDataChanged();
        if (dataChanged) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("当前页面已发生值改变，请先保存后再执行对比",
                    "DataComparePlanPlugin_17", "sys-ricc-platform", new Object[0]));
            event.setCancel(true);
            return;
        }
        // The enable field holds the string "0" for a disabled plan.
        String enable = (String) this.getModel().getValue("enable");
        if (enable.equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("执行对比失败，禁用的数据对比方案不允许执行对比，若要对比请先启用该对比方案",
                "DataComparePlanPlugin_11", "sys-ricc-platform", new Object[0]));
            event.setCancel(true);
            return;
        }
        DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
        String entityNumber = configItem.getString(PAGE_NUMBER);
        String dataSelectWay = (String) getModel().getValue(DATA_SELECT_WAY);
        // 手动选择提交时，手动选择内容是否存在已删除数据
        List<Object> manualSelectDataIds = getManualSelectDataIds();
        // Only manual mode checks existence. It runs one exists query per selected id and stops at
        // the first missing id, naming it in the message.
        if (StringUtils.equals(dataSelectWay,
            DataSelectWayEnum.MANUAL_SELECT_WAY.getVal())) {
            for (Object manualSelectDataId : manualSelectDataIds) {
                boolean exists = QueryServiceHelper.exists(entityNumber,
                    new QFilter[]{new QFilter("id", QCP.equals, manualSelectDataId)});
                if (!exists) {
                    this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("内码为“%s”的数据已不存在，请重新选择数据并保存，再执行对比",
                            "DataComparePlanPlugin_12", "sys-ricc-platform",
                            new Object[0]),
                        manualSelectDataId
                    ));
                    event.setCancel(true);
                    return;
                }
            }
        }
        // 判断目标数据中心是否为空
        DynamicObject desAccountObj = (DynamicObject) this.getModel().getValue("targetdatacenter");
        if (desAccountObj == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("目标数据中心错误，请选择正确的目标数据中心。",
                    "DataComparePlanPlugin_13", "sys-ricc-platform", new Object[0]));
            event.setCancel(true);
            return;
        }
        //对比中不可以执行比较
        long dataComparePlanId = (Long) this.getModel().getValue("id");

        // Looks only at the single newest report of this plan by createtime. afterDoOperation
        // saves every new report in the beginning status, so this check stops a second run while
        // the first is still marked as beginning.
        QFilter numberFilter = new QFilter("datacompareplan.id", QCP.equals, dataComparePlanId);
        DynamicObject[] rptDyo = BusinessDataServiceHelper.load("ricc_datacompare_rpt", COMPARE_STATUS,
            numberFilter.toArray(), "createtime" + " desc", 1);
        if (rptDyo != null && rptDyo.length > 0) {
            String compareStatus = rptDyo[0].getString(COMPARE_STATUS);
            if (compareStatus.equals(CompareStatusEnum.BEGINNING.getVal())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比",
                    "DataComparePlanPlugin_16", "sys-ricc-platform", new Object[0]));
                event.setCancel(true);
                return;
            }
        }

        // Runs last, so the heavier primary key query only happens once every cheaper check has
        // passed.
        boolean overDataLimit = this.isOverDataLimit(entityNumber);
        if (overDataLimit) {
            event.setCancel(true);
        }
    }

    /**
     * Counts the primary keys matching getDataFilter and compares the count with
     * batchpackmanualcount from the ricc_initconfig record loaded from cache. When the count is
     * above the limit it shows a tip and returns true; callers decide whether to cancel. Example:
     * a limit of 5000 and 5001 matching keys gives true, while exactly 5000 passes.
     */
    private boolean isOverDataLimit(String entityNumber) {
        QFilter[] dataFilter = this.getDataFilter(entityNumber);
        List<Object> pksList = QueryServiceHelper.queryPrimaryKeys(entityNumber, dataFilter, null, -1);
        DynamicObject initConfig = BusinessDataServiceHelper
            .loadSingleFromCache(1367275628033736704L, "ricc_initconfig");
        int dataMaxSize = initConfig.getInt("batchpackmanualcount");
        if (pksList.size() > dataMaxSize) {
            this.getView().showTipNotification(String.format(ResManager
                    .loadKDString("选择进行对比的数据数量超过系统限制%d条，为保障系统稳定性，请缩小对比范围或分批进行对比",
                        "DataComparePlanPlugin_19", "sys-ricc-platform", new Object[0]),
                dataMaxSize));
            return true;
        }
        return false;
    }

    /**
     * Opens the report list in a new main tab. A saved plan filters the list to its own reports,
     * while an unsaved plan gets an unfiltered list. The page id joins the plan number and the
     * root page id, so each plan's report list gets its own id under the same root page.
     */
    private void openDataCompareRpt(String planNumber) {
        List<QFilter> qFilterList = new ArrayList<>(1);
        boolean fromDatabase = this.getModel().getDataEntity()
            .getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            long planId = (Long) this.getModel().getDataEntity().getPkValue();
            qFilterList.add(new QFilter("datacompareplan.id",
                QCP.equals, planId));
        }
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_datacompare_rpt", "bos_list",
            ShowType.MainNewTabPage, null, qFilterList, null, null);
        String pageId = this.getView().getFormShowParameter().getRootPageId();
        showParam.setPageId(planNumber + pageId);
        // The parent page id comes from ShowParameterUtil so the new tab is tied to this view's
        // parent.
        String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
        showParam.setParentPageId(parentPageId);
        this.getView().showForm(showParam);
    }

    /**
     * Handles three fields. A configuration item change resets all selection state and then
     * validates the new item. A selection-way change asks for confirmation unless the plugin made
     * it. Blanking the filter text clears the stored condition.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change row is used; these are header fields, so one row is expected per
        // change.
        ChangeData changeData = e.getChangeSet()[0];
        if (StringUtils.equals(fieldKey, CONFIG_ITEM)) {
            DynamicObject configItem = (DynamicObject) changeData.getNewValue();
            // The resets run even when the new value is null, so clearing the configuration item
            // also clears key fields, filter and manual selection.
            this.getView().getModel().setValue(KEY_FIELDS, (Object) null);
            this.getView().getModel().setValue(FILTER_CONDITION, (Object) null);
            this.getView().getModel().setValue(FILTER_CONDITION_STORE, (Object) null);
            this.getView().getModel().setValue(FILTER_CONDITION_STORE_TAG, (Object) null);
            this.getView().getModel().setValue(MANUAL_SEL_CONDITION, this.getManualSelConditionMes());
            this.getView().getModel().setValue(MANUAL_SELECT_DATA_TAG, (Object) null);
            // Setting the way here triggers propertyChanged again. The manual tag was just
            // cleared, so dataSelectWayChange returns early and no confirmation appears.
            this.getView().getModel()
                .setValue(DATA_SELECT_WAY, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
            if (configItem != null) {
                // On failure checkConfigItemModelType sets the configuration item to null, which
                // triggers this branch again with a null value and repeats the resets.
                boolean isCheckPass = this.checkConfigItemModelType(configItem);
                if (isCheckPass) {
                    String entityNumber = getEntityNumber();
                    PageChangeUtil.getKeyFields(getView(), entityNumber);
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    if (entityType != null) {
                        // The entity's primary key name becomes the starting key field.
                        this.getModel().setValue(KEY_FIELDS, entityType.getPrimaryKey().getName());
                    }
                    // The plan is renamed only when its name is blank or still ends with the
                    // localized plan suffix, so a name the user typed is kept. Example: choosing
                    // item "Customer" on a blank plan gives "Customer" plus the suffix; switching
                    // to "Supplier" later replaces it with "Supplier" plus the suffix.
                    String configItemName = configItem.getLocaleString("name").getLocaleValue();
                    if (StringUtils.isNotBlank(configItemName)) {
                        OrmLocaleValue planName = (OrmLocaleValue) this.getModel().getValue("name");
                        String planNameLocaleValue = planName.getLocaleValue();
                        String planNameEnd = ResManager.loadKDString("_数据对比方案",
                            "DataComparePlanPlugin_21", "sys-ricc-platform", new Object[0]);
                        if (StringUtils.isBlank(planNameLocaleValue)) {
                            this.getModel().setValue("name", configItem.getString("name") + planNameEnd);
                        } else if (planNameLocaleValue.endsWith(planNameEnd)) {
                            this.getModel().setValue("name", configItem.getString("name") + planNameEnd);
                        }
                    }
                }
            }
        } else if (StringUtils.equals(fieldKey, DATA_SELECT_WAY)) {
            // A SYS mark means the plugin itself set the value, either to put it back or to apply
            // a confirmed switch, so no confirmation is asked. The mark is removed after every
            // selection-way change, so it applies to one change only.
            String dataSelectWay = (String) changeData.getNewValue();
            String markDataSelection = (String) this.getPageCache().get(DATA_SELECT_MARK);
            if (!StringUtils.equals(markDataSelection, SYS)) {
                this.dataSelectWayChange(dataSelectWay);
            }
            this.getPageCache().remove(DATA_SELECT_MARK);
        } else if (StringUtils.equals(fieldKey, FILTER_CONDITION)) {
            // Blanking the visible filter text also clears the stored expression and the
            // serialized condition, so getDataFilter stops applying the old condition.
            if (StringUtils.isBlank((Object) changeData.getNewValue())) {
                this.getModel().setValue(FILTER_CONDITION, null);
                this.getModel().setValue(FILTER_CONDITION_STORE, null);
                this.getModel().setValue(FILTER_CONDITION_STORE_TAG, null);
            }
        }
    }

    /**
     * Resolves the entity through the configuration item's right page: the right page id selects a
     * bos_formmeta record, and the number of its basedatafield is the entity. Other methods use
     * page.number instead.
     */
    private String getEntityNumber() {
        DynamicObject rightPage = (DynamicObject) ((DynamicObject) this.getView().getModel()
            .getValue("page")).get(RIGHT_PAGE);
        Object rightPageId = rightPage.get("id");
        QFilter rightPageFilter = new QFilter("id", QCP.equals, rightPageId);
        DynamicObject bosEntityMeta = BusinessDataServiceHelper
            .loadSingleFromCache("bos_formmeta", "basedatafield", rightPageFilter.toArray());
        //获取配置表单实体
        return ((DynamicObject) bosEntityMeta.get("basedatafield")).getString("number");
    }

    /**
     * 检查表单配置项的表单页面类型是否为单据和基础资料,目前只支持单据和基础资料数据对比
     */
    private boolean checkConfigItemModelType(DynamicObject configItem) {
        // Two checks in order. The page's model type must be a bill or base data form, and the
        // item's import type must be excel or json. Either failure shows a tip naming the page,
        // clears the configuration item and returns false.
        String pageNumber = configItem.getString(PAGE_NUMBER);
        String pageName = configItem.getString("page.name");
        String importType = configItem.getString("importtype");
        QFilter numberFilter = new QFilter("number", QCP.equals, pageNumber);
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
        String modelType = formMeta.getString("modeltype");
        if (!StringUtils.equals(modelType, "BillFormModel")
            && !StringUtils.equals(modelType, "BaseFormModel")) {
            // The combo property of the metadata turns the stored model type into its display name
            // for the message.
            ComboProp comboProp = (ComboProp) formMeta.getDataEntityType().getProperties().get("modeltype");
            String modelTypeName = comboProp.getItemByName(modelType);
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString("配置项“%1$s”的配置表单页面类型为%2$s，暂不支持数据对比",
                    "DataComparePlanPlugin_1", "sys-ricc-platform", new Object[0]), pageName, modelTypeName));
            this.getModel().setValue(CONFIG_ITEM, null);
            return false;
        } else if (!StringUtils.equals(importType, "excel") && !StringUtils.equals(importType, "json")) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("配置项“%s”的传输方式不为Excel传输或Json传输，暂不支持数据对比",
                "DataComparePlanPlugin_18", "sys-ricc-platform", new Object[0]), pageName));
            this.getModel().setValue(CONFIG_ITEM, null);
            return false;
        }
        return true;
    }

    /**
     * 数据选择方式的切换（切换会清空另一方式已选的值，所以需要确认）
     */
    private void dataSelectWayChange(String dataSelectWay) {
        // Called with the newly chosen way. If the other way already holds data, the requested way
        // goes into the page cache, an OK/Cancel confirmation is shown, and the field is put back
        // to the previous way under the SYS mark; confirmCallBack applies the switch only on Yes.
        // Example: three rows are chosen manually and the user picks filter mode, so the field
        // returns to manual until the user confirms.
        String filter = ResManager.loadKDString("过滤条件", "DataComparePlanPlugin_2", "sys-ricc-platform", new Object[0]);
        String manual = ResManager.loadKDString("手工选择", "DataComparePlanPlugin_3", "sys-ricc-platform", new Object[0]);
        if (StringUtils.equals(dataSelectWay, DataSelectWayEnum.FILTER_SELECT_WAY.getVal())) {
            String manualSelectData = (String) this.getModel().getValue(MANUAL_SELECT_DATA_TAG);
            // Nothing is selected manually, so the switch to filter mode stands without a prompt.
            if (StringUtils.isEmpty(manualSelectData)) {
                return;
            }
            this.getPageCache().put(DATA_SELECT_WAY, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
            this.getView().showConfirm(String.format(ResManager.loadKDString("修改数据选择方式为【%1$s】,将清空【%2$s】数据，请确认是否切换？",
                    "DataComparePlanPlugin_4", "sys-ricc-platform", new Object[0]), filter,
                manual
            ), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_SELECT_WAY_ACTION, this));
            // The mark must be set before setValue, because that setValue immediately triggers
            // propertyChanged, which reads the mark.
            this.getPageCache().put(DATA_SELECT_MARK, SYS);
            this.getModel().setValue(DATA_SELECT_WAY, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal());
        } else {
            // Switching to manual mode depends on whether a filter expression is stored.
            String filterSelectData = (String) this.getModel().getValue(FILTER_CONDITION_STORE);
            if (StringUtils.isEmpty(filterSelectData)) {
                // No filter is stored, so the switch stands: the serialized condition is cleared
                // and the manual summary shows the pending prompt.
                this.getModel().setValue(FILTER_CONDITION_STORE_TAG, (Object) null);
                this.getModel().setValue(MANUAL_SEL_CONDITION, this.getManualSelConditionMes());
            } else {
                this.getPageCache().put(DATA_SELECT_WAY, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal());
                this.getView().showConfirm(String.format(ResManager.loadKDString("修改数据选择方式为【%1$s】,将清空【%2$s】数据，请确认是否切换？",
                        "DataComparePlanPlugin_4", "sys-ricc-platform", new Object[0]), manual,
                    filter
                ), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dataselectwayaction", this));
                this.getPageCache().put(DATA_SELECT_MARK, SYS);
                this.getModel().setValue(DATA_SELECT_WAY, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
            }
        }
    }

    /**
     * Only a Yes on the selection-way confirmation does anything. Cancel leaves the field at the
     * previous way it was put back to. The requested way is read from the page cache written by
     * dataSelectWayChange, set with the SYS mark so no new prompt appears, and the other way's
     * fields are cleared.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (StringUtils.equals(callBackId, DATA_SELECT_WAY_ACTION)) {
            if (result == MessageBoxResult.Yes) {
                String dataSelectWay = (String) this.getPageCache().get(DATA_SELECT_WAY);
                if (StringUtils.equals(dataSelectWay, DataSelectWayEnum.FILTER_SELECT_WAY.getVal())) {
                    this.getPageCache().put(DATA_SELECT_MARK, SYS);
                    this.getModel().setValue(DATA_SELECT_WAY, DataSelectWayEnum.FILTER_SELECT_WAY.getVal());
                    // Confirmed switch to filter mode: the manual summary text and the id map are
                    // cleared.
                    this.selMethodChangeClearData("manualselcondition", "manualselectdata_tag");
                } else if (StringUtils.equals(dataSelectWay, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal())) {
                    this.getPageCache().put(DATA_SELECT_MARK, SYS);
                    this.getModel().setValue(DATA_SELECT_WAY, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal());
                    // Confirmed switch to manual mode: the visible filter text, stored expression
                    // and serialized condition are cleared, and the manual summary shows the
                    // pending prompt.
                    this.selMethodChangeClearData("filtercondition", "filterconditionstore");
                    this.getModel().setValue(FILTER_CONDITION_STORE_TAG, (Object) null);
                    this.getModel().setValue(DATA_SELECT_WAY, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal());
                    this.getModel().setValue(MANUAL_SEL_CONDITION, this.getManualSelConditionMes());
                }
            }
        }
    }

    /**
     * Clears the display field and the stored data field of the selection way being abandoned.
     */
    private void selMethodChangeClearData(String selectDataCondition, String beforeChangeStore) {
        this.getModel().setValue(selectDataCondition, null);
        this.getModel().setValue(beforeChangeStore, null);
    }

    /**
     * Routes the two controls registered in registerListener; other clicks only reach the base
     * class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(controlKey, FILTER_CONDITION)) {
            this.showDataFilterCondition();
        } else if (StringUtils.equals(controlKey, MANUAL_SEL)) {
            this.showConfigItemListF7();
        }
    }

    /**
     * 打开过滤条件编辑界面
     */
    private void showDataFilterCondition() {
        // Loads the configuration item and takes the form id from the base data field of its page.
        // It serializes the entity's property tree as the field list and opens the condition
        // editor with the current serialized condition prefilled. The result comes back to
        // closedCallBack under the action id filtereditaction.
        DynamicObject configItem = (DynamicObject) this.getView().getModel().getValue(CONFIG_ITEM);
        if (configItem == null) {
            this.getView().showTipNotification(this.getConfigItemMessage());
        } else {
            DynamicObject page = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(configItem.getPkValue(),
                "ricc_configitems");
            String formId = page.getString("page.basedatafield.number");
            String conditionJson = (String) this.getModel().getValue(FILTER_CONDITION_STORE_TAG);
            String number = page.getString(PAGE_NUMBER);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
            // The property tree built from entity metadata gives the editor the fields it can
            // filter on.
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
            String flsNodes = SerializationUtils.toJsonString(treeNode);
            OpenFilterFormUtil.showConditionForm(
                this.getView(), conditionJson, formId, flsNodes, this.getPluginName(), "filtereditaction");
        }
    }

    /**
     * 手工选择数据
     */
    private void showConfigItemListF7() {
        DynamicObject configItem = (DynamicObject) this.getView().getModel().getValue(CONFIG_ITEM);
        if (configItem == null) {
            this.getView().showTipNotification(this.getConfigItemMessage());
        } else {
            String entityNumber = configItem.getString(PAGE_NUMBER);
            FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
            String f7ListFormId = listFormConfig.getF7ListFormId();
            // 该列表F7改用标准列表F7打开
            if ("cts_layoutscheme_listf7".equals(f7ListFormId)) {
                f7ListFormId = "bos_listf7";
            }
            // Opens a modal multi-select list for the entity, extended by
            // ManualSelectDataLimitPlugin. It carries the page entry parameters and the entity
            // number, and its close callback delivers the selection to setManualSelectData.
            ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId,
                ShowType.Modal, null, null, "",
                "kd.bos.ext.imsc.ricc.form.f7ext.ManualSelectDataLimitPlugin");
            String pageParam = configItem.getString("pageenterparam");
            ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setShowApproved(false);
            listShowParameter.setF7Style(0);
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            listShowParameter.getOpenStyle().setInlineStyleCss(style);
            listShowParameter.setShowTitle(false);
            listShowParameter.setLookUp(true);
            // Ids already stored are passed as selected rows, so reopening the list shows the
            // earlier choice.
            List<Object> selectPks = this.getManualSelectDataIds();
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            listShowParameter.setListSelectedRowCollection(selectedRows);
            selectPks.forEach((pk) -> {
                selectedRows.add(new ListSelectedRow(pk));
            });
            listShowParameter.setCustomParam("entityNumber", entityNumber);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_SELECT_CLOSE_ACTION));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * For the filter editor, a non-empty result stores the readable expression in both the visible
     * field and the store field, and the full JSON in the tag field that getDataFilter reads. The
     * limit check then runs as a warning only; nothing is cancelled here. An empty result keeps
     * the previous condition but still checks the limit.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "filtereditaction")) {
            String data = (String) event.getReturnData();
            if (!StringUtils.isEmpty(data)) {
                CRCondition condition = SerializationUtils.fromJsonString(data, CRCondition.class);
                String exprTran = condition.getExprDesc();
                // 过滤条件存入后台字段
                this.getModel().setValue(FILTER_CONDITION_STORE, exprTran);
                this.getModel().setValue(FILTER_CONDITION_STORE_TAG, data);
                this.getModel().setValue(FILTER_CONDITION, exprTran);
            }
            DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
            String entityNumber = configItem.getString(PAGE_NUMBER);
            this.isOverDataLimit(entityNumber);
        } else if (StringUtils.equals(actionId, MANUAL_SELECT_CLOSE_ACTION)) {
            this.setManualSelectData(event);
        }
    }

    /**
     * Only a ListSelectedRowCollection is handled; any other return value leaves the selection
     * unchanged. The label comes from the first row: number wins over billno when both are
     * present, and a single space is used when neither is. The tag stores a JSON object mapping
     * each primary key to its label, and the summary shows the count. An empty selection stores an
     * empty object with a count of 0, which still matches no rows.
     */
    private void setManualSelectData(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            String numberField = null;
            int size = selectedRows.size();
            if (size > 0) {
                ListSelectedRow row = selectedRows.get(0);
                if (StringUtils.isNotEmpty(row.getBillNo())) {
                    numberField = "billno";
                }

                if (StringUtils.isNotEmpty(row.getNumber())) {
                    numberField = "number";
                }
            }

            // The map is keyed by primary key, so a key that appears twice keeps only its last
            // label.
            Map<Object, String> dataIdNumberMaps = new HashMap(size);
            if ("number".equals(numberField)) {
                selectedRows.forEach((row) -> {
                    String s = (String) dataIdNumberMaps.put(
                        row.getPrimaryKeyValue(), row.getNumber());
                });
            } else if ("billno".equals(numberField)) {
                selectedRows.forEach((row) -> {
                    String s = (String) dataIdNumberMaps.put(
                        row.getPrimaryKeyValue(), row.getBillNo());
                });
            } else {
                selectedRows.forEach((row) -> {
                    String s = (String) dataIdNumberMaps.put(
                        row.getPrimaryKeyValue(), " ");
                });
            }

            // The tag is parsed again by getManualSelectDataIds, which uses only the keys.
            String dataStr = JSON.toJSONString(dataIdNumberMaps);
            this.getModel().setValue(MANUAL_SEL_CONDITION, String
                .format(ResManager.loadKDString("已选%d条", "DataComparePlanPlugin_6", "sys-ricc-platform",
                    new Object[0]), size));
            this.getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr);
        }
    }

    /**
     * Runs only for the compare operation. Builds a report record in the beginning status from the
     * plan's fields, saves it, dispatches the comparison job with the filter, plan id and report
     * id, then opens the report in a new tab and shows a progress note there.
     */
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if (StringUtils.equals(operateKey, COMPARE)) {
            DynamicObject configItem = (DynamicObject) this.getModel().getValue(CONFIG_ITEM);
            String entityNumber = configItem.getString(PAGE_NUMBER);
            int batchCount = (Integer) this.getModel().getValue(BATCH_COUNT);
            String dataFilterString = null;
            QFilter[] dataFilter = this.getDataFilter(entityNumber);
            // When no filter applies the serialized filter stays null, and the job receives null.
            if (dataFilter.length > 0) {
                dataFilterString = dataFilter[0].toSerializedString();
            }
            DynamicObject desAccountObj = (DynamicObject) this.getModel().getValue("targetdatacenter");
            long destAccountPk = (Long) desAccountObj.getPkValue();
            String targetCenterUser = (String) this.getModel().getValue("targetdatacenteruser");
            StringBuilder rptKeyFields = this.getKeyFieldsDisplayName(entityNumber);
            Object isIgnoreCreateInfo = this.getModel().getValue(IS_IGNORE_CREATE_INFO);
            Object isIgnoreKey = this.getModel().getValue(IS_IGNORE_KEY);
            Object isIgnoreBdId = this.getModel().getValue(IS_IGNORE_BD_ID);
            Object isIgnoreMultilingual = this.getModel().getValue(IS_IGNORE_MULTILINGUAL);
            String dataComparePlanNumber = (String) this.getModel().getValue("number");
            QFilter idFilter = new QFilter("number", QCP.equals, dataComparePlanNumber);
            // The plan is looked up by its number to get the primary key the report references.
            DynamicObject dataComparePlan = BusinessDataServiceHelper
                .loadSingleFromCache("ricc_datacompare_plan", idFilter.toArray());
            DynamicObject dataCompareRpt = BusinessDataServiceHelper.newDynamicObject("ricc_datacompare_rpt");
            dataCompareRpt.set("configitem_id", configItem.getPkValue());
            dataCompareRpt.set("targetdatacenter_id", destAccountPk);
            dataCompareRpt.set("targetdatacenteruser", targetCenterUser);
            dataCompareRpt.set(COMPARE_STATUS, CompareStatusEnum.BEGINNING.getVal());
            dataCompareRpt.set(DATA_COMPARE_PLAN, dataComparePlan.getPkValue());
            dataCompareRpt.set(IS_IGNORE_CREATE_INFO, isIgnoreCreateInfo);
            dataCompareRpt.set(IS_IGNORE_KEY, isIgnoreKey);
            dataCompareRpt.set(IS_IGNORE_BD_ID, isIgnoreBdId);
            dataCompareRpt.set(IS_IGNORE_MULTILINGUAL, isIgnoreMultilingual);
            dataCompareRpt.set(KEY_FIELDS, rptKeyFields);
            dataCompareRpt.set(BATCH_COUNT, batchCount);
            // The id is generated before saving so the same value can go into the job parameters
            // and open the report afterwards.
            long dataCompareRptId = DB.genLongId("t_ricc_datacompare_rpt");
            dataCompareRpt.set("id", dataCompareRptId);
            // 单据编号赋值
            String readNumber = CodeRuleServiceHelper.getNumber("ricc_datacompare_rpt",
                dataCompareRpt, null);
            dataCompareRpt.set("billno", readNumber);
            // 创建人赋值
            long creatorId = UserServiceHelper.getCurrentUserId();
            dataCompareRpt.set("creator_id", creatorId);
            SaveServiceHelper.save(new DynamicObject[]{dataCompareRpt});
            Map<String, Object> param = new HashMap(4);
            param.put("dataFilter", dataFilterString);
            param.put("planId", this.getModel().getDataEntity().getPkValue());
            param.put("dataCompareRptId", dataCompareRptId);
            String jobName = ResManager.loadKDString("数据对比任务", "DataComparePlanPlugin_10", "sys-ricc-platform"
                , new Object[0]);
            JobFormInfo jobFormInfo = ScheduleUtil
                .buildJobFormInfo(jobName, DATA_COMPARE_TASK, "", this.getView(), param);
            jobFormInfo.getJobInfo().setAppId("ricc");
            // Dispatching returns without waiting, so the report opens while it is still in the
            // beginning status.
            ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            //查看报表数据单据加载
            BillShowParameter billShowDataDetail = new BaseShowParameter();
            billShowDataDetail.setPkId(dataCompareRptId);
            billShowDataDetail.setFormId("ricc_datacompare_rpt");
            billShowDataDetail.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowDataDetail);
            // The page id is read after showForm so the opened report view can be looked up and
            // given the notification.
            String pageId = billShowDataDetail.getPageId();
            IFormView view = this.getView().getView(pageId);
            view.showSuccessNotification(ResManager.loadKDString("开始执行数据对比,请手工点击刷新按钮查看对比进度",
                "DataComparePlanPlugin_9", "sys-ricc-platform", new Object[0]), 5000);
            // Sends the queued actions of the report view so its notification reaches the client.
            this.getView().sendFormAction(view);
        }
    }

    /**
     * 获得报表关键字段拼接
     */
    private StringBuilder getKeyFieldsDisplayName(String entityNumber) {
        // Key fields are stored comma-separated; replaceFirst drops the first comma, so a value
        // like ",id,name" becomes "id,name", and the set also removes duplicates. Labels follow
        // the entity's property order, not the stored order: id gets the localized inner-code
        // label and every other field gets its display name, each ending with a full-width
        // semicolon. The last separator is removed, and the text is cut to 200 characters.
        String keyFields = (String) this.getModel().getValue(KEY_FIELDS);
        Set<String> keyFieldsSet = new HashSet<>(
            Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder rptKeyFields = new StringBuilder();
        for (IDataEntityProperty property : entityType.getProperties()) {
            for (String keyField : keyFieldsSet) {
                if (StringUtils.equals(keyField, property.getName())) {
                    if (StringUtils.equals(keyField, "id")) {
                        rptKeyFields.append(ResManager.loadKDString("内码；",
                            "DataComparePlanPlugin_14", "sys-ricc-platform", new Object[0]));
                    } else {
                        rptKeyFields.append(property.getDisplayName()).append('；');
                    }
                }
            }
        }
        rptKeyFields.deleteCharAt(rptKeyFields.length() - 1);
        // Anything longer than 200 characters is cut to its first 200.
        final int keyFieldsMaxSize = 200;
        if (rptKeyFields.length() > keyFieldsMaxSize) {
            rptKeyFields = new StringBuilder(
                rptKeyFields.substring(0, keyFieldsMaxSize));
        }
        return rptKeyFields;
    }

    /**
     * Shared tip for every action that needs a configuration item first.
     */
    private String getConfigItemMessage() {
        return ResManager.loadKDString("请先选择配置项", "DataComparePlanPlugin_5",
            "sys-ricc-platform", new Object[0]);
    }

    /**
     * Pending text shown in the manual selection summary when nothing is selected.
     */
    private String getManualSelConditionMes() {
        return ResManager.loadKDString("待选择", "DataComparePlanPlugin_0", "sys-ricc-platform",
            new Object[0]);
    }
}
