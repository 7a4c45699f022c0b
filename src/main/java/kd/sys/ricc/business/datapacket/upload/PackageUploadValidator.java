/*
 * Decides whether an uploaded transfer packet may be accepted, based on its JSON descriptor and
 * its extracted sub-files. validate runs six checks: the descriptor has a non-empty number; each
 * sub-file's content matches the signature recorded under its name; the carried config tree and
 * config item strings match their recorded SHA-256 signatures; system parameters allow the upload;
 * and no blocking packet already exists in ricc_datapacket. Each failing check appends a localized
 * reason to the shared errorMessage builder, and the caller reads that builder afterwards.
 * jsonItemExistCheck is a further check that validate does not call; it confirms that every
 * referenced item id exists.
 */
package kd.sys.ricc.business.datapacket.upload;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.util.MD5Util;
import kd.sys.ricc.common.util.Sha256Util;
import kd.sys.ricc.common.util.SysParaUtil;

public class PackageUploadValidator {

    /**
     * Resource project id passed to every ResManager lookup in this class.
     */
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    /**
     * Starts with a localized "validation failed" prefix, and each failing check appends its
     * reason. Nothing clears it, so messages from earlier calls on the same instance remain.
     */
    public StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("校验失败，", "PackageUploadValidator_0", SYS_RICC_PLATFORM, new Object[0]));

    /**
     * 执行传输包上传的全部校验，全部通过才允许上传
     *
     * @param nameByteMap    子文件名与临时文件信息的映射
     * @param configTreeJson 携带的配置树内容
     * @param configItemJson 携带的配置项内容
     * @param json           包中的配置文件信息对象
     * @return 校验结果
     */
    public boolean validate(Map<String, Map<String, String>> nameByteMap, String configTreeJson,
                            String configItemJson, JSONObject json) {

        // Every check runs before the results are combined, so a packet with an empty number and a
        // bad sub-file signature gets both messages appended.
        boolean jsonFormatCheck = jsonContainNumberCheck(json);
        boolean subFileCheck = subFileCheck(nameByteMap, json);
        boolean carryTreeCheck = carryDataCheck(configTreeJson, json, "configTree");
        boolean carryItemCheck = carryDataCheck(configItemJson, json, "configItem");
        boolean isAllowUpload = packetUploadCheck(json);
        boolean isExistsPacket = isExistsPacket(json);
        // Upload is allowed only when all six checks pass.
        return jsonFormatCheck && carryTreeCheck && carryItemCheck && subFileCheck && isAllowUpload && isExistsPacket;
    }

    /**
     * 传输包上传时的校验
     *
     * @param json packet信息
     * @return 校验结果
     */
    public boolean packetUploadCheck(JSONObject json) {
        // 开启了“管控环境是否允许上传传输包”的参数、读取
        if (!SysParaUtil.canUploadPacket()) {
            // Parameter gate first: when uploads are disabled in this environment, status and
            // duplicate checks are not reached.
            errorMessage.append(ResManager.loadKDString("当前环境不支持上传传输包，如需支持，请先到实施配置中心【基础设置】->【参数设置】进行配置。", "PackageUploadValidator_1", SYS_RICC_PLATFORM, new Object[0]));
            return false;
        }
        // 传输包的环境状态是否满足参数中的“允许上传的传输包的环境状态”
        String jsonStatus = json.getString("status");
        // The packet's recorded status string is checked against the statuses the system parameter
        // permits.
        if (!SysParaUtil.isAllowUploadWithPacketStatus(jsonStatus)) {
            errorMessage.append(ResManager.loadKDString("当前环境只能上传审核状态的传输包。如需支持其它状态传输包上传，请先到实施配置中心【基础设置】->【参数设置】进行配置。", "PackageUploadValidator_2", SYS_RICC_PLATFORM, new Object[0]));
            return false;
        }
        // 环境中是否存在已审核的相同编码的传输包、存在则不允许上传

        String number = json.getString("number");
        // Only an existing packet with the same number and status "C", which the message calls
        // audited, blocks the upload; same-number packets in other statuses do not.
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", number),
                new QFilter("status", "=", "C")};
        // True when at least one row matches both filters.
        boolean isExistAuditPacket = QueryServiceHelper.exists("ricc_datapacket", qFilters);
        if (isExistAuditPacket) {
            String msg = ResManager.loadKDString("目标环境已经存在已审核的相同编码的传输包，不允许修改。", "PackageUploadValidator_3", SYS_RICC_PLATFORM, new Object[0]);
            errorMessage.append(msg);
            return false;
        }
        return true;
    }

    /**
     * 1.如果传输包已存在，且传输包对应的数据源类型为新增,不允许上传；其它的允许上传
     *
     * @param json packet信息
     * @return 校验结果
     */
    public boolean isExistsPacket(JSONObject json) {
        // The descriptor id is used as a ricc_datapacket primary key, so this check concerns a
        // packet that already exists in the target environment.
        long dataPacketId = json.getLong("id");
        QFilter qFilter = new QFilter("id", "=", dataPacketId);
        // Reads only the datasource field; a null result (no such packet) falls through to
        // success.
        DynamicObject dataPacket = QueryServiceHelper.queryOne("ricc_datapacket", "datasource", qFilter.toArray());
        if (dataPacket != null) {
            String dataSource = dataPacket.getString("datasource");
            // Only the DATASOURCE_NEW source value blocks; any other stored source passes.
            if (StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), dataSource)) {
                String message = ResManager.loadKDString("禁止手工新增的传输包从当前环境传输到当前环境", "PackageUploadValidator_4", SYS_RICC_PLATFORM, new Object[0]);
                errorMessage.append(message);
                return false;
            }
        }
        return true;
    }

    /**
     * 传输包配置信息中是否记录了非空的编码
     *
     * @param json packet信息
     * @return 校验结果
     */
    public boolean jsonContainNumberCheck(JSONObject json) {
        // A missing key and a present but empty value fail with different messages.
        if (json.containsKey("number")) {
            String number = json.getString("number");
            if (StringUtils.isEmpty(number)) {
                errorMessage.append(ResManager.loadKDString("传输包中的编号信息为空，请重新下载试试", "PackageUploadValidator_5", SYS_RICC_PLATFORM, new Object[0]));
                return false;
            }
            return true;
        } else {
            errorMessage.append(ResManager.loadKDString("传输包中未记录编码信息,请重新下载试试", "PackageUploadValidator_6", SYS_RICC_PLATFORM, new Object[0]));
            return false;
        }
    }

    /**
     * 叶子节点数据中是否有叶子节点数据项中不存在的数据
     *
     * @param json packet信息
     * @return true/false
     */
    public boolean jsonItemExistCheck(JSONObject json) {
        // Each subdatapacket entry names an item id in bizobject, and subpackettype decides which
        // table that id must exist in.
        JSONArray jsonEntrys = json.getJSONArray("subdatapacket");
        Set<Long> bdItemIds = new HashSet<>();
        Set<Long> bcItemIds = new HashSet<>();
        // bizobject（配置项id）：configitemname（名称）
        Map<Long, String> configItemName = new HashMap<>(jsonEntrys.size());
        for (Object o : jsonEntrys) {
            JSONObject value = (JSONObject) o;
            // bizobject must be numeric text; otherwise Long.parseLong throws
            // NumberFormatException, which this method does not catch.
            long itemId = Long.parseLong(value.getString("bizobject"));
            // Only entries of type ricc_configitems go to the config item set; every other type,
            // including a missing one, is treated as base data.
            if ("ricc_configitems".equals(value.getString("subpackettype"))) {
                bcItemIds.add(itemId);
            } else {
                bdItemIds.add(itemId);
            }
            configItemName.put(itemId, value.getString("configitemname"));
        }
        if (!bdItemIds.isEmpty()) {
            QFilter[] filters = new QFilter("id", "in", bdItemIds).toArray();
            // Fetches the primary keys of the requested ids that actually exist in
            // ricc_basedata_item.
            List<Object> bdItemPks = QueryServiceHelper.queryPrimaryKeys("ricc_basedata_item", filters, null, -1);
            // Fewer keys than ids means some are missing; for ids {1,2,3} with keys {1,3}, only
            // the name of id 2 is reported.
            if (bdItemPks.size() < bdItemIds.size()) {
                StringBuilder bdConfigItemsNames = new StringBuilder();
                for (long bdConfigitemId : bdItemIds) {
                    if (!bdItemPks.contains(bdConfigitemId)) {
                        if (bdConfigItemsNames.length() > 0) {
                            // Names are joined with the Chinese enumeration comma.
                            bdConfigItemsNames.append('、');
                        }
                        bdConfigItemsNames.append(configItemName.get(bdConfigitemId));
                    }
                }
                errorMessage.append(String.format(ResManager.loadKDString("传输包中存在查询不到的基础数据项：【%s】，请确认是否有基础数据项没有先同步上传，参考社区知识：https://vip.kingdee.com/link/s/lzS4O", "PackageUploadValidator_7", SYS_RICC_PLATFORM, new Object[0]),
                        bdConfigItemsNames));
                // Returning here skips the config item query, so one call reports at most one
                // category of missing items.
                return false;
            }
        }

        if (!bcItemIds.isEmpty()) {
            QFilter[] filters = new QFilter("id", "in", bcItemIds).toArray();
            List<Object> bcItemPks = QueryServiceHelper.queryPrimaryKeys("ricc_configitems", filters, null, -1);
            if (bcItemPks.size() < bcItemIds.size()) {
                StringBuilder bcConfigItemsNames = new StringBuilder();
                for (long bcConfigitemId : bcItemIds) {
                    if (!bcItemPks.contains(bcConfigitemId)) {
                        if (bcConfigItemsNames.length() > 0) {
                            bcConfigItemsNames.append('、');
                        }
                        bcConfigItemsNames.append(configItemName.get(bcConfigitemId));
                    }
                }
                errorMessage.append(String.format(ResManager.loadKDString("传输包中存在查询不到的基础配置项：【%s】，请确认是否有基础配置项没有先同步上传，参考社区知识：https://vip.kingdee.com/link/s/lzS4O", "PackageUploadValidator_8", SYS_RICC_PLATFORM, new Object[0]),
                        bcConfigItemsNames));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验每个子文件内容与配置文件中记录的签名是否一致
     *
     * @param nameTempFileInfoMap 子文件名与临时文件信息的映射
     * @param json                包中的配置文件信息对象
     * @return 校验结果
     */
    public boolean subFileCheck(Map<String, Map<String, String>> nameTempFileInfoMap, JSONObject json) {
        // Sub-files were stored in the shared temp file cache; each map value gives the
        // "configKey" and "id" used to fetch one back.
        TempFileCacheDownloadable tempFileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();

        try {
            for (Map.Entry<String, Map<String, String>> entry : nameTempFileInfoMap.entrySet()) {
                String entryName = entry.getKey();
                // The descriptor file itself is skipped because it holds the signatures rather
                // than being signed.
                if (!entryName.equals("ricc_datapacket.json")) {
                    // 获取每个子文件对应的数值签名信息
                    // 例如：sys_mdm_param.json -> MD5/SHA256 签名信息
                    if (json.containsKey(entryName)) {
                        // The descriptor stores each sub-file's signature under the sub-file's
                        // name.
                        String signStr = json.getString(entryName);
                        Map<String, String> tempFileInfo = entry.getValue();
                        TempFileCacheDownloadable.Content content = tempFileCache.get(tempFileInfo.get("configKey"), tempFileInfo.get("id"));
                        try (InputStream fileInputStream = content.getInputStream()) {
                            // 使用新版SHA256校验
                            boolean sha256Match = Sha256Util.signCheckForInputStream(fileInputStream, signStr);
                            if (!sha256Match) {
                                // 兼容老版本MD5校验
                                content = tempFileCache.get(tempFileInfo.get("configKey"), tempFileInfo.get("id"));
                                try (InputStream fis = content.getInputStream()) {
                                    boolean md5Match = MD5Util.md5CheckForInputStream(fis, signStr);
                                    // An MD5 match still fails the check. The packet was signed
                                    // with the older algorithm, so the user is told to download
                                    // again instead of being told the content was altered.
                                    if (md5Match) {
                                        String msg = ResManager.loadKDString("传输包验证算法已升级，请重新下载或重新在线传输", "PackageUploadValidator_9", SYS_RICC_PLATFORM, new Object[0]);
                                        errorMessage.append(msg);
                                    } else {
                                        String msgTpl = ResManager.loadKDString("子包文件[%s]与配置文件中记录的签名信息不匹配，传输包内容被篡改不允许上传", "PackageUploadValidator_10", SYS_RICC_PLATFORM, new Object[0]);
                                        errorMessage.append(String.format(msgTpl, entryName));
                                    }
                                }
                                // The first mismatching sub-file ends the loop, so later files are
                                // not checked or reported.
                                return false;
                            }
                        }
                    } else {
                        // A sub-file with no signature entry in the descriptor fails.
                        String msgTpl = ResManager.loadKDString("配置文件中找不到子文件[%s]的数字签名信息，传输包内容被篡改不允许上传", "PackageUploadValidator_11", SYS_RICC_PLATFORM, new Object[0]);
                        errorMessage.append(String.format(msgTpl, entryName));
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            // A read failure from any sub-file fails the whole check, with the exception's text
            // appended after the message.
            errorMessage.append(ResManager.loadKDString("子文件内容校验发生异常： ", "PackageUploadValidator_12", SYS_RICC_PLATFORM, new Object[0])).append(e);
            return false;
        }
        return true;
    }

    /**
     * 校验配置文件内容
     *
     * @param carryData       需要校验的内容
     * @param dataPacketJson  传输包中的配置信息
     * @param key             校验的key，例如：configItem、configTree
     * @return true:校验通过；false:校验失败
     */
    public boolean carryDataCheck(String carryData, JSONObject dataPacketJson, String key) {
        // Null means nothing of this kind was carried, so the check passes; an empty string is
        // still verified.
        if (null == carryData) {
            return true;
        }

        // Expects configInfo to be an object whose key entry (configTree or configItem) has "sign"
        // and "name" fields.
        Object configInfo = dataPacketJson.get("configInfo");
        if (null == configInfo) {
            String synErrorMessage = ResManager.loadKDString("ricc_dataPacket.json文件中缺少configInfo信息，请检查后再上传", "PackageUploadValidator_13", SYS_RICC_PLATFORM, new Object[0]);
            errorMessage.append(synErrorMessage);
            return false;
        }

        // A configInfo value that is not a JSON object would throw ClassCastException here.
        JSONObject itemInfo = (JSONObject) configInfo;
        JSONObject carryInfo = itemInfo.getJSONObject(key);
        if (null == carryInfo) {
            String synErrorMessage = ResManager.loadKDString("ricc_dataPacket.json文件中缺少配置携带信息，请检查后再上传", "PackageUploadValidator_14", SYS_RICC_PLATFORM, new Object[0]);
            errorMessage.append(synErrorMessage);
            return false;
        }

        // The string is hashed as UTF-8 bytes, so the recorded signature must have been computed
        // over that same encoding.
        try (InputStream treeInputStream = new ByteArrayInputStream(carryData.getBytes(StandardCharsets.UTF_8))) {
            // 使用新版SHA256校验
            String dataSign = carryInfo.getString("sign");
            // Unlike subFileCheck, there is no MD5 fallback; a non-matching SHA-256 signature
            // fails directly.
            boolean dataSha256Match = Sha256Util.signCheckForInputStream(treeInputStream, dataSign);
            if (!dataSha256Match) {
                String msgTpl = ResManager.loadKDString("子包文件[%s]与配置文件中记录的签名信息不匹配，传输包内容被篡改不允许上传", "PackageUploadValidator_10", SYS_RICC_PLATFORM, new Object[0]);
                // The message uses the name recorded in the descriptor, not the key passed in.
                errorMessage.append(String.format(msgTpl, carryInfo.getString("name")));
                return false;
            }
        } catch (IOException e) {
            errorMessage.append(ResManager.loadKDString("子文件内容校验发生异常： ", "PackageUploadValidator_12", SYS_RICC_PLATFORM, new Object[0])).append(e);
            return false;
        }
        return true;
    }
}
