/*
 * Supports the configuration item and group pages by reading platform metadata. pageChangeEvent
 * derives the permission page, page type and custom list page from a chosen form. The combo
 * helpers walk an entity's properties, recursing into entries through collectFieldItems or
 * collectNoSaveFields, to offer fields, operations or user fields. Other helpers compute unique
 * key fields, fields without database columns, operation keys and the default status of a new
 * record, and copying a record adjusts its number and name so they differ from the source.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置项、分组页面处理工具类
 */
public class PageChangeUtil {

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * 非预置数据的编码前缀
     */
    private static final String NUMBER_PREFIX = "c_";

    /**
     * 复制数据的编码后缀
     */
    private static final String COPY_SUFFIX = "_copy";

    private static final String ID = "id";

    private static final String BOS_FORMMETA = "bos_formmeta";

    private static final String MODEL_TYPE = "modeltype";

    private static final String BILL_FORM_MODEL = "BillFormModel";

    private static final String BASE_FORM_MODEL = "BaseFormModel";

    private static final String RIGHT_PAGE = "rightpage";

    private static final String PAGE_TYPE = "pagetype";

    private static final String CUSTOM_PAGE = "custompage";

    private static final String KEY_FIELDS = "keyfields";

    /**
     * 页面类型：动态表单、自定义页面
     */
    private static final String DYNAMIC_FORM = "bos_dynamicform";

    private static final String CUSTOM = "custom";

    /**
     * 页面类型：平台标准列表、树形列表
     */
    private static final List<String> STANDARD_LIST_FORMS = Arrays.asList("bos_list", "bos_templatetreelist",
            "bos_treelist");

    private static final String BOS_USER = "bos_user";

    private static final String BILL_STATUS = "billstatus";

    private static final String STATUS = "status";

    private static final String SEPARATOR = ",";

    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    private PageChangeUtil() {
    }

    /**
     * 复制后处理编码和名称：编码以“c_”开头并加“_copy”后缀，名称加“_副本”后缀，避免与源数据重复
     *
     * @param model 数据模型
     */
    public static void copyNumberAndName(IDataModel model) {
        String number = (String) model.getValue(NUMBER);
        if (number == null) {
            // A missing number is treated as empty and becomes c__copy; abc becomes c_abc_copy,
            // and c_abc also becomes c_abc_copy, because the prefix is added only once.
            number = "";
        }
        if (!number.startsWith(NUMBER_PREFIX)) {
            number = NUMBER_PREFIX + number;
        }
        model.setValue(NUMBER, number + COPY_SUFFIX);

        DynamicObject dataEntity = model.getDataEntity();
        ILocaleString name = dataEntity.getLocaleString(NAME);
        String nameValue = name == null ? null : name.getLocaleValue();
        // The name gets the localized copy suffix only when it has a value in the current
        // language; an empty name is left as it is.
        if (StringUtils.isNotEmpty(nameValue)) {
            model.setValue(NAME, nameValue + ResManager.loadKDString("_副本", "PageChangeUtil_0",
                    "sys-ricc-platform", new Object[0]));
        }
    }

    /**
     * 配置表单变化：权限页面默认取配置表单，并按配置表单的列表配置设置页面类型
     * 单据、基础资料取其列表表单（标准列表、树形列表，其他列表为自定义页面），其余为动态表单；清空配置表单时一并清空
     *
     * @param page 配置表单（bos_formmeta），可为空
     * @param view 配置项页面
     */
    public static void pageChangeEvent(DynamicObject page, IFormView view) {
        IDataModel model = view.getModel();
        if (page == null) {
            // Clearing the form clears all three derived fields, so none keeps a value from the
            // previous form.
            model.setValue(RIGHT_PAGE, null);
            model.setValue(PAGE_TYPE, null);
            model.setValue(CUSTOM_PAGE, null);
            return;
        }
        model.setValue(RIGHT_PAGE, page.getPkValue());
        // The defaults are dynamic form and no custom page, and only bill and base data models
        // look up a list form.
        String pageType = DYNAMIC_FORM;
        String customPage = null;
        if (isBillOrBaseModel(page.getString(MODEL_TYPE))) {
            String listFormId = FormMetadataCache.getListFormConfig(page.getString(NUMBER)).getListFormId();
            // A standard list id such as bos_treelist becomes the page type itself. Any other
            // non-empty list id gives the page type custom and is stored as the custom page, and
            // an empty list id leaves the dynamic form default.
            if (STANDARD_LIST_FORMS.contains(listFormId)) {
                pageType = listFormId;
            } else if (StringUtils.isNotEmpty(listFormId)) {
                pageType = CUSTOM;
                customPage = listFormId;
            }
        }
        model.setValue(PAGE_TYPE, pageType);
        model.setValue(CUSTOM_PAGE, customPage);
    }

    /**
     * 获取表单的页面模型类型（bos_formmeta.modeltype），如BillFormModel、BaseFormModel、DynamicFormModel、PCLayout
     *
     * @param pageNumber 表单标识
     * @return java.lang.String 页面模型类型，表单不存在时返回null
     */
    public static String getConfigItemPageType(String pageNumber) {
        DynamicObject formMeta = QueryServiceHelper.queryOne(BOS_FORMMETA, MODEL_TYPE,
                new QFilter(NUMBER, "=", pageNumber).toArray());
        return formMeta == null ? null : formMeta.getString(MODEL_TYPE);
    }

    /**
     * 是否为扩展模型：表单元数据有其扩展的上级表单
     *
     * @param formMetadata 表单元数据
     * @return boolean 扩展模型返回true
     */
    public static boolean isExtendModel(FormMetadata formMetadata) {
        // A form counts as an extension when its metadata has a non-blank parent id; null metadata
        // gives false.
        return formMetadata != null && StringUtils.isNotBlank(formMetadata.getParentId());
    }

    /**
     * 设置业务字段（数据替换规则的唯一值）下拉框：内码及实体单据头的字段
     *
     * @param view 页面
     * @param entityNumber 实体标识，为空时清空下拉项
     */
    public static void getKeyFields(IFormView view, String entityNumber) {
        List<ComboItem> keyFieldItems = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(entityNumber)) {
            // The key field id comes first with a localized label, and the loop below skips the
            // property named id so it is not listed twice.
            keyFieldItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "PageChangeUtil_1",
                    SYS_RICC_PLATFORM, new Object[0])), ID));
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
                // Only header properties are offered: entry properties are skipped and not
                // descended into.
                if (!(property instanceof EntryProp) && !ID.equals(property.getName())) {
                    keyFieldItems.add(new ComboItem(property.getDisplayName(), property.getName()));
                }
            }
        }
        // With an empty entity number the list stays empty, which clears the combo options.
        setFieldComboItem(keyFieldItems, KEY_FIELDS, view);
    }

    /**
     * 获取单据唯一确定数据的字段（编码字段和主组织），格式为多选下拉值“,编码字段,主组织,”
     *
     * @param entityNumber 实体标识
     * @return java.lang.String 唯一字段，实体没有编码字段和主组织时返回空字符串
     */
    public static String getBillUniqueKeys(String entityNumber) {
        List<String> uniqueFields = getUniqueFields(EntityMetadataCache.getDataEntityType(entityNumber));
        // Example: fields billno and org give ",billno,org,", where the surrounding commas are the
        // multi-select combo value format.
        return uniqueFields.isEmpty() ? "" : SEPARATOR + String.join(SEPARATOR, uniqueFields) + SEPARATOR;
    }

    /**
     * 获取保存时唯一性校验的字段名称（编码字段和主组织），以逗号分隔
     *
     * @param entityNumber 实体标识
     * @return java.lang.String 字段名称，没有时返回空字符串
     */
    public static String getUniqueFieldStr(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> displayNames = new ArrayList<>(2);
        for (String field : getUniqueFields(entityType)) {
            // Display names follow the order of getUniqueFields: number field first, then main
            // organisation.
            displayNames.add(entityType.getProperty(field).getDisplayName().getLocaleValue());
        }
        return String.join(SEPARATOR, displayNames);
    }

    /**
     * 获取条件必录字段（设置了必录条件的字段，含分录字段）
     *
     * @param entityNumber 实体标识
     * @return java.util.List<kd.bos.form.field.ComboItem> 条件必录字段
     */
    public static List<ComboItem> getConditionMustItems(String entityNumber) {
        // Only DynamicProperty instances are checked for a must-input condition, and any other
        // property type fails the test.
        return getFieldItems(entityNumber, property -> property instanceof DynamicProperty
                && StringUtils.isNotBlank(((DynamicProperty) property).getMustInputCondition()));
    }

    /**
     * 获取未绑定数据库的字段或分录（数据库字段名为空），传输时这些字段的数据会丢失
     *
     * @param entityNumber 实体标识
     * @return java.lang.String 字段或分录标识，以逗号分隔，没有时返回空字符串
     */
    public static String getNoSaveFieldsOrEntry(String entityNumber) {
        List<String> noSaveFields = new ArrayList<>(16);
        // Names are collected from the header down through nested entries.
        collectNoSaveFields(EntityMetadataCache.getDataEntityType(entityNumber).getProperties(), noSaveFields);
        return String.join(SEPARATOR, noSaveFields);
    }

    /**
     * 获取传输条件（同步时可覆盖为当前用户的用户字段，含分录字段）
     * 自定义、微服务传输方式由服务自行处理，没有传输条件
     *
     * @param entityNumber 实体标识
     * @param importType 传输方式
     * @return java.util.List<kd.bos.form.field.ComboItem> 用户字段
     */
    public static List<ComboItem> getCoverInformationItems(String entityNumber, String importType) {
        // The custom and microService transfer types return an empty list without reading
        // metadata.
        if (StringUtils.equals(CUSTOM, importType) || StringUtils.equals("microService", importType)) {
            return new ArrayList<>(0);
        }
        // User fields are base data properties whose base entity is bos_user.
        return getFieldItems(entityNumber, property -> property instanceof BasedataProp
                && BOS_USER.equals(((BasedataProp) property).getBaseEntityId()));
    }

    /**
     * 获取附件字段（含分录中的附件字段）
     *
     * @param entityNumber 实体标识
     * @return java.util.List<kd.bos.form.field.ComboItem> 附件字段
     */
    public static List<ComboItem> getAttachmentItems(String entityNumber) {
        return getFieldItems(entityNumber, property -> property instanceof AttachmentProp);
    }

    /**
     * 获取可屏蔽的按钮：实体的操作
     *
     * @param entityNumber 实体标识
     * @param view 配置项页面
     * @return java.util.List<kd.bos.form.field.ComboItem> 按钮（操作标识）
     */
    public static List<ComboItem> getButtonItems(String entityNumber, IFormView view) {
        List<ComboItem> buttonItems = new ArrayList<>(16);
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            String opKey = (String) op.get("key");
            // Operations with a blank key are skipped, and a missing name falls back to the key as
            // the label.
            if (StringUtils.isNotBlank(opKey)) {
                Object opName = op.get("name");
                buttonItems.add(new ComboItem(new LocaleString(opName == null ? opKey : opName.toString()), opKey));
            }
        }
        return buttonItems;
    }

    /**
     * 设置下拉字段的下拉项
     *
     * @param comboItems 下拉项
     * @param fieldKey 下拉字段标识
     * @param view 页面
     */
    public static void setFieldComboItem(List<ComboItem> comboItems, String fieldKey, IFormView view) {
        ComboEdit comboEdit = view.getControl(fieldKey);
        // A page without this control is left unchanged.
        if (comboEdit != null) {
            comboEdit.setComboItems(comboItems);
        }
    }

    /**
     * 获取实体中某一类型的操作标识
     *
     * @param entityNumber 实体标识
     * @param opType 操作类型，如save、importdata
     * @return java.lang.String 第一个该类型操作的标识，没有时返回空字符串
     */
    public static String getOpKey(String entityNumber, String opType) {
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            // The first operation of that type, in metadata order, wins.
            if (StringUtils.equals(opType, (String) op.get("type"))) {
                return (String) op.get("key");
            }
        }
        return "";
    }

    /**
     * 列表是否有导入数据按钮：有导入数据操作，且表单为单据或基础资料（有列表）
     *
     * @param entityNumber 实体标识
     * @param importDataOpKey 导入数据操作标识
     * @return boolean 有返回true
     */
    public static boolean isListHaveImportDataOp(String entityNumber, String importDataOpKey) {
        // The metadata lookup runs only when the key is non-blank.
        return StringUtils.isNotBlank(importDataOpKey) && isBillOrBaseModel(getConfigItemPageType(entityNumber));
    }

    /**
     * 列表的操作按钮是否隐藏：实体中没有该操作时按钮不显示
     *
     * @param entityNumber 实体标识
     * @param opKey 操作标识
     * @return boolean 隐藏返回true
     */
    public static boolean itemIsHidden(String entityNumber, String opKey) {
        // A blank key is always hidden; otherwise the button is hidden only when no operation of
        // the entity has exactly that key.
        if (StringUtils.isBlank(opKey)) {
            return true;
        }
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            if (opKey.equals(op.get("key"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取页面新增数据的默认数据状态（单据状态或数据状态字段的默认值），非单据、基础资料返回空字符串
     *
     * @param modelType 页面模型类型
     * @param entityNumber 实体标识
     * @return java.lang.String 默认数据状态
     */
    public static String getDefaultDataStatus(String modelType, String entityNumber) {
        if (!isBillOrBaseModel(modelType)) {
            return "";
        }
        // A new in-memory object is built so its status field can be read as a freshly created
        // record carries it.
        DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // billstatus is checked before status, and the first field that exists decides: a null
        // value returns an empty string even if the other field exists.
        for (String statusField : new String[] {BILL_STATUS, STATUS}) {
            if (newData.getDynamicObjectType().getProperty(statusField) != null) {
                String status = newData.getString(statusField);
                return status == null ? "" : status;
            }
        }
        return "";
    }

    private static boolean isBillOrBaseModel(String modelType) {
        // Only bill and base data models count, and a null model type gives false.
        return StringUtils.equals(BILL_FORM_MODEL, modelType) || StringUtils.equals(BASE_FORM_MODEL, modelType);
    }

    /**
     * 实体唯一确定数据的字段：编码字段（单据编号或编码）和主组织
     */
    private static List<String> getUniqueFields(MainEntityType entityType) {
        List<String> uniqueFields = new ArrayList<>(2);
        // Bills use their configured bill number field and other entities the field number, which
        // is kept only when the entity really has it.
        String numberField = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillNo() : NUMBER;
        if (entityType.getProperty(numberField) != null) {
            uniqueFields.add(numberField);
        }
        String mainOrg = entityType.getMainOrg();
        // The main organisation is added when the entity names one, so the list has zero, one or
        // two entries.
        if (StringUtils.isNotBlank(mainOrg)) {
            uniqueFields.add(mainOrg);
        }
        return uniqueFields;
    }

    /**
     * 按条件获取实体单据头及分录中的字段下拉项
     */
    private static List<ComboItem> getFieldItems(String entityNumber, Predicate<IDataEntityProperty> condition) {
        List<ComboItem> items = new ArrayList<>(16);
        collectFieldItems(EntityMetadataCache.getDataEntityType(entityNumber).getProperties(), condition, items);
        return items;
    }

    private static void collectFieldItems(DataEntityPropertyCollection properties,
            Predicate<IDataEntityProperty> condition, List<ComboItem> items) {
        for (IDataEntityProperty property : properties) {
            // A matching property is added even when it is an entry. Non-matching entries are
            // searched recursively, except multi-select base data, which counts as an entry
            // property here but is not descended into. Nested fields are added by their own name,
            // without the entry key.
            if (condition.test(property)) {
                items.add(new ComboItem(property.getDisplayName(), property.getName()));
            } else if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                collectFieldItems(((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(),
                        condition, items);
            }
        }
    }

    private static void collectNoSaveFields(DataEntityPropertyCollection properties, List<String> noSaveFields) {
        for (IDataEntityProperty property : properties) {
            // A property without a database alias is listed by name. An entry without an alias is
            // listed as a whole and not descended into, while an entry with an alias is searched
            // for unsaved fields of its own.
            if (StringUtils.isBlank(property.getAlias())) {
                noSaveFields.add(property.getName());
            } else if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                collectNoSaveFields(((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(),
                        noSaveFields);
            }
        }
    }
}
