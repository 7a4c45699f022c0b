// Stand-in machinery: the platform's Excel import engine (importService.startImport) and the sheet layout it shares with the export.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The sheet "sheet1" of an import file: row 0 the entity, row 1 the entity part, row 2 the field keys (a reference field
 * as "field.number"), row 3 the field titles, data from row 4 (rows counted from 0). The engine matches each row with a
 * record by the key fields, per import type: new (create only), override (update only) or overridenew (either); it
 * resolves references by number, hands the rows to the import plug-in's beforeSave, saves each row through the save
 * operation (its op plug-ins and validators) and fills the import log: status, totals and the failed rows' messages.
 */
public final class ImportEngine {

    public static final String DATA_SHEET = "sheet1";
    public static final int KEY_ROW = 2;
    public static final int TITLE_ROW = 3;
    public static final int DATA_ROW = 4;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ImportEngine() {
    }

    /** the columns an entity exports: id (when the templates carry it), then every field of the header (references by number) */
    public static List<String> columns(DynamicObjectType type, boolean withId) {
        List<String> keys = new ArrayList<>();
        if (withId) {
            keys.add("id");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp || "id".equals(p.getName())) {
                continue;
            }
            keys.add(p instanceof BasedataProp ? p.getName() + ".number" : p.getName());
        }
        return keys;
    }

    /** a record's value of a column as the sheet shows it */
    public static String text(DynamicObject obj, String column) {
        int dot = column.indexOf('.');
        Object v = obj.get(dot > 0 ? column.substring(0, dot) : column);
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            v = ref.getDataEntityType().getProperty("number") != null ? ref.get("number") : ref.getPkValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    /** the import service: imports the file of the server page's show parameter and fills the import log */
    public static void startImport(String pageId, String logId) {
        FormView view = Host.view(pageId);
        if (view == null) {
            throw new IllegalStateException("导入页面不存在：" + pageId);
        }
        run(view.getFormShowParameter().getCustomParams(), logId);
    }

    /**
     * imports the file (Url, a file-service path) into the entity (BillFormId) with the import type (Type), the key
     * fields (KeyFields, comma separated), the save operation (OperateKey) and the import plug-in (ImportPlugin); empty
     * cells clear the field when SetNULL is true; the import log logId ends with status 1
     */
    public static ImportLogger run(Map<String, Object> params, Object logId) {
        String entity = (String) params.get("BillFormId");
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> rows;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(params.get("Url")))) {
            rows = read(in);
        } catch (IOException | RuntimeException e) {
            logger.setTotal(1);
            logger.getLogs().add("读取引入文件失败：" + e.getMessage());
            logger.fail();
            finish(logId, logger);
            return logger;
        }
        logger.setTotal(rows.size());
        Object pluginClass = params.get("ImportPlugin");
        if (pluginClass != null && !pluginClass.toString().isEmpty()) {
            beforeSave(Plugins.create(pluginClass.toString()), rows, logger);
        }
        String type = params.get("Type") == null ? "overridenew" : params.get("Type").toString();
        List<String> keyFields = new ArrayList<>();
        for (String key : String.valueOf(params.get("KeyFields")).split(",")) {
            if (!key.trim().isEmpty() && !"null".equals(key.trim())) {
                keyFields.add(key.trim());
            }
        }
        String saveOp = params.get("OperateKey") == null ? "save" : params.get("OperateKey").toString();
        boolean setNull = "true".equals(String.valueOf(params.get("SetNULL")));
        for (ImportBillData row : rows) {
            String error;
            try {
                error = importRow(entity, row.getData(), type, keyFields, saveOp, setNull);
            } catch (RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            if (error != null) {
                logger.log(row.getStartIndex(), error).fail();
            }
        }
        finish(logId, logger);
        return logger;
    }

    private static List<ImportBillData> read(InputStream in) throws IOException {
        List<ImportBillData> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet(DATA_SHEET) != null ? book.getSheet(DATA_SHEET) : book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Row keyRow = sheet.getRow(KEY_ROW);
            for (int r = DATA_ROW; keyRow != null && r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject data = new JSONObject(new LinkedHashMap<String, Object>());
                for (Cell keyCell : keyRow) {
                    String key = formatter.formatCellValue(keyCell).trim();
                    Cell cell = row == null ? null : row.getCell(keyCell.getColumnIndex());
                    String value = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    if (!key.isEmpty() && !value.isEmpty()) {
                        data.put(key, value);
                    } else if (!key.isEmpty()) {
                        data.put(key, null);
                    }
                }
                if (data.values().stream().anyMatch(v -> v != null)) {
                    rows.add(new ImportBillData(data, r + 1));
                }
            }
        }
        return rows;
    }

    /** the import plug-in's beforeSave hook (protected, as the platform calls it from inside) */
    private static void beforeSave(BatchImportPlugin plugin, List<ImportBillData> rows, ImportLogger logger) {
        try {
            Method hook = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            hook.setAccessible(true);
            hook.invoke(plugin, rows, logger);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("引入插件执行失败：" + plugin.getClass().getName(), e.getCause() == null ? e : e.getCause());
        }
    }

    /** one row: the error message, or null when it is saved */
    private static String importRow(String entity, JSONObject data, String type, List<String> keyFields, String saveOp, boolean setNull) {
        DynamicObjectType entityType = Meta.entityType(entity);
        QFilter match = null;
        for (String key : keyFields) {
            String column = data.containsKey(key) ? key : key + ".number";
            Object value = data.get(column);
            if (value == null) {
                return "匹配字段“" + key + "”没有值";
            }
            QFilter one = new QFilter(column, "=", "id".equals(column) ? Long.parseLong(value.toString()) : value);
            match = match == null ? one : match.and(one);
        }
        DynamicObject existing = match == null ? null : BusinessDataServiceHelper.loadSingle(entity, "id", match.toArray());
        if (existing != null && "new".equals(type)) {
            return "数据已存在，引入方式为新增时不能引入";
        }
        if (existing == null && "override".equals(type)) {
            return "数据不存在，引入方式为覆盖时不能引入";
        }
        DynamicObject obj = existing != null ? BusinessDataServiceHelper.loadSingle(existing.getPkValue(), entity)
                : Orm.newObject(entityType);
        for (Map.Entry<String, Object> cell : data.entrySet()) {
            String column = cell.getKey();
            int dot = column.indexOf('.');
            IDataEntityProperty p = entityType.getProperty(dot > 0 ? column.substring(0, dot) : column);
            if (p == null || p instanceof EntryProp || p instanceof MulBasedataProp
                    || "id".equals(column) && (existing != null || !keyFields.contains("id"))) {
                continue;
            }
            Object value = cell.getValue();
            if (value == null) {
                if (setNull && !"id".equals(column)) {
                    obj.set(p, null);
                }
                continue;
            }
            if (p instanceof BasedataProp) {
                String refEntity = ((BasedataProp) p).getBaseEntityId();
                String refField = dot > 0 ? column.substring(dot + 1) : "number";
                DynamicObject ref = BusinessDataServiceHelper.loadSingle(refEntity, "id",
                        new QFilter(refField, "=", "id".equals(refField) ? Long.parseLong(value.toString()) : value).toArray());
                if (ref == null) {
                    return String.format("“%s”的值“%s”在%s中不存在", column, value, refEntity);
                }
                obj.set(p, ref.getPkValue());
            } else {
                obj.set(p, "checkbox".equals(((DynamicProperty) p).getFieldType()) && "是".equals(value) ? Boolean.TRUE : value);
            }
        }
        OperationResult result = OpRunner.run(entity, saveOp, new DynamicObject[]{obj}, OperateOption.create());
        if (result.isSuccess()) {
            return null;
        }
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return String.join("；", messages);
    }

    /** the import log: finished (status 1), with its totals and the logger as JSON under data.info */
    private static void finish(Object logId, ImportLogger logger) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.parseLong(logId.toString()), "bos_importlog");
        if (log == null) {
            return;
        }
        JSONObject info = new JSONObject();
        info.put(DATA_SHEET, JSON.toJSONString(logger));
        JSONObject data = new JSONObject();
        data.put("info", info);
        log.set("importstatus", "1");
        log.set("total", logger.getTotal());
        log.set("failed", logger.getFailed());
        log.set("data", data.toJSONString());
        Orm.save(new DynamicObject[]{log});
    }

    /** a new import log of an import about to start (status 0) */
    public static Object newLog(String name) {
        DynamicObject log = Orm.newObject(Meta.entityType("bos_importlog"));
        log.set("name", name);
        log.set("importstatus", "0");
        log.set("createtime", new Date());
        log.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber("bos_importlog", log, null));
        Orm.save(new DynamicObject[]{log});
        return log.getPkValue();
    }
}
