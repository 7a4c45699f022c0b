// Stand-in for the platform extension's export task that ricc dispatches for Excel sub-packets: writes the rows to an xlsx with POI and fills bos_exportlog.
package kd.bos.ext.imsc.ricc.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.ImportEngine;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

/**
 * Exports the parent list's ticked rows, or (isExportAll) every row that the serialized filter (filters) matches, in the
 * order of sortfield and sortway, to the sheet "sheet1" in the layout the import reads (ImportEngine; the id column only
 * when the public parameter importtrmplatehasid is on); uploads the file
 * and writes a bos_exportlog row (downloadurl, total; no file when there is no row), whose id goes to the task's data
 * as logid.
 */
public class RiccExportDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String entity = (String) params.get("entitynumber");
        MainEntityType type = Meta.entityType(entity);
        List<QFilter> filters = new ArrayList<>();
        if (Boolean.TRUE.equals(params.get("isExportAll"))) {
            String filter = (String) params.get("filters");
            if (filter != null && !filter.isEmpty()) {
                filters.add(QFilter.fromSerializedString(filter));
            }
        } else {
            IFormView parent = SessionManager.getCurrent().getViewNoPlugin((String) params.get("parentpageid"));
            Object[] ids = parent instanceof IListView ? ((IListView) parent).getSelectedRows().getPrimaryKeyValues() : new Object[0];
            filters.add(new QFilter("id", "in", Arrays.asList(ids)));
        }
        String sortField = (String) params.get("sortfield");
        String orderBy = sortField == null || sortField.isEmpty() ? null : sortField + " " + params.get("sortway");
        List<DynamicObject> rows = Orm.query(entity, filters.toArray(new QFilter[0]), orderBy, -1);

        DynamicObject log = Orm.newObject(Meta.entityType("bos_exportlog"));
        log.set("name", params.get("entityname"));
        log.set("entity", entity);
        log.set("createtime", new Date());
        log.set("total", rows.size());
        if (!rows.isEmpty()) {
            String path = "/" + requestContext.getAccountId() + "/export/" + entity + "_"
                    + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".xlsx";
            try {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                        new ByteArrayInputStream(write(type, rows))));
                log.set("downloadurl", "attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8.name()));
            } catch (IOException | RuntimeException e) {
                // 引出失败：日志记下原因，没有下载地址
                log.set("logs", e.getMessage());
            }
        }
        Orm.save(new DynamicObject[]{log});
        Map<String, Object> data = new HashMap<>(2);
        data.put("logid", log.getPkValue());
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(getTaskId(), 100, "引出完成", data);
    }

    private static byte[] write(MainEntityType type, List<DynamicObject> rows) {
        // 公共参数“引入模板包含id”（importtrmplatehasid）打开时引出id列
        List<String> columns = ImportEngine.columns(type,
                Boolean.TRUE.equals(SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid")));
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(ImportEngine.DATA_SHEET);
            sheet.createRow(0).createCell(0).setCellValue(type.getDisplayName().getLocaleValue() + "(" + type.getName() + ")");
            sheet.createRow(1).createCell(0).setCellValue("单据头(FBillHead)");
            Row keys = sheet.createRow(ImportEngine.KEY_ROW);
            Row titles = sheet.createRow(ImportEngine.TITLE_ROW);
            for (int c = 0; c < columns.size(); c++) {
                keys.createCell(c).setCellValue(columns.get(c));
                titles.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(ImportEngine.DATA_ROW + r);
                for (int c = 0; c < columns.size(); c++) {
                    String text = ImportEngine.text(rows.get(r), columns.get(c));
                    if (!text.isEmpty()) {
                        row.createCell(c).setCellValue(text);
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("引出文件生成失败", e);
        }
    }
}
