/*
 * Packs a data packet into an encrypted zip and sends it to the user's browser, writing one
 * ricc_log record for each attempt. Validation runs first, and any message it returns stops the
 * download and is shown to the user. Otherwise the packet and its sub-packet files are written to
 * a temporary directory and zipped with the packet secret into a second directory. The zip is
 * uploaded to the temporary file cache, and both local directories are deleted. The view is
 * granted permission on the returned URL and asked to download it. The log record is written
 * whether the attempt succeeded or failed.
 */
package kd.sys.ricc.business.datapacket.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description 传输包下载工具类
 */
public class DataPacketDownLoader {
    private static final Log logger = LogFactory.getLog(DataPacketDownLoader.class);
    private static final String PACKET_ENTRY_STATUS = "entrystatus";

    /**
     * Only static methods are meant to be used, so instantiation is refused.
     */
    private DataPacketDownLoader() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 下载传输包zip文件
     *
     * @param packet 传输包动态对象
     * @param view   页面
     */
    public static void download(DynamicObject packet, IFormView view) {
        long opTime = System.currentTimeMillis();
        List<Object> addDownloadCountList = new ArrayList<>(1);
        boolean isSuccess = true;
        // The primary key must be a Long, or this cast fails before any log record is written.
        long packetId = (Long) packet.getPkValue();
        // 校验传输包是否启用、子传输包是否为空、文件是否存在、子传输包是否已全部作废
        String msg = validateEnableAndSubpacket(packet);
        // A null or empty validation message means the packet passed every check.
        if (StringUtils.isEmpty(msg)) {
            try {

                String url = getDownloadUrl(packet);
                // Only list and bill views are handled; any other view type fails the cast, which
                // ends up in the catch block below.
                if (view instanceof ListView) {
                    FileUtils.addDownloadPermission(((ListView) view).getBillFormId(), url, view.getFormShowParameter().getServiceAppId());
                } else {
                    FileUtils.addDownloadPermission(((BillView) view).getFormId(), url, view.getFormShowParameter().getServiceAppId());
                }
                view.download(url);
                // The id is collected only after the download request has been issued.
                addDownloadCountList.add(packet.get("id"));
            } catch (Exception e) {
                logger.error("传输包下载时出现异常。", e);
                isSuccess = false;
                msg = CommonUtil.getExceptionDetailInfo(e);
                // Rethrowing skips the count update after the if block; the finally block still
                // logs the failure with the exception details.
                throw new RiccBizException(msg, e);
            } finally {
                recordLog(packetId, msg, opTime, isSuccess);
            }
        } else {
            isSuccess = false;
            // No exception is thrown here, so the count update after the if block still runs, with
            // an empty list.
            view.showErrorNotification(msg);
            recordLog(packetId, msg, opTime, isSuccess);
        }
        CommonUtil.afterDownload(addDownloadCountList);
    }

    /**
     * 获取已启用的目标账套编码，以逗号拼接
     *
     * @return 目标账套编码字符串
     */
    private static String getTarAccountIdStr() {
        DynamicObject[] tarAccounts = BusinessDataServiceHelper.load("ricc_destaccount", "number", new QFilter("enable", "=", "1").toArray());
        String targetIds = "";
        if (!Objects.isNull(tarAccounts) && tarAccounts.length > 0) {
            // For enabled accounts numbered A01 and B02 this gives "A01,B02"; with no enabled
            // accounts the result stays "".
            targetIds = Arrays.stream(tarAccounts).map(tarAccount -> tarAccount.getString("number")).collect(Collectors.joining(","));
        }
        return targetIds;
    }

    /**
     * 校验传输包是否启用、子传输包是否为空、文件是否存在、子传输包是否已全部作废
     *
     * @param dataPacket 数据传输包
     * @return 校验失败信息，校验通过时为null
     */
    private static String validateEnableAndSubpacket(DynamicObject dataPacket) {
        String enable = dataPacket.getString("enable");
        DynamicObjectCollection dCollection = dataPacket.getDynamicObjectCollection("subdatapacket");
        String packetName = dataPacket.getString("name");
        String msg = null;
        // The packet must be enabled ("1"); the other checks run only when this one passes.
        if (!"1".equalsIgnoreCase(enable)) {
            msg = String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，不允许下载！", "DataPacketDownLoader_0", "sys-ricc-platform"), dataPacket.get("number"), packetName);
        } else if (Objects.isNull(dCollection) || dCollection.isEmpty()) {
            msg = String.format(ResManager.loadKDString("下载失败，传输包: %s 不存在子传输包！", "DataPacketDownLoader_1", "sys-ricc-platform"), packetName);
        } else {
            int subPacketCount = dCollection.size();
            int discardCount = 0;
            DynamicObject row;
            // The check stops at the first row with no file, reporting it one-based: a failure in
            // row index 0 reads as row 1.
            for (int i = 0; i < subPacketCount; i++) {
                row = (DynamicObject) dCollection.get(i);
                DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
                // 判断文件不为空
                if (Objects.isNull(fileDy) || fileDy.isEmpty()) {
                    msg = String.format(ResManager.loadKDString("下载失败，传输包: <%1$s> 子传输包第%2$s行，文件找不到！", "DataPacketDownLoader_2", "sys-ricc-platform"), packetName, i + 1);
                    return msg;
                }
                // Only the first file of each row is checked.
                DynamicObject dataPackage = (DynamicObject) fileDy.get(0);
                DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
                if (Objects.isNull(fileBaseDataId)) {
                    msg = String.format(ResManager.loadKDString("下载失败，传输包: <%1$s> 子传输包第%2$s行，文件找不到！", "DataPacketDownLoader_2", "sys-ricc-platform"), packetName, i + 1);
                    return msg;
                }
                // 判断作废数是否等于总数
                int status = row.getInt(PACKET_ENTRY_STATUS);
                // Status 1 marks a row as discarded; with 3 rows all at status 1 validation fails,
                // while 2 discarded out of 3 passes with a null message.
                if (status == 1) {
                    discardCount++;
                }
            }
            if (discardCount == subPacketCount) {
                msg = String.format(ResManager.loadKDString("下载失败，传输包: %s 的子传输包已全部作废。", "DataPacketDownLoader_3", "sys-ricc-platform"), packetName);
            }
        }
        return msg;
    }

    /**
     * 下载传输包zip文件
     *
     * @param packet 数据传输包
     * @return 临时文件的URL
     */
    private static String getDownloadUrl(DynamicObject packet) throws RiccBizException {
        // 获取zip文件名
        String zipName = packet.getString("number") + ".zip";
        // zip路径
        String zipPath = FileUtils.generateLocalPath();
        // This directory holds only the finished zip and is deleted in the finally block below
        // after the upload.
        File zipPathFile = FileUtils.checkAndCreateDir(zipPath);
        // 获取完整的压缩包zip路径参数
        String packetZipPath = packetToZip(packet, zipPath, zipName);
        String url = null;
        // The input stream is closed before the finally block deletes the directory that holds the
        // file.
        try (InputStream input = Files.newInputStream(Paths.get(packetZipPath))) {
            // 获取缓存到文件服务器中的临时URL路径
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, input, 5000);
        } catch (IOException e) {
            logger.error("DataPacketDownLoader.getDownloadUrl下载传输包失败", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("整体打包加密压缩失败：%s", "DataPacketDownLoader_5", "sys-ricc-platform"), e), e);
        } finally {
            FileUtils.deleteLocalFile(zipPathFile);
        }
        return url;
    }

    /**
     * 传输包打包为zip包
     *
     * @param packet  数据传输包
     * @param zipPath zip路径
     * @param zipName zip文件名称
     * @return zip文件完整路径
     */
    public static String packetToZip(DynamicObject packet, String zipPath, String zipName) {
        //传输包zip文件路径
        String packetZipPath;
        // 获取目标账套编码字符串
        String targetIdsStr = getTarAccountIdStr();
        // The enabled target account numbers are stored on the packet object before it is handed
        // to the writers below.
        packet.set("destdatacenter", targetIdsStr);
        DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
        // 创建一个临时传输目录
        String filePath = FileUtils.generateLocalPath();
        File fileTemp = FileUtils.checkAndCreateDir(filePath);
        // 子传输包md5集合
        Map<String, String> md5Map = new HashMap<>(subDataPackets.size());
        try {
            // 写数据包到临时文件夹中
            PacketDownLoadUtil.writeSubPacketToFile(filePath, subDataPackets, md5Map);
            // 得到配置与树形集合
            List<DynamicObject> itemList = new ArrayList<>(10);
            List<DynamicObject> treeList = new ArrayList<>(10);
            // Fills both lists from the packet; their emptiness is passed to writeToJson as flags.
            PacketDownLoadUtil.findConfigAndTree(packet, itemList, treeList);
            // 开始树形排序
            PacketDownLoadUtil.sortTree(treeList);
            // 写传输包配置信息、树形列表到临时文件中
            PacketDownLoadUtil.writeItemsAndTreeToFile(filePath, itemList, treeList);
            // 把传输包的基础信息、子传输包md5等信息写入到临时文件中
            PacketDownLoadUtil.writeToJson(packet, filePath, md5Map, !itemList.isEmpty(), !treeList.isEmpty());
            //创建zip目录
            FileUtils.checkAndCreateDir(zipPath);
            // The packet secret from the system parameters is the password used to encrypt the
            // zip.
            String packetSecret = SysParaUtil.getPacketSecret();
            // 创建导出zip文件
            packetZipPath = zipPath + File.separator + zipName;
            FileUtils.createFile(packetZipPath);
            // 打包加密
            FileUtils.dirToZipAndEncrypt(filePath, packetZipPath, packetSecret);
        } catch (Exception e) {
            logger.error("DataPacketDownLoader.packetToZip 传输包转为zip失败", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("传输包整体打包压缩为zip失败：%s", "DataPacketDownLoader_4", "sys-ricc-platform"), e.getMessage()), e);
        } finally {
            // The staging directory is removed whether or not zipping succeeded; the zip itself is
            // written to the separate zipPath directory.
            FileUtils.deleteLocalFile(fileTemp);
        }
        return packetZipPath;
    }


    /**
     * 记录日志
     */
    private static void recordLog(long packetId, String msg, long opTime, boolean isSuccess) {
        // Each call writes one new ricc_log record whose id, number and trace id are all taken at
        // save time.
        DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("ricc_log");
        log.set("id", DB.genLongId("ricc_log"));
        // The bill number comes from the coding rule of ricc_log, evaluated against this new
        // object.
        String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", log, null);
        log.set("billno", logNumber);
        log.set("packet", packetId);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("optime", opTime);

        long opEndTime = System.currentTimeMillis();
        log.set("opendtime", opEndTime);

        // The time cost covers the span from the start of the download to the moment the record is
        // written.
        String timeCost = TimeCostUtil.getUsedTime(opTime, opEndTime);
        log.set("usetime", timeCost);
        log.set("optype", "7");
        if (isSuccess) {
            // On success any incoming message is replaced by the fixed success text, and the
            // counts are set to 1 success and 0 failures.
            msg = ResManager.loadKDString("下载成功。", "DataPacketDownLoader_6", "sys-ricc-platform");
            log.set("state", "1");
            log.set("successcount", 1);
            log.set("failedcount", 0);
        } else {
            log.set("state", "2");
            log.set("successcount", 0);
            log.set("failedcount", 1);
        }
        // A message longer than 255 characters is cut to its first 200 plus "..." (300 characters
        // become 203); the full text goes into message_tag.
        log.set("message", msg.length() > 255 ? msg.substring(0, 200) + "..." : msg);
        log.set("message_tag", msg);
        log.set("traceid", RequestContext.get().getTraceId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

}
