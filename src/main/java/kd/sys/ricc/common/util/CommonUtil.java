/*
 * Static helpers for the transfer-packet features: exception text, file-address checks, attachment
 * building and upload, download counting, permission checks, error info, bulk log saving and a
 * data-center filter. The methods do not depend on each other, except uploadDataPacket. It uploads
 * a file, builds its attachment map with createUploadFileMap and saves it as an attachment of
 * ricc_datapacket.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.form.FormMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 通用工具类
 */
public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    private static final String RICC_DATAPACKET = "ricc_datapacket";

    /**
     * 传输包下载（传输）次数
     */
    private static final String DL_TR_COUNT = "dltrcount";

    /**
     * 保存传输包时跳过“仅手工新增的传输包允许修改”校验的操作参数
     */
    private static final String DOWNLOAD_AND_TRANSFER = "downloadAndTransfer";

    /**
     * 附件下载地址中文件路径的参数
     */
    private static final String PATH_PARAM = "path=";

    /**
     * 打包方案及其查看权限项
     */
    private static final String RICC_PACKSCHEME = "ricc_packscheme";

    /**
     * 子传输包的附件字段
     */
    private static final String SUB_DATA_PACKET_FILE = "subdatapacketfile";

    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private CommonUtil() {
    }

    /**
     * 获取异常的详细信息：异常信息加堆栈信息
     *
     * @param e 异常
     * @return java.lang.String 详细信息
     */
    public static String getExceptionDetailInfo(Throwable e) {
        // A null throwable gives an empty string, so callers can append the result without
        // checking.
        if (e == null) {
            return "";
        }
        StringWriter stackWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(stackWriter)) {
            // The trace is written into the in-memory StringWriter, which keeps its text after the
            // PrintWriter is closed.
            e.printStackTrace(printWriter);
        }
        StringBuilder detail = new StringBuilder();
        String message = e.getMessage();
        // The message line is added only when there is a message, and the full trace follows it.
        if (message != null) {
            detail.append(message).append(System.lineSeparator());
        }
        detail.append(stackWriter.toString());
        return detail.toString();
    }

    /**
     * 校正文件地址：附件下载地址（download.do?path=xxx）转为文件服务器上的文件路径，其他地址（如临时文件地址）不变；
     * 地址中含有上级目录（../）时视为不合法
     *
     * @param url 文件地址
     * @return java.lang.String 校正后的地址
     */
    public static String checkUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String realUrl = url.trim();
        int queryIndex = realUrl.indexOf('?');
        // Only the first path= parameter is used, and it is URL-decoded:
        // "download.do?path=a%2Fb.zip&t=1" becomes "a/b.zip". Without a query, the trimmed input
        // is returned.
        if (queryIndex >= 0) {
            for (String urlParam : realUrl.substring(queryIndex + 1).split("&")) {
                if (urlParam.startsWith(PATH_PARAM)) {
                    realUrl = decodeUrl(urlParam.substring(PATH_PARAM.length()));
                    break;
                }
            }
        }
        // The check runs after decoding, so an encoded "%2E%2E%2F" is caught as well, and both
        // slash styles are rejected. The message shows the address as it was passed in.
        if (realUrl.contains("../") || realUrl.contains("..\\")) {
            throw new RiccBizException(String.format(ResManager.loadKDString("文件地址“%s”不合法。", "CommonUtil_0",
                    "sys-ricc-platform"), url));
        }
        return realUrl;
    }

    private static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * 构建保存附件字段所需的附件信息（用于AttachmentFieldServiceHelper.saveAttachments）
     *
     * @param entityNumber 实体标识
     * @param pkId 单据主键
     * @param attachKey 附件字段标识
     * @param url 文件服务器上的文件地址
     * @param fileName 文件名
     * @param size 文件大小（字节）
     * @param type 文件类型（后缀）
     * @return java.util.Map<java.lang.String, java.lang.Object> 附件信息
     */
    public static Map<String, Object> createUploadFileMap(String entityNumber, Object pkId, String attachKey,
            String url, String fileName, long size, String type) {
        Map<String, Object> uploadFileMap = new HashMap<>(16);
        uploadFileMap.put("entityNum", entityNumber);
        uploadFileMap.put("billPkId", pkId);
        uploadFileMap.put("attachKey", attachKey);
        uploadFileMap.put("url", url);
        uploadFileMap.put("name", fileName);
        uploadFileMap.put("size", size);
        uploadFileMap.put("type", type);
        // The map always reports the upload as successful, and the uid gets a globally generated
        // id, so no two maps share one.
        uploadFileMap.put("status", "success");
        uploadFileMap.put("uid", "rc-upload-" + DB.genGlobalLongId());
        return uploadFileMap;
    }

    /**
     * 把本地导出的子传输包文件上传到文件服务器，保存为传输包的附件数据，并删除本地临时目录
     *
     * @param packetId 传输包主键
     * @param localPath 本地临时目录
     * @param filePath 本地文件路径
     * @param uploadPath 文件服务器上的保存目录
     * @param fileName 文件名
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject> 保存后的附件数据
     * @throws IOException 读取本地文件失败
     */
    public static List<DynamicObject> uploadDataPacket(Object packetId, String localPath, String filePath,
            String uploadPath, String fileName) throws IOException {
        File file = new File(filePath);
        String url;
        // The stream is closed straight after the upload, before the attachment is saved.
        try (InputStream in = new FileInputStream(file)) {
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, uploadPath + "/" + fileName, in));
        }
        // The type is the text after the last dot: "pkg.zip" gives "zip", and a name without a dot
        // gives the whole name.
        String type = fileName.substring(fileName.lastIndexOf('.') + 1);
        Map<String, Object> uploadFile = createUploadFileMap(RICC_DATAPACKET, packetId, SUB_DATA_PACKET_FILE, url,
                fileName, file.length(), type);
        List<DynamicObject> attachments = AttachmentFieldServiceHelper.saveAttachments(RICC_DATAPACKET, "ricc",
                Collections.singletonList(uploadFile));
        // The local temp directory is deleted only after the attachment is saved; an exception
        // before that point leaves it in place.
        FileUtils.deleteLocalFile(new File(localPath));
        return attachments;
    }

    /**
     * 创建附件字段的值：一行，关联附件数据
     *
     * @param itemType 附件字段的行类型
     * @param fileAttId 附件数据主键
     * @return kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection 附件字段的值
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType itemType, long fileAttId) {
        MulBasedataDynamicObjectCollection files = new MulBasedataDynamicObjectCollection(itemType, null);
        // The single new row links to the attachment data through fbasedataid.
        DynamicObject file = files.addNew();
        file.set("fbasedataid", fileAttId);
        return files;
    }

    /**
     * 任务失败时是否显示原始的失败原因（异常信息）：管理员显示，其他用户只提示查看日志
     *
     * @return boolean 显示返回true
     */
    public static boolean isShowStackTrace() {
        return PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId());
    }

    /**
     * 传输包下载或传输后，下载（传输）次数加1
     *
     * @param packetIds 传输包主键
     */
    public static void afterDownload(List<Object> packetIds) {
        if (packetIds == null || packetIds.isEmpty()) {
            return;
        }
        DynamicObject[] packets = BusinessDataServiceHelper.load(packetIds.toArray(),
                EntityMetadataCache.getDataEntityType(RICC_DATAPACKET));
        for (DynamicObject packet : packets) {
            // Each loaded packet's counter is raised by one in memory, and all packets are then
            // written in one save.
            packet.set(DL_TR_COUNT, packet.getInt(DL_TR_COUNT) + 1);
        }
        OperateOption option = OperateOption.create();
        // The flag is passed as the string "true".
        option.setVariableValue(DOWNLOAD_AND_TRANSFER, Boolean.TRUE.toString());
        OperationResult result = SaveServiceHelper.saveOperate(RICC_DATAPACKET, packets, option);
        // A failed save is only logged, and the caller is not told.
        if (!result.isSuccess()) {
            logger.error("更新传输包下载次数失败：" + result.getMessage());
        }
    }

    /**
     * 表单对应的实体类型：布局表单取其所属实体
     *
     * @param formId 表单标识
     * @return kd.bos.entity.MainEntityType 实体类型
     */
    public static MainEntityType getEntityTypeByFormId(String formId) {
        String entityNumber = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        // An empty entity type id on the form config falls back to the form id itself.
        return EntityMetadataCache.getDataEntityType(StringUtils.isEmpty(entityNumber) ? formId : entityNumber);
    }

    /**
     * 当前用户是否可以使用批量打包：有打包方案的查看权限
     *
     * @return boolean 可以返回true
     */
    public static boolean whetherBatchPack() {
        return PermissionUtil.checkPagePermission(RICC_PACKSCHEME, VIEW_PERM_ITEM);
    }

    /**
     * 由业务异常构建操作的错误信息
     *
     * @param dataEntity 出错的数据，为空时不关联数据
     * @param exception 业务异常
     * @return kd.bos.entity.operate.result.IOperateInfo 操作错误信息
     */
    public static IOperateInfo buildOpErrMessage(DynamicObject dataEntity, KDBizException exception) {
        // Without an error code the info carries a null code, and without a data entity it carries
        // a null key.
        String errorCode = exception.getErrorCode() == null ? null : exception.getErrorCode().getCode();
        return new OperateErrorInfo(errorCode, exception.getMessage(),
                dataEntity == null ? null : dataEntity.getPkValue());
    }

    /**
     * 保存日志
     *
     * @param logs 日志，为空时不保存
     */
    public static void saveLog(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 当前用户可选的目标数据中心：已启用，且未受控或当前用户为授权用户
     *
     * @return kd.bos.orm.query.QFilter 过滤条件
     */
    public static QFilter getDataCenterFilter() {
        // Uncontrolled centers are open to everyone, while controlled ones need the current user
        // among authorizeduser.
        QFilter authorized = new QFilter("controlled", "=", Boolean.FALSE)
                .or(new QFilter("authorizeduser.fbasedataid", "=", UserServiceHelper.getCurrentUserId()));
        // enable is compared with the string "1", and both conditions must hold.
        return new QFilter("enable", "=", "1").and(authorized);
    }
}
