/*
 * Exports and imports the attachments of business records. On export, getAllAttContentMap walks
 * each record's attachment fields, recursing into entry rows, and its panel attachments. It
 * downloads every file into a local folder as "id_name" and returns a map keyed by record primary
 * key, plus an "entityType" entry. On import, uploadAttachTemp must first put each packaged file
 * into the temp file cache and record its temp URL under "attTemUrl" in the shared SdpOutputParams
 * param map. importAttContent then parses the map, remaps keys through "attIdMap", loads the
 * target records, re-uploads each file found by its "fileContent" name, and saves. getAttApKeys
 * separates the "#"-prefixed panel keys from plain field keys before export.
 */
package kd.sys.ricc.business.datapacket.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @description： 附件处理工具类
 */
public class AttachTransHelper {

    /**
     * 获取所有附件字段的值，用HashMap记录并返回。
     * @param list 需要拉包实体对象列表
     * @param attFieldKeys 含有的附件字段标识
     * @param attApKeys 含有的高级附件标识
     * @param entityNumber 实体标识
     * @param localAttachPath 文件在中间库本地保存路径
     * @return 全部附件内容
     */
    public static Map<String, Object> getAllAttContentMap(DynamicObject[] list, List<String> attFieldKeys, List<String> attApKeys,
                                                          String entityNumber, String localAttachPath) {

        //记录全部附件内容，如{29103,{"attfield":{"fbasedata":{...},"file":{...}},{"attap":{"file":{...},"pic":{...}}}}}
        Map<String, Object> allAttachContentMap = new HashMap<>(16);
        // With both key lists empty the result is an empty map, so it also carries no "entityType"
        // entry.
        if (attFieldKeys.isEmpty() && attApKeys.isEmpty()) {
            return allAttachContentMap;
        }
        //遍历数据
        for (DynamicObject dynamicObject : list) {
            //记录单条业务数据的附件内容
            Map<String, Object> attContentMap = new HashMap<>(16);
            // The primary key serves twice: its string form keys this record in the result, and it
            // is the single id sent when fetching panel attachments.
            Object pkValue = dynamicObject.getPkValue();
            //处理附件字段的值
            if (!attFieldKeys.isEmpty()) {
                //记录单条业务数据的全部附件字段内容，如{"fbasedata":{...},"file":{...}}
                Map<String, Object> attFieldContentMap = new HashMap<>(16);
                // Only top-level properties are scanned here. Entry collections met on the way are
                // searched recursively, and their attachments are merged into the same per-field
                // lists.
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String propertyName = property.getName();
                    // A property listed in attFieldKeys is treated as an attachment field even if
                    // it is also an entry. The else-if branch only reaches entries whose names are
                    // not listed.
                    if (attFieldKeys.contains(propertyName)) {
                        //单个附件字段的内容，如file:[{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}, {..相同附件字段的其他附件..}]
                        List<Map<String, Object>> attachValues = getAttFieldContent(dynamicObject, propertyName, localAttachPath);
                        attFieldContentMap.put(propertyName, attachValues);
                    } else if (property instanceof EntryProp){
                        getEntryAttFieldContent(dynamicObject, propertyName, attFieldKeys, attFieldContentMap, localAttachPath);
                    }
                }
                // "attfield" is stored even when no attachment was found, so every record gets
                // this key, possibly with an empty map.
                attContentMap.put("attfield", attFieldContentMap);
            }
            //处理高级附件的值
            if (!attApKeys.isEmpty()) {
                //记录单条业务数据下的全部高级附件内容，如{"file":{...},"pic":{...}}
                Map<String, Object> attApContentMap = new HashMap<>(16);
                // One service call is made per panel key for this single record. The result is
                // keyed by the primary key as a string, which the lookup below relies on.
                for (String attachApKey : attApKeys) {
                    //单个高级附件的内容，如[{"name":"表单设计.docx","type":"..","size":"..","attachKey":"file","fileContent":"29103_表单设计.docx"},{..同高级附件字段下的其他附件..}]
                    Map<String, List<Map<String, Object>>> attachmentAps = AttachmentServiceHelper.getAttachments(entityNumber,
                            new Object[]{pkValue}, attachApKey, false);
                    // An empty result skips the key entirely, so attApContentMap only holds keys
                    // for which the service returned something.
                    if (attachmentAps.isEmpty()) {
                        continue;
                    }
                    List<Map<String, Object>> attachAps = attachmentAps.get(String.valueOf(pkValue));
                    //新的高级附件
                    List<Map<String, Object>> newAttAps = new ArrayList<>(attachAps.size());
                    for (Map<String, Object> attachAp : attachAps) {
                        //新的单个附件
                        Map<String, Object> newAttAp = new HashMap<>(attachAp.size());
                        String name = (String) attachAp.get("name");
                        // attPkId is unboxed from Long and becomes the file name prefix. Example:
                        // attPkId 29103 and name "表单设计.docx" give "29103_表单设计.docx", which import
                        // later uses as the key into attTemUrl.
                        long id = (Long) attachAp.get("attPkId");
                        //本地文件名为“附件id_附件名”
                        String fileName = id + "_" + name;
                        String url = (String) attachAp.get("url");
                        //下载到本地
                        downAttachFile(fileName, url, localAttachPath);
                        newAttAp.put("name", name);
                        newAttAp.put("type", attachAp.get("type"));
                        newAttAp.put("size", attachAp.get("size"));
                        // attachKey is the panel key without the "#" that getAttApKeys stripped.
                        newAttAp.put("attachKey", attachApKey);
                        newAttAp.put("fileContent", fileName);
                        newAttAps.add(newAttAp);
                    }
                    attApContentMap.put(attachApKey, newAttAps);
                }
                attContentMap.put("attap", attApContentMap);
            }
            // Keys are string primary keys. importAttContent turns them back into longs with
            // Long.valueOf after removing "entityType".
            allAttachContentMap.put(String.valueOf(pkValue), attContentMap);
        }

        // When the key lists are non-empty this only holds for an empty record array, because
        // every record adds an entry even if it has no attachments.
        if(allAttachContentMap.isEmpty()){
            return allAttachContentMap;
        }
        // The entity number shares the map with the record keys, so import must remove it before
        // treating the remaining keys as ids.
        allAttachContentMap.put("entityType", entityNumber);
        return allAttachContentMap;
    }

    /**
     * Visits each row of the entry collection named entryKey, and any entries nested inside those
     * rows, at any depth. Matching attachment values are appended to attFieldContentMap under the
     * field name, so all rows at all levels share one list per field. Each value is tagged with
     * its row's primary key as "entryId", and uploadAttFieldContent later uses that tag to send
     * each attachment back to its own row.
     */
    private static void getEntryAttFieldContent(DynamicObject dynamicObject, String entryKey, List<String> attFieldKeys,
                                                Map<String, Object> attFieldContentMap, String localPath) {
        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entrys) {
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if (attFieldKeys.contains(name)) {
                    //单个附件字段的内容，如file:[{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}, {..相同附件字段的其他附件..}]
                    List<Map<String, Object>> attachValues = getAttFieldContent(entry, name, localPath);
                    //各分录行的附件都放在该附件字段下，并记下所在行
                    attachValues.forEach(attachValue -> attachValue.put("entryId", String.valueOf(entry.getPkValue())));
                    ((List<Map<String, Object>>) attFieldContentMap.computeIfAbsent(name, key -> new ArrayList<>(16))).addAll(attachValues);
                }  else if (property instanceof EntryProp){
                    // Recursion depth follows the nesting of entries, so sub-entries are covered
                    // too.
                    getEntryAttFieldContent(entry, name, attFieldKeys, attFieldContentMap, localPath);
                }
            }
        }
    }

    //获取单个附件字段的值
    private static List<Map<String, Object>> getAttFieldContent(DynamicObject dynamicObject, String attFieldKey, String localAttachPath) {
        //记录单个附件字段内容，如[{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}, {..相同附件字段的其他附件..}]
        List<Map<String, Object>> attachValues = new ArrayList<>(16);
        // The attachment field value is a collection of rows, each pointing to an attachment
        // object through "fbasedataid".
        DynamicObjectCollection values = dynamicObject.getDynamicObjectCollection(attFieldKey);
        if (values.isEmpty()) {
            return attachValues;
        }
        // Rows whose fbasedataid reference is null are dropped. Example: three rows, one with no
        // reference, give two attachments.
        List<DynamicObject> attachContents = values.stream().filter(value -> value.getDynamicObject("fbasedataid") != null).map(value -> value.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        if(attachContents.size()==0){
            return attachValues;
        }
        for (DynamicObject attachContent : attachContents) {
            //单个附件的值，如{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}
            Map<String, Object> attFieldValMap = new HashMap<>(5);
            String name = attachContent.getString("name");
            String url = attachContent.getString("url");
            // The id is read as a string here and as a Long in the panel path, but both produce
            // the same "id_name" file name.
            String id = attachContent.getString("id");
            //本地文件名为“附件id_附件名”
            String fileName = id + "_" + name;
            //下载到本地
            downAttachFile(fileName, url, localAttachPath);
            attFieldValMap.put("name", name);
            attFieldValMap.put("type", attachContent.get("type"));
            attFieldValMap.put("size", attachContent.get("size"));
            attFieldValMap.put("attachKey", attFieldKey);
            attFieldValMap.put("fileContent", fileName);
            attachValues.add(attFieldValMap);
        }

        return attachValues;
    }

    //下载附件至本地
    private static void downAttachFile(String fileName, String url, String localAttachPath) {
        //本地文件
        File attachFile = new File(localAttachPath + File.separator + fileName);
        //下载该文件至本地
        try (FileOutputStream fos = new FileOutputStream(requireInsideFolder(attachFile, localAttachPath));) {
            String realFileUrl = CommonUtil.checkUrl(url);
            FileServiceFactory.getAttachmentFileService().download(realFileUrl, fos, "imsc-ricc");
        } catch (Exception e) {
            //下载文件[%s]失败。
            String msg = ResManager.loadKDString("文件[%s]下载失败。", "AttachTransHelper_0", "sys-ricc-platform");
            // Every failure, including the folder check, surfaces as RiccBizException carrying the
            // file name and the original cause.
            throw new RiccBizException(String.format(msg, fileName, e.getMessage()), e);
        }
    }

    //确认本地文件位于附件保存目录内
    private static File requireInsideFolder(File file, String folder) throws IOException {
        // getCanonicalPath resolves ".", ".." and symbolic links, and drops the separator appended
        // before it.
        String basePath = new File(folder + File.separator).getCanonicalPath();
        // The trailing separator makes the prefix test match whole directory names. With folder
        // "/tmp/att", the path "/tmp/att2/x" fails because it does not start with "/tmp/att/".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Example: fileName "../x" under "/tmp/att" resolves to "/tmp/x" and is rejected.
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid attachment file name: " + file.getName());
        }
        return file;
    }

    //导入附件内容
    public static void importAttContent(InputStream fileInputStream, String name, SdpOutputParams sdpOutputParams) {
        // A parse failure or a missing entityType is appended to sdpOutputParams and ends the
        // method without throwing.
        JSONObject allAttContentMap;
        try {
            //将字符串反序列化为原来的JSONObject
            String resStr = FileUtils.inputStreamToString(fileInputStream);
            allAttContentMap = JSON.parseObject(resStr,
                    new TypeReference<JSONObject>() {
                    }, Feature.OrderedField);
        } catch (Exception e) {
            //parse json data in file {0} failed.
            sdpOutputParams.append(String.format(ResManager.loadKDString("解析文件%s失败。", "AttachTransHelper_1", "sys-ricc-platform"), name), e);
            return;
        }
        //allAttContentMap={29103:{"attfield":{},"attap":{}},"entityType":"bos_formmodel"}
        //如果映射表中没有实体类型，返回
        if(!allAttContentMap.containsKey("entityType") || allAttContentMap.get("entityType") == null){
            //No entityType info in {0}!
            sdpOutputParams.append(String.format(ResManager.loadKDString("文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏。", "AttachTransHelper_2", "sys-ricc-platform"), name));
            return;
        }

        // entityType is removed before remapping so that only record keys are left for
        // Long.valueOf; a non-numeric key would throw NumberFormatException.
        String entityNum = String.valueOf(allAttContentMap.remove("entityType"));
        //按唯一值匹配到的数据，用目标环境中的内码
        Map<String, Object> attIdMap = (Map<String, Object>) sdpOutputParams.getParam().getOrDefault("attIdMap", new HashMap<>(16));
        JSONObject tarAttContentMap = new JSONObject();
        // If two source keys map to the same target id, the later put wins.
        allAttContentMap.forEach((key, value) -> tarAttContentMap.put(String.valueOf(attIdMap.getOrDefault(key, key)), value));
        allAttContentMap = tarAttContentMap;
        Object[] idList = allAttContentMap.keySet().stream().map(Long::valueOf).toArray();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        // Ids that do not exist in the target are missing from the loaded array, so their
        // attachment content is not applied.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList, entityType);
        if (dynamicObjects.length == 0) {
            return;
        }
        // 将附件内容上传至平台并保存
        uploadAttContent(dynamicObjects, entityNum, allAttContentMap, sdpOutputParams);
        // 重新保存实体，持久化附件信息
        try {
            // A save failure is only reported. By this point panel attachments have already been
            // replaced.
            SaveServiceHelper.save(dynamicObjects);
        } catch (Exception e) {
            //通过SaveServiceHelper.save()方法保存实体标识为“{0}”的数据出现异常。
            String error = String.format(ResManager.loadKDString("通过SaveServiceHelper.save()方法保存实体标识为“%1$s”的数据出现异常。",
                    "AttachTransHelper_4", "sys-ricc-platform"), entityNum);
            sdpOutputParams.append(error, e);
        }
    }

    /**
     * For each loaded record, removes its existing panel attachments, then re-uploads the packaged
     * panel files and attachment field files using the temp URLs that uploadAttachTemp collected.
     * Attachment fields are handled like the export walk: top-level fields directly, entries
     * recursively.
     */
    private static void uploadAttContent(DynamicObject[] dynamicObjects, String entityNum, JSONObject allAttContentMap, SdpOutputParams sdpOutputParams) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The app id is looked up once per entity and passed to every upload.
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{entityNum});
        Map<String, Object> param = sdpOutputParams.getParam();
        // "attTemUrl" is filled by uploadAttachTemp. If it is absent the map stays empty, every
        // lookup misses, and no file is uploaded.
        Object attTemUrlObj = param.get("attTemUrl");
        Map<String, String> attTemUrlMap = new HashMap<>(16);
        if(attTemUrlObj != null){
            attTemUrlMap = (Map<String, String>) attTemUrlObj;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object pkValue = dynamicObject.getPkValue();
            String pdValueStr = String.valueOf(pkValue);

            // 删除当前实体下所有的附件
            AttachmentServiceHelper.remove(entityNum, pkValue);

            if (!allAttContentMap.containsKey(pdValueStr) || allAttContentMap.get(pdValueStr) == null) {
                continue;
            }
            //单条业务数据的附件字段内容，如{"attfield":{"fbasedata":{...},"file":{...}},{"attap":{"file":{...},"pic":{...}}}}
            Map<String, Object> attContentMap = (Map<String, Object>) allAttContentMap.get(pdValueStr);
            // 处理高级附件字段内容，先上传附件值，再上传附件到平台
            if (attContentMap.containsKey("attap") && attContentMap.get("attap") != null) {
                //全部高级附件内容，如{"file":[{...},{..同类的其他附件...}],"pic":{...}}
                Map<String, Object> attApContentMap = (Map<String, Object>) attContentMap.get("attap");
                for (Map.Entry<String, Object> attApEntry : attApContentMap.entrySet()) {
                    String attachApKey = attApEntry.getKey();
                    //单个高级附件字段的内容，如[{"name":"表单设计.docx","type":"..","size":"..","attachKey":"file","fileContent":"29103_表单设计.docx"},{..同高级附件字段下的其他附件..}]
                    List<Map<String, Object>> attachApValues = (List<Map<String, Object>>) attApEntry.getValue();
                    if(attachApValues.isEmpty()){
                        continue;
                    }
                    for (Map<String, Object> attachApValue : attachApValues) {
                        // fileContent ("id_name") is the key into attTemUrlMap, matching the name
                        // uploadAttachTemp stored.
                        String fileContent = (String) attachApValue.get("fileContent");
                        String fileName = (String) attachApValue.get("name");
                        String tUrl = attTemUrlMap.get(fileContent);
                        // An item with no temp URL is skipped here, so it gets no url or uid.
                        if (StringUtils.isEmpty(tUrl)){
                            continue;
                        }
                        // try-with-resources closes the temp cache stream after the upload.
                        try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tUrl);){
                            String path = FileUtils.upload2FileService(fileName, entityNum, appId, fileService, inputStream);
                            //设置附件的现在的url
                            attachApValue.put("url", path);
                        } catch (Exception e) {
                            // An upload failure is only reported. The item still gets a uid and
                            // loses fileContent, but it has no url.
                            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), fileName));
                        }
                        // uid takes the form "rc-upload-" followed by a globally generated long
                        // id.
                        attachApValue.put("uid", "rc-upload-" + DB.genGlobalLongId());
                        attachApValue.remove("fileContent");
                    }
                    // The whole list for this panel key is uploaded in one call, each item
                    // carrying the url set above.
                    AttachmentServiceHelper.upload(entityNum, pkValue, attachApKey, attachApValues);
                }
            }
            // 处理普通附件字段内容，先上传附件值，再上传附件到平台
            if (attContentMap.containsKey("attfield") && attContentMap.get("attfield") != null) {
                //全部普通附件内容，如{"fbasedata":{...},"file":{...}}
                Map<String, Object> attFieldContentMap = (Map<String, Object>) attContentMap.get("attfield");
                Set<String> attachFields = attFieldContentMap.keySet();
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String propertyName = property.getName();
                    if (attachFields.contains(propertyName)) {
                        //单个附件字段的内容，如file:[{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}, {..相同附件字段的其他附件..}]
                        DynamicObjectCollection attFieldDatas = uploadAttFieldContent(dynamicObject, entityNum, appId, propertyName, attFieldContentMap,
                                fileService, sdpOutputParams, attTemUrlMap);
                        // The collection returned is the record's own field collection, cleared
                        // and refilled, which is set back on the property.
                        dynamicObject.set(property,attFieldDatas);
                    } else if (property instanceof EntryProp){
                        uploadEntryAttField(dynamicObject, entityNum, appId, propertyName, attFieldContentMap,
                                fileService, sdpOutputParams, attTemUrlMap);
                    }
                }
            }
        }
    }

    /**
     * Mirrors getEntryAttFieldContent on import. Each entry row, at every nesting level, rebuilds
     * its own attachment fields from the shared per-field lists, keeping only the values whose
     * entryId matches that row.
     */
    private static void uploadEntryAttField(DynamicObject dynamicObject, String entityNum, String appId, String entryKey,
                                            Map<String, Object> attFieldContentMap,
                                            FileService fileService, SdpOutputParams sdpOutputParams, Map<String, String> attTemUrlMap) {
        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(entryKey);
        Set<String> attachFields = attFieldContentMap.keySet();
        for (DynamicObject entry : entrys) {
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (attachFields.contains(propertyName)) {
                    //单个附件字段的内容，如file:[{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}, {..相同附件字段的其他附件..}]
                    DynamicObjectCollection attFieldDatas = uploadAttFieldContent(entry, entityNum, appId, propertyName, attFieldContentMap,
                            fileService, sdpOutputParams, attTemUrlMap);
                    entry.set(property, attFieldDatas);
                } else if (property instanceof EntryProp){
                    uploadEntryAttField(entry, entityNum, appId, propertyName, attFieldContentMap,
                            fileService, sdpOutputParams, attTemUrlMap);
                }
            }
        }
    }

    //上传附件到平台，并在数据库记录附件相关信息
    private static DynamicObjectCollection uploadAttFieldContent(DynamicObject dynamicObject, String entityNum, String appId, String attFieldKey,
                                Map<String, Object> attFieldContentMap, FileService fileService, SdpOutputParams sdpOutputParams, Map<String, String> attTemUrlMap) {
        DynamicObjectCollection attFieldDatas = dynamicObject.getDynamicObjectCollection(attFieldKey);
        // Clearing first means the field ends up holding only imported attachments. If no value
        // matches, the field is returned empty.
        attFieldDatas.clear();
        //单个附件字段的内容，如file:[{"name":"头像","type":"..","size":"..","attachKey":"..","fileContent":"29103_头像",}, {..相同附件字段的其他附件..}]
        List<Map<String, Object>> attachFieldValues = ((List<Map<String, Object>>) attFieldContentMap.get(attFieldKey)).stream()
                .filter(value -> value.get("entryId") == null || value.get("entryId").equals(String.valueOf(dynamicObject.getPkValue())))
                .map(value -> (Map<String, Object>) new HashMap<>(value)).collect(Collectors.toList());
        if(attachFieldValues.isEmpty()){
            return attFieldDatas;
        }
        for (Map<String, Object> attachFieldValue : attachFieldValues) {
            String fileName = (String) attachFieldValue.get("name");
            String fileContent = (String) attachFieldValue.get("fileContent");
            // The temp URL is looked up by the same "id_name" key used for panel attachments.
            String tUrl = attTemUrlMap.get(fileContent);
            if (StringUtils.isEmpty(tUrl)){
                continue;
            }
            try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tUrl);){
                String path = FileUtils.upload2FileService(fileName, entityNum, appId, fileService, inputStream);
                //设置附件的现在的url
                attachFieldValue.put("url", path);
            } catch (Exception e) {
                sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), fileName));
            }
            attachFieldValue.remove("fileContent");
            // Unlike the panel path, field attachments also get status "success".
            attachFieldValue.put("status", "success");
            attachFieldValue.put("uid", "rc-upload-" + DB.genGlobalLongId());
        }
        // saveAttachments returns one attachment object per value. Each id is then wrapped in a
        // new field row through "fbasedataid_id".
        List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments(entityNum, "", attachFieldValues);
        for (DynamicObject dyo : attList) {
            dyo.set("tempfile", 1);
            long attId = dyo.getLong("id");
            DynamicObject newRow = new DynamicObject(attFieldDatas.getDynamicObjectType());
            newRow.set("fbasedataid_id", attId);
            attFieldDatas.add(newRow);
        }
        try {
            // These attachment objects are saved after tempfile is set on them. A failure is only
            // reported, and the collection is still returned with rows pointing to their ids.
            SaveServiceHelper.save(attList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            String error = ResManager.loadKDString("通过SaveServiceHelper.save()方法保存附件字段实体出现异常。",
                    "AttachTransHelper_3", "sys-ricc-platform");
            sdpOutputParams.append(error, e);
        }
        return attFieldDatas;
    }

    public static void uploadAttachTemp(String fileName, InputStream inputStream, SdpOutputParams sdpOutputParams) {
        // Keeps only the second "/"-separated segment. Example: "attach/29103_头像" becomes
        // "29103_头像", which matches the fileContent stored at export.
        fileName = fileName.split("/")[1];
        byte[] bytes = FileUtils.inputStreamToByte(inputStream);
        String tUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, 15 * 60);
        //新的临时附件，写入结果集
        sdpOutputParams.getParam().putIfAbsent("attTemUrl", new HashMap<>(16));
        Map<String, String> attTemUrlMap = (Map<String, String>) sdpOutputParams.getParam().get("attTemUrl");
        attTemUrlMap.put(fileName, tUrl);
    }

    /**
     * Returns the "#"-prefixed keys without their "#" and removes them from attachKeys in place,
     * so the caller's list is left with only attachment field keys. Example: ["file", "#pic"]
     * returns ["pic"] and the list becomes ["file"]. The list passed in must be mutable.
     */
    public static List<String> getAttApKeys(List<String> attachKeys) {
        //高级附件标识
        List<String> attachApKeys = new ArrayList<>(16);
        //以#号开头的原始高级附件标识，用于从attachKeys中移除
        List<String> oriAttachApKeys = new ArrayList<>(16);
        for (String attachKey : attachKeys) {
            if(attachKey.startsWith("#")){
                // indexOf("#") is 0 here, so only the first character is dropped: "##x" becomes
                // "#x".
                String attachApKey = attachKey.substring(attachKey.indexOf("#") + 1);
                attachApKeys.add(attachApKey);
                oriAttachApKeys.add(attachKey);
            }
        }
        // removeAll drops every occurrence of each original key, so duplicated "#" keys are all
        // removed from attachKeys.
        attachKeys.removeAll(oriAttachApKeys);
        return attachApKeys;
    }
}
