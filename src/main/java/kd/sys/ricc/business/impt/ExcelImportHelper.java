/*
 * Uploads Excel workbooks to the attachment file service and then runs the platform's Excel import
 * on them through a form page. The two parseXlsxFile overloads and parseXlsxZipFile return
 * fileName/url maps; the url overload and the zip variant first rewrite a workbook through
 * coverBillCreatorInfo when creator/modifier properties, condition-required fields or cover-user
 * fields apply. batchExecuteExcelImport builds one FormShowParameter and passes each map to
 * executeExcelImport. That method creates a bos_importlog row, opens the page and starts the
 * import service, then polls until the log's importstatus is "1" or progress stalls. It closes the
 * page and reads the totals back from the log's data JSON. The log id and page id tie these steps
 * together; they reach the page through the show parameter's custom params and the session.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachTransHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @description: Excel导入助手类
 * @package：kd.sys.ricc.business.impt
 */

public class ExcelImportHelper {

    private static final Log logger = LogFactory.getLog(ExcelImportHelper.class);
    /**
     * 文件名
     */
    private static final String FILE_NAME = "fileName";
    /**
     * 文件url
     */
    private static final String URL = "url";
    /**
     * 默认超时时间5分钟
     */
    private static final long DEFAULT_TIMEOUT_5MIN = 5 * 60 * 1000L;
    /**
     * 导入 模板 excel的文件内容行开始索引
     */
    private static final int EXCEL_DATA_START_ROW_INDEX = 4;

    /**
     * 方法说明：excel 解析<br>
     *
     * @param in       必填
     * @param formId   必填
     * @param fileName 必填
     * @return Map<String, String>
     */
    public static Map<String, String> parseXlsxFile(InputStream in, String formId, String fileName) {
        // Holds exactly two keys, fileName and url, so a capacity of 2 is enough.
        Map<String, String> fileInfo = new HashMap<>(2);

        // 保存到文件服务
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The app id is looked up through the BOS FormService for the target form and decides
            // where the upload lands in the file service.
            String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
            // This overload uploads the stream as-is; no creator or required-field rewriting
            // happens here.
            String path = FileUtils.upload2FileService(fileName, formId, appId, fileService, in);
            fileInfo.put(FILE_NAME, fileName);
            fileInfo.put(URL, path);
        } finally {
            // The finally block closes the caller's stream even when the upload throws. A failed
            // close is only logged, so a successful upload still returns its map.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("ExcelImportHelper.parseXlsxFile[" + fileName + "]关流失败", e);
                }
            }
        }
        return fileInfo;
    }

    /**
     * 方法说明：excel 解析<br>
     *
     * @param url                填导入的文件的URL
     * @param formId             必填 目标单据的标识(编码)，如：sdm_datapulling
     * @param fileName           必填
     * @param conditionMustFields
     * @param coverUserFields
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> parseXlsxFile(String url, String formId, String fileName,
                                                          List<String> conditionMustFields, List<String> coverUserFields) {
        List<Map<String, String>> fileInfos = new ArrayList<>();

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The creator/modifier property names to overwrite, derived from the system parameter and
        // the entity's metadata.
        ArrayList<String> coverProps = getNeedCoverProps(formId);
        // This mutates the caller's list: fields already handled as creator/modifier properties
        // are removed, so the sheet handler does not treat them twice.
        coverUserFields.removeAll(coverProps);
        String path;
        // With nothing to overwrite or check, the file is not downloaded or re-uploaded, and the
        // original url is returned unchanged.
        if (coverProps.isEmpty() && conditionMustFields.isEmpty() && coverUserFields.isEmpty()) {
            // 如果没有制单人信息 且 没有必填字段，则不处理，直接使用原url
            path = url;
        } else {
            // 处理制单人信息
            try(InputStream inputStream = fileService.getInputStream(url);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();){
                // Reads the stored workbook and writes the rewritten one into the in-memory
                // buffer, which is then uploaded as a new file.
                coverBillCreatorInfo(formId, coverProps, conditionMustFields, coverUserFields, inputStream, outputStream);
                // Unlike the other overload, this one takes the app id from the form metadata
                // cache instead of a dispatched service call.
                String appId = FormMetadataCache.getFormAppId(formId);
                //保存到文件服务
                path = FileUtils.upload2FileService(fileName, formId, appId, fileService,
                        new ByteArrayInputStream(outputStream.toByteArray()));
            } catch (Exception e) {
                // Any failure, including in download or upload, is logged and rethrown as
                // RiccBizException. Its message is the file-name tip followed by the exception
                // detail.
                logger.error(e);
                throw new RiccBizException(String.format(CommonConstant.getImportFileErrorTip(), fileName)
                        + CommonUtil.getExceptionDetailInfo(e), e);
            }

        }
        // The returned list always holds this single map, matching the list shape of the zip
        // variant.
        Map<String, String> fileInfo = new HashMap<>(2);
        fileInfo.put(FILE_NAME, fileName);
        fileInfo.put(URL, path);
        fileInfos.add(fileInfo);

        return fileInfos;
    }


    /**
     * 方法说明：zip压缩文件 解析<br>
     *
     * @param in                 必填
     * @param formId             必填 目标单据的标识(编码)，如：sdm_datapulling
     * @param conditionMustFields
     * @param coverUserFields
     * @param result             输出结果信息提示等
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> parseXlsxZipFile(
            InputStream in, String formId, List<String> conditionMustFields, List<String> coverUserFields, SdpOutputParams result) {
        // Receives one map per .xlsx entry, in archive order.
        List<Map<String, String>> fileInfos = new ArrayList<>();

        ArrayList<String> coverProps = getNeedCoverProps(formId);
        // The caller's list is mutated here as well, so the same removal applies to every workbook
        // in the archive.
        coverUserFields.removeAll(coverProps);

        // GBK is used to decode entry names that do not carry the zip UTF-8 flag.
        try (ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
            // Declared outside the loop so the finally block can close the buffer of the last
            // workbook handled.
            ByteArrayOutputStream outputStream = null;
            String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (null != nextEntry) {
                    String fileName = nextEntry.getName();
                    // Attachment sidecar JSON files and the bare attach/ directory entry are
                    // skipped without being read.
                    if (fileName.endsWith("_attach.json") || fileName.equals("attach/")) {
                        nextEntry = zipInputStream.getNextEntry();
                        continue;
                    }
                    // Other entries under attach/ are handed to the attachment helper, which reads
                    // the current entry from the zip stream and reports through result.
                    if (fileName.startsWith("attach/")) {//附件
                        AttachTransHelper.uploadAttachTemp(fileName, zipInputStream, result);
                    } else if (fileName.endsWith(".xlsx")) {//excel文件
                        // A fresh buffer is made for each workbook, so one file's bytes never leak
                        // into the next upload.
                        outputStream = new ByteArrayOutputStream();

                        // 有制单人事项
                        if (coverProps.isEmpty() && conditionMustFields.isEmpty() && coverUserFields.isEmpty()) {
                            //无制单人信息 且 没有必填字段
                            FileUtils.inputStreamToOutputStream(zipInputStream, outputStream);
                        } else {
                            // Reads only the current zip entry as the workbook input. The
                            // rewritten workbook goes into this entry's buffer.
                            coverBillCreatorInfo(formId, coverProps, conditionMustFields, coverUserFields, zipInputStream, outputStream);
                        }
                        //保存到文件服务
                        String path = FileUtils.upload2FileService(fileName, formId, appId, fileService, new ByteArrayInputStream(outputStream.toByteArray()));
                        // One fileName/url map is added for each uploaded workbook.
                        Map<String, String> fileInfo = new HashMap<>(2);
                        fileInfo.put(FILE_NAME, fileName);
                        fileInfo.put(URL, path);
                        fileInfos.add(fileInfo);
                    } else {
                        // Any entry that is neither an attachment nor .xlsx aborts the whole
                        // archive. Workbooks uploaded before it stay in the file service, but no
                        // list is returned.
                        String msgTpl = ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理", "ExcelImportHelper_14",
                                "sys-ricc-platform", new Object[]{});
                        String msg = String.format(msgTpl, fileName);
                        throw new RiccBizException(msg);
                    }
                    // Advances to the next entry; a null result ends the loop.
                    nextEntry = zipInputStream.getNextEntry();
                }
            } catch (Exception e) {
                // Every exception in the loop, including the unrecognized-file message above, is
                // rethrown under a generic prefix with the original as its cause.
                logger.error("parseXlsxZipFile 发生异常", e);
                throw new RiccBizException(
                        ResManager.loadKDString("压缩文件内容处理出现异常：", "ExcelImportHelper_0", "sys-ricc-platform", new Object[]{}), e);
            } finally {
                // The cleanup runs on success and failure alike; IOExceptions it raises fall
                // through to the outer catch.
                zipInputStream.closeEntry();
                if (null != outputStream) {
                    outputStream.close();
                }
                in.close();
            }
        } catch (IOException e) {
            // Reached by IOExceptions from the finally cleanup or from closing the zip stream.
            // Failures inside the entry loop are already wrapped above.
            logger.error("parseXlsxZipFile2 发生异常", e);
            throw new RiccBizException(ResManager.loadKDString("压缩文件处理出现异常：", "ExcelImportHelper_1", "sys-ricc-platform",
                    new Object[]{}), e);
        }
        return fileInfos;
    }

    /**
     * excel导入，返回导入结果信息
     *
     * @param fileUrl  文件服务地址
     * @param fileName 文件名
     * @param showParameter 导入模板参数
     * @return 导入结果信息
     */
    public static ExcelImportResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter) {
        // The result is named after the file. It stays a success unless setError is called on it.
        ExcelImportResult result = new ExcelImportResult(fileName);

        // Target form, service app and display name are all read from the custom params of the
        // prepared show parameter.
        String formId = (String) showParameter.getCustomParam("BillFormId");
        String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
        String entityDisplayName = (String) showParameter.getCustomParam("ListName");
        // 创建导入日志
        Object logId = createImportlog(entityDisplayName);
        // Url and logId are how the opened import page finds the file and the log to update. They
        // are overwritten on every call, so one parameter can be reused across files.
        showParameter.setCustomParam("Url", CommonUtil.checkUrl(fileUrl));
        showParameter.setCustomParam("logId", logId);
        // 打开页面
        String pageId = openFormView(formId, showParameter);
        // 开启导入任务，等待并获取结果
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        // A null view means the page is not in the current session; the message tells the user to
        // check permissions or switch users.
        if (view == null) {
            return result.setError(ResManager.loadKDString("导入失败，可能是用户没有对应页面的权限，请尝试更换登录用户", "ExcelImportHelper_2",
                    "sys-ricc-platform", new Object[]{}));
        }

        try {
            // The service call takes the page id and the log id as a string. Completion is
            // detected afterwards by polling the log, not by the call's return.
            DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport",
                    new Object[]{pageId, logId.toString()});
        } catch (Exception e) {
            logger.error("调用导入微服务发生异常", e);
            return result.setError(ResManager.loadKDString("导入出现未知异常。",
                    "ExcelImportHelper_3", "sys-ricc-platform", new Object[]{})).append(CommonUtil.getExceptionDetailInfo(e));
        }
        // Sets an error on the result on stall or repeated interruption, and always closes the
        // page.
        wait2ImportEnd(logId, formId, pageId, result);
        // The log is parsed only when waiting ended normally, so a timeout error is not
        // overwritten by partial log data.
        if (!result.isSuccess()) {
            //异步异常或超时处理
            return result;
        }
        parseExcelImportResult(logId, result);

        return result;
    }

    /**
     * Polls until the import log is complete. The sleep starts at 500 ms and is adjusted each
     * round by ScheduleUtil with 5000 as the second argument. The 5-minute limit measures time
     * without progress, not total time: progress 10 at t=0 and still 10 at t=301 s throws, but any
     * rise resets start.
     */
    private static void wait2ImportEnd(Object logId, String formId, String pageId, ExcelImportResult result) {
        logger.info(logId + " start waiting " + System.currentTimeMillis());
        // wait for completed
        int sleepSecond = 500;
        // 上一次的进度
        int progress = 0;
        long start = System.currentTimeMillis();
        // The post-increment compares the old value, so interrupts 1 to 4 are tolerated and the
        // fifth (old value 4 > 3) aborts the wait.
        byte interruptedCount = 0;
        try {
            while (true) {
                if (isComplete(logId)) {
                    // 所有完成退出等待
                    break;
                }
                // 获取进度
                Integer lastProgress = getLatestProgress(pageId);
                // getLatestProgress returns 0 when nothing is cached, so a page reporting no
                // progress never resets the stall timer.
                if (lastProgress > progress) {
                    // 有进度，且有增长
                    progress = lastProgress;
                    start = System.currentTimeMillis();
                } else {
                    // 没进度 或 长时间没有变化
                    if (System.currentTimeMillis() - start > DEFAULT_TIMEOUT_5MIN) {
                        // 超过超时5分钟
                        throw new RiccBizException("\n" + ResManager.loadKDString("数据导入的进度已经长时间未发生变化，请联系管理员确认导入任务是否已经异常终止，或稍后去单据的列表界面查看导入结果",
                                "ExcelImportHelper_4", "sys-ricc-platform", new Object[]{}));
                    }
                }
                try {
                    Thread.sleep(sleepSecond);
                } catch (InterruptedException e) {
                    if (interruptedCount++ > 3) {
                        logger.info(logId + " InterruptedException ", e);
                        throw new RiccBizException("\n" + ResManager.loadKDString("任务执行已被多次中断。",
                                "ExcelImportHelper_5", "sys-ricc-platform", new Object[]{}), e);
                    }
                }
                sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
            }
        } catch (RiccBizException e) {
            logger.error("等待导入任务结束时发生异常", e);
            result.setError(ResManager.loadKDString("等待导入任务结束时发生异常，",
                    "ExcelImportHelper_6", "sys-ricc-platform", new Object[]{}))
                    .append(e.getMessage())
                    .append(ResManager.loadKDString("导入日志id：",
                            "ExcelImportHelper_7", "sys-ricc-platform", new Object[]{}))
                    .append(logId.toString());
        } finally {
            closeFormView(formId, pageId);
        }
        logger.info(logId + " end waiting " + System.currentTimeMillis());
    }

    /**
     * 从当前page中获取最近一次的进度，暂时直接从page中拿，不查表
     *
     * @param pageId
     * @return
     */
    private static Integer getLatestProgress(String pageId) {
        // Stays 0 when the page cache, the cached logger JSON or a numeric progress value is
        // missing.
        Integer lastProgress = 0;

        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        if (pageCache != null) {
            // The page cache holds the import logger serialized as JSON; only its progress field
            // is read.
            String importLog = pageCache.get("Cached_Import_Logger");
            if (StringUtils.isNotBlank(importLog)) {
                JSONObject map = JSON.parseObject(importLog);
                Object obj = map.get("progress");
                if (obj != null && !"".equals(obj)) {
                    try {
                        // Whitespace is trimmed, so " 42 " gives 42. A non-integer such as "42.5"
                        // is logged and leaves the result at 0.
                        lastProgress = Integer.parseInt(String.valueOf(obj).trim());
                    } catch (NumberFormatException e) {
                        logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int：" + obj, e);
                    }
                }
            }
        }
        return lastProgress;
    }

    /**
     * 解析导入结果
     *
     * @param importLogId
     * @param result
     */
    private static void parseExcelImportResult(Object importLogId, ExcelImportResult result) {
        // Reads the same log row that isComplete polls, including the data JSON written by the
        // import.
        DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "id, importstatus, data, total, failed",
                new QFilter("id", "=", importLogId).toArray());
        if (log != null) {
            String data = log.getString("data");
            if (!StringUtils.isEmpty(data)) {
                // 获取值
                JSONObject info = JSON.parseObject(data).getJSONObject("info");
                // The flag is shared across all info entries: once one entry has failures or no
                // rows, every later setSuccess call passes false. Each pass also calls setTotal
                // and setFailed with that entry's own counts and appends its text.
                boolean success = true;
                for (Object value : info.values()) {
                    ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(), ImportLogger.class);
                    // Zero rows counts as a failure too, e.g. total 0 and failed 0 gives success
                    // false.
                    if (importLogger.getFailed() > 0) {
                        success = false;
                    } else if (importLogger.getTotal() <= 0) {
                        success = false;
                    }
                    result.setTotal(importLogger.getTotal());
                    result.setFailed(importLogger.getFailed());
                    result.setSuccess(success);
                    result.append(importLogger.toString());
                }
            } else {
                // Data text is empty: the error carries the log id so the user can check the list
                // page.
                result.setError("\n" + ResManager.loadKDString("导入日志中数据为空，无法解析，请到单据列表界面查看导入结果进行确认，导入日志id：",
                        "ExcelImportHelper_8", "sys-ricc-platform", new Object[]{}))
                        .append(importLogId.toString());
            }
        } else {
            // No log row was found for the id; the error again carries the id.
            result.setError("\n" + ResManager.loadKDString("导入日志未成功查询到，请到单据列表界面查看导入结果进行确认，导入日志id：",
                    "ExcelImportHelper_9", "sys-ricc-platform", new Object[]{}))
                    .append(importLogId.toString());
        }
    }


    /**
     * 批量excel导入，返回导入结果信息
     *
     * @param fileInfos      文件服务地址、文件名 列表信息
     * @param formId         目标单据标识
     * @param pageEnterParam 页面打开参数
     * @param pageType       页面类型 - 同步或者传输
     * @param excelParams    导入模板参数
     * @return 导入结果信息
     */
    public static ExcelImportResult batchExecuteExcelImport(List<Map<String, String>> fileInfos,
                                                            String formId, String pageEnterParam, String pageType,
                                                            Map<String, String> excelParams) {
        // The summary is used only when there is more than one file.
        ExcelImportResult sumResult = new ExcelImportResult(ResManager.loadKDString("批量导入结果", "ExcelImportHelper_10",
                "sys-ricc-platform", new Object[]{}));

        // Null and empty lists are both rejected before any page is built.
        if (fileInfos == null || fileInfos.isEmpty()) {
            return sumResult.setError(ResManager.loadKDString("导入的内容为空", "ExcelImportHelper_11",
                    "sys-ricc-platform", new Object[]{}));
        }

        // A single show parameter is built and shared by all files; executeExcelImport resets its
        // Url and logId for each one.
        FormShowParameter showParameter = ImportParamAdapter.createFormShowParameter4Import(formId, pageType);
        ImportParamAdapter.setExcelParams(formId, showParameter, excelParams);
        // 对特定单据进行处理
        ImportParamAdapter.specialFormParameters(pageEnterParam, showParameter);

        // With a single file, that file's result is returned directly, not the summary.
        if (fileInfos.size() == 1) {
            // 单文件 直接导入
            ExcelImportResult result = executeExcelImport(fileInfos.get(0).get(URL), fileInfos.get(0).get(FILE_NAME),
                    showParameter);
            return result;
        } else {
            // 多文件 批量导入
            for (int i = 1; i <= fileInfos.size(); i++) {
                // The loop index is 1-based so it can serve directly as the batch number in the
                // report text.
                Map<String, String> fileInfo = fileInfos.get(i - 1);
                long start = System.currentTimeMillis();
                ExcelImportResult subResult = executeExcelImport(fileInfo.get(URL), fileInfo.get(FILE_NAME), showParameter);
                // Appends the batch number, elapsed time and that file's report, e.g. batch 2 with
                // its own report text.
                sumResult.append(String.format(ResManager.loadKDString("\n第%1$d批    导入耗时%2$s \n%3$s", "ExcelImportHelper_12",
                        "sys-ricc-platform", new Object[]{}), i,
                        TimeCostUtil.getUsedTime(start, System.currentTimeMillis()), subResult.getReport()));
                // Files run one after another, and a failing file does not stop later ones. Any
                // failure marks the summary unsuccessful, and total and failed are summed across
                // files.
                if (!subResult.isSuccess()) {
                    sumResult.setSuccess(false);
                }
                sumResult.setTotal(sumResult.getTotal() + subResult.getTotal());
                sumResult.setFailed(sumResult.getFailed() + subResult.getFailed());
            }
        }
        return sumResult;
    }

    /**
     * Saves a new bos_importlog row with importstatus "0". isComplete later waits for the import
     * to set it to "1". The bill number comes from the code rule service before the save, and the
     * saved row's primary key is returned as the log id.
     */
    public static Object createImportlog(String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", TimeServiceHelper.now());

        ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_importlog", dyn, null);
        dyn.set("billno", billno);
        dyn = (DynamicObject) SaveServiceHelper.save((IDataEntityType) objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

    /**
     * True only once a log row with this id has importstatus "1".
     */
    private static boolean isComplete(Object logId) {
        return QueryServiceHelper.exists("bos_importlog", new QFilter("id", "=", logId).and("importstatus", "=", "1").toArray());
    }

    /**
     * Registers the page config, then dispatches a loadData action to the form's app so the page
     * exists server-side. The page id is the one already held by the parameter.
     */
    private static String openFormView(String formId, FormShowParameter parameter) {
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{parameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
        return parameter.getPageId();
    }

    /**
     * Sends the page a close-button click on its toolbar (tblclose) through the same batch-action
     * service.
     */
    private static void closeFormView(String formId, String pageId) {
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{pageId, "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]"});
    }

    /**
     * 解析Excel，根据配置，更新制单人相关信息，
     *
     * @param entityNumber
     * @param coverProps
     * @param in
     * @param out
     */
    private static void coverBillCreatorInfo(String entityNumber, ArrayList<String> coverProps, List<String> conditionMustFields,
                                             List<String> coverUserFields, InputStream in, OutputStream out) {
        // SXSSF keeps a window of 3000 rows in memory and flushes older rows to temporary files.
        // dispose() after writing removes those files.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(3000)) {
            // Both callers only get here when at least one list is non-empty. With all three
            // empty, the reader is skipped and the workbook is written without reading the input.
            if (!coverProps.isEmpty() || !conditionMustFields.isEmpty() || !coverUserFields.isEmpty()) {
                ExcelReader excelReader = new ExcelReader();
                // The sheet handler gets the output workbook, the three field lists and the entity
                // number, and ExcelReader passes the input through it.
                excelReader.read(in, new BillCoverSheetHandler(workbook, coverProps, conditionMustFields, coverUserFields, entityNumber));
            }
            workbook.write(out);
            workbook.dispose();
        } catch (Exception e) {
            // Any failure while reading, rewriting or writing surfaces as a single
            // RiccBizException.
            String msg = ResManager.loadKDString("处理excel文件的制单人信息或条件必录字段时发生异常：", "ExcelImportHelper_13",
                    "sys-ricc-platform", new Object[]{});
            throw new RiccBizException(msg, e);
        }
    }

    /**
     * Collects the importable creator/modifier property names of the entity according to the
     * system parameter.
     */
    private static ArrayList<String> getNeedCoverProps(String entityNumber) {
        ArrayList<String> coverProps = new ArrayList<>();
        String coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        loadNeedCoverProps(coverConfig, coverProps, props, false);
        return coverProps;
    }

    /**
     * Recurses into entry properties so their fields are collected too. Properties that are not
     * fields are ignored.
     */
    private static void loadNeedCoverProps(String coverConfig, ArrayList<String> coverProps, DataEntityPropertyCollection props,
                                           boolean isEntryProp) {
        for (IDataEntityProperty prop : props) {
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
                loadNeedCoverProps(coverConfig, coverProps, entryProperties, true);
            } else if (prop instanceof IFieldHandle) {
                boolean isImportable = ((IFieldHandle) prop).isImportable();
                if (isImportable) {
                    String propName = prop.getName();
                    // Creator and create-date fields are covered only when the parameter is "all".
                    if (prop instanceof CreaterProp || prop instanceof CreateDateProp) {
                        if ("all".equals(coverConfig)) {
                            coverProps.add(propName);
                        }
                    } else if (prop instanceof ModifierProp || prop instanceof ModifyDateProp) {
                        // Modifier and modify-date fields are added whenever they are importable,
                        // whatever the parameter says.
                        coverProps.add(propName);
                    }
                }
            }
        }
    }

    /**
     * 获取 导入操作
     *
     * @param entityNumber 单据编码
     * @return 导入操作
     */
    public static Map<String, Object> getImportOpInfo(String entityNumber) {
        // Returns the first operation whose type is "importdata", or null when the entity has
        // none.
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        Map<String, Object> importOp = null;
        for (Map<String, Object> op : ops) {
            String opType = (String) op.get("type");
            if ("importdata".equals(opType)) {
                importOp = op;
                break;
            }
        }
        return importOp;
    }
}
