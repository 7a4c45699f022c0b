/*
 * Receives a transfer package from a source environment as a hex string of zip bytes and,
 * depending on methodName, only stores it ("transfer"), stores and then syncs it
 * ("transferandsyn"), or syncs the package already held under packetNumber ("onlysyn"). checkParam
 * gathers every parameter error into one message and cancels the call with a SYN_FAILED result.
 * doService calls uploadPacket to decode and unpack the data into a DataPackageUploader, and calls
 * doSync to run SyncDataPacketTask on the package found by number. A LogRecorder collects text
 * across these steps and becomes the ApiResult message, while the result data carries a
 * TransferStatusEnum value.
 */
package kd.sys.ricc.api.service;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.zip.io.inputstream.ZipInputStream;
import kd.sys.ricc.api.ApiArgs;
import kd.sys.ricc.api.RiccWebApiService;
import kd.sys.ricc.business.datapacket.upload.DataPackageUploader;
import kd.sys.ricc.business.sync.SyncDataPacketTask;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 接收传输包并同步的接口实现
 * 
 *  提供接口将源环境制作好的传输包传输到目标环境
 */
public class DataPkgTransferAndSynService extends RiccWebApiService {

    private static final Log logger = LogFactory.getLog(DataPkgTransferAndSynService.class);

    @Override
    protected void checkParam(ApiArgs apiArgs) {
        // All three checks are evaluated before the combined test, so the caller sees every
        // failing parameter at once, each message ending in a newline.
        StringBuilder message = new StringBuilder();
        // 传输方式必录&合法范围
        boolean isRightMethodName = isRightMethodName(apiArgs, message);
        // 传输包编码必录&长度
        boolean isRightPacketNumber = isRightPacketNumber(apiArgs, message);
        // data文件为空判断 & 超过最大限制大小
        boolean isRightData = isRightData(apiArgs, message);

        // On success nothing is written to apiArgs, so neither the result nor the cancel flag is
        // set.
        if (isRightMethodName && isRightPacketNumber && isRightData) {
            return;
        }

        buildParamCheckError(apiArgs, message.toString());
    }

    private boolean isRightMethodName(ApiArgs apiArgs, StringBuilder message) {
        Map<String, Object> params = apiArgs.getParam();
        String methodName = (String) params.get("methodName");
        if (StringUtils.isEmpty(methodName)) {
            String error = ResManager.loadKDString("参数错误，从参数中无法获取传输方式，请确认",
                    "DataPkgTransferAndSynService_6", "sys-ricc-platform");
            message.append(error).append('\n');
            return false;
        }
        // The comparison is exact and case-sensitive, so only these three lowercase values pass.
        if (!methodName.equals("transfer") && !methodName.equals("transferandsyn")
                && !methodName.equals("onlysyn")) {
            String error =
                    String.format(
                            ResManager.loadKDString("不支持的传输方式“%1$s”，请确认",
                                    "DataPkgTransferAndSynService_7", "sys-ricc-platform"),
                            methodName);
            message.append(error).append('\n');
            return false;
        }
        return true;
    }

    private boolean isRightPacketNumber(ApiArgs apiArgs, StringBuilder message) {
        Map<String, Object> params = apiArgs.getParam();
        String packetNumber = (String) params.get("packetNumber");
        // The value is cast to String, and an empty value or one longer than 80 characters is
        // rejected.
        if (StringUtils.isEmpty(packetNumber) || packetNumber.length() > 80) {
            String error = ResManager.loadKDString("传输包编码参数为空，或者超过长度限制，请确认",
                    "DataPkgTransferAndSynService_8", "sys-ricc-platform");
            message.append(error).append('\n');
            return false;
        }
        return true;
    }

    private boolean isRightData(ApiArgs apiArgs, StringBuilder message) {
        Map<String, Object> params = apiArgs.getParam();
        String data = (String) params.get("data");
        if (StringUtils.isEmpty(data)) {
            String error = ResManager.loadKDString("传输包数据文件为空，请确认",
                    "DataPkgTransferAndSynService_9", "sys-ricc-platform");
            message.append(error).append('\n');
            return false;
        }
        int length = data.length();
        logger.info("传输data数据字符长度：" + length);
        // Two characters count as one byte, matching the hex decoding in uploadPacket, and the
        // byte count is then divided by 1024 twice; e.g. 4,194,304 characters give 2,097,152
        // bytes, or 2.0 MB.
        double size = (double) length / (1024 * 1024 * 2);
        logger.info("传输data数据字符长度MB" + size);
        FormMetadata packageUpload = (FormMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("ricc_packageupload", MetaCategory.Form),
                        MetaCategory.Form);
        List<ControlAp<?>> items = packageUpload.getItems();
        // Used as the MB limit when the ricc_packageupload form has no control keyed
        // "attachmentpanelap"; only the first such control is read.
        int packetUploadLimit = 2000;
        for (ControlAp<?> item : items) {
            if ("attachmentpanelap".equals(item.getKey())) {
                packetUploadLimit= ((AttachmentPanelAp) item).getMaxAtmSize();
                break;
            }
        }
        logger.info("传输包上传附件面板限制的上传大小：" + packetUploadLimit);
        // 公共参数-最大限制参数
        Integer maxUploadSize =
                (Integer) SystemParamServiceHelper.getPublicParameter("maxuploadsize");
        logger.info("公共参数限制的文件上传大小：" + maxUploadSize);
        // 以较小的为基准
        int limit = Math.min(packetUploadLimit, maxUploadSize);
        // 系统参数值无效时，按照传输包上传附件面板表单配置的大小限制
        if (maxUploadSize <= 0) {
            limit = packetUploadLimit;
        }
        // The test is strict, so data whose size equals the limit is accepted.
        if (size > limit) {
            String error =
                    String.format(ResManager.loadKDString(
                            "上传传输包数据超过最大限制%1$dMB，请确认系统服务云->配置工具->参数配置->系统参数配置的“附件上传大小限制（MB）”限制及传输包上传（ricc_packageupload）表单附件面板附件上传大小限制是否合理",
                            "DataPkgTransferAndSynService_10", "sys-ricc-platform"), limit);
            message.append(error).append('\n');
            return false;
        }
        return true;
    }

    /**
     * Marks the call as cancelled and reports SYN_FAILED as the status, even when the problem is
     * with transfer-only parameters.
     */
    private void buildParamCheckError(ApiArgs apiArgs, String errorMessage) {
        ApiResult apiResult = new ApiResult();
        apiResult.setMessage(errorMessage);
        apiResult.setSuccess(false);
        apiArgs.setCancel(true);
        apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
        apiArgs.setResult(apiResult);
    }

    @Override
    protected void doService(ApiArgs apiArgs) {
        // The base service runs first, before any parameter is read here.
        super.doService(apiArgs);

        LogRecorder msg = new LogRecorder();
        logger.info("目标数据中心接口调用成功，数据处理中...");
        ApiResult apiResult = new ApiResult();
        Map<String, Object> params = apiArgs.getParam();

        String methodName = (String) params.get("methodName");
        logger.info("开始执行同步，同步类型参数：" + methodName);
        String packetNumber = (String) params.get("packetNumber");

        // Checks whether a package with this number and status "C" already exists in this
        // environment.
        QFilter[] qFilters =
                {new QFilter("number", "=", packetNumber), new QFilter("status", "=", "C")};
        boolean isExistAuditPacket = QueryServiceHelper.exists("ricc_datapacket", qFilters);
        // 目标环境已存在该审核状态的传输包，直接进行同步
        if (isExistAuditPacket && methodName.equals("transferandsyn")) {
            logger.info("目标环境已经存在编码为" + packetNumber + "的审核状态的传输包，直接执行同步");
            doSync(apiArgs, msg, apiResult, params);
            return;
        }

        // "onlysyn" bypasses this block and goes straight to the sync branch below.
        if (methodName.equals("transfer") || methodName.equals("transferandsyn")) {

            String data = (String) params.get("data");

            DataPackageUploader uploader = uploadPacket(data);
            if (uploader.isSuccess() == false) {
                apiResult = ApiResult.fail(msg
                        .append(String.format(ResManager.loadKDString("传输失败，原因：%s",
                                "DataPkgTransferAndSynService_0", "sys-ricc-platform"), uploader.getMsg()))
                        .toString());
                // An upload failure reports FAILED, separate from SYN_FAILED, so the caller can
                // tell whether transfer or sync went wrong.
                apiResult.setData(TransferStatusEnum.FAILED.getVal());
                apiArgs.setResult(apiResult);
                return;
            }

            // 传输成功且只传输
            if (methodName.equals("transfer")) {
                logger.info("传输成功！");
                apiResult.setMessage(msg.append(ResManager.loadKDString("传输成功！",
                        "DataPkgTransferAndSynService_1", "sys-ricc-platform")).toString());
                apiResult.setSuccess(true);
                apiResult.setData(TransferStatusEnum.SUCCESS.getVal());
                apiArgs.setResult(apiResult);
                return;
            }
        }

        // 执行同步
        if (methodName.equals("transferandsyn") || methodName.equals("onlysyn")) {
            // doSync writes its own result into apiArgs on every path, so nothing after this
            // branch runs for a sync.
            doSync(apiArgs, msg, apiResult, params);
            return;
        }
        // Reached only when methodName matches none of the branches above; the result then holds
        // the collected message and success with no status data set.
        apiResult.setMessage(msg.toString());
        apiResult.setSuccess(true);
        apiArgs.setResult(apiResult);
        logger.info(String.format("执行完成，执行结果：%1$s，结果信息：%2$s", apiResult.getData(),
                apiResult.getMessage()));

    }

    // data解码后上传传输包，返回上传器
    private DataPackageUploader uploadPacket(String data) {
        // The decoded bytes are read as a zip whose entry names use the GBK charset; when a packet
        // secret is configured it is passed to the zip stream as the password.
        byte[] dataPacket = Hex.decode(data);
        String packetSecret = SysParaUtil.getPacketSecret();
        ZipInputStream zipInputStream = null;
        if (StringUtils.isNotBlank(packetSecret)) {
            zipInputStream = new ZipInputStream(new ByteArrayInputStream(dataPacket),
                    packetSecret.toCharArray(), Charset.forName("GBK"));
        } else {
            zipInputStream =
                    new ZipInputStream(new ByteArrayInputStream(dataPacket), Charset.forName("GBK"));
        }
        // The constructor reads the stream and can already report failure, in which case doUpload
        // is not called.
        DataPackageUploader uploader = new DataPackageUploader(zipInputStream);

        if (!uploader.isSuccess()) {
            logger.info("数据接收失败：" + uploader.getMsg());
            return uploader;
        }
        // The data source type is set before doUpload so the stored package is recorded as
        // arriving by transfer.
        uploader.setDatasourceType(PacketDataSourceTypeEnum.DATASOURCE_TRANSFER);
        uploader.doUpload();
        if (!uploader.isSuccess()) {
            logger.info("上传失败：" + uploader.getMsg());
            return uploader;
        }
        // Success and failure both return the uploader; callers read isSuccess and getMsg to build
        // their result.
        return uploader;
    }

    private void doSync(ApiArgs apiArgs, LogRecorder msg, ApiResult apiResult,
            Map<String, Object> params) {
        logger.info("开始执行传输包同步...");
        // 判断当前环境是否允许远程同步
        if (!SysParaUtil.canRemoteSync()) {
            logger.info("当前环境不支持远程同步");
            apiResult.setMessage(msg
                    .append(ResManager.loadKDString(
                            "传输包已传输成功，但数据同步失败。目标环境类型非“SIT环境”，为保障目标环境数据安全，不允许被远程同步，请在目标环境【传输包管理】菜单中进行同步操作。详细环境控制可在【参数设置】 进行查看",
                            "DataPkgTransferAndSynService_2", "sys-ricc-platform"))
                    .toString());
            apiResult.setSuccess(false);
            apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
            apiArgs.setResult(apiResult);
            return;
        }
        String packetNumber = (String) params.get("packetNumber");
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // 查找相同编码的传输包
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket",
                new QFilter("number", "=", packetNumber).toArray(), null, 1);
        if (pks.isEmpty()) {
            logger.info("目标环境找不到需要同步的包。");
            // 找不到传输包时，重新上传后再同步
            String data = (String) params.get("data");

            // The data parameter is uploaded again, then the lookup is repeated to get the new
            // package's key.
            DataPackageUploader uploader = uploadPacket(data);
            if (uploader.isSuccess() == false) {
                apiResult = ApiResult.fail(msg.append(String.format(
                        ResManager.loadKDString("目标环境传输包丢失，重新传输包上传失败：%s",
                                "DataPkgTransferAndSynService_3", "sys-ricc-platform"),
                        uploader.getMsg())).toString());
                apiResult.setData(TransferStatusEnum.FAILED.getVal());
                apiArgs.setResult(apiResult);
                return;
            }
            pks = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket",
                    new QFilter("number", "=", packetNumber).toArray(), null, 1);
        }
        pks.forEach((pk) -> {
            listSelectedRows.add(new ListSelectedRow(pk));
        });
        Map<String, Object> methodParam = new HashMap<>(3);
        // The selected rows are passed to the task in serialized form under "selectRows".
        methodParam.put("selectRows", listSelectedRows.serialize());

        try {
            SyncDataPacketTask syncDataPacketTask = new SyncDataPacketTask();
            // The task runs synchronously in the current request context; any exception becomes a
            // SYN_FAILED result with the exception appended to the message.
            syncDataPacketTask.execute(RequestContext.get(), methodParam);
        } catch (Exception e) {
            logger.error("执行同步发生异常 ", e);
            apiResult = ApiResult.fail(msg
                    .append(ResManager.loadKDString("同步时发生异常：",
                            "DataPkgTransferAndSynService_4", "sys-ricc-platform"), e)
                    .toString());
            apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
            apiArgs.setResult(apiResult);
            return;
        }
        // Success is set before the package state is read and is turned back to false below when
        // the state is not "1".
        apiResult.setSuccess(true);
        // 获取包同步状态
        DynamicObject pkg = BusinessDataServiceHelper.loadSingle(pks.get(0), "ricc_datapacket",
                "syncstate");
        // 同步状态 1 为成功
        String synStatus = pkg.getString("syncstate");
        // 日志信息
        QFilter[] qFilters = {new QFilter("taskid", "=", methodParam.get("taskId")),
                new QFilter("packet", "=", pks.get(0))};
        DynamicObject logs =
                BusinessDataServiceHelper.loadSingle("ricc_log",
                        "id,billno,name,message,message_tag,devmessage,devmessage_tag,synlogentry.seq,synlogentry.synlog_tag,synlogentry.entrysynstatus,synlogentry.entrysuccesscount,synlogentry.entryfailedcount",
                        qFilters);
        DynamicObjectCollection entryLogs = logs.getDynamicObjectCollection("synlogentry");

        // Entry logs are serialized and attached to the recorder only when present and non-empty.
        if (!Objects.isNull(entryLogs)) {
            if (!entryLogs.isEmpty()) {
                String entryLogsStr =
                        DynamicObjectSerializeUtil.serialize(entryLogs.toArray(), entryLogs.getDynamicObjectType());
                msg.setEntryLogs(entryLogsStr);
            }
        }

        if (StringUtils.equals(synStatus, "1")) {
            apiResult.setData(TransferStatusEnum.SYN_SUCCESS.getVal());
            msg.append(TransferStatusEnum.SYN_SUCCESS.getName());
        } else {
            apiResult.setSuccess(false);
            apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
            msg.append(TransferStatusEnum.SYN_FAILED.getName());
            // On failure the reason comes from the log's message_tag, with devmessage_tag passed
            // to the recorder as well.
            msg.append(String.format(ResManager.loadKDString("原因如下：%s",
                    "DataPkgTransferAndSynService_5", "sys-ricc-platform"), logs.get("message_tag")),
                    logs.getString("devmessage_tag"));
        }
        apiResult.setMessage(msg.toString());
        apiArgs.setResult(apiResult);
        logger.info(String.format("执行同步完成，执行结果：%1$s，结果信息：%2$s", apiResult.getData(),
                apiResult.getMessage()));
    }

}
