/*
 * Compares form metadata records from bos_formmeta between a source and a target, and lays the
 * result out as rows of a form entry. The loader methods read records by number from the cache and
 * turn each into a RuntimeMetaInfo. They can then walk down the tree of extension records (type
 * '2') that are linked by parentid. buildMetaEntry writes one source/target pair into an entry
 * row, calls setDiffStatus to flag differences, and recurses into extensions paired by ISV key.
 * All red cell styles collect in one caller-supplied list, which setDiffStatus hands to
 * FormViewUtil.setCellStyle for the entry.
 */
package kd.sys.ricc.business.metadata.compare;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.StringUtils;

public class MetaDataCompareHelper {
    /**
     * Key of the entry that every setValue, row insert and cell style in this class targets.
     */
    public static final String META_DATA_COMPARE_ENTRY = "metadatacompareentry";
    private static final String HAS_DIFF = "hasdiff";
    private static final String SRC_ID = "srcid";
    private static final String SRC_NUMBER = "srcnumber";
    private static final String SRC_NAME = "srcname";
    private static final String SRC_VERSION = "srcversion";
    private static final String SRC_MODIFY_TIME = "srcmodifytime";
    private static final String TAR_ID = "tarid";
    private static final String TAR_NUMBER = "tarnumber";
    private static final String TAR_NAME = "tarname";
    private static final String TAR_VERSION = "tarversion";
    private static final String TAR_MODIFY_TIME = "tarmodifytime";
    private static final String ISV = "isv";
    private static final String TAR_ISV = "tarisv";
    private static final String SRC_ISV = "srcisv";

    /**
     * Value written into a row's hasdiff field when a difference is found; this class never resets
     * the field on rows without differences.
     */
    public static final String HASDIFF = "1";

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private MetaDataCompareHelper() {

    }

    /**
     * Loads one record by exact number and returns it with its full extension tree attached, or
     * null when no record matches. Extensions are always loaded here, unlike the list variant,
     * where a flag decides.
     */
    public static RuntimeMetaInfo getRuntimeMetaInfoByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject bosFormMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,number,name,isv," +
                "version,parentid,modifydate", qFilter.toArray());
        if (bosFormMeta == null) {
            return null;
        }

        RuntimeMetaInfo parentRuntimeMetaInfo = buildRuntimeMetaInfo(bosFormMeta);
        getExtendRuntimeMetaInfo(parentRuntimeMetaInfo);
        return parentRuntimeMetaInfo;
    }

    /**
     * Batch form of the lookup: one cache query with an "in" filter, each record converted to a
     * RuntimeMetaInfo. Numbers with no record are simply absent, and list order follows the values
     * of the returned map, not the input list. Extensions are attached only when isCompareExt is
     * true.
     */
    public static List<RuntimeMetaInfo> getRuntimeMetaInfoByNumbers(final List<String> numbers, boolean isCompareExt) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> bosFormmetaMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id," +
                "number,name,isv,version,parentid,modifydate", qFilter.toArray());
        if (bosFormmetaMap == null) {
            return null;
        }
        List<RuntimeMetaInfo> parentRuntimeMetaInfos = bosFormmetaMap.values().stream().map(o -> buildRuntimeMetaInfo(o)).collect(Collectors.toList());
        if (isCompareExt) {
            getExtendRuntimeMetaInfo(parentRuntimeMetaInfos);
        }

        return parentRuntimeMetaInfos;
    }

    /**
     * Same "in" lookup, but it returns the raw records with bizappid added to the selected fields,
     * for callers that need the data object rather than a RuntimeMetaInfo.
     */
    public static List<DynamicObject> getRuntimeMetaInfoByNumbers(final List<String> numbers) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        Map<Object, DynamicObject> bosFormmetaMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id," +
                "number,name,isv,version,parentid,modifydate,bizappid", qFilter.toArray());
        if (bosFormmetaMap == null) {
            return null;
        }
        return bosFormmetaMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Depth-first walk: one query fetches the direct extensions of the given record (parentid
     * equal to its id and type '2'). Each result is added to its parent and then walked in turn,
     * so recursion ends at records with no extensions. The cost is one cache query per record in
     * the tree.
     */
    public static void getExtendRuntimeMetaInfo(RuntimeMetaInfo parentRuntimeMetaInfo) {
        String pid = parentRuntimeMetaInfo.getId();
        QFilter qFilter = new QFilter("parentid", "=", pid);
        qFilter.and(new QFilter("type", "=", '2'));
        Map<Object, DynamicObject> extendMetaMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id," +
                "number,name,isv,version,parentid,modifydate", qFilter.toArray());
        if (extendMetaMap == null) {
            return;
        }
        Collection<DynamicObject> extendMetas = extendMetaMap.values();
        for (DynamicObject extendMeta : extendMetas) {
            RuntimeMetaInfo runtimeMetaInfo = buildRuntimeMetaInfo(extendMeta);
            parentRuntimeMetaInfo.addExtendMeta(runtimeMetaInfo);
            getExtendRuntimeMetaInfo(runtimeMetaInfo);
        }
    }

    /**
     * One query fetches the direct extensions of all parents at once. Each parent then scans every
     * result for a matching parentid, so matching costs parents × results comparisons. Deeper
     * levels go through singleton lists, so below the first level there is one query per
     * extension.
     */
    public static void getExtendRuntimeMetaInfo(List<RuntimeMetaInfo> parentRuntimeMetaInfos) {
        List<String> ids = parentRuntimeMetaInfos.stream().map(o -> o.getId()).collect(Collectors.toList());

        QFilter qFilter = new QFilter("parentid", "in", ids);
        qFilter.and(new QFilter("type", "=", '2'));
        Map<Object, DynamicObject> extendMetaMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id," +
                "number,name,isv,version,parentid,modifydate", qFilter.toArray());
        if (extendMetaMap == null) {
            return;
        }
        Collection<DynamicObject> extendMetas = extendMetaMap.values();
        for (RuntimeMetaInfo parentRuntimeMetaInfo : parentRuntimeMetaInfos) {
            for (DynamicObject extendMeta : extendMetas) {
                if (StringUtils.equals(extendMeta.getString("parentid"), parentRuntimeMetaInfo.getId())) {
                    RuntimeMetaInfo runtimeMetaInfo = buildRuntimeMetaInfo(extendMeta);
                    parentRuntimeMetaInfo.addExtendMeta(runtimeMetaInfo);
                    getExtendRuntimeMetaInfo(Collections.singletonList(runtimeMetaInfo));
                }
            }
        }
    }

    /**
     * Copies the selected columns into a new RuntimeMetaInfo. The name takes the locale value of
     * the multilingual field, and modifydate becomes a formatted date-time string. Ids are stored
     * as strings, which is what the parentid match in the list walk compares against.
     */
    public static RuntimeMetaInfo buildRuntimeMetaInfo(DynamicObject bosFormMeta) {
        RuntimeMetaInfo runtimeMetaInfo = new RuntimeMetaInfo();
        runtimeMetaInfo.setId(bosFormMeta.getString("id"));
        runtimeMetaInfo.setNumber(bosFormMeta.getString("number"));
        runtimeMetaInfo.setName(bosFormMeta.getLocaleString("name").getLocaleValue());
        runtimeMetaInfo.setIsv(bosFormMeta.getString("isv"));
        runtimeMetaInfo.setVersion(bosFormMeta.getString("version"));
        runtimeMetaInfo.setModifyDate(DateUtils.formatDateTime(bosFormMeta.getDate("modifydate")));
        runtimeMetaInfo.setParentId(bosFormMeta.getString("parentid"));
        return runtimeMetaInfo;
    }

    /**
     * Fills the row at insertIndex with one source/target pair, flags differences, then recurses
     * into the pair's extensions. rowIndex is passed down unchanged, so a difference in any
     * extension, however deep, also marks the top row where the comparison began. When both sides
     * are null, nothing is written or compared.
     */
    public static void buildMetaEntry(RuntimeMetaInfo srcRuntimeMetaInfo, RuntimeMetaInfo tarRuntimeMetaInfo, int rowIndex, int insertIndex, IFormView formView, List<CellStyle> cellStyles) {
        // The empty defaults let the extension loop below run when a side is null; remove on the
        // empty map returns null, which becomes a missing target.
        Map<String, RuntimeMetaInfo> srcExtendMeta = Collections.emptyMap();
        Map<String, RuntimeMetaInfo> tarExtendMeta = Collections.emptyMap();
        IDataModel model = formView.getModel();
        if(tarRuntimeMetaInfo!=null){
            model.setValue("number", tarRuntimeMetaInfo.getNumber(), insertIndex);
            model.setValue("name", tarRuntimeMetaInfo.getName(), insertIndex);
            model.setValue(TAR_ISV, tarRuntimeMetaInfo.getIsv(), insertIndex);
            model.setValue(TAR_ID, tarRuntimeMetaInfo.getId(), insertIndex);
            model.setValue(TAR_NUMBER, tarRuntimeMetaInfo.getNumber(), insertIndex);
            model.setValue(TAR_NAME, tarRuntimeMetaInfo.getName(), insertIndex);
            model.setValue(TAR_VERSION, tarRuntimeMetaInfo.getVersion(), insertIndex);
            model.setValue(TAR_MODIFY_TIME, tarRuntimeMetaInfo.getModifyDate(), insertIndex);
            tarExtendMeta = tarRuntimeMetaInfo.getExtendMeta();
        }
        // Source values are written after the target's. So the shared number and name columns show
        // the source when both sides exist, and show the target only when the source is missing.
        if(srcRuntimeMetaInfo!=null){
            model.setValue("number", srcRuntimeMetaInfo.getNumber(), insertIndex);
            model.setValue("name", srcRuntimeMetaInfo.getName(), insertIndex);
            model.setValue(SRC_ISV, srcRuntimeMetaInfo.getIsv(), insertIndex);
            model.setValue(SRC_ID, srcRuntimeMetaInfo.getId(), insertIndex);
            model.setValue(SRC_NUMBER, srcRuntimeMetaInfo.getNumber(), insertIndex);
            model.setValue(SRC_NAME, srcRuntimeMetaInfo.getName(), insertIndex);
            model.setValue(SRC_VERSION, srcRuntimeMetaInfo.getVersion(), insertIndex);
            model.setValue(SRC_MODIFY_TIME, srcRuntimeMetaInfo.getModifyDate(), insertIndex);
            srcExtendMeta = srcRuntimeMetaInfo.getExtendMeta();
        }
        setDiffStatus(srcRuntimeMetaInfo, tarRuntimeMetaInfo, rowIndex, insertIndex, formView, cellStyles);
        // 比较扩展表单
        if (!srcExtendMeta.isEmpty() || !tarExtendMeta.isEmpty()) {
            // Extensions are paired by their map key, the ISV. Example: the source has extensions
            // under A and B, and the target has B and C. This loop pairs A with null and B with B,
            // removing B from the target map. The loop below then gives C a row with a null
            // source.
            Set<Map.Entry<String, RuntimeMetaInfo>> entries = srcExtendMeta.entrySet();
            for (Map.Entry<String, RuntimeMetaInfo> entry : entries) {
                String isv = entry.getKey();
                RuntimeMetaInfo srcExRuntimeMetaInfo = entry.getValue();
                // remove both fetches the partner and takes it out of tarExtendMeta, which leaves
                // only unmatched targets for the second loop. This changes the map obtained from
                // the target object.
                RuntimeMetaInfo tarExRuntimeMetaInfo = tarExtendMeta.remove(isv);
                // Each pair gets a new entry row inserted at insertIndex, and the row number the
                // model returns is where the recursive call writes.
                int insertRowNum = model.insertEntryRow(META_DATA_COMPARE_ENTRY, insertIndex);
                buildMetaEntry(srcExRuntimeMetaInfo, tarExRuntimeMetaInfo, rowIndex, insertRowNum, formView, cellStyles);
            }
            if (!tarExtendMeta.isEmpty()) {
                Set<Map.Entry<String, RuntimeMetaInfo>> tarEntries = tarExtendMeta.entrySet();
                for (Map.Entry<String, RuntimeMetaInfo> tarEntry : tarEntries) {
                    RuntimeMetaInfo tarExRuntimeMetaInfo = tarEntry.getValue();
                    int insertRowNum = model.insertEntryRow(META_DATA_COMPARE_ENTRY, insertIndex);
                    buildMetaEntry(null, tarExRuntimeMetaInfo, rowIndex, insertRowNum, formView, cellStyles);
                }
            }
        }
    }

    /**
     * When one side is null, the row counts as different and every column of the present side
     * turns red. When both exist, only id, number, version and isv are compared, with equals, so
     * the source's four values must be non-null; name and modify time are never compared. Example:
     * versions "3" and "4", with all else equal, set hasdiff to "1" at insertIndex and rowIndex.
     * They also add red styles for tarversion and srcversion at insertIndex.
     */
    public static void setDiffStatus(RuntimeMetaInfo srcRuntimeMetaInfo, RuntimeMetaInfo tarRuntimeMetaInfo, int rowIndex, int insertIndex, IFormView formView, List<CellStyle> cellStyles) {
        if (srcRuntimeMetaInfo == null && tarRuntimeMetaInfo == null) {
            return;
        }
        IDataModel model = formView.getModel();
        // Both one-sided branches return before the FormViewUtil call, so their styles wait in
        // cellStyles until a later call reaches the last line.
        if (srcRuntimeMetaInfo == null && tarRuntimeMetaInfo != null) {
            model.setValue(HAS_DIFF, HASDIFF, insertIndex);
            model.setValue(HAS_DIFF, HASDIFF, rowIndex);
            buildDiffCellStyle(TAR_ID, insertIndex, cellStyles);
            buildDiffCellStyle(TAR_NUMBER, insertIndex, cellStyles);
            buildDiffCellStyle(TAR_NAME, insertIndex, cellStyles);
            buildDiffCellStyle(TAR_VERSION, insertIndex, cellStyles);
            buildDiffCellStyle(TAR_MODIFY_TIME, insertIndex, cellStyles);
            buildDiffCellStyle(TAR_ISV, insertIndex, cellStyles);
            return;
        }
        if (srcRuntimeMetaInfo != null && tarRuntimeMetaInfo == null) {
            model.setValue(HAS_DIFF, HASDIFF, insertIndex);
            model.setValue(HAS_DIFF, HASDIFF, rowIndex);
            buildDiffCellStyle(SRC_ID, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_NUMBER, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_NAME, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_VERSION, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_MODIFY_TIME, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_ISV, insertIndex, cellStyles);
            return;
        }
        // Each mismatch writes hasdiff to both the current row and the top row, and styles the
        // source and target columns of that field together.
        if (!srcRuntimeMetaInfo.getId().equals(tarRuntimeMetaInfo.getId())) {
            model.setValue(HAS_DIFF, HASDIFF, insertIndex);
            model.setValue(HAS_DIFF, HASDIFF, rowIndex);
            buildDiffCellStyle(TAR_ID, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_ID, insertIndex, cellStyles);
        }
        if (!srcRuntimeMetaInfo.getNumber().equals(tarRuntimeMetaInfo.getNumber())) {
            model.setValue(HAS_DIFF, HASDIFF, insertIndex);
            model.setValue(HAS_DIFF, HASDIFF, rowIndex);
            buildDiffCellStyle(TAR_NUMBER, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_NUMBER, insertIndex, cellStyles);
        }
        if (!srcRuntimeMetaInfo.getVersion().equals(tarRuntimeMetaInfo.getVersion())) {
            model.setValue(HAS_DIFF, HASDIFF, insertIndex);
            model.setValue(HAS_DIFF, HASDIFF, rowIndex);
            buildDiffCellStyle(TAR_VERSION, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_VERSION, insertIndex, cellStyles);
        }
        if (!srcRuntimeMetaInfo.getIsv().equals(tarRuntimeMetaInfo.getIsv())) {
            model.setValue(HAS_DIFF, HASDIFF, insertIndex);
            model.setValue(HAS_DIFF, HASDIFF, rowIndex);
            buildDiffCellStyle(TAR_ISV, insertIndex, cellStyles);
            buildDiffCellStyle(SRC_ISV, insertIndex, cellStyles);
        }
        // Passes the whole accumulated list for the entry, including styles added by earlier
        // calls. The list grows over the entire comparison and is never cleared here.
        FormViewUtil.setCellStyle(cellStyles, META_DATA_COMPARE_ENTRY,formView);
    }

    /**
     * Adds one red-foreground style for a single field key and row to the shared list; nothing
     * shows until the list reaches FormViewUtil.setCellStyle.
     */
    public static void buildDiffCellStyle(String key,int rowIndex, List<CellStyle> cellStyles) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor("red");
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(key);
        cellStyles.add(cellStyle);
    }


}
