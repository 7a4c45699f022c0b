/*
 * Exports and imports a configuration entity's records as Excel files inside a transfer packet. On
 * export it runs the platform export as a scheduled job and waits for it to finish. It then reads
 * the export log for a download URL and row total and downloads the file into the packet's local
 * directory. When the guide asks for it, the Excel file is bundled with attachment JSON files and
 * an attach folder into a zip. On import it checks that the form has an import operation and that
 * the user has permission, parses a .zip or .xlsx file, runs a batch Excel import, then replays
 * the zip's "_attach.json" entries as attachments.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachTransHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.impt.ExcelExportHelper;
import kd.sys.ricc.business.impt.ExcelImportHelper;
import kd.sys.ricc.business.impt.ExcelImportResult;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 描述：Excel数据包Impl，实现ISubDataPacket
 */

public class ExcelDataPacketImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(ExcelDataPacketImpl.class);
    /**
     * File extensions chosen by getFileNameFormUrl; ZIP is also used on export to tell whether the
     * downloaded file is already a zip, and on import to route parsing and attachment import.
     */
    private static final String XLSX = ".xlsx";
    private static final String ZIP = ".zip";
    /**
     * Used only to test whether a file name taken from a URL already carries an extension.
     */
    private static final String SIGN = ".";

    /**
     * Keys of the option map handed to ExcelImportHelper.batchExecuteExcelImport; the first and
     * third are filled only for configuration packets.
     */
    private static final String DATA_IMPORT_TYPE = "dataimporttype";
    private static final String KEY_FIELDS = "keyfields";
    private static final String IS_OVERRIDE_ENTRY = "isoverrideentry";

    /**
     * Tenant property "split.file.rowsize", defaulting to 1000000, read when the instance is
     * built, so construction needs a current RequestContext; a row total at or above it makes an
     * extension-less export file name end in .zip instead of .xlsx.
     */
    public int maxFileRowSize = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "split.file.rowsize",
            1000000);

    /**
     * Returns a failure result with a message for each early stop (deleted template, no data,
     * export error, download error, no export log); attachment bundling errors are appended but
     * still end in success.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams inParams) {
        SdpOutputParams result = new SdpOutputParams();
        ListSelectedRowCollection listSelectedRows = inParams.getSelectRows();
        AddPacketProgress addPacketProgress = inParams.getAddPacketProgress();
        Map<String, Object> customParams = inParams.getParam();
        String entityName = (String) customParams.get("entityname");
        String entityNumber = (String) customParams.get("entitynumber");
        String pageId = (String) customParams.get("pageId");
        String importTemplateId = (String) customParams.get("importtemplateid");
        long longImportTemplateId = 0L;
        // An empty template id leaves 0 for prepareExportParams; a non-empty one must parse as a
        // long and exist in bos_importtemplate, otherwise the export stops before any job is
        // dispatched.
        if (!StringUtils.isEmpty(importTemplateId)) {
            longImportTemplateId = Long.parseLong(importTemplateId);
            boolean importTemplateExists = QueryServiceHelper.exists("bos_importtemplate", longImportTemplateId);
            if (!importTemplateExists) {
                return result.setSuccess(false).append(ResManager.loadKDString("导入导出模板已被删除或尚未配置，请进入基础配置中心重新配置模板", "ExcelDataPacketImpl_0", "sys-ricc-platform", new Object[0]));
            }
        }
        Map<String, Object> exportParams = ExcelExportHelper.prepareExportParams(entityName, entityNumber, pageId, longImportTemplateId);
        // The page's view without plugins is only used as the parent view when the export job form
        // is built.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String sortField = (String) customParams.getOrDefault("sortfield", "");
        String sortWay = (String) customParams.getOrDefault("sortway", "");
        exportParams.put("sortfield", sortField);
        exportParams.put("sortway", sortWay);
        // With no rows selected, the platform export is told to export everything that matches the
        // filters.
        exportParams.put("isExportAll", listSelectedRows.isEmpty());
        //导出对应制作配置的关键字段信息
        DynamicObject guideInfo = (DynamicObject) customParams.get("guideId");
        String entityId = guideInfo.getString("entityid");
        String keyFieldItem = guideInfo.getString("keyfields");
        String keyFields = ConfigItemHelper.disPoseKeyField(entityId, keyFieldItem, entityName);
        // Key fields are stored comma-wrapped, so trimming and dropping the first comma splits
        // cleanly, e.g. ",number,name" gives {number, name}; the set drives which columns appear
        // in the preview data.
        Set<String> keyFieldSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
        String filters = DataPacketHelper.getFilters(customParams);
        exportParams.put("filters", filters);
        // Preview rows come from the selected primary keys or, when none are selected, from the
        // filters; they are both returned in the param map and listed in the selected info.
        List<Map<String, Object>> previewData = DataPacketHelper.getCustomParam(entityNumber,listSelectedRows.getPrimaryKeyValues(),filters, keyFieldSet);
        Map<String, Object> param = new HashMap<>(2);
        param.put("previewData", previewData);
        param.put("keyFields", keyFieldSet);
        Object[] ids = listSelectedRows.getPrimaryKeyValues();

        // When nothing was selected, the ids are taken from the preview rows, so attachments are
        // gathered for the same records that the preview lists.
        if(ids.length == 0){
            ids = previewData.stream().map(data -> data.get("id")).toArray();
        }
        List<Object> pkIdList = Arrays.stream(ids).collect(Collectors.toList());
        boolean isTransferAttach = guideInfo.getBoolean("istransferattach");
        result.setParam(param);
        DynamicObject exportLogObj = null;
        // Blocks until the scheduled export job ends; a null export log skips the whole block
        // below and falls through to the final failure.
        exportLogObj = excuteTaskByJob("kd.bos.ext.imsc.ricc.task.RiccExportDataTask", addPacketProgress, exportParams, pageId,parentView);
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager.loadKDString("数据导出已完成，Excel数据处理中...", "ExcelDataPacketImpl_1", "sys-ricc-platform", new Object[0]));
        if(exportLogObj != null){
            String downloadurl = exportLogObj.getString("downloadurl");
            int total = exportLogObj.getInt("total");
            String logs = exportLogObj.getString("logs");
            logger.info(String.format("标准导入导出获得到的下载链接：%s, 总数：%s, 日志：%s", downloadurl, total, logs));
            // An empty download URL with a total of 0 means nothing matched; any other total means
            // the export failed, and the log text is appended to the message.
            if (StringUtils.isEmpty(downloadurl)) {
                if(total == 0){
                    return result.setSuccess(false).append(ResManager.loadKDString("暂无数据可以导出。", "ExcelDataPacketImpl_2", "sys-ricc-platform", new Object[0]));
                }else {
                    return result.setSuccess(false).append(ResManager.loadKDString("数据导出发生异常: ", "ExcelDataPacketImpl_3", "sys-ricc-platform", new Object[0])).append(logs).append("sys-ricc-platform");
                }
            }
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The URL is normalised before the file name is derived from it and before it is
            // passed to the file service.
            downloadurl = CommonUtil.checkUrl(downloadurl);
            // For an extension-less URL name "abc", a total of 1200000 with the default limit
            // gives "abc.zip", while a total of 500 gives "abc.xlsx".
            String fileName = getFileNameFormUrl(downloadurl, total);
            String outpath = inParams.getLocalPath() + File.separator + fileName;
            // The file is written into the packet's local directory; any download failure ends the
            // export at once with the exception attached.
            try (OutputStream out = new FileOutputStream(outpath)) {
                fileService.download(downloadurl, out, "ricc-agent");
            } catch (Exception e) {
                logger.error("excel下载到本地出错。", e);
                return result.setSuccess(false)
                        .append(ResManager.loadKDString("excel下载到本地出错。", "ExcelDataPacketImpl_4", "sys-ricc-platform", new Object[0]), e);
            }
            // Attachments are collected only when the guide sets istransferattach and lists at
            // least one attachment field, parsed in the same comma-wrapped form as the key fields.
            if (isTransferAttach) {
                List<String> attachKeys = new ArrayList<>(1);
                String attachFieldStr = guideInfo.getString("attachmentfield");
                if (!StringUtils.isEmpty(attachFieldStr)) {
                    attachKeys = new ArrayList<>(Arrays.asList(attachFieldStr.trim().replaceFirst(",", "").split(",")));
                }
                if (!attachKeys.isEmpty()) {
                    List<String> attachFilePaths = getAttachFilePaths(entityNumber, pkIdList, attachKeys, inParams.getLocalPath(), result);
                    try {
                        // An existing zip gets each attachment JSON file and the attach directory
                        // added under fileName; otherwise the whole local directory is zipped and
                        // outpath is replaced by the new zip's path.
                        if (outpath.contains(ZIP)) {
                            ZipFile zipFile = new ZipFile(outpath);
                            for (String attachFilePath : attachFilePaths) {
                                File newFile = new File(attachFilePath);
                                ZipParameters zipParameters = new ZipParameters();
                                FileUtils.addFileToZipFile(newFile, zipFile, fileName, true, zipParameters);
                            }
                        } else {
                            outpath = FileUtils.dirToZip(inParams.getLocalPath(), fileName);
                        }
                    } catch (Exception e) {
                        String errMsg = String.format(ResManager.loadKDString("传输包整体打包压缩为zip失败：%s", "ExcelDataPacketImpl_14", "sys-ricc-platform", new Object[0]), e.getMessage());
                        result.append(errMsg, e);
                    }
                }
            }
            result.setExportFilePath(outpath);
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager.loadKDString("Excel数据处理完成，写入勾选数据中...", "ExcelDataPacketImpl_6", "sys-ricc-platform", new Object[0]));
            result.setSelectedInfo(getSelectedInfo(previewData, entityName).toString());
            return result.setSuccess(true);
        }
        return result.setSuccess(false).append(ResManager.loadKDString("数据导出发生异常，未获取到导出的结果", "ExcelDataPacketImpl_5", "sys-ricc-platform", new Object[0]));
    }

    /**
     * Loads the records in batches of 1000 ids, for example 2500 ids make three batches, and
     * writes each batch's attachment content map to its own timestamp-named "_attach.json" file in
     * localPath. Batches with no attachment content are skipped. The attach directory is always
     * appended last, so the list is never empty. A write failure is appended to result, but its
     * path stays in the list.
     */
    private List<String> getAttachFilePaths(String entityNumber, List<Object> pkIdList, List<String> attachKeys, String localPath, SdpOutputParams result) {
        List<String> attApKeys = AttachTransHelper.getAttApKeys(attachKeys);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<List<Object>> spitBatchList = BatchSplitUtil.splitBatch(pkIdList, 1000);
        List<String> attachFilePaths = new ArrayList<>(spitBatchList.size());
        String localAttachPath = localPath + File.separator + "attach";
        // The directory must exist before the batches run, because AttachTransHelper receives it
        // as the place to store attachment content.
        FileUtils.checkAndCreateDir(localAttachPath);
        for (List<Object> splitList : spitBatchList) {
            DynamicObject[] splitDym = getSplitDym(splitList, entityType);
            Map<String, Object> attachContentMap = AttachTransHelper.getAllAttContentMap(splitDym, attachKeys, attApKeys, entityNumber, localAttachPath);
            if (attachContentMap.isEmpty()) {
                continue;
            }
            long currentTimeMillis = System.currentTimeMillis();
            String attachFileName = currentTimeMillis + "_attach.json";
            String attachFilePath = localPath + File.separator + attachFileName;
            attachFilePaths.add(attachFilePath);

            try {
                FileUtils.writeMap2File(attachFilePath, attachContentMap);
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("附件数据动态序列化方式写入文件出错，文件名%s", "ExcelDataPacketImpl_13", "sys-ricc-platform", new Object[0]), attachFileName);
                result.append(errMsg, e);
            }
        }
        attachFilePaths.add(localAttachPath);
        return attachFilePaths;
    }

    /**
     * Loads full data objects, not just query rows, so that AttachTransHelper can read the
     * attachment fields of each record.
     */
    private DynamicObject[] getSplitDym(List<Object> splitList, MainEntityType entityType) {
        return BusinessDataServiceHelper.load(splitList.toArray(), entityType);
    }

    /**
     * 从文件URL中获取文件名称
     * 如果URL中携带了文件名称，则直接取，如果没有，则根据总数判断用什么格式输出
     * @param downloadurl
     * @param total
     * @return
     */
    private String getFileNameFormUrl (String downloadurl, int total) {
        // An extension already in the URL's file name is kept as is; only a name without a dot
        // gets .zip or .xlsx chosen by the row total.
        String fileName = FileUtils.getFileNameFromPath(downloadurl);
        if(!fileName.contains(SIGN)) {
            if(total>=maxFileRowSize) {
                fileName = fileName + ZIP;
            }else {
                fileName = fileName + XLSX;
            }
        }
        return fileName;
    }

    /**
     * Builds a tab-separated list with one line per preview row: the 1-based index, then number
     * and name, or the id when both are empty. The header is inserted at the front after the loop,
     * because one row lacking both number and name switches the whole header to the serial/id
     * form. Example: rows {number A01, name X} and {id 5} give "1\t\tA01\t\tX" and "2\t\t5\t\t"
     * under the id header.
     */
    private StringBuilder getSelectedInfo(List<Map<String, Object>> preViewData, String entityName) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean emptyName = false;
        for (int i = 0; i < preViewData.size(); i++) {
            Map<String, Object> oneData = preViewData.get(i);
            if (StringUtils.isEmpty((String) oneData.get("number")) && StringUtils.isEmpty((String) oneData.get("name"))) {
                stringBuilder.append(String.format("%s\t\t%s\t\t%n", (i + 1), oneData.get("id")));
                emptyName = true;
            } else {
                stringBuilder.append(String.format("%s\t\t%s\t\t%s%n", (i + 1), oneData.get("number"), oneData.get("name")));
            }
        }
        stringBuilder.insert(0, emptyName ? String.format("%1$s\t\t%2$sid%n", CommonConstant.getSerialNumTitle(), entityName) : String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        return stringBuilder;
    }

    /**
     * 利用调度方式调用平台的导出
     *
     * @param taskName          调度任务类名
     * @param addPacketProgress addPacketProgress
     * @param params            导出业务的选项集合
     * @param pageId            当前页面的id
     * @param parentView        当前页面的view
     */
    private DynamicObject excuteTaskByJob(String taskName, AddPacketProgress addPacketProgress, Map<String, Object> params, String pageId, IFormView parentView) {
        logger.info("调度方式调用平台导入导出开始：");
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包-导出操作", "ExcelDataPacketImpl_9", "sys-ricc-platform", new Object[0]),
                taskName, "kd.bos.form.plugin.expt.ExportTaskClick", parentView, params);
        jobFormInfo.setParentPageId(pageId);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        logger.info("调度方式调用平台导入导出，调度id：" + taskId);
        new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // Progress of 10 or more is lowered by one before it is relayed, so a finished
                // task shows 99 rather than 100, while a value such as 5 passes unchanged.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,
                        taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 1 : taskInfo.getProgress(),
                        taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
        Object logId = data.get("logid");
        logger.info("调度方式调用平台导入导出，调度日志id：" + logId);
        return BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
    }

    /**
     * Runs the import and then the attachment import; failures along the way are appended to
     * result. The returned param map is replaced with success and failure counts taken from the
     * Excel import result.
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams result = new SdpOutputParams();
        Map<String, Object> paramMap = sdpInputParams.getParam();
        String fileUrl = (String) paramMap.get("fileUrl");
        String fileName = (String) paramMap.get("fileName");
        String appId = (String) paramMap.get("appId");
        String formId = (String) paramMap.get("billFormId");
        String pageType = (String) paramMap.get("pageType");
        String packetType = (String) paramMap.get("packetType");
        //获取必须修改的字段
        DynamicObject guideInfo = (DynamicObject) paramMap.get("guideInfo");
        String pageEnterParam = guideInfo.getString("pageenterparam");
        String entityName = guideInfo.getString("name");
        String conditionMustStr = guideInfo.getString("conditionmustfield");
        List<String> conditionMustFields = new ArrayList<>(1);
        // Same comma-wrapped format as on export, e.g. ",code,name" gives [code, name]; these
        // fields are passed to the file parsers.
        if (StringUtils.isNotEmpty(conditionMustStr)) {
            conditionMustFields = Arrays.asList(conditionMustStr.trim().replaceFirst(",", "").split(","));
        }
        String coverInfoStr = guideInfo.getString("coverinfo");
        List<String> coverUserFields = new ArrayList<>(1);
        String coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        // Creator and modifier fields are overridden only when the guide lists them and the system
        // parameter for bill create info is "all".
        if(StringUtils.isNotEmpty(coverInfoStr) && "all".equals(coverConfig)){
            coverUserFields = new ArrayList<>(Arrays.asList(coverInfoStr.trim().replaceFirst(",", "").split(",")));
        }
        //excel导入时候使用，标准导出导入
        Map<String, String> ExcelParams = new HashMap<>(3);
        // Configuration packets use the guide's import type, key fields and entry-override flag;
        // any other packet type matches rows by id alone, written in the same comma-wrapped form.
        if(DataPacketTypeEnum.CONFIG.getVal().equals(packetType)){
            String dataImportType = guideInfo.getString("dataimporttype");
            String keyFields = guideInfo.getString("keyfields");
            boolean isOverrideEntry = guideInfo.getBoolean("isoverrideentry");
            ExcelParams.put(DATA_IMPORT_TYPE,dataImportType);
            ExcelParams.put(KEY_FIELDS,keyFields);
            ExcelParams.put(IS_OVERRIDE_ENTRY,String.valueOf(isOverrideEntry));
        }else{
            ExcelParams.put(KEY_FIELDS,",id,");
        }

        Map<String, Object> importOpInfo = ExcelImportHelper.getImportOpInfo(formId);
        // Without an import operation on the form, nothing is parsed or imported, and the message
        // names the entity from the guide.
        if (importOpInfo == null || importOpInfo.isEmpty()) {
            result.setSuccess(false);
            String errorTips = ResManager.loadKDString("导入失败，配置项“%1$s”没有导入操作，请联系开发人员调整。也可将配置项传输方式修改为JSON导入导出后再重新添加传输包传输同步", "ExcelDataPacketImpl_12", "sys-ricc-platform", new Object[0]);
            result.append(String.format(errorTips, entityName));
            return result;
        }
        String permission = (String) importOpInfo.get("permission");
        // The page permission is checked only when the import operation declares one.
        if (StringUtils.isNotEmpty(permission) && !PermissionUtil.checkPagePermission(formId, permission)) {
            return result.setSuccess(false).append(ResManager.loadKDString("导入失败，可能是用户没有对应页面的导入权限，请尝试更换登录用户或分配【导入数据】的权限之后再试试", "ExcelDataPacketImpl_10", "sys-ricc-platform", new Object[0]));
        }
        List<Map<String, String>> fileInfos = new ArrayList<>();
        // A .zip is streamed from the file service and parsed; an .xlsx is parsed from its URL.
        // Any other name is marked as failed, but the batch import below still runs with no file
        // infos.
        if (fileName.endsWith(ZIP)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                fileInfos = ExcelImportHelper.parseXlsxZipFile(new BufferedInputStream(inputStream), formId, conditionMustFields, coverUserFields, result);
            } catch (Exception e) {
                logger.error(e);
                result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
            }
        } else if (fileName.endsWith(XLSX)) {
            fileInfos = ExcelImportHelper.parseXlsxFile(fileUrl, formId, fileName, conditionMustFields, coverUserFields);
        } else {
            String msgTpl = ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理", "ExcelDataPacketImpl_11", "sys-ricc-platform", new Object[0]);
            result.setSuccess(false).append(String.format(msgTpl, fileUrl));
        }
        ExcelImportResult excelImportResult = ExcelImportHelper.batchExecuteExcelImport(fileInfos, formId, pageEnterParam, pageType,ExcelParams);
        if (excelImportResult.isSuccess()) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            // With a single file, only the text after the first "】：" marker of the report is kept;
            // with several files, the whole report is appended.
            if (fileInfos.size() == 1) {
                String report = excelImportResult.getReport();
                String[] splits = report.split("】：");
                result.append(splits[1]);
            } else {
                result.append(excelImportResult.getReport());
            }
        }
        //导入附件
        if (fileName.endsWith(ZIP)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (nextEntry != null) {
                    String entryFileName = nextEntry.getName();
                    if (entryFileName.endsWith("_attach.json")) {
                        AttachTransHelper.importAttContent(zipInputStream, entryFileName, result);
                    }
                    nextEntry = zipInputStream.getNextEntry();
                }
                //各批附件都导入后再清除临时附件地址
                result.getParam().remove("attTemUrl");
            } catch (Exception e) {
                result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
            }
        }
        // Replaces the result's param map; for example, a total of 10 with 3 failures gives
        // successCount 7 and failedCount 3.
        Map<String, Object> param = new HashMap<>(2);
        int totalCount = excelImportResult.getTotal();
        int failedCount = excelImportResult.getFailed();
        param.put("successCount", totalCount - failedCount);
        param.put("failedCount", failedCount);
        result.setParam(param);
        return result;
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Export preview and selection data come from the shared configuration item helper, not
        // from Excel-specific code.
        return ConfigItemHelper.generalProvideDataImpl(params);
    }

}
