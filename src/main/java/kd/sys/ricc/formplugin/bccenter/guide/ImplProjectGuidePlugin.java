/*
 * Drives the edit form for one configuration item: the user picks a configuration form, and the
 * plugin fills dependent fields, combo options and flags from that form's metadata. Choosing a
 * form runs PageChangeUtil, pageChange and setConfigItemInfo in turn. Changing the import type
 * clears the fields that depend on it. The fast-add-dependency operation scans the form's fields,
 * keeps the result in the page cache, asks for confirmation, and then rebuilds the dependency
 * entry from that cache. On save, a confirm box about unbound fields may cancel the click and
 * restart the save from its callback, while beforeDoOperation writes the help text, status and
 * dependency level.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.configitem.ConfigItemTreeHelper;
import kd.sys.ricc.common.util.ImplOrderUtil;
import kd.sys.ricc.common.util.ImportTemplateChangeUtil;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <h1>实施项目指导 表单插件</h1>
 */
public class ImplProjectGuidePlugin extends AbstractBasePlugIn implements IDataModelChangeListener,
        BeforeF7SelectListener {
    /**
     * Group field key; a change triggers ImplOrderUtil.groupChange to recompute the order field,
     * and its F7 list hides invisible tree numbers.
     */
    private static final String FIELD_GROUP = "group";
    private static final String FIELD_ORDER = "orderfield";
    /**
     * Tree entity passed to ImplOrderUtil.groupChange when the order is recomputed for the
     * selected group.
     */
    private static final String ENTITYID_TREE = "ricc_configtree";
    /**
     * Markdown control holding the help text; save copies its text into HELP_TEXT with newlines
     * turned into <br>, and initMarkdown reverses this on load.
     */
    private static final String MARKDOWN = "markdownap";
    private static final String HELP_TEXT = "helptext";
    private static final String SUPPORT_ADDTOPACKET = "supportaddtopacket";
    private static final String IMPORTTYPE = "importtype";
    private static final String PLUGIN = "plugin";
    /**
     * Used both as a clickable control key and as the model field that stores the parameters
     * returned by the PAGE_ENTER_PARAM_BILL form.
     */
    private static final String PAGE_ENTER_PARAM = "pageenterparam";
    private static final String PAGE_ENTER_PARAM_BILL = "ricc_pageenterparam";
    /**
     * 页面
     */
    public static final String PAGE = "page";
    /**
     * 数据导入方式
     */
    public static final String DATA_IMPORT_TYPE = "dataimporttype";
    private static final String KEY_FIELDS = "keyfields";
    private static final String RICC_ITEM_SCHEME = "ricc_schemeentry";
    private static final String SCHEME = "scheme";
    private static final String RELYITEMENTRY = "relyitementry";
    private static final String RELYITEM = "relyitem";
    private static final String RELYRELATIONFIELD = "relyrelationfield";
    private static final String FASTADDRELY = "fastaddrely";
    /**
     * Second reference to the configuration form; its basedatafield.number drives key-field
     * loading, combo building and setRelyItemField, and a change empties the dependency entry.
     */
    private static final String RIGHTPAGE = "rightpage";
    /**
     * Callback id of the unbound-field confirm box raised before save; confirmCallBack restarts
     * the save when the answer is Yes.
     */
    private static final String SAVE_CONFIG_ITEM_CALLBACK_ID = "saveconfigitemcallbackid";
    private static final String CONFIG_ITEM_PAGE_TYPE = "configitempagetype";
    private static final String EXTEND_MODEL = "extendmodel";
    private static final String EXTEND_MODEL_KEY = "extendmodelkey";
    /**
     * Display field showing at most 14 characters of the unbound field list followed by "..."; the
     * untruncated text goes to NO_SAVE_FIELD_ENTRY_TAG.
     */
    private static final String NO_SAVE_FIELD_ENTRY = "nosavefieldentry";
    private static final String NO_SAVE_FIELD_ENTRY_TAG = "nosavefieldentry_tag";
    private static final String HAVE_SAVE_OP = "havesaveop";
    private static final String HAVE_IMP_AND_EXP = "haveimpandexp";
    private static final String LIST_SUPPORT_IMP_AND_EXP = "listsupportimpandexp";
    private static final String DEFAULT_DATA_STATUS = "defaultdatastatus";
    private static final String MASTER_ID = "masterid";
    private static final String DEFAULT_KEY_FIELDS = "defaultkeyfields";
    /**
     * Primary-key property name, also compared with the default key-field setting to decide
     * whether the tip names the internal code.
     */
    private static final String NEI_MA = "id";
    private static final String NUMBER = "number";
    private static final String CONDITION_MUST_FIELD = "conditionmustfield";
    private static final String HIDDEN_BUTTON_FIELD = "hiddenbuttonfield";
    private static final String COVERINFO_FIELD = "coverinfo";
    /**
     * Display copy of the unique-field list, truncated like NO_SAVE_FIELD_ENTRY, while the full
     * list is written to the saveuniquefield_tag field.
     */
    private static final String SAVE_UNIQUE_FIELD = "saveuniquefield";
    private static final String SAVE_UNIQUE_FIELD_TAG = "saveuniquefield_tag";

    @Override
    public void registerListener(EventObject e) {
        // Click listeners let click() react to the filter description, service config and
        // page-enter-parameter controls.
        super.registerListener(e);
        // 注册点击事件
        addClickListeners("exportfiltersdesc", "plugin", "pageenterparam", "relyrelationfield");
        // 导入模板
        BasedataEdit fieldEdit = (BasedataEdit) getView().getControl("importtemplate");
        // Each F7 listener below routes into beforeF7Select, which narrows the selectable list for
        // that field.
        fieldEdit.addBeforeF7SelectListener(this);
        // 依赖配置项
        BasedataEdit relyItem = (BasedataEdit) getView().getControl(RELYITEM);
        relyItem.addBeforeF7SelectListener(this);
        // 配置表单
        BasedataEdit pageFieldEdit = (BasedataEdit) getView().getControl(PAGE);
        pageFieldEdit.addBeforeF7SelectListener(this);
        // 分组
        BasedataEdit groupFieldEdit = (BasedataEdit) getView().getControl(FIELD_GROUP);
        groupFieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param != null) {
            // A tree node passed by the opener becomes the initial group of the new item.
            Object treeNode = param.getCustomParam("treeNode");
            if (treeNode != null) {
                this.getModel().setValue(FIELD_GROUP, treeNode);
            }
            // A new item starts with empty help text, so the markdown control is cleared before
            // any page prefill.
            Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
            mk.setText("");
            String pageNumber = param.getCustomParam("pagenumber");
            if (pageNumber != null) {
                // Resolves the bos_formmeta primary key for the passed form number; get(0)
                // requires at least one match, otherwise an index error is thrown.
                Object entityId = QueryServiceHelper.queryPrimaryKeys("bos_formmeta",
                        new QFilter[] {new QFilter(NUMBER, "=", pageNumber)}, null, -1).get(0);

                // The same form id goes into PAGE and RIGHTPAGE, because pageChange and the
                // key-field loaders read RIGHTPAGE rather than PAGE.
                this.getModel().setValue(PAGE, entityId);
                this.getModel().setValue(RIGHTPAGE, entityId);

                DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
                PageChangeUtil.pageChangeEvent(page, getView());
                // pageChange runs setConfigItemInfo, which can tick SUPPORT_ADDTOPACKET and set
                // IMPORTTYPE to "excel" when the list has a visible import button; the next lines
                // read those values.
                pageChange();

                // Unboxed into a primitive, so the field must hold a value at this point. Example:
                // support true with import type "excel" ticks canexportall, while "custom" leaves
                // it unticked.
                boolean isSupportAddToPacket = (Boolean) this.getModel().getValue(SUPPORT_ADDTOPACKET);
                String importType = (String) this.getModel().getValue(IMPORTTYPE);
                if (importType != null) {
                    boolean isImportTypeExcelOrJson = StringUtils.equals("excel", importType)
                            || StringUtils.equals("json", importType);
                    if (isSupportAddToPacket && isImportTypeExcelOrJson) {
                        this.getModel().setValue("canexportall", Boolean.TRUE); // 支持导出全部
                    }
                }

            }
        }

        // Title is loaded from the resource bundle, so it follows the user's language.
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("基本信息", "ImplProjectGuidePlugin_0",
                "sys-ricc-platform", new Object[0])));
        // 分组变化时设置最大顺序
        ImplOrderUtil.groupChange(this.getView(), FIELD_ORDER, FIELD_ORDER, ENTITYID_TREE);

        /*
         * 加载实施项目指导的行状态
         * 加载配置中心的参数设置方案选择方案的启用状态
         */
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(RICC_ITEM_SCHEME);
        DynamicObject entryOne;
        DynamicObject scheme;
        // For each scheme row that has a scheme, the row's status column is refreshed from the
        // cached scheme; empty rows are skipped.
        for (int i = 0; i < entryEntity.size(); i++) {
            entryOne = entryEntity.get(i);
            scheme = (DynamicObject) entryOne.get(SCHEME);
            if (Objects.isNull(scheme)) {
                continue;
            }

            setEntryRowStatus(scheme, i);
        }
        // Resets the dirty flag so the prefilled values above are not treated as unsaved user
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 初始化界面：设置导入方式和服务配置的必录性、业务字段提示以及按钮和帮助面板的可见性
     */
    @Override
    public void afterBindData(EventObject e) {
        // Cast to a primitive boolean, so a null value would throw; the field is expected to be
        // filled by default.
        boolean supportImport = (boolean) this.getModel().getValue(SUPPORT_ADDTOPACKET);
        ComboEdit importtype = (ComboEdit) this.getView().getControl(IMPORTTYPE);
        // Import type is mandatory only while the item supports being added to a data packet, the
        // same rule propertyChanged applies when the box is toggled.
        importtype.setMustInput(supportImport);
        String importType = (String) this.getModel().getValue(IMPORTTYPE);
        // Custom and micro-service imports both need a service configuration, matching the rule in
        // importTypeCheck.
        if (StringUtils.equals("custom", importType) || StringUtils.equals("microService", importType)) {
            TextEdit serviceConfig = (TextEdit) this.getView().getControl(PLUGIN);
            serviceConfig.setMustInput(true);
        }
        // Adds the hover tip on the key-field control that tells which fields are used to match
        // existing data.
        modifyKeyFieldsTips();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // status为AddNew。设置“复制”按钮不可见
        if (status.equals(OperationStatus.ADDNEW)) {
            this.getView().setVisible(false, "copy_button");
        }
        // 检查开发是在哪个语言下，只有中文环境下才需要显示帮助文档
        String environmentLanguage = RequestContext.get().getLang().toString();
        // zh_CN代表中文
        if (!"zh_CN".equals(environmentLanguage)) {
            // The help panel is hidden for any language other than zh_CN, so only that language
            // shows it.
            this.getView().setVisible(false, "flexpanelap");
        }
    }

    private void modifyKeyFieldsTips() {
        // Nothing is shown when no configuration form is chosen. A tip is built only for bill or
        // base-data form models whose entity type resolves.
        DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
        if (page != null) {
            // The form's entity number is reached through the basedatafield reference, not the
            // form's own number.
            String entityNumber = page.getString("basedatafield.number");
            QFilter numberFilter = new QFilter(NUMBER, "=", entityNumber);
            DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_formmeta", numberFilter.toArray());
            String modelType = formMeta.getString("modeltype");
            if (StringUtils.equals(modelType, "BillFormModel")
                    || StringUtils.equals(modelType, "BaseFormModel")) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                if (mainEntityType != null) {
                    // Reads the default-key-field setting from the ricc_initconfig record with a
                    // fixed id.
                    DynamicObject initConfig = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.valueOf(1367275628033736704L), "ricc_initconfig");
                    String defaultKeyFields = (String) initConfig.get(DEFAULT_KEY_FIELDS);
                    StringBuilder defaultTipsContentSb = new StringBuilder();
                    defaultTipsContentSb.append(ResManager.loadKDString(
                            "用于识别数据为覆盖或新增，可参考人工处理时导入界面设置。", "ImplProjectGuidePlugin_9",
                            "sys-ricc-platform", new Object[0])).append('\n').append(ResManager.loadKDString(
                                    "设置为空时默认取【实施配置中心】-【参数设置】-【同步默认匹配字段】设置",
                                    "ImplProjectGuidePlugin_13", "sys-ricc-platform", new Object[0]));

                    String tipsContent;
                    // When the default key field is "id", the tip names the internal code.
                    // Otherwise getTips derives the names from the entity's number field and main
                    // organization.
                    if (StringUtils.equals(defaultKeyFields, NEI_MA)) {
                        tipsContent = String.valueOf(
                                defaultTipsContentSb.append("，").append(ResManager.loadKDString("当前同步默认字段为：内码。",
                                        "ImplProjectGuidePlugin_10", "sys-ricc-platform", new Object[0])));
                    } else {
                        tipsContent = getTips(mainEntityType, defaultTipsContentSb);
                    }

                    Tips tips = new Tips();
                    tips.setContent(new LocaleString(tipsContent));
                    tips.setType("text");
                    // 为业务字段添加提示
                    MulComboEdit keyFieldsControl = (MulComboEdit) this.getControl(KEY_FIELDS);
                    keyFieldsControl.addTips(tips);
                }
            }
        }

    }

    private static String getTips(MainEntityType mainEntityType, StringBuilder defaultTipsContentSb) {
        // ConfigItemHelper returns a map with entries "mainOrg" and "numberField" holding property
        // names; each non-blank one is turned into its display name.
        Map<String, String> numberAndMainOrg = ConfigItemHelper.getNumberAndMainOrg(mainEntityType);
        String mainOrg = numberAndMainOrg.get("mainOrg");
        String mainOrgName = "";
        if (StringUtils.isNotBlank(mainOrg)) {
            mainOrgName = mainEntityType.getProperty(mainOrg).getDisplayName().getLocaleValue();
        }
        String numberField = numberAndMainOrg.get("numberField");
        String numberFieldName = "";
        if (StringUtils.isNotBlank(numberField)) {
            numberFieldName = mainEntityType.getProperty(numberField).getDisplayName().getLocaleValue();
        }
        String tipsContent;

        // Appends to the passed builder, so callers must hand in a fresh one. Example: a number
        // field named "编码" with a main org named "组织" hits the last branch and ends with "编码+组织";
        // if only one name exists, the tip shows that one; if neither exists, only the base text
        // is returned.
        if (StringUtils.isBlank(numberFieldName) && StringUtils.isNotBlank(mainOrgName)) {
            tipsContent = String.valueOf(defaultTipsContentSb.append("，").append(
                    String.format(ResManager.loadKDString("当前同步默认字段为：%s。", "ImplProjectGuidePlugin_11",
                            "sys-ricc-platform", new Object[0]), mainOrgName)));
        } else if (StringUtils.isBlank(numberFieldName) && StringUtils.isBlank(mainOrgName)) {
            tipsContent = defaultTipsContentSb.toString();
        } else if (StringUtils.isBlank(mainOrgName)) {
            tipsContent = String.valueOf(defaultTipsContentSb.append("，").append(
                    String.format(ResManager.loadKDString("当前同步默认字段为：%s。", "ImplProjectGuidePlugin_11",
                            "sys-ricc-platform", new Object[0]), numberFieldName)));
        } else {
            tipsContent = String.valueOf(defaultTipsContentSb.append("，").append(
                    String.format(ResManager.loadKDString("当前同步默认字段为：%1$s+%2$s。", "ImplProjectGuidePlugin_12",
                            "sys-ricc-platform", new Object[0]), numberFieldName, mainOrgName)));
        }
        return tipsContent;
    }

    @Override
    public void afterLoadData(EventObject e) {

        // Restores the saved help text, converting <br> back to newlines before the form is shown.
        this.initMarkdown();

        // 导入模板改变
        ImportTemplateChangeUtil.importTemplateIdChange(this.getView());

        // Requires RIGHTPAGE to be set on a saved record; its entity number feeds the key-field,
        // combo and dependency-source loaders below.
        String entityNumber = (String) ((DynamicObject) this.getView().getModel().getValue(RIGHTPAGE))
                .get("basedatafield.number");

        // 获取业务字段
        PageChangeUtil.getKeyFields(this.getView(), entityNumber);

        // 设置配置项的相关信息
        setConfigItemInfo(entityNumber, false, true);
        // 设置依赖配置项的依赖来源下拉框
        setRelyItemField();

        // 加载实施项目指导的行状态
        // 加载配置中心的参数设置方案选择方案的启用状态
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(RICC_ITEM_SCHEME);
        DynamicObject entryOne;
        DynamicObject scheme;
        // Same refresh of scheme row status as in afterCreateNewData, for each row that has a
        // scheme.
        for (int i = 0; i < entryEntity.size(); i++) {
            entryOne = entryEntity.get(i);
            scheme = (DynamicObject) entryOne.get(SCHEME);
            if (Objects.isNull(scheme)) {
                continue;
            }

            setEntryRowStatus(scheme, i);
        }
        // Clears the dirty flag after the loaders above have written combo-bound values.
        this.getModel().setDataChanged(false);
        // The plain text description is filled from the multilingual field's value for the current
        // language.
        String exportFiltersDescMultilingual = ((OrmLocaleValue) this.getModel().getValue("exportfiltersdesc_l"))
                .getLocaleValue();
        this.getModel().setValue("exportfiltersdesc", exportFiltersDescMultilingual);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Dependency-source combo items live on the control, not in the data, so they must be
        // rebuilt for the copied record.
        setRelyItemField();
        String entityNumber = (String) ((DynamicObject) this.getView().getModel().getValue(RIGHTPAGE))
                .get("basedatafield.number");

        // 获取业务字段
        PageChangeUtil.getKeyFields(this.getView(), entityNumber);

        // 设置配置项的相关信息
        setConfigItemInfo(entityNumber, true, false);

        IDataModel model = this.getModel();
        // 设置配置项的编码和名称
        PageChangeUtil.copyNumberAndName(model);
        String exportFiltersDescMultilingual = ((OrmLocaleValue) this.getModel().getValue("exportfiltersdesc_l"))
                .getLocaleValue();
        this.getModel().setValue("exportfiltersdesc", exportFiltersDescMultilingual);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("exportfiltersdesc".equals(controlKey)) {
            this.showFilterCondition();
        } else if ("plugin".equals(controlKey)) {
            String importType = (String) this.getView().getModel().getValue(IMPORTTYPE);
            String formId;
            // A null import type is mapped to "" because switching on a null String throws.
            // Example: "json" opens ricc_jsonservice, while null or any unknown type falls back to
            // ricc_microservice.
            switch (importType == null ? "" : importType) {
                case "microService":
                    formId = "ricc_microservice";
                    break;
                case "custom":
                    formId = "ricc_pluginservice";
                    break;
                case "json":
                    formId = "ricc_jsonservice";
                    break;
                default:
                    formId = "ricc_microservice";
                    break;
            }
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter(formId, null);
            // Passes the current configuration so the service form opens with it; the result
            // returns through closedCallBack under "configCloseCallBack".
            parameter.setCustomParam("config", this.getModel().getValue(PLUGIN));
            parameter.setCloseCallBack(new CloseCallBack(this, "configCloseCallBack"));
            this.getView().showForm(parameter);
        } else if (PAGE_ENTER_PARAM.equals(controlKey)) {
            // The parameter editor receives the stored parameters, and its result is applied in
            // closedCallBack under "pageenterparamCloseCallBack".
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter(PAGE_ENTER_PARAM_BILL, null);
            parameter.setCustomParam("enterParams", this.getModel().getValue(PAGE_ENTER_PARAM));
            parameter.setCloseCallBack(new CloseCallBack(this, "pageenterparamCloseCallBack"));
            this.getView().showForm(parameter);
        }
    }

    private void showFilterCondition() {

        // Filter editing needs the form's entity, so without a chosen form only a message is
        // shown.
        DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
        if (page == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择配置表单。", "ImplProjectGuidePlugin_1",
                    "sys-ricc-platform", new Object[0]));
        } else {
            String formId = page.getString("basedatafield.number");
            String conditionJson = (String) this.getModel().getValue("exportfilters_tag");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            // Builds the entity's property tree and serializes it to JSON as the field list for
            // the condition editor; the stored condition JSON from exportfilters_tag is passed so
            // the editor opens with it.
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
            String flsNodes = SerializationUtils.toJsonString(treeNode);
            // The "filtereditaction" action id routes the editor's result to closedCallBack.
            OpenFilterFormUtil.showConditionForm(this.getView(), conditionJson, formId, flsNodes, this.getPluginName(),
                    "filtereditaction");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change is read; rowIndex matters only for entry fields such as the scheme
        // column.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (fieldKey) {
            case FIELD_GROUP:
                // 分组变化时设置最大顺序
                ImplOrderUtil.groupChange(this.getView(), FIELD_ORDER, FIELD_ORDER, ENTITYID_TREE);
                break;
            case SUPPORT_ADDTOPACKET:
                // Unticking support resets every import-related setting, so no stale import type,
                // match field, transfer condition, attachment flag, tip or export-all flag remains
                // on an item that cannot be imported.
                boolean supportImport = (boolean) e.getChangeSet()[0].getNewValue();
                ComboEdit importtype = (ComboEdit) this.getView().getControl(IMPORTTYPE);
                importtype.setMustInput(supportImport);
                if (!supportImport) {
                    this.getModel().setValue(IMPORTTYPE, null);
                    this.getModel().setValue(CONDITION_MUST_FIELD, null);
                    this.getModel().setValue(COVERINFO_FIELD, null);
                    this.getModel().setValue("istransferattach", false);
                    this.getModel().setValue("transtips", null);
                    this.getView().getModel().setValue("canexportall", Boolean.FALSE);
                }

                break;
            case IMPORTTYPE:
                // importTypeCheck adjusts the service-config field first; the lines after it clear
                // every field whose valid values depend on the import type.
                String importType = (String) e.getChangeSet()[0].getNewValue();
                // 导入方式检查
                this.importTypeCheck(importType);
                this.getModel().setValue("importtemplate", null);
                this.getModel().setValue(DATA_IMPORT_TYPE, null);
                this.getModel().setValue(KEY_FIELDS, null);
                this.getModel().setValue(PLUGIN, null);
                this.getModel().setValue("sortfield", null);
                this.getModel().setValue("sortway", null);
                this.getModel().setValue(CONDITION_MUST_FIELD, null);
                break;
            case "exportfiltersdesc":
                // Clearing the description also clears the stored filter and its JSON, so an empty
                // description never leaves a hidden condition behind.
                if (StringUtils.isBlank((Object) changeData.getNewValue())) {
                    this.getModel().setValue("exportfilters", null);
                    this.getModel().setValue("exportfilters_tag", null);
                }
                break;
            case PAGE:
                // Import template and sort settings belong to the previous form and are cleared.
                // pageChange then recomputes key fields and item info, and the key-field tip is
                // rebuilt for the new form.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                PageChangeUtil.pageChangeEvent(newValue, getView());
                this.getModel().setValue("importtemplate", null);
                this.getModel().setValue("sortfield", null);
                this.getModel().setValue("sortway", null);
                pageChange();// 配置表单改变触发事件
                modifyKeyFieldsTips();
                break;
            case RIGHTPAGE:
                // Existing dependencies were matched against the previous form, so the entry is
                // emptied and the source combo reset before any rebuild.
                this.getModel().deleteEntryData(RELYITEMENTRY);

                // 当前依赖配置项的来源为空
                ComboEdit comboEdit = (ComboEdit) this.getView().getControl(RELYRELATIONFIELD);
                comboEdit.setComboItems(new ArrayList<>(10));

                // With no configuration form the combo stays empty, since setRelyItemField needs a
                // form to read fields from.
                if (this.getView().getModel().getValue(PAGE) == null) {
                    return;
                }
                setRelyItemField();
                break;
            case "importtemplate":
                DynamicObject importChange = (DynamicObject) e.getChangeSet()[0].getNewValue();
                ImportTemplateChangeUtil.importTemplateChangeId(importChange, this.getView());
                break;
            case DATA_IMPORT_TYPE:
                if (getView().getModel().getValue(PAGE) == null) {
                    return;
                }
                // Unique keys come from PAGE's own number; "new" mode clears the key fields, and
                // any other mode fills them with those keys.
                String billFormId = ((DynamicObject) this.getModel().getValue(PAGE)).getString(NUMBER);
                String keyFields = PageChangeUtil.getBillUniqueKeys(billFormId);

                String dataImportType = (String) e.getChangeSet()[0].getNewValue();
                if ("new".equals(dataImportType)) {
                    // 新增模式，设置keyfields为空
                    this.getModel().setValue(KEY_FIELDS, null);
                    break;
                }
                this.getModel().setValue(KEY_FIELDS, keyFields);
                break;
            case SCHEME:
                DynamicObject selectScheme = (DynamicObject) changeData.getNewValue();
                // Clearing the scheme leaves the row's status as it was.
                if (Objects.isNull(selectScheme)) {
                    return;
                }
                setEntryRowStatus(selectScheme, rowIndex);
                break;
            case "sortfield":
                String sortField = (String) this.getModel().getValue("sortfield");
                // A sort direction without a sort field is meaningless, so it is cleared with the
                // field.
                if (StringUtils.isEmpty(sortField)) {
                    // 排序依据字段为空，则清空排序方式字段
                    this.getModel().setValue("sortway", null);
                }
                break;
            case "istransferattach":
                // 清空附件字段用于重新选择
                this.getModel().setValue("attachmentfield", null);
                break;
            default:
                break;
        }
    }

    private void pageChange() {
        // Values tied to the previous form are cleared before RIGHTPAGE is read.
        this.getModel().setValue(KEY_FIELDS, null);

        // 清空同步默认匹配字段、传输条件
        this.getModel().setValue(CONDITION_MUST_FIELD, null);
        this.getModel().setValue(COVERINFO_FIELD, null);
        // 附件字段
        this.getModel().setValue("attachmentfield", false);

        DynamicObject rightPage = (DynamicObject) getModel().getValue(RIGHTPAGE);
        if (rightPage != null) {
            String entityNumber = (String) rightPage.get("basedatafield.number");
            // Number becomes "c_" plus the form number, and name becomes the form's localized
            // name.
            setNumberAndName(rightPage);

            // 获取业务字段
            PageChangeUtil.getKeyFields(this.getView(), entityNumber);

            // 设置当前选中的配置项相关信息
            setConfigItemInfo(entityNumber, false, false);

            /* 如果当前导入方式为excel和json，则选择配置项的业务字段默认为单据唯一确定的字段 */
            String importType = (String) this.getModel().getValue(IMPORTTYPE);
            // Example: after setConfigItemInfo sets "excel", key fields default to the bill's
            // unique keys; a null import type leaves them cleared.
            boolean isExcelOrJson = StringUtils.equals(importType, "excel")
                    || StringUtils.equals(importType, "json");
            if (isExcelOrJson) {
                String keyFields = PageChangeUtil.getBillUniqueKeys(entityNumber);
                this.getModel().setValue(KEY_FIELDS, keyFields);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if ("save".equals(opKey)) {
                Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
                // Help text is stored with <br> in place of newlines; initMarkdown reverses this.
                // Empty markdown leaves HELP_TEXT unchanged.
                if (!StringUtils.isEmpty(mk.getText())) {
                    this.getModel().setValue(HELP_TEXT, mk.getText().replaceAll("\n", "<br>"));
                }
                // 保存时状态置为“C”
                this.getModel().setValue("status", "C");

                /* 处理依赖配置表单 */
                DynamicObjectCollection relyEntity = this.getModel().getEntryEntity(RELYITEMENTRY);
                // Collects the id of each chosen dependency and tracks the highest dependency
                // level among them; rows with no item are ignored.
                int maxLevel = 0;
                List<Long> itemIdList = new ArrayList<>();
                for (DynamicObject relyRow : relyEntity) {
                    DynamicObject reyItem = (DynamicObject) relyRow.get(RELYITEM);
                    if (reyItem != null) {
                        itemIdList.add((Long) reyItem.get(NEI_MA));
                        int relyItemLevel = reyItem.getInt("relylevel");
                        maxLevel = Integer.max(maxLevel, relyItemLevel);
                    }
                }
                int size = itemIdList.size();
                List<Long> distinctList = itemIdList.stream().distinct().collect(Collectors.toList());
                // A duplicate shows as a shorter distinct list. Example: ids [5, 7, 5] give 2
                // distinct against 3, so save is cancelled.
                if (distinctList.size() < size) {
                    this.getView().showTipNotification(ResManager.loadKDString("配置依赖分录中依赖配置项字段不允许重复",
                            "ImplProjectGuidePlugin_3", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The item sits one level above its deepest dependency. Example: levels 0 and 2
                // give 3, and no dependencies give 1.
                this.getModel().setValue("relylevel", maxLevel + 1);
            }
            if (FASTADDRELY.equals(opKey)) {
                DynamicObject pageValue = (DynamicObject) this.getModel().getValue(PAGE);
                // Fast-add needs a configuration form to scan, so the operation is cancelled
                // without one.
                if (pageValue == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择配置表单",
                            "ImplProjectGuidePlugin_2", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("modify".equals(opKey)) {
            Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
            // Entering modify mode makes the help markdown editable.
            mk.setModelType(Markdown.Edit);
        } else if (StringUtils.equals(FASTADDRELY, opKey) && args.getOperationResult().isSuccess()) {
            // Runs only when the operation succeeded, so a cancelled fast-add never reaches the
            // scan.
            fastAddRelyItem();
        }
    }

    /**
     * 一键添加依赖配置表单：根据“配置表单”字段的配置表单、配置项业务字段的类型和配置项来进行依赖配置项的匹配
     */
    private void fastAddRelyItem() {
        DynamicObject pageValue = (DynamicObject) this.getModel().getValue(PAGE);
        String page = pageValue.getString("number");
        // For a PC layout page, the entity is the one named by the layout's form config; otherwise
        // the page number itself names the entity.
        String configItemPageType = PageChangeUtil.getConfigItemPageType(page);
        MainEntityType entityType = null;
        if ("PCLayout".equals(configItemPageType)) {
            String entityTypeId = FormMetadataCache.getFormConfig(page).getEntityTypeId();
            entityType = EntityMetadataCache.getDataEntityType(entityTypeId);
        } else {
            entityType = EntityMetadataCache.getDataEntityType(page);
        }
        // 属性名与显示名称的映射 key:属性名 value:显示名称
        Map<String, String> disPlayNameMap = new HashMap<>(16);
        // 基础资料属性名与基础资料标识的映射
        Map<String, String> baseFieldMap = new HashMap<>(16);
        // 主单据&&单据体下的单据目录字段 key:单据目录类型标识, value:单据目录字段属性名
        Map<String, String> itemClassPropMap = new HashMap<>(16);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Fills the three maps by walking header and entry properties recursively.
        getFieldMapping(properties, baseFieldMap, disPlayNameMap, itemClassPropMap);
        // Without any base-data or item-class field there is nothing to match, so the user is told
        // to add dependencies by hand.
        if (baseFieldMap.isEmpty() && itemClassPropMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未检测到相关依赖项，请手工添加",
                    "ImplProjectGuidePlugin_7", "sys-ricc-platform", new Object[0]));
            return;
        }
        // 页面临时存储值
        this.getPageCache().put("itemClassPropMap", JSON.toJSONString(itemClassPropMap));
        this.getPageCache().put("baseFieldMap", JSON.toJSONString(baseFieldMap));

        // 获取当前配置表单 - 业务字段基础数据对应的数据 和 单据目录字段映射的数据
        DynamicObject[] relyItems = getConfigItems(baseFieldMap, itemClassPropMap);
        List<String> pageNumberList = new ArrayList<>();
        Set<String> repetitionItemSet = new LinkedHashSet<>();
        // Example: two config items both on form X add, to the warning set, the display name of
        // each field whose base entity or item-class type is X.
        for (DynamicObject item : relyItems) {
            String pageNumber = (String) item.get("page.number");
            if (pageNumberList.contains(pageNumber)) {
                for (Map.Entry<String, String> entry : baseFieldMap.entrySet()) {
                    if (StringUtils.equals(pageNumber, entry.getValue())) {
                        // 获取匹配到多个配置项的基础资料字段的名称
                        repetitionItemSet.add(disPlayNameMap.get(entry.getKey()));
                    }
                }
                if (!itemClassPropMap.isEmpty()) {
                    for (Map.Entry<String, String> itemClassEntry : itemClassPropMap.entrySet()) {
                        if (StringUtils.equals(pageNumber, itemClassEntry.getKey())) {
                            // 获取匹配到多个配置项的单据目录字段的名称
                            repetitionItemSet.add(disPlayNameMap.get(itemClassEntry.getValue()));
                        }
                    }
                }
            } else {
                pageNumberList.add(pageNumber);
            }
        }
        String tip = "";
        if (!repetitionItemSet.isEmpty()) {
            StringBuilder repetitionItemStr = new StringBuilder();
            for (String field : repetitionItemSet) {
                repetitionItemStr.append(field).append('，');
            }
            // Removes the trailing full-width comma added after the last field name.
            repetitionItemStr.deleteCharAt(repetitionItemStr.lastIndexOf("，"));
            tip = ResManager.loadKDString(
                    "“%s”字段的类型匹配到多个配置项，将全部填充至配置依赖列表，请检查后删除无效行。",
                    "ImplProjectGuidePlugin_4", "sys-ricc-platform", new Object[] {repetitionItemStr});
        }

        // The warning, empty when nothing repeats, is placed into the confirm text;
        // "fastaddrelyclick" routes the answer to confirmCallBack.
        String msg = String.format(ResManager.loadKDString(
                "根据“配置表单”中基础资料字段的类型和配置项进行匹配自动生成依赖列表。%s本操作会覆盖配置依赖列表，请确认",
                "ImplProjectGuidePlugin_6", "sys-ricc-platform", new Object[0]), tip);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("fastaddrelyclick", this));
    }

    /**
     * 获取字段属性名对应的基础类型标识，实体集合
     *
     * @param properties 字段属性集合
     * @param baseFieldMap 业务字段属性名-业务字段基础类型标识,不包含单据目录字段属性名
     * @param disPlayNameMap 属性名-属性名称
     * @param itemClassPropMap 单据目录基础类型标识-单据目录字段属性名
     */
    private void getFieldMapping(DataEntityPropertyCollection properties, Map<String, String> baseFieldMap,
            Map<String, String> disPlayNameMap, Map<String, String> itemClassPropMap) {
        for (IDataEntityProperty property : properties) {
            // Entry properties are recursed into with the same maps, so a field name repeated in
            // an entry overwrites the header's mapping.
            if (property instanceof EntryProp) {
                // 单据体
                EntryProp p = (EntryProp) property;
                DataEntityPropertyCollection entryProperties = p.getDynamicCollectionItemPropertyType().getProperties();
                getFieldMapping(entryProperties, baseFieldMap, disPlayNameMap, itemClassPropMap);
            } else if ((property instanceof BasedataProp || property instanceof MulBasedataProp)
                    && !(property instanceof ItemClassProp)) {
                disPlayNameMap.put(property.getName(), property.getDisplayName().getLocaleValue());
                baseFieldMap.put(property.getName(), ((IBasedataField) property).getBaseEntityId());
            } else {
                if (property instanceof ItemClassProp) {
                    ItemClassProp p = (ItemClassProp) property;
                    // The type property is looked up in the same collection as the item-class
                    // field. Each of its item types maps to this field, and a later field sharing
                    // a type key overwrites the earlier one.
                    ItemClassTypeProp type = (ItemClassTypeProp) properties.get(p.getTypePropName());
                    for (String key : type.getItemTypes().keySet()) {
                        itemClassPropMap.put(key, p.getName());
                    }
                    disPlayNameMap.put(p.getName(), p.getDisplayName().getLocaleValue());
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("fastaddrelyclick".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // 先删除之前的数据，再重新根据配置表单进行匹配
                this.getModel().deleteEntryData(RELYITEMENTRY);
                // 根据配置表单的基础资料字段和单据目录字段查询相关配置项
                addRelyToEntry();
            }
        } else if (SAVE_CONFIG_ITEM_CALLBACK_ID.equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Restarts the save that showSaveMessageBox cancelled; a Cancel answer leaves the
                // record unsaved.
                this.getView().invokeOperation("save");
                return;
            }
        }
    }

    /**
     * 根据配置表单的基础资料字段和单据目录字段查询相关配置项，添加到配置依赖分录中
     */
    private void addRelyToEntry() {
        // Reads back the maps stored by fastAddRelyItem; they must have been cached earlier on
        // this page.
        Map<String, String> fieldBaseMap =
                (Map) JSON.parseObject(this.getPageCache().get("baseFieldMap"), Map.class);
        Map<String, String> itemClassPropMap =
                (Map) JSON.parseObject(this.getPageCache().get("itemClassPropMap"), Map.class);

        // 获取当前配置表单 - 业务字段基础数据对应的数据 单据目录字段映射的数据
        DynamicObject[] relyItems = getConfigItems(fieldBaseMap, itemClassPropMap);
        Map<String, DynamicObject> relyItemsMap = new HashMap<>(16);
        // key:配置项编码，value:配置表单编码
        Map<String, String> numberPageNumberMappingMap = new LinkedHashMap<>(16);
        // 配置表单编码
        Set<String> pageNumberSet = new HashSet<>(16);
        // numberPageNumberMappingMap keeps the load order (by form number), so rows are created in
        // that order; an item number seen twice keeps its last record.
        for (DynamicObject relyItem : relyItems) {
            String number = (String) relyItem.get(NUMBER);
            String pageNumber = (String) relyItem.get("page.number");
            pageNumberSet.add(pageNumber);
            numberPageNumberMappingMap.put(number, pageNumber);
            relyItemsMap.put(number, relyItem);
        }
        // 存在于配置项中的基础资料字段
        Map<String, String> existBaseItemMap = new HashMap<>(16);
        // Keeps only the base-data fields whose target entity actually has a config item.
        fieldBaseMap.forEach((key, v) -> {
            if (pageNumberSet.contains(v)) {
                existBaseItemMap.put(key, v);
            }
        });
        // 存在于配置项中的业务字段中的单据目录字段
        Map<String, String> existItemClassMap = new HashMap<>(16);
        if (!itemClassPropMap.isEmpty()) {
            // Same filtering for item-class type keys, keeping the field each key maps to.
            itemClassPropMap.forEach((key, v) -> {
                if (pageNumberSet.contains(key)) {
                    existItemClassMap.put(key, v);
                }
            });
        }

        Map<String, Integer> row = new HashMap<>(16);
        // One row per config item; the row index is kept by item number so the source fields can
        // be written to the right row.
        for (Map.Entry<String, String> entry : numberPageNumberMappingMap.entrySet()) {
            String key = entry.getKey();
            // 生成依赖配置项行，并记录依赖配置项编码对应的行号
            int newEntryRow = this.getModel().createNewEntryRow(RELYITEMENTRY);
            // 依赖配置项-配置项id
            this.getModel().setValue(RELYITEM, relyItemsMap.get(key), newEntryRow);
            row.put(key, newEntryRow);
        }
        // 存在于配置项中的业务字段和单据目录字段
        StringBuilder relationFields = new StringBuilder();
        for (Map.Entry<String, Integer> rowEntry : row.entrySet()) {
            String key = rowEntry.getKey();
            // 配置项编码对应的配置表单编码
            String fieldName = numberPageNumberMappingMap.get(key);
            // Gathers every field pointing at this item's form, each prefixed by a comma. Example:
            // fields material and material2 both on the item's form give ",material,material2".
            existBaseItemMap.forEach((existKey, v) -> {
                if (StringUtils.equals(fieldName, v)) {
                    relationFields.append(',').append(existKey);
                }
            });

            // 存在于配置项中的业务字段中的单据目录字段
            existItemClassMap.forEach((k, v) -> {
                if (StringUtils.equals(fieldName, k)) {
                    relationFields.append(',').append(v);
                }
            });

            this.getModel().setValue(RELYRELATIONFIELD, relationFields, rowEntry.getValue());
            // Reset after each row so field names of one item do not carry into the next.
            relationFields.delete(0, relationFields.length());
        }
    }

    /**
     * 根据配置表单查询基础资料对应的配置项数据
     *
     * @param baseFieldMap 业务字段属性名-基础资料标识
     * @param itemClassPropMap 主单据&&单据体的单据目录类型标识-单据目录字段属性名
     * @return 配置项数据
     */
    private DynamicObject[] getConfigItems(Map<String, String> baseFieldMap, Map<String, String> itemClassPropMap) {
        // Candidate form numbers are the target entities of base-data fields plus the item-class
        // type keys.
        List<String> query = new ArrayList<>(10);
        for (String value : baseFieldMap.values()) {
            query.add(value);
        }
        for (String key : itemClassPropMap.keySet()) {
            query.add(key);
        }
        QFilter qFilter = new QFilter("page.number", "in", query);
        // Loads config items whose form number is in that list, ordered by form number, which
        // fastAddRelyItem relies on to spot repeats.
        return BusinessDataServiceHelper.load(
                "ricc_configitems", "id,number,name,group,relylevel,page", qFilter.toArray(),
                "page.number");
    }

    /**
     * 子页面关闭回调：回填导出过滤条件、服务配置和页面进入参数
     *
     * @param evt 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("filtereditaction".equals(actionId)) {
            String data = (String) evt.getReturnData();
            if (!StringUtils.isEmpty(data)) {
                // The condition JSON is parsed for its readable description, which fills both
                // description fields and the filter; the raw JSON goes to exportfilters_tag so the
                // editor can reopen it.
                CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(data, CRCondition.class);
                String exprTran = condition.getExprDesc();
                this.getModel().setValue("exportfilters", exprTran);
                // 保存条件json串
                this.getModel().setValue("exportfilters_tag", data);
                this.getModel().setValue("exportfiltersdesc", exprTran);
                this.getModel().setValue("exportfiltersdesc_l", exprTran);
            }

        } else if ("configCloseCallBack".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A null result means the service form closed without returning, so the stored
            // configuration is kept.
            if (returnData != null) {
                this.getModel().setValue(PLUGIN, evt.getReturnData());
            }
        } else if ("pageenterparamCloseCallBack".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                String data = returnData.toString();
                // "isEmpty" is the value the parameter form returns to clear the parameters; any
                // other value is stored as is.
                if ("isEmpty".equals(data)) {
                    this.getModel().setValue(PAGE_ENTER_PARAM, null);
                } else {
                    this.getModel().setValue(PAGE_ENTER_PARAM, returnData);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        if (StringUtils.equals(fieldName, "importtemplate")) {
            DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
            // Templates are per business object, so a form must be chosen first; the list is then
            // limited to templates whose bizobject matches it.
            if (page == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择配置表单",
                        "ImplProjectGuidePlugin_2", "sys-ricc-platform", new Object[0]));
                event.setCancel(true);
                return;
            }
            String billNumber = page.getString("basedatafield.number");
            QFilter filter = new QFilter("bizobject.number", "=", billNumber);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        } else if (StringUtils.equals(fieldName, RELYITEM)) {
            List<Object> idList = new ArrayList<>(10);
            // Items already used in any row are excluded, so the same dependency cannot be picked
            // twice.
            DynamicObjectCollection relyItemEntry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(RELYITEMENTRY);
            for (DynamicObject itemRow : relyItemEntry) {
                DynamicObject relyItem = (DynamicObject) itemRow.get(RELYITEM);
                if (relyItem != null) {
                    idList.add(relyItem.get("id"));
                }
            }
            QFilter filter = new QFilter(NEI_MA, "not in", idList);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);

            int row = event.getRow();
            // The row's current item, if any, is passed as the preselected row of the list.
            DynamicObject rely = (DynamicObject) this.getModel().getValue(RELYITEM, row);
            if (rely != null) {
                ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                selectedRows.add(new ListSelectedRow(rely.getPkValue()));
                showParameter.setListSelectedRowCollection(selectedRows);
            }

        } else if (StringUtils.equals(fieldName, PAGE)) {
            // Selectable forms are limited to metadata whose masterid matches one of these two
            // values.
            QFilter mstIsNUll = new QFilter(MASTER_ID, "=", "null");
            QFilter mstEmpty = new QFilter(MASTER_ID, "=", " ");
            QFilter[] appIdFilter = {mstIsNUll.or(mstEmpty)};

            List<Object> ids =
                    QueryServiceHelper.queryPrimaryKeys("bos_formmeta", appIdFilter, null, -1);

            QFilter idFilter = new QFilter("id", "in", ids);

            QFilter appBlackFilter = null;
            Map<String, String> appBlacklist = RunModeServiceHelper.getAppBlacklist();
            if (!appBlacklist.isEmpty()) {
                appBlackFilter = new QFilter("id", "in", appBlacklist.keySet());
            }
            QFilter cloudBlackFilter = null;
            Map<String, String> cloudBlacklist = RunModeServiceHelper.getCloudBlacklist();
            if (!cloudBlacklist.isEmpty()) {
                cloudBlackFilter = new QFilter("bizcloud", "in", cloudBlacklist.keySet());
            }
            // Combines the blacklists: the app filter alone, the cloud filter alone, or their OR
            // when both exist.
            QFilter blackFilter = appBlackFilter == null ? cloudBlackFilter
                    : (cloudBlackFilter == null ? appBlackFilter : appBlackFilter.or(cloudBlackFilter));
            QFilter[] blackListFilter = {blackFilter};

            // 排除黑名单应用的业务对象元数据
            List<Object> appBlackListId = QueryServiceHelper
                    .queryPrimaryKeys("bos_devportal_bizapp", blackListFilter, null, -1);
            // Forms belonging to any blacklisted app are removed from the selectable ids.
            QFilter blackIdsFilter = new QFilter("bizappid", "in", appBlackListId);
            List<Object> formmetaId = QueryServiceHelper
                    .queryPrimaryKeys("bos_formmeta", blackIdsFilter.toArray(), null, -1);

            QFilter formmetaIdFilter = new QFilter("id", "not in", formmetaId);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(idFilter.and(formmetaIdFilter));
        } else if (StringUtils.equals(fieldName, FIELD_GROUP)) {
            // Groups whose tree numbers ConfigItemTreeHelper reports as invisible cannot be
            // chosen.
            QFilter filter = new QFilter(NUMBER, "not in", ConfigItemTreeHelper.getInvisibleTreeNumbers());
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 设置依赖配置项-来源字段
     */
    private void setRelyItemField() {
        // 依赖配置项-来源字段-下拉框
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(RELYRELATIONFIELD);
        // 当前配置表单字段名
        DynamicObject pageValue = (DynamicObject) this.getModel().getValue(RIGHTPAGE);
        // Source fields come from the RIGHTPAGE form's entity, header and entries alike.
        String page = pageValue.getString("basedatafield.number");
        // 当前配置表单-配置表单字段-表单实体标识
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(page);
        List<ComboItem> keyFieldItems = new ArrayList<>(10);
        setAllField(entityType.getProperties(), keyFieldItems);
        // An empty result keeps the combo's previous items instead of setting an empty list.
        if (!keyFieldItems.isEmpty()) {
            // 依赖配置项-依赖来源字段
            comboEdit.setComboItems(keyFieldItems);
        }
    }

    private void setAllField(DataEntityPropertyCollection properties, List<ComboItem> keyField) {
        for (IDataEntityProperty property : properties) {
            // An entry itself is not offered; only its child fields are, found by recursion.
            if (property instanceof EntryProp) {
                EntryProp p = (EntryProp) property;
                DataEntityPropertyCollection entryProperties = p.getDynamicCollectionItemPropertyType().getProperties();
                setAllField(entryProperties, keyField);
            } else {
                // Fields without a display name are skipped, since a combo item needs a caption;
                // each shows its display name and stores its property name.
                if (StringUtils.isNotBlank(property.getDisplayName())) {
                    keyField.add(new ComboItem(property.getDisplayName(), property.getName()));
                }
            }
        }
    }

    /**
     * 导入方式检查：
     * 自定义、微服务方式必须配置服务
     * 其他方式清空服务配置并重新加载业务字段
     */
    private void importTypeCheck(String importType) {
        // Custom and micro-service imports require a fresh service config and do not use transfer
        // conditions or attachment transfer, so those are reset.
        if (StringUtils.equals("custom", importType) || StringUtils.equals("microService", importType)) {
            TextEdit serviceConfig = (TextEdit) this.getView().getControl(PLUGIN);
            this.getModel().setValue(PLUGIN, "");
            this.getModel().setValue(COVERINFO_FIELD, null);
            // 是否传输附件
            this.getModel().setValue("istransferattach", false);
            serviceConfig.setMustInput(true);
        } else {
            // Without a form there are no key fields to load, so the plugin field is left
            // untouched.
            if (this.getView().getModel().getValue(PAGE) == null) {
                return;
            }
            TextEdit serviceConfig = (TextEdit) this.getView().getControl(PLUGIN);
            this.getView().getModel().setValue(PLUGIN, "");
            serviceConfig.setMustInput(false);
            // Other import types do not use the service config; the key-field options are then
            // reloaded for the RIGHTPAGE entity.
            String entityNumber = (String) ((DynamicObject) this.getView().getModel().getValue(RIGHTPAGE))
                    .get("basedatafield.number");
            PageChangeUtil.getKeyFields(this.getView(), entityNumber);
        }
    }

    /**
     * 设置方案分录行的启用状态
     *
     * @param selectedScheme 选择的参数设置方案
     * @param rowIndex 分录行号
     */
    private void setEntryRowStatus(DynamicObject selectedScheme, int rowIndex) {
        // Reloads the scheme by primary key and its own entity type, so the status comes from the
        // full cached record rather than the reference held in the row.
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingleFromCache(selectedScheme.getPkValue(),
                selectedScheme.getDynamicObjectType().getName());
        String status = schemeDy.getString("enable");
        this.getView().getModel().setValue("schemestatus", status, rowIndex);
    }

    private void initMarkdown() {
        String text = "";
        Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
        // Both branches enable editing; a new record starts empty, while a loaded one has <br>
        // turned back into newlines, e.g. "a<br>b" becomes "a\nb".
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            mk.setModelType(Markdown.Edit);
        } else {
            // 加载帮助说明
            text = (String) this.getModel().getValue(HELP_TEXT);
            text = text.replace("<br>", "\n");
            mk.setModelType(Markdown.Edit);
        }
        mk.setText(text);
    }

    /**
     * 设置配置项的相关信息：
     * 是否为扩展模型、扩展模型表单标识
     * 配置页面类型
     * 设置列表是否支持导入
     * 设置未绑定数据库的字段
     * 加载页面默认的数据新增状态
     *
     * @param entityNumber 当前选中的配置表单标识
     * @param isCopyOp 是否是复制操作
     * @param isViewOp 是否是查看操作
     */
    private void setConfigItemInfo(String entityNumber, boolean isCopyOp, boolean isViewOp) {
        // 获取表单元数据
        FormMetadata formMetadata = (FormMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);

        // 设置配置页面的页面类型
        String pageNumber = ((DynamicObject) this.getModel().getValue(PAGE)).getString("number");
        // The page type is derived from PAGE's own number and stored for later use.
        String configItemPageType = PageChangeUtil.getConfigItemPageType(pageNumber);
        this.getModel().setValue(CONFIG_ITEM_PAGE_TYPE, configItemPageType);

        // 判断是否为扩展模型
        boolean isExtendModel = PageChangeUtil.isExtendModel(formMetadata);
        // A parent id means the form extends another; the parent's number is stored as the
        // extension key.
        this.getModel().setValue(EXTEND_MODEL, isExtendModel);
        String parentId = formMetadata.getParentId();
        if (StringUtils.isNotBlank(parentId)) {
            String parentNumber = MetadataDao.getNumberById(parentId);
            this.getModel().setValue(EXTEND_MODEL_KEY, parentNumber);
        }
        // 判断页面模板(modelType)
        QFilter numberFilter = new QFilter(NUMBER, "=", entityNumber);
        DynamicObject formMeta = BusinessDataServiceHelper
                .loadSingleFromCache("bos_formmeta", numberFilter.toArray());
        String modelType = formMeta.getString("modeltype");
        // Forms other than bill or base-data models get no match, transfer or attachment options,
        // so those fields are cleared.
        if (!StringUtils.equals(modelType, "BillFormModel")
                && !StringUtils.equals(modelType, "BaseFormModel")) {
            this.getModel().setValue(NO_SAVE_FIELD_ENTRY, "");
            this.getModel().setValue(COVERINFO_FIELD, "");
            this.getModel().setValue("attachmentfield", "");
        } else {

            // 同步默认匹配字段
            List<ComboItem> conditionMustItems = PageChangeUtil.getConditionMustItems(entityNumber);
            // 未绑定数据库的字段或分录
            String noSaveFieldsOrEntry = PageChangeUtil.getNoSaveFieldsOrEntry(entityNumber);
            // 保存未绑定字段到tag隐藏字段中
            this.getModel().setValue(NO_SAVE_FIELD_ENTRY_TAG, noSaveFieldsOrEntry);
            // 只展示14位
            int maxSize = 14;
            // Example: a 20-character list is shown as its first 14 characters plus "...", while
            // the tag keeps all 20.
            if (noSaveFieldsOrEntry.length() > maxSize) {
                noSaveFieldsOrEntry = noSaveFieldsOrEntry.substring(0, maxSize) + "...";
            }
            this.getModel().setValue(NO_SAVE_FIELD_ENTRY, noSaveFieldsOrEntry);
            // 设置同步默认匹配字段下拉框
            PageChangeUtil.setFieldComboItem(conditionMustItems, CONDITION_MUST_FIELD, this.getView());

            // 传输条件
            String importType = this.getModel().getDataEntity().getString(IMPORTTYPE);
            List<ComboItem> coverInfoItems = PageChangeUtil.getCoverInformationItems(entityNumber, importType);
            // 设置传输条件下拉框
            PageChangeUtil.setFieldComboItem(coverInfoItems, COVERINFO_FIELD, this.getView());

            // 附件字段
            List<ComboItem> attachmentItems = PageChangeUtil.getAttachmentItems(entityNumber);
            // 设置附件字段下拉框
            PageChangeUtil.setFieldComboItem(attachmentItems, "attachmentfield", this.getView());
        }
        // 屏蔽按钮字段
        List<ComboItem> buttonItems = PageChangeUtil.getButtonItems(entityNumber, this.getView());
        // Button options are offered for every model type.
        PageChangeUtil.setFieldComboItem(buttonItems, HIDDEN_BUTTON_FIELD, this.getView());
        // 是否有保存操作，获取唯一字段
        String saveOpKey = PageChangeUtil.getOpKey(entityNumber, "save");
        // Unique fields and the save flag are set only when the form defines a save operation.
        if (StringUtils.isNotBlank(saveOpKey)) {
            String uniqueFieldStr = PageChangeUtil.getUniqueFieldStr(entityNumber);
            if (StringUtils.isNotEmpty(uniqueFieldStr)) {
                this.getModel().setValue("saveuniquefield_tag", uniqueFieldStr);
                // 只展示14位
                int maxSize = 14;
                if (uniqueFieldStr.length() > maxSize) {
                    uniqueFieldStr = uniqueFieldStr.substring(0, maxSize) + "...";
                }
                this.getModel().setValue(SAVE_UNIQUE_FIELD, uniqueFieldStr);
            }
            // 设置是否有保存操作
            this.getModel().setValue(HAVE_SAVE_OP, true);
        }
        // 是否有导入数据按钮
        String importDataOpKey = PageChangeUtil.getOpKey(entityNumber, "importdata");
        if (StringUtils.isNotBlank(importDataOpKey)) {
            // 设置是否有导入导出按钮提示
            this.getModel().setValue(HAVE_IMP_AND_EXP, true);
        }
        // 列表是否有导入数据按钮
        boolean listHaveImportDataOp = PageChangeUtil.isListHaveImportDataOp(entityNumber, importDataOpKey);
        // 导入数据按钮是否隐藏
        boolean itemIsHidden = PageChangeUtil.itemIsHidden(entityNumber, importDataOpKey);
        // Three outcomes: "yes" for a visible list import button, "unknown" for a hidden one, "no"
        // for none. Defaults for support and import type are applied only outside copy and view.
        if (listHaveImportDataOp && !itemIsHidden) {
            // 是否支持“添加到”数据包、导入方式默认值
            // 复制和查看时保持原值，其余情况设置默认值
            if (!isCopyOp && !isViewOp) {
                this.getModel().setValue(SUPPORT_ADDTOPACKET, true);
                this.getModel().setValue(IMPORTTYPE, "excel");
            }
            this.getModel().setValue(LIST_SUPPORT_IMP_AND_EXP, "yes");
        } else if (listHaveImportDataOp) {
            this.getModel().setValue(LIST_SUPPORT_IMP_AND_EXP, "unknown");
        } else {
            // 是否支持“添加到”数据包、导入方式、业务字段清空
            // 复制和查看时保持原值，其余情况清空
            if (!isCopyOp && !isViewOp) {
                this.getModel().setValue(SUPPORT_ADDTOPACKET, false);
                this.getModel().setValue(IMPORTTYPE, null);
                this.getModel().setValue(KEY_FIELDS, null);
                // With no import, the key-field value and combo items are cleared, then the
                // key-field options are rebuilt for the entity.
                ComboEdit control = (ComboEdit) this.getView().getControl(KEY_FIELDS);
                control.setComboItems(null);
                PageChangeUtil.getKeyFields(this.getView(), entityNumber);
            }
            this.getModel().setValue(LIST_SUPPORT_IMP_AND_EXP, "no");
        }

        // The default data status depends on the model type and the entity.
        String defaultDataStatus = PageChangeUtil.getDefaultDataStatus(modelType, entityNumber);

        this.getModel().setValue(DEFAULT_DATA_STATUS, defaultDataStatus);

    }

    private void setNumberAndName(DynamicObject page) {
        String pageNumber = page.getString(NUMBER);
        // 设置配置项编码和名称
        this.getModel().setValue(NUMBER, "c_" + pageNumber);
        String pageName = page.getLocaleString("name").getLocaleValue();
        this.getModel().setValue("name", pageName);
    }

    /**
     * 显示保存提示框：
     * 当使用excel或json导入时，如果实体存在未绑定字段的提示信息
     */
    private void showSaveMessageBox(BeforeItemClickEvent evt) {
        String importType = (String) this.getModel().getValue(IMPORTTYPE);
        if (importType != null) {
            // The shown list is the truncated display value, so the message shows at most 14
            // characters plus "...".
            String noSaveFieldEntry = this.getModel().getValue(NO_SAVE_FIELD_ENTRY).toString();
            boolean isExcelOrJsonImport = "excel".equals(importType) || "json".equals(importType);
            boolean isNoSaveFieldEntry = StringUtils.isNotBlank(noSaveFieldEntry);
            // Only Excel or JSON imports lose unbound fields, so other import types save without a
            // prompt.
            if (isExcelOrJsonImport && isNoSaveFieldEntry) {
                String message = String.format(
                        ResManager.loadKDString(
                                "实体存在未绑定数据库字段：%s，使用Excel/JSON导入导出可能会造成该字段数据传输丢失。可参考:https://help.example/link/docs解决。如无需传输该字段可忽略，请确认是否继续保存。",
                                "ImplProjectGuidePlugin_8", "sys-ricc-platform", new Object[0]),
                        noSaveFieldEntry);
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                ConfirmTypes confirmTypes = ConfirmTypes.Default;
                ConfirmCallBackListener callBack =
                        new ConfirmCallBackListener(SAVE_CONFIG_ITEM_CALLBACK_ID, this);
                this.getView().showConfirm(message, options, confirmTypes, callBack);
                // 取消原有的保存操作，由确认框回调决定是否继续保存
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Only the save button is intercepted; other buttons pass through unchanged.
        if (StringUtils.equals("save", operationKey)) {
            // 设置了excel或Json导入，单据实体有未绑定字段时显示提示框
            this.showSaveMessageBox(evt);
        }
    }
}
