/*
 * Builds the rows of the data reference report from the filter and hands them to the report as an
 * in-memory data set. Query type "2" lists, for the chosen base data type, each entity that refers
 * to it, one row per referring entity. Any other type loads the selected records and asks the
 * platform reference check which records refer to each one. It then loads the matching rows of
 * each referring entity, using a field path resolved from the reference alias, and finally appends
 * rows from special-type services. getColumns hides whichever column set the current query type
 * does not fill, so FIELDS and DEPENDENCY_FIELDS must keep matching the row layouts.
 */
package kd.sys.ricc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.dataref.BaseDataCheckRefrenceBusiness;
import kd.sys.ricc.business.dataref.IDataRefQueryBusiness;
import kd.sys.ricc.common.enums.DataRefSpecailTypeEnum;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
* <pre>
  * 1、类描述：数据引用查询
  * </pre>
 */
public class DataReferenceRptQuery extends AbstractReportListDataPlugin {

    /**
     * 实体依赖(查询类型)
     */
    private static final String ENTITY_DEPENDENCY = "2";

    /**
     * Column keys for reference rows, in the same order as the Object[] built in buildCollection;
     * getColumns also uses them to hide these columns in dependency mode.
     */
    private static String[] FIELDS = {"id", "referencednumber", "referencedname",
            "datatype", "referenceid", "referencenumber", "referencename"};

    /**
     * Column keys for dependency rows: the base entity key, then the referring entity key, as
     * built in buildDependencyCollection.
     */
    private static String[] DEPENDENCY_FIELDS = {"basetype", "dependency"};

    private static DataType[] DEPENDENCY_TYPES = {DataType.StringType, DataType.StringType};

    /**
     * One string type per FIELDS entry; the two arrays must stay the same length for
     * createRowMeta.
     */
    private static DataType[] DATA_TYPES = {DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType};

    /**
     * 1、查询函数
     *
     * @param reportQueryParam 查询参数
     * @param tempObject       缓存
     * @return DataSet
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object tempObject) {
        // The query type is read from the plugin's own query parameter, while the row builders
        // read the filter from the argument passed in.
        String queryType = this.getQueryParam().getFilter().getString("querytype");

        Collection<Object[]> rows = new ArrayList<>();
        RowMeta rowMeta = new RowMeta(new Field[0]);
        if (StringUtils.equals(ENTITY_DEPENDENCY, queryType)) {
            // 实体依赖时
            rows = buildDependencyCollection(reportQueryParam);
            rowMeta = RowMetaFactory.createRowMeta(DEPENDENCY_FIELDS, DEPENDENCY_TYPES);
        } else {
            // 引用数据查询
            rows = buildCollection(reportQueryParam);
            rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        }
        // Every value in the rows is a string column, so the row builders must supply
        // string-compatible values in field order.
        CollectionInput inputs = new CollectionInput(rowMeta, rows);
        DataSet dataSetCount = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});

        return dataSetCount;
    }

    /**
     * 2、返回数据类型实体（引用情况查询时调用）
     *
     * @param reportQueryParam 查询参数
     * @return Collection类型数据实体
     */
    private Collection<Object[]> buildCollection(ReportQueryParam reportQueryParam) {
        Collection<Object[]> rows = new ArrayList<>();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        if (filterInfo == null) {
            return rows;
        }
        // 被引用数据ID
        String referencedDataId = (String) filterInfo.getValue("referenceddataid");
        // 基础资料类型对象
        DynamicObject baseDataType = (DynamicObject) filterInfo.getValue("basedatatype");
        // Keys arrive as text; a long primary key needs Long values, or the cache load and
        // reference check would not match the stored keys.
        boolean isLongPk = isLongPk(baseDataType.getString("number"));
        Object[] ids;
        if (isLongPk) {
            // ConvertUtils turns each split string into a Long, so "1;2;" becomes {1L, 2L}.
            ids = (Long[]) ConvertUtils.convert(referencedDataId.split(";"), Long.class);
        } else {
            ids = referencedDataId.split(";");
        }

        // Referenced records are loaded once and keyed by id, and every row reads its referenced
        // number and name from this map.
        Map<Object, DynamicObject> objectMap =
                BusinessDataServiceHelper.loadFromCache(ids, baseDataType.getString("number"));

        BaseDataCheckRefrence checkRefrence = new BaseDataCheckRefrence();
        BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache
                .getDataEntityType(baseDataType.getString("number"));
        // Yields one result per referenced id that has a reference; ids with no reference give no
        // rows from this loop.
        Map<Object, BaseDataCheckRefrenceResult> refrenceResultMap = checkRefrence.checkRef(dataEntityType, ids);
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : refrenceResultMap.entrySet()) {
            BaseDataRefenceKey refenceKey = entry.getValue().getRefenceKey();
            MainEntityType entityType = EntityMetadataCache
                    .getDataEntityType(refenceKey.getRefEntityKey());
            // Resolves the referring column's alias to a loadable field path; a null result means
            // the alias was not found, and the entry is skipped below.
            String key = generateKey(refenceKey.getRefEntityKey(), refenceKey.getRefCol());
            String selectKey = null;
            String idKey = entityType.getPrimaryKey().getName();
            String numberKey, nameKey;
            // For bills the bill number serves as both number and name, because a bill has no
            // separate name field.
            if (entityType instanceof BillEntityType) {
                // 单据类型字段
                numberKey = ((BillEntityType) entityType).getBillNo();
                nameKey = ((BillEntityType) entityType).getBillNo();
                selectKey = entityType.getPrimaryKey().getName() + "," + numberKey;
                IDataEntityProperty property = entityType.findProperty(numberKey);
                // A bill number without a property or alias cannot be queried, so the primary key
                // stands in for number and name.
                if (StringUtils.isBlank(numberKey) || property == null || StringUtils.isBlank(property.getAlias())) {
                    // 单据没有 billNo 的场景，改用主键
                    numberKey = entityType.getPrimaryKey().getName();
                    nameKey = entityType.getPrimaryKey().getName();
                    selectKey = entityType.getPrimaryKey().getName();
                }
            } else if (entityType instanceof BasedataEntityType) {
                // 基础资料类型编码名称字段
                numberKey = ((BasedataEntityType) entityType).getNumberProperty();
                nameKey = ((BasedataEntityType) entityType).getNameProperty();

                IDataEntityProperty property = entityType.findProperty(numberKey);
                // Number and name fall back to the primary key on their own, so a type may keep
                // its name and lose only its number.
                if (StringUtils.isBlank(numberKey) || property == null || StringUtils.isBlank(property.getAlias())) {
                    // 基础资料没有number字段的情况下改用主键
                    numberKey = entityType.getPrimaryKey().getName();
                }
                IDataEntityProperty nameProperty = entityType.findProperty(nameKey);
                if (StringUtils.isBlank(nameKey) || nameProperty == null || StringUtils.isBlank(nameProperty.getAlias())) {
                    // 基础资料没有name字段的情况下改用主键
                    nameKey = entityType.getPrimaryKey().getName();
                }
                // With distinct fields, the load selects the key plus both columns.
                if (!StringUtils.equals(numberKey, nameKey)) {
                    selectKey = entityType.getPrimaryKey().getName() + "," + numberKey + "," + nameKey;
                } else {
                    selectKey = entityType.getPrimaryKey().getName();
                }
            } else {
                // 其他类型不查询
                numberKey = null;
                nameKey = null;
            }
            // Referring types that are neither bills nor base data leave selectKey and both keys
            // null, so they add no rows; the same happens when generateKey returns null.
            if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(selectKey) && StringUtils.isNotBlank(nameKey)
                    && StringUtils.isNotBlank(numberKey)) {
                // Loads every referring record whose resolved field equals this referenced id, for
                // example "entryentity.material" = 1001.
                DynamicObject[] objs = BusinessDataServiceHelper.load(refenceKey.getRefEntityKey(), selectKey,
                        new QFilter[]{new QFilter(key, "=", entry.getKey())});
                String finalNumberKey = numberKey;
                String finalNameKey = nameKey;
                Arrays.stream(objs).forEach(dynObj -> {
                    // Values go in FIELDS order: referenced id, number and name from the preloaded
                    // map, the referring entity key, then the referring record's id, number and
                    // name.
                    rows.add(new Object[]{entry.getKey(),
                            objectMap.get(entry.getKey()).getString(dataEntityType.getNumberProperty()),
                            objectMap.get(entry.getKey()).getString(dataEntityType.getNameProperty()),
                            refenceKey.getRefEntityKey(), dynObj.getString(idKey),
                            dynObj.getString(finalNumberKey), dynObj.getString(finalNameKey)});
                });
            }
        }
        // 处理一些查询不到但是存在引用关系的数据类型
        buildSpecialCollection(baseDataType.getString("number"), referencedDataId.split(";"), objectMap, rows,
                filterInfo.getString("specialtype"));
        return rows;
    }

    /**
     * 2、返回数据类型实体（查询依赖实体时调用）
     *
     * @param reportQueryParam 查询参数
     * @return Collection类型数据实体
     */
    private Collection<Object[]> buildDependencyCollection(ReportQueryParam reportQueryParam) {
        // Returns an empty list when no filter is present, which gives an empty data set rather
        // than an error.
        Collection<Object[]> rows = new ArrayList<>();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        if (filterInfo == null) {
            return rows;
        }
        // 基础资料类型对象
        DynamicObject baseDataType = (DynamicObject) filterInfo.getValue("basedatatype");
        BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache
                .getDataEntityType(baseDataType.getString("number"));
        // 按引用实体去重
        List<BaseDataRefenceKey> baseDataRefenceKeys = BaseDataCheckRefrenceBusiness.getAllRefKeys(dataEntityType)
                .stream().collect(Collectors.toMap(BaseDataRefenceKey::getRefEntityKey, r -> r, (r1, r2) -> r1))
                .values().stream().collect(Collectors.toList());
        for (BaseDataRefenceKey baseDataRefenceKey : baseDataRefenceKeys) {
            rows.add(new Object[]{baseDataRefenceKey.getBaseEntityKey(), baseDataRefenceKey.getRefEntityKey()});
        }
        return rows;
    }

    /**
     * 3、返回数据字段
     *
     * @param columns 字段
     * @return 列集合
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Relies on the report's top-level columns all being column groups; any other column type
        // would fail the cast.
        String queryType = this.getQueryParam().getFilter().getString("querytype");
        for (AbstractReportColumn reportColumn : columns) {
            ReportColumnGroup columnGroup = (ReportColumnGroup) reportColumn;
            List<AbstractReportColumn> children = columnGroup.getChildren();
            for (AbstractReportColumn column : children) {
                // 根据查询类型来隐藏掉对应的列
                if (StringUtils.equals(ENTITY_DEPENDENCY, queryType)) {
                    // 实体依赖时隐藏引用数据列
                    if (Arrays.asList(FIELDS).contains(((ReportColumn) column).getFieldKey())) {
                        ((ReportColumn) column).setHide(true);
                    }
                } else {
                    // 引用数据查询时隐藏实体依赖列
                    if (Arrays.asList(DEPENDENCY_FIELDS).contains(((ReportColumn) column).getFieldKey())) {
                        ((ReportColumn) column).setHide(true);
                    }
                }
            }
        }
        return columns;
    }

    /**
     * 3、判断实体主键类型
     *
     * @param entityName 实体编码
     * @return 是否Long类型PK
     */
    private static boolean isLongPk(String entityName) {
        // Only a LongProp primary key counts as long; any other key type is treated as a string
        // key.
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityName);
        return dt.getPrimaryKey() instanceof LongProp;
    }

    /**
     * 4、通过别名，从引用实体中取出相应的字段Name，以便构造过滤条件
     *
     * @param mainEntity 别名所在的实体编码
     * @param refAlias   引用字段别名
     * @return 字段在单据头、单据体或子单据体上对应的字段名称，单据体字段以"."分隔
     */
    private String generateKey(String mainEntity, String refAlias) {
        // The alias is searched in three places: header fields first, then entry fields, then
        // subentry fields. The first match wins and sets the path depth.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
        Optional<IDataEntityProperty> first = mainEntityType.getProperties().stream()
                .filter(prop -> StringUtils.equals(prop.getAlias(), refAlias)).findFirst();
        if (first.isPresent()) {
            return first.get().getName();
        }
        // If no header field matched, first is empty here; the loops below reuse it and the
        // isExsist flag to report where the match was found.
        boolean isExsist = false;
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                IDataEntityType itemType = ((EntryProp) property).getItemType();
                DataEntityPropertyCollection entryProperties = itemType.getProperties();
                first = entryProperties.stream()
                        .filter(s -> StringUtils.equals(s.getAlias(), refAlias)).findFirst();
                if (first.isPresent()) {
                    isExsist = true;
                    break;
                }
            }
        }
        // An entry match gives "entryName.fieldName", built from the matched property's parent
        // entry.
        if (isExsist) {
            //说明字段别名在单据体上
            return first.get().getParent().getName() + "." + first.get().getName();
        }

        // Subentries are only reached through entry properties, so a subentry match walks two
        // parents up to form its three-part path.
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                IDataEntityType itemType = ((EntryProp) property).getItemType();
                DataEntityPropertyCollection entryProperties = itemType.getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof SubEntryProp) {
                        IDataEntityType type = ((SubEntryProp) entryProperty).getItemType();
                        DataEntityPropertyCollection subEntryProperties = type.getProperties();
                        first = subEntryProperties.stream()
                                .filter(s -> StringUtils.equals(s.getAlias(), refAlias)).findFirst();
                        if (first.isPresent()) {
                            isExsist = true;
                            break;
                        }
                    }
                }
                if (isExsist) {
                    break;
                }
            }
        }
        // A subentry match gives "entryName.subentryName.fieldName".
        if (isExsist) {
            //说明字段别名在单据分录体上
            return first.get().getParent().getParent().getName() + "." + first.get().getParent().getName()
                    + "." + first.get().getName();
        }
        // Null signals that no level carries the alias, and buildCollection then adds no rows for
        // that reference.
        return null;
    }

    /**
     * 5、处理一些特殊类型的引用数据
     *
     * @param baseDataType 基础类型编码
     * @param baseDataIds  基础类型ID
     * @param objectMap    对应的实体对象
     * @param rows         数据
     * @param specialType  特殊类型(以,分隔)
     */
    private static void buildSpecialCollection(String baseDataType, String[] baseDataIds,
                                               Map<Object, DynamicObject> objectMap, Collection<Object[]> rows,
                                               String specialType) {
        // Special types come as a comma-separated list such as "a,b". Blank items and types with
        // no service are skipped, and each service's rows are appended after the regular reference
        // rows.
        if (StringUtils.isNotBlank(specialType)) {
            String[] specialTypes = specialType.split(",");
            for (String type : specialTypes) {
                if (!StringUtils.isBlank(type)) {
                    IDataRefQueryBusiness service = DataRefSpecailTypeEnum.getServiceByType(type);
                    if (service != null) {
                        Collection<Object[]> objects = service.obtainDataRef(baseDataType, baseDataIds, objectMap);
                        if (CollectionUtils.isNotEmpty(objects)) {
                            rows.addAll(objects);
                        }
                    }
                }
            }
        }
    }
}
