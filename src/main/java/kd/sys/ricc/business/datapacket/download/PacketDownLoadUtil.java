/*
 * Prepares a data packet for download into a folder. It gathers the non-preset config items that
 * the packet's config-item sub-packets reach, following their item dependencies, plus the
 * non-preset config tree groups of those items and their ancestors. It then writes items and trees
 * to JSON files and copies each valid sub-packet file into the folder, recording a SHA-256 sign
 * per file. Finally it writes a packet info JSON that embeds the signs of the item and tree files.
 * Results pass through caller-owned lists and maps that these methods fill or prune in place, so
 * the item and tree files must exist before writeToJson hashes them.
 */
package kd.sys.ricc.business.datapacket.download;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Sha256Util;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * 数据包下载工具类
 */

public class PacketDownLoadUtil {
    private static final Log logger = LogFactory.getLog(PacketDownLoadUtil.class);

    /**
     * Throwing here stops the class from being created even by reflection; all members are static.
     */
    private PacketDownLoadUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 查找数据包关联的配置项及配置树
     *
     * @param packetDy
     * @param itemList
     * @param treeList
     */
    public static void findConfigAndTree(DynamicObject packetDy, List<DynamicObject> itemList, List<DynamicObject> treeList) {
        //获取待下载传输包关联的配置项id
        DynamicObjectCollection subDataPackets = packetDy.getDynamicObjectCollection("subdatapacket");
        // Holds only the keys of sub-packet rows whose type is config items; rows of other types
        // add nothing, and an empty sub-packet entry leaves the list empty.
        List<Object> idList = new ArrayList<>(10);
        if (!subDataPackets.isEmpty()) {
            for (DynamicObject subDataPacketRow : subDataPackets) {
                String subPacketType = subDataPacketRow.getString("subpackettype");
                if (StringUtils.equals("ricc_configitems", subPacketType)) {
                    DynamicObject bizObject = subDataPacketRow.getDynamicObject("bizobject");
                    idList.add(bizObject.getPkValue());
                }
            }
        }

        //相关配置项及配置项分组获取
        loopFindRelyItemAndTree(idList, itemList, treeList);
    }

    /**
     * 递归查找配置树
     *
     * @param treeIdList
     * @param treeList
     */
    private static void loopFindTree(List<Object> treeIdList, List<DynamicObject> treeList) {
        List<Object> parentTreeIdList = new ArrayList<>(10);
        //排除已收集的配置树
        treeIdList = treeIdList.stream()
                .filter(id -> treeList.stream().noneMatch(dyo -> dyo.getPkValue().equals(id)))
                .collect(Collectors.toList());
        // Ids already in treeList were filtered out just above, so a group reached twice is not
        // added again. Because the cache result is a map keyed by id, repeated ids in one round
        // collapse to one object.
        Map<Object, DynamicObject> configTreesMap =
                BusinessDataServiceHelper.loadFromCache(treeIdList.toArray(), "ricc_configtree");

        //相关配置树获取，排除预置
        for (DynamicObject treeDyo : configTreesMap.values()) {
            boolean treeIsPreset = treeDyo.getBoolean("ispreset");
            // A preset group is neither collected nor climbed, so the upward walk stops at the
            // first preset ancestor.
            if (!treeIsPreset) {
                treeList.add(treeDyo);
                DynamicObject parentTree = treeDyo.getDynamicObject("parent");
                if (parentTree != null) {
                    parentTreeIdList.add(parentTree.getPkValue());
                }
            }
        }
        //递归查找上级配置树分组
        if (parentTreeIdList.isEmpty()) {
            return;
        }
        loopFindTree(parentTreeIdList, treeList);
    }

    /**
     * 配置树按长代码正向排序，用于节点下载顺序
     *
     * @param treeList
     */
    public static void sortTree(List<DynamicObject> treeList) {
        // Orders by depth only: long number "01.02" (2 segments) sorts before "01.02.03" (3), so
        // parents are written before children. Nodes with the same depth keep their existing
        // relative order, because List.sort is stable.
        treeList.sort((tree, otherTree) -> {
            int treeCount = countSegments(tree.getString("longnumber"));
            int otherCount = countSegments(otherTree.getString("longnumber"));
            //按层级数排序
            return treeCount - otherCount;
        });
    }

    /**
     * 计算长代码层级数
     *
     * @param str
     * @return
     */
    private static int countSegments(String str) {
        // Splits on a literal dot: "01.02.03" yields 3, and a value without a dot yields 1.
        return str.split("\\.").length;
    }


    /**
     * 递归查找关联的配置项及配置树节点
     *
     * @param idList
     * @param itemList
     * @param treeList
     */
    private static void loopFindRelyItemAndTree(List<Object> idList, List<DynamicObject> itemList,
                                                List<DynamicObject> treeList) {
        //排除已收集的数据
        idList = idList.stream()
                .filter(id -> itemList.stream().noneMatch(dyo -> dyo.getPkValue().equals(id)))
                .collect(Collectors.toList());

        MainEntityType configItemsType = EntityMetadataCache.getDataEntityType("ricc_configitems");
        // Loads full objects through the config item metadata, whereas groups come from the cache.
        DynamicObject[] loadData = BusinessDataServiceHelper.load(idList.toArray(), configItemsType);

        List<Object> relyIdList = new ArrayList<>(10);
        List<Object> treeIdList = new ArrayList<>(10);
        for (DynamicObject loadDatum : loadData) {
            boolean isPreset = loadDatum.getBoolean("ispreset");
            // A preset item is skipped together with its group and its dependencies, so nothing
            // reachable only through it is collected.
            if (!isPreset) {
                itemList.add(loadDatum);
                // Each collected item contributes its group id; repeats are removed later by the
                // id filter and the map returned by loadFromCache.
                treeIdList.add(loadDatum.getDynamicObject("group").getPkValue());
                DynamicObjectCollection relyItemEntry = loadDatum.getDynamicObjectCollection("relyitementry");
                for (DynamicObject relyItemRow : relyItemEntry) {
                    DynamicObject relyItem = relyItemRow.getDynamicObject("relyitem");
                    if (relyItem != null) {
                        relyIdList.add(relyItem.getPkValue());
                    }
                }
            }
        }

        //查找配置树分组
        if (!treeIdList.isEmpty()) {
            // Groups are resolved in each round, so items found through dependencies also bring in
            // their groups.
            loopFindTree(treeIdList, treeList);
        }
        //依赖的无预置配置项继续查找
        if (relyIdList.isEmpty()) {
            return;
        }
        // The filter at the top ends dependency cycles. If A relies on B and B relies on A, round
        // 1 collects A and queues B. Round 2 collects B and queues A. Round 3 filters A out, loads
        // nothing, and returns.
        loopFindRelyItemAndTree(relyIdList, itemList, treeList);
    }

    /**
     * 写入配置项名称到map列表
     *
     * @param subDataPacketEntry
     * @param subDataList
     */
    public static void writeConfig2Map(DynamicObjectCollection subDataPacketEntry, List<Map<String, Object>> subDataList) {
        // Keys are the entry objects' primary keys cast to Long, so the lookup below only hits
        // when the map's bizobject_id values are Long too.
        Map<Long, String> configMap = new HashMap<>(subDataList.size());
        for (DynamicObject subDataPacket : subDataPacketEntry) {
            DynamicObject bizObject = (DynamicObject) subDataPacket.get("bizobject");
            // Builds labels such as name "Menu" with number "M01", giving "Menu(M01)".
            StringBuilder itemName = new StringBuilder(bizObject.getString("name"));
            itemName.append('(');
            itemName.append(bizObject.getString("number"));
            itemName.append(')');
            configMap.put((Long) bizObject.getPkValue(), itemName.toString());
        }

        for (Map<String, Object> subdatapacketMap : subDataList) {
            // When no entry row matches, the map receives null under configitemname.
            String configitemName = configMap.get(subdatapacketMap.get("bizobject_id"));
            subdatapacketMap.put("configitemname", configitemName);
        }
    }

    /**
     * 数据包信息存入json文件
     *
     * @param packetDy
     */
    public static void writeToJson(DynamicObject packetDy, String filePath, Map<String, String> md5Map,
                                   boolean hasItem, boolean hasTree) {
        String fileName = "ricc_datapacket.json";
        Map<String, Object> objectMap = DynamicObjectUtil.object2Map(packetDy);

        //配置项完善 配置项名称编号
        writeConfig2Map((DynamicObjectCollection) packetDy.get("subdatapacket"),
                (ArrayList<Map<String, Object>>) objectMap.get("subdatapacket"));

        //完善packetversion_number
        DynamicObject versionObject = packetDy.getDynamicObject("packetversion");
        // Stays null when the packet has no version, and the null is still written under the key.
        String versionNumber = null;
        if (versionObject != null) {
            versionNumber = versionObject.getString("number");
        }
        objectMap.put("packetversion_number", versionNumber);
        //包含子传输包md5字段
        objectMap.putAll(md5Map);

        //环境角色
        EnvRoleEnum role = EnvRoleEnum.fromVal(SysParaUtil.getenvRole());
        // Without a resolvable environment role, no info file is written.
        if (role == null) {
            throw new RiccBizException(ResManager.loadKDString("获取环境角色为空", "DataPacketDownLoaderUtil_3", "sys-ricc-platform", new Object[0]));
        }
        // 写入数据中心分隔信息 例如：开发用户id -> 测试用户id
        String srcdatacenter = (String) objectMap.get("srcdatacenter");
        // Appends one hop per download. An empty value becomes "R1(a1) -> ". A later download of a
        // packet carrying that value becomes "R1(a1) -> ->R2(a2) -> ".
        if (StringUtils.isEmpty(srcdatacenter)) {
            objectMap.put("srcdatacenter", role.getName() + "(" + RequestContext.get().getAccountId() + ") -> ");
        } else {
            objectMap.put("srcdatacenter", srcdatacenter + "->" + role.getName() + "(" + RequestContext.get().getAccountId() + ") -> ");
        }

        //配置数据校验信息
        JSONObject configInfo = new JSONObject();
        //配置项文件
        if (hasItem) {
            // Hashes the file already on disk, so writeItemsAndTreeToFile must have written it
            // into the same folder first.
            setConfigInfo(filePath, "ricc_configitems.json", configInfo, "configItem");
        }
        //配置树文件
        if (hasTree) {
            setConfigInfo(filePath, "ricc_configtree.json", configInfo, "configTree");
        }
        //配置数据校验信息插入
        objectMap.put("configInfo", configInfo);

        //写入配置包信息json文件
        String fullFilePath = filePath + File.separator + fileName;
        // Any failure while writing is rethrown as a business exception that keeps the cause.
        try {
            FileUtils.writeMap2File(fullFilePath, objectMap);
        } catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("传输包信息写入json文件失败。", "DataPacketDownLoaderUtil_0",
                    "sys-ricc-platform", new Object[0]), e);
        }
    }

    /**
     * 配置数据校验信息
     *
     * @param filePath
     * @param fileName
     * @param configInfo
     * @param configKey
     */
    private static void setConfigInfo(String filePath, String fileName, JSONObject configInfo, String configKey) {
        // FilenameUtils.getName drops any directory part, so the file is always resolved directly
        // inside filePath.
        File treeFile = new File(filePath, FilenameUtils.getName(fileName));
        String treeSignStr = Sha256Util.fileToSha256(treeFile);
        JSONObject config = new JSONObject();
        config.put("name", fileName);
        config.put("sign", treeSignStr);
        // Produces an entry shaped like {"configItem": {"name": ..., "sign": ...}}.
        configInfo.put(configKey, config);
    }

    /**
     * 子传输包下载
     *
     * @param filePath
     * @param subDataPackets
     */
    public static void writeSubPacketToFile(String filePath, DynamicObjectCollection subDataPackets,
                                            Map<String, String> signMap) {
        // Invalid rows are collected and removed only after the loop, so index i and the reported
        // row numbers stay aligned with the original entry.
        List<DynamicObject> invalidList = new ArrayList<>();
        for (int i = 0; i < subDataPackets.size(); i++) {
            DynamicObject row = (DynamicObject) subDataPackets.get(i);
            String subFileName = (String) row.get("filename");
            //判断子传输包是否失效
            int status = row.getInt("entrystatus");
            // Rows with status 1 count as invalid: they get no file and no sign, and they are
            // dropped at the end.
            if (status == 1) {
                invalidList.add(row);
            } else {
                DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
                if (Objects.isNull(fileDy) || fileDy.isEmpty()) {
                    // The message uses the one-based row number, i + 1.
                    throw new RiccBizException(String.format(ResManager.loadKDString("子传输包第%s行，文件找不到！", "DataPacketDownLoaderUtil_1",
                            "sys-ricc-platform", new Object[0]), i + 1));
                }

                DynamicObject dataPackage = (DynamicObject) fileDy.get(0);
                DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
                String fileUrl = (String) fileBaseDataId.get("url");
                String realFileUrl = CommonUtil.checkUrl(fileUrl);

                //新建目标文件
                File subZipFile = new File(filePath, FilenameUtils.getName(subFileName));
                //文件流写入zip文件
                try (ByteArrayOutputStream by = FileUtils.getFileOutputStream(realFileUrl);
                     FileOutputStream downloadFile = new FileOutputStream(subZipFile);) {
                    // The whole source file is buffered in memory before it is written out.
                    downloadFile.write(by.toByteArray());
                } catch (IOException e) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("----子传输包写入临时文件夹失败---- %s", "DataPacketDownLoaderUtil_2",
                            "sys-ricc-platform", new Object[0]), e), e);
                }
                // The sign is taken from the written copy and keyed by the row's file name, so two
                // rows with the same name keep only the last sign.
                String signStr = Sha256Util.fileToSha256(subZipFile);
                signMap.put(subFileName, signStr);
            }
        }
        //删除失效行
        subDataPackets.removeAll(invalidList);
    }


    /**
     * 配置项分组下载
     *
     * @param filePath
     * @param itemList
     * @param treeList
     */
    public static void writeItemsAndTreeToFile(String filePath, List<DynamicObject> itemList, List<DynamicObject> treeList) {
        // An empty list writes no file; callers should then pass false for the matching flag of
        // writeToJson, because setConfigInfo hashes these exact file names.
        if (!itemList.isEmpty()) {
            writeCarryDataToFile(itemList, "ricc_configitems.json", filePath);
        }
        if (!treeList.isEmpty()) {
            writeCarryDataToFile(treeList, "ricc_configtree.json", filePath);
        }
    }

    /**
     * 配置项分组写入文件
     *
     * @param dataList
     * @param fileName
     * @param filePath
     */
    private static void writeCarryDataToFile(List<DynamicObject> dataList, String fileName, String filePath) {
        JsonDataPacketImpl jsonDataPacket = new JsonDataPacketImpl();
        // Converts the objects to a map through the JSON packet implementation and writes it under
        // the given name. Unlike writeToJson, write errors are not wrapped here.
        Map<String, Object> treeDataMap = jsonDataPacket.getDataMap(dataList.toArray(new DynamicObject[0]), null, 0, 0);
        String fullFilePath = filePath + File.separator + fileName;
        FileUtils.writeMap2File(fullFilePath, treeDataMap);
    }
}
