/*
 * Builds and restores the sub packets of a data packet by handing each config item or base data
 * item to an import/export plugin and recording the result as an entry row of the parent packet.
 * exportPacket looks up the config item, picks the plugin class through getPluginByImportType,
 * fills a parameter map and calls the plugin as a cached singleton. afterExportPacket then turns
 * the plugin's dependency and multi-file lists into more rows, calling exportPacket again for each
 * dependency. Finally the main file is uploaded under the parent packet's number and
 * createEntryRow builds an unsaved row. Rows are persisted only when saveSubDataPacket or
 * saveBatchSubDataPacket appends them to the parent, after a total-size check. importPacket copies
 * the caller's parameters and passes them to the plugin chosen by the same selection method.
 */
package kd.sys.ricc.business.datapacket.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.impl.impt.ExcelDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.microservice.MicroServiceImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.impt.ImportParamAdapter;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 子传输包分发器
 */
public class SubDataPacketDispatch {

    private static final Log logger = LogFactory.getLog(SubDataPacketDispatch.class);

    /**
     * Class names of the built-in plugins. getPluginByImportType returns one of these or a custom
     * class name, and TypesContainer creates the instance from that name.
     */
    private static final String SERIALIZED_PLUGIN = JsonDataPacketImpl.class.getName();

    private static final String STANDARD_PLUGIN = ExcelDataPacketImpl.class.getName();

    private static final String MICROSERVICE_PLUGIN = MicroServiceImpl.class.getName();

    /**
     * Field of a config item holding its import/export method; getPluginByImportType handles
     * custom, excel, json and microService.
     */
    private static final String IMPORT_TYPE = "importtype";

    /**
     * Keys that each map in the relybd_list and multidata_list outputs must carry; a missing value
     * in any one map rejects the whole list.
     */
    private static final String ENTITY_NUMBER = "entity_number";

    private static final String ID_LIST = "id_list";


    /**
     * All members are static; the constructor throws so no instance can be made, not even through
     * reflection.
     */
    private SubDataPacketDispatch() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Localized message shared by exportPacket and importPacket when no config item data is found.
     */
    public static String getNotFoundGuideData() {
        return ResManager.loadKDString("找不到对应的基础配置中心数据。", "SubDataPacketDispatch_0", "sys-ricc-platform");
    }

    /**
     * @param packetType     分包类型
     * @param guideId        配置项
     * @param selectPacket   当前正在编辑的传输包
     * @param selectRows     选中行
     * @param pageId         父页面pageId
     * @param custParam      子传输包自定义参数
     * @param addPacketProgress  添加进度条
     * @return SdpOutputParams 执行结果
     */
    public static SdpOutputParams exportPacket(String packetType, Object guideId, ListSelectedRow selectPacket, ListSelectedRowCollection selectRows,
                                               String pageId, Map<String, Object> custParam, AddPacketProgress addPacketProgress) {

        // Collects errors from the lookup and plugin-selection steps; it is replaced by the
        // plugin's own result once the plugin has run.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 查询主数据
        DynamicObject guide = ConfigItemHelper.queryGuideById(guideId, packetType);
        // A missing config item ends the export before the local directory is created, so nothing
        // needs deleting.
        if (guide == null) {
            sdpOutputParams.append(
                    String.format(ResManager.loadKDString("%1$s，配置项id：%2$s", "SubDataPacketDispatch_1", "sys-ricc-platform"), getNotFoundGuideData(), guideId),
                    "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        String exportPlugin;
        try {
            // Selection throws RiccBizException for a custom item without a plugin or a
            // microservice item without appid/servicename; the message becomes the result's error
            // instead of propagating.
            exportPlugin = getPluginByImportType(packetType, guide);
        } catch (Exception e) {
            logger.error(String.format("获取配置项打包实现时出现异常，guideId: %s", guideId), e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // 生成本地导出路径
        String localPath = FileUtils.generateLocalPath();
        // Working directory for the plugin's output; each failure branch after the plugin call
        // deletes it if it exists.
        File localFile = FileUtils.checkAndCreateDir(localPath);

        String guideNumber = guide.getString("number");
        String importTemplateId = guide.getString("importtemplateid");
        String formid = guide.getString("formid");
        String bizAppId = guide.getString("bizappid");
        String pageEnterParams = guide.getString("pageenterparam");
        String entityId = guide.getString("entityid");

        // 调用插件实现
        SdpInputParams sdpInputParams = new SdpInputParams();
        sdpInputParams.setLocalPath(localPath);
        sdpInputParams.setSelectRows(selectRows);
        sdpInputParams.setAddPacketProgress(addPacketProgress);
        // Parameter map given to the plugin. entitynumber starts as the form id and may be
        // replaced by the two checks below.
        Map<String, Object> param = new HashMap<>(16);
        param.put("pageId", pageId);
        param.put("guidenumber", guideNumber);
        param.put("entitynumber", formid);
        // 配置项关联了其他实体时，使用关联实体的编码
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType) && !StringUtils.isEmpty(entityId)) {
            if (!StringUtils.equals(formid, entityId)) {
                param.put("entitynumber", entityId);
            }
        }
        // This form id is mapped to a fixed entity number; since it is checked after the
        // config-type override, it wins over that override.
        if (StringUtils.equals(formid, "ai_vchtemplate_configs")) {
            param.put("entitynumber", "ai_vchtemplate");
        }
        // Despite the key name, the whole config item object is passed, not its id.
        param.put("guideId", guide);
        param.put("entityname", guide.getString("name"));
        param.put("importtemplateid", importTemplateId);
        param.put("pageenterparam", pageEnterParams);
        param.put("bizappid", bizAppId);
        // Only the microservice plugin gets the raw plugin field, which getPluginByImportType has
        // already parsed as JSON holding appid and servicename.
        if (exportPlugin.equals(MICROSERVICE_PLUGIN)) {
            param.put("serviceconfig", guide.getString("plugin"));
        }
        param.put("custparam", custParam);

        // 设置排序字段和排序方式
        setSortFieldAndSortWay(guide, entityId, param);

        // param is attached only after setSortFieldAndSortWay may have added sortfield and sortway
        // to it.
        sdpInputParams.setParam(param);
        // The catch also covers a plugin class that cannot be loaded or does not implement
        // ISubDataPacket, which fails the cast.
        try {
            // 以单例方式获取插件实例
            ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            // Plugins are singletons cached by class name, so one instance is shared by all calls;
            // per-call data travels only in sdpInputParams.
            sdpOutputParams = service.exportPacket(sdpInputParams);
        } catch (Exception e) {
            logger.error("exportPacket 导出传输包发生异常", e);
            String message = String.format(ResManager.loadKDString("调用插件 %s 失败！%n", "SubDataPacketDispatch_2", "sys-ricc-platform"), exportPlugin);
            // The exception message plus the plugin name form the user error; the full exception
            // detail goes into the developer error.
            sdpOutputParams.append(e.getMessage() + message, CommonUtil.getExceptionDetailInfo(e));
            sdpOutputParams.setSuccess(false);
        }

        // A plugin may report failure without throwing; both the returned flag and the catch above
        // end here.
        if (!sdpOutputParams.isSuccess()) {
            // 处理错误时，也需要清空本地文件
            if (localFile.exists()) {
                AppUtils.deleteKd(localFile);
            }
            return sdpOutputParams;
        }

        // 处理相应需要处理的数据，比如导出依赖配置数据和多文件配置数据；可能会产生异常需处理
        afterExportPacket(sdpOutputParams, selectPacket, packetType);
        // afterExportPacket reports failure only through the success flag and never throws, so the
        // flag is checked again.
        if (!sdpOutputParams.isSuccess()) {
            // 处理错误时，也需要清空本地文件
            if (localFile.exists()) {
                AppUtils.deleteKd(localFile);
            }
            return sdpOutputParams;
        }

        // 生成文件名
        int lastIndexOf = sdpOutputParams.getExportFilePath().lastIndexOf('.');
        String suffix = sdpOutputParams.getExportFilePath().substring(lastIndexOf);
        String fileName = guideNumber + "_" + System.currentTimeMillis() + suffix;
        // All files of one parent packet go into a directory named after that packet's number
        // under the configured save path.
        String uploadPath = SysParaUtil.getSavePath() + selectPacket.getNumber();
        // 上传文件到当前传输组件中
        List<DynamicObject> listFile = null;
        try {
            listFile = CommonUtil.uploadDataPacket(
                    selectPacket.getPrimaryKeyValue(), localPath, sdpOutputParams.getExportFilePath(), uploadPath, fileName);
        } catch (Exception e) {
            logger.error("exportPacket 上传文件失败！", e);
            sdpOutputParams.append(ResManager.loadKDString("上传文件失败，请重试！",
                    "SubDataPacketDispatch_4", "sys-ricc-platform", e.getMessage()), e).append("\n");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // An upload that returns no file rows is handled like an upload exception.
        if (listFile == null || listFile.isEmpty()) {
            sdpOutputParams.append(
                    ResManager.loadKDString("上传文件失败，请重试！", "SubDataPacketDispatch_4", "sys-ricc-platform"), "").append("\n");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // 记录子传输包基础信息
        long fileId = listFile.get(0).getLong("id");
        int relyLevel;
        // Base data entries get relyLevel -1; config entries take the config item's relylevel.
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            relyLevel = -1;
        } else {
            relyLevel = guide.getInt("relylevel");
        }
        int size = selectRows.size();
        // An empty selection means all rows were chosen, so the count comes from rerunning the
        // filters in custparam on the chosen entity number. custparam must then be non-null and
        // carry filters, as the nested dependency exports do with an empty selection and an id
        // filter.
        if (size == 0) {
            // 全选需要用当前页面的过滤条件重新查询一下
            Map<String, Object> p = sdpInputParams.getParam();
            Map<String, Object> customParam = (Map<String, Object>) p.get("custparam");
            String filters = (String) customParam.get("filters");
            String entitynumber = (String) p.get("entitynumber");
            size = CommonQuery.getAllSelectData(entitynumber, filters).size();
        }

        // previewData and keyFields come from the plugin's output; when present they are copied
        // into custParam so createEntryRow stores them as JSON in custparam_tag.
        Map<String, Object> outputParam = sdpOutputParams.getParam();

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> previewData = (List<Map<String, Object>>) outputParam.get("previewData");
        @SuppressWarnings("unchecked")
        Set<String> keyFieldSet = (Set<String>) outputParam.get("keyFields");
        if (previewData != null) {
            // 把预览功能需要的数据放到自定义参数中
            if (custParam == null) {
                // A null custParam is replaced locally; a non-null map from the caller is modified
                // in place.
                custParam = new HashMap<>(4);
            }
            custParam.put("previewData", previewData);
            custParam.put("keyFields", keyFieldSet);
        }

        // The row gets a fresh id but is only built in memory; it reaches the database through
        // saveSubDataPacket or saveBatchSubDataPacket.
        DynamicObject subDataPacket = createEntryRow(packetType, guideId, relyLevel, fileId, fileName, custParam,
                sdpOutputParams.getSelectedInfo(), size);

        // 放入返回结果参数中
        sdpOutputParams.getParam().put("subDataPacket", subDataPacket);
        return sdpOutputParams;
    }

    /**
     * 导出传输包后置处理
     *
     * @param sdpOutputParams sdpOutputParams
     * @param selectPacket    选中传输包
     * @param packetType      packetType
     */
    private static void afterExportPacket(SdpOutputParams sdpOutputParams, ListSelectedRow selectPacket, String packetType) {
        // Nested rows are written back into the same output map under relyBdPacketList and
        // multiDataPacketList, next to the plugin's raw lists.
        Map<String, Object> outputParams = sdpOutputParams.getParam();
        try {
            // 处理依赖配置数据
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> relyBdList = (List<Map<String, Object>>) outputParams.getOrDefault("relybd_list", Collections.emptyList());
            // Each dependency entry runs a full nested exportPacket that uploads its own file into
            // the same parent packet.
            List<DynamicObject> relyPacketList = getSubPacketByRelyBdList(relyBdList, selectPacket, packetType, sdpOutputParams);
            outputParams.put("relyBdPacketList", relyPacketList);

            // 处理多文件配置数据
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> multiDataList = (List<Map<String, Object>>) outputParams.getOrDefault("multidata_list", Collections.emptyList());
            List<DynamicObject> multiPacketList = getSubPacketByMultiDataList(multiDataList, selectPacket, packetType, sdpOutputParams);
            outputParams.put("multiDataPacketList", multiPacketList);
        } catch (RiccBizException e) {
            logger.error("afterExportPacket 导入传输包发生RiccBizException异常", e);
            sdpOutputParams.setSuccess(false);
        } catch (Exception e) {
            logger.error("afterExportPacket 导入传输包发生未知异常", e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
        }
    }

    /**
     * Turns each dependency entry {entity_number, id_list} into a sub packet row: it resolves the
     * config item, opens a simulated page for excel items and calls exportPacket with a filter on
     * those ids. Validation covers the whole list before the first nested export starts.
     */
    public static List<DynamicObject> getSubPacketByRelyBdList(List<Map<String, Object>> relyBdList, ListSelectedRow selectPacket,
                                                               String packetType, SdpOutputParams sdpOutputParams) {
        if (relyBdList == null || relyBdList.isEmpty()) {
            return Collections.emptyList();
        }

        // 校验 entity_number 必须要存在，否则不知道具体是哪个配置
        boolean isExistEmptyEntityNumber = relyBdList.stream().anyMatch(p -> StringUtils.isEmpty(p.get(ENTITY_NUMBER)));
        if (isExistEmptyEntityNumber) {
            String tpl = ResManager.loadKDString("打包依赖配置数据发生错误，存在依赖配置实体标识(entity_number)参数未填写的数据，请确认",
                    "SubDataPacketDispatch_14", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }

        // 校验id_list 必须要存在，否则不知道选中了哪些数据打包
        boolean isExistEmptyIdList = relyBdList.stream().anyMatch(p -> p.get(ID_LIST) == null
                || ((List<?>) p.getOrDefault(ID_LIST, Collections.emptyList())).isEmpty());
        if (isExistEmptyIdList) {
            String tpl = ResManager.loadKDString("打包依赖配置数据发生错误，存在依赖配置勾选数据(id_list)参数未填写的数据，请确认",
                    "SubDataPacketDispatch_15", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }

        // One query loads the enabled config items for all entity numbers, grouped per entity,
        // instead of one query per entry.
        List<String> entityNumberList = relyBdList.stream().map(p -> (String) p.get(ENTITY_NUMBER)).collect(Collectors.toList());
        Map<String, List<DynamicObject>> entityNumberConfigItemMap = getConfigInfoGroupByEntityNumber(entityNumberList);

        List<DynamicObject> subPacketList = new ArrayList<>(relyBdList.size());
        String typeNameTpl = ResManager.loadKDString("依赖配置", "SubDataPacketDispatch_19", "sys-ricc-platform");
        for (Map<String, Object> relyBdMap : relyBdList) {
            String entityNumber = (String) relyBdMap.get(ENTITY_NUMBER);
            // Throws RiccBizException when no config item matches or several non-preset ones do.
            DynamicObject configItem = getConfigItemByEntityNumber(entityNumberConfigItemMap, entityNumber, typeNameTpl, sdpOutputParams);
            String entityName = configItem.getString("entityname");

            // The empty selection makes the nested exportPacket count rows through the filters in
            // customMap.
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            Map<String, Object> customMap = new HashMap<>(2);

            // 获取实体基础信息
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 获取主键字段
            String primaryKey = dataEntityType.getPrimaryKey().getName();

            // 一般这里只会是主表的ID列表
            @SuppressWarnings("unchecked")
            List<Object> selectedData = (List<Object>) relyBdMap.getOrDefault(ID_LIST, Collections.<Object>emptyList());
            // Selects by primary key, so for example id_list [101, 102] on a key field id exports
            // those two records; the filter is serialized under filters for the plugin.
            QFilter exportFilter = new QFilter(primaryKey, "in", selectedData);
            customMap.put("filters", exportFilter.toSerializedString());

            // A custom page type means the real page key is stored in custompage.
            String pageType = configItem.getString("pagetype");
            if ("custom".equals(pageType)) {
                pageType = configItem.getString("custompage");
            }
            // 这里需要模拟配置打开页面，用于模拟底层初始化页面数据场景
            String pageId = createFormViewAndGetPageId(entityNumber, pageType, configItem.getString("importtype"));
            // Progress is null, so nested exports report no progress; on success the nested result
            // carries the built row under subDataPacket.
            SdpOutputParams subSdpOutputParams = exportPacket(packetType, configItem.get("id"), selectPacket, listSelectedRows, pageId, customMap, null);
            if (!subSdpOutputParams.isSuccess()) {
                logger.error("afterExportPacket 导入传输包发生RiccBizException异常", sdpOutputParams.getDevErrorStr());
                // Nested error and developer messages are carried into the outer result before the
                // whole dependency list fails.
                sdpOutputParams.append(subSdpOutputParams.getErrorStr(), subSdpOutputParams.getDevErrorStr());
                throw new RiccBizException();
            }
            // 获取子传输包对象，用于组织结构化数据
            DynamicObject subDataPacket = (DynamicObject) subSdpOutputParams.getParam().get("subDataPacket");

            // 获取选择信息，用于传输包界面上展示
            String selectedInfo = getRelyBdSelectedInfo(dataEntityType, entityName, exportFilter);
            final String tipStr = "...";
            String selectedInfoNoBlank = StringUtils.replaceBlank(selectedInfo);
            // Display value is the listing with blanks removed, cut to 25 characters plus "..."; a
            // 30-character text keeps its first 25, while exactly 25 stays unchanged.
            subDataPacket.set("packetdata", selectedInfoNoBlank.length() > 25 ? selectedInfoNoBlank.substring(0, 25) + tipStr : selectedInfoNoBlank);
            subDataPacket.set("packetdata_tag", selectedInfo);

            subPacketList.add(subDataPacket);
        }

        return subPacketList;
    }

    /**
     * Chooses the config item for an entity: the only non-preset one when exactly one exists,
     * otherwise the first preset one; more than one non-preset item is an error naming them all.
     */
    private static DynamicObject getConfigItemByEntityNumber(Map<String, List<DynamicObject>> entityNumberConfigItemMap, String entityNumber,
                                                             String typeName, SdpOutputParams sdpOutputParams) {

        List<DynamicObject> entityConfigList = entityNumberConfigItemMap.get(entityNumber);
        if (entityConfigList == null || entityConfigList.isEmpty()) {
            String tpl = ResManager.loadKDString("打包%1$s实体编码为”%2$s“的数据失败，原因：不存在配置表单编码为“%3$s”的配置项，请确认配置项是否已创建",
                    "SubDataPacketDispatch_21", "sys-ricc-platform");
            sdpOutputParams.append(String.format(tpl, typeName, entityNumber, entityNumber));
            throw new RiccBizException();
        }

        //  过滤未预置的配置项，检查是否有多个配置项，如果是多个，只支持保留一个
        List<DynamicObject> notPresetData = entityConfigList.stream().filter(p -> !p.getBoolean("ispreset")).collect(Collectors.toList());
        if (notPresetData.size() > 1) {
            String tpl = ResManager.loadKDString("打包依赖配置”%1$s(%2$s)“数据失败，原因：该配置绑定了“%3$s”%4$s个配置项，系统无法确定最终使用哪个进行打包，" +
                    "请手工删除或者禁用不需要的配置项后重新执行添加到传输包", "SubDataPacketDispatch_16", "sys-ricc-platform");
            String entityName = notPresetData.get(0).getString("entityname");
            String configNames = notPresetData.stream().map(p -> p.getString("name") + "(" + p.getString("number") + ")").collect(Collectors.joining("、"));
            sdpOutputParams.append(String.format(tpl, entityName, entityNumber, configNames, notPresetData.size()));
            throw new RiccBizException();
        }

        DynamicObject configItem;
        if (notPresetData.isEmpty()) {
            List<DynamicObject> presetData = entityConfigList.stream().filter(p -> p.getBoolean("ispreset")).collect(Collectors.toList());
            // The list is non-empty and holds no non-preset item here, so it holds at least one
            // preset item and get(0) has an element.
            configItem = presetData.get(0);
        } else {
            configItem = notPresetData.get(0);
        }
        return configItem;
    }

    /**
     * Builds the listing shown for dependency data: a title, then one line per matching record
     * with a running index, its code and its name.
     */
    private static String getRelyBdSelectedInfo(MainEntityType dataEntityType, String entityName, QFilter exportFilter) {
        ISimpleProperty primaryKeyPro = dataEntityType.getPrimaryKey();
        String primaryKey = primaryKeyPro.getName();

        String numberField;
        String nameField;
        Set<String> selectFieldSet = new HashSet<>(4);

        selectFieldSet.add(primaryKey);
        // Base data types name their own code and name fields; any other type is treated as a bill
        // with its bill number and a field literally called name.
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            numberField = basedataEntityType.getBillNo();
            nameField = basedataEntityType.getNameProperty();
        } else {
            numberField = ((BillEntityType) dataEntityType).getBillNo();
            nameField = "name";
        }

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Fields the entity lacks are left out of the query; the primary key then stands in for
        // the code and the name is empty.
        boolean isContainNumber = properties.containsKey(numberField);
        if (isContainNumber) {
            selectFieldSet.add(numberField);
        }
        boolean isContainName = properties.containsKey(nameField);
        if (isContainName) {
            selectFieldSet.add(nameField);
        }

        // 查询选中数据的编码和名称
        String selectFieldStr = String.join(",", selectFieldSet);
        // Uses the same filter as the export, so the listing matches the exported records.
        DynamicObjectCollection data = QueryServiceHelper.query(dataEntityType.getName(), selectFieldStr, exportFilter.toArray());

        StringBuilder selectInfo = new StringBuilder();
        // The title template receives entityName twice.
        selectInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        int i = 1;
        for (DynamicObject selectedData : data) {
            String number = isContainNumber ? selectedData.getString(numberField) : selectedData.getString(primaryKey);
            String name = isContainName ? selectedData.getString(nameField) : "";

            // Line layout is index, code and name separated by double tabs and ended by the
            // platform line separator, for example 1, C001 and Red on one line.
            selectInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i, number, name));
            i++;
        }
        return selectInfo.toString();
    }


    /**
     * Handles extra files produced by the plugin: each entry names an entity and a temporary
     * export_url, and its file is uploaded into the parent packet and given a row without any
     * nested export.
     */
    public static List<DynamicObject> getSubPacketByMultiDataList(List<Map<String, Object>> multiDataList, ListSelectedRow selectPacket, String packetType,
                                                                  SdpOutputParams sdpOutputParams) {

        if (multiDataList == null || multiDataList.isEmpty()) {
            return Collections.emptyList();
        }

        // 校验 entity_number 必须要存在，否则不知道具体是哪个配置
        boolean isExistEmptyEntityNumber = multiDataList.stream().anyMatch(p -> StringUtils.isEmpty(p.get(ENTITY_NUMBER)));
        if (isExistEmptyEntityNumber) {
            String tpl = ResManager.loadKDString("打包多文件配置数据发生错误，存在文件配置数据实体标识(entity_number)参数未填写的数据，请确认",
                    "SubDataPacketDispatch_17", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }

        // 校验 传输包临时文件路径必须要存在，否则不知道文件打包路径
        boolean isExistEmptyExportUrl = multiDataList.stream().anyMatch(p -> StringUtils.isEmpty(p.get("export_url").toString()));
        if (isExistEmptyExportUrl) {
            String tpl = ResManager.loadKDString("打包多文件配置数据发生错误，存在文件配置数据临时文件路径（export_url）参数未填写的数据，请确认",
                    "SubDataPacketDispatch_18", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }

        List<String> entityNumberList = multiDataList.stream().map(p -> (String) p.get(ENTITY_NUMBER)).collect(Collectors.toList());
        Map<String, List<DynamicObject>> entityNumberConfigItemMap = getConfigInfoGroupByEntityNumber(entityNumberList);

        List<DynamicObject> subPacketList = new ArrayList<>(multiDataList.size());
        String typeNameTpl = ResManager.loadKDString("多文件配置", "SubDataPacketDispatch_22", "sys-ricc-platform");
        for (Map<String, Object> relyBdMap : multiDataList) {
            String entityNumber = (String) relyBdMap.get(ENTITY_NUMBER);
            DynamicObject configItem = getConfigItemByEntityNumber(entityNumberConfigItemMap, entityNumber, typeNameTpl, sdpOutputParams);

            String guideNumber = configItem.getString("number");
            String entityName = configItem.getString("entityname");

            // Same upload directory as the main file, named after the parent packet's number.
            String uploadPath = SysParaUtil.getSavePath() + selectPacket.getNumber();
            String exportUrl = relyBdMap.get("export_url").toString();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> selectedDataList = (List<Map<String, Object>>) relyBdMap.getOrDefault("selected_info", Collections.emptyList());
            // 上传文件到当前传输包中
            List<DynamicObject> fileList = DataPacketHelper.uploadDataPacketByTempUrl(selectPacket.getPrimaryKeyValue(), exportUrl, uploadPath, guideNumber);
            // A failed upload stops the whole list with a message naming the entity.
            if (fileList == null || fileList.isEmpty()) {
                String tpl = ResManager.loadKDString("打包多文件配置”%1$s(%2$s)“数据失败，将临时文件上传到文件服务器失败", "SubDataPacketDispatch_20",
                        "sys-ricc-platform");
                sdpOutputParams.append(String.format(tpl, entityName, entityNumber));
                throw new RiccBizException();
            }
            DynamicObject fileInfo = fileList.get(0);
            long fileId = fileInfo.getLong("id");
            // Same relyLevel rule as in exportPacket.
            int relyLevel = DataPacketTypeEnum.BASEDATA.getVal().equals(packetType) ? -1 : configItem.getInt("relylevel");
            String selectedInfo = buildSelectedInfo(selectedDataList, entityName);

            // These rows carry no custParam; the uploaded file's own name is stored as the entry's
            // file name.
            DynamicObject subDataPacket = createEntryRow(packetType,
                    configItem.get("id"), relyLevel, fileId, fileInfo.getString("name"), null, selectedInfo, selectedDataList.size());
            subPacketList.add(subDataPacket);
        }

        return subPacketList;
    }


    /**
     * Queries enabled config items whose page number is in the list, newest id first, and groups
     * them by page number. Entity numbers with no match are absent from the map, and no match at
     * all gives an empty map.
     */
    private static Map<String, List<DynamicObject>> getConfigInfoGroupByEntityNumber(List<String> entityNumberList) {
        QFilter qFilter = new QFilter("page.number", "in", entityNumberList).and("enable", "=", "1");
        DynamicObjectCollection configItemColl = QueryServiceHelper.query("ricc_configitems",
                "id,enable,number,name,ispreset,page.number as entitynumber,page.name as entityname,importtype,pagetype,custompage,relylevel", qFilter.toArray(), "id desc");
        if (configItemColl == null || configItemColl.isEmpty()) {
            return Collections.emptyMap();
        }
        return configItemColl.stream().collect(Collectors.groupingBy(p -> p.getString("entitynumber")));
    }

    /**
     * Simulates opening the import page so server-side page state exists for the plugin: it builds
     * the show parameter, registers its config, invokes loadData on that page through the form
     * service and returns the new page id.
     */
    private static String createFormViewAndGetPageId(String formId, String pageType, String importType) {
        if (!"excel".equals(importType)) {
            // 只支持Excel导入方式
            return null;
        }
        FormShowParameter parameter = ImportParamAdapter.createFormShowParameter4Import(formId, pageType);
        FormConfigFactory.createConfig(parameter);
        // The action batch is a JSON array with a single loadData call that has no arguments and
        // no post data.
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[] { parameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]" });
        return parameter.getPageId();
    }


    public static String buildSelectedInfo(List<Map<String, Object>> selectedDataList, String entityName) {
        if (selectedDataList == null || selectedDataList.isEmpty()) {
            return null;
        }
        StringBuilder selectInfo = new StringBuilder();
        selectInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        int i = 1;
        for (Map<String, Object> selectedData : selectedDataList) {
            String number = (String) selectedData.get("number");
            if (StringUtils.isEmpty(number)) {
                Object id = selectedData.get("id");
                if (id instanceof Long) {
                    number = String.valueOf(id);
                } else if (id instanceof String) {
                    number = (String) id;
                } else {
                    number = " ";
                }
            }
            selectInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i, number, selectedData.get("name")));
            i++;
        }
        return selectInfo.toString();
    }


    /**
     * 设置排序字段和排序方式
     *
     * @param guide    配置项
     * @param entityId 实体id
     * @param param    参数
     */
    private static void setSortFieldAndSortWay(DynamicObject guide, String entityId, Map<String, Object> param) {
        // 获取导入设置的排序字段
        String importType = guide.getString(IMPORT_TYPE);
        // Only excel and json items get sort keys. An explicit sortfield wins, with sortway
        // defaulting to asc; without one, a form inheriting the tree template is sorted by level
        // ascending.
        if ("excel".equals(importType) || "json".equals(importType)) {
            String sortField = guide.getString("sortfield");
            if (StringUtils.isEmpty(sortField)) {
                // 如果继承了树形单据模板，默认按照 level 字段进行排序
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);
                // Form metadata is read by entityId, so entityId must name an existing form for
                // these item types when no sort field is set.
                boolean isExtendTreeModel = isExtendTreeModel(formMetadata);
                if (isExtendTreeModel) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
                    // level must exist as a field of the entity's metadata; the sort is set only
                    // when that field maps to a non-empty column name.
                    String levelDbName = entityMetadata.getFieldByKey("level").getFieldName();
                    if (!StringUtils.isEmpty(levelDbName)) {
                        param.put("sortfield", "level");
                        param.put("sortway", "asc");
                    }
                }
            } else {
                param.put("sortfield", sortField);
                String sortWay = guide.getString("sortway");
                // 默认为升序
                if (StringUtils.isEmpty(sortWay)) {
                    param.put("sortway", "asc");
                } else {
                    param.put("sortway", sortWay);
                }
            }
        }
    }

    /**
     * 导入基础数据传输包
     *
     * @param packetType 包类型
     * @param param      其他参数
     * @return sdpOutputParams
     */
    public static SdpOutputParams importPacket(String packetType, Map<String, Object> param) {
        // A null param ends the import with an input-error message before any plugin is chosen.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if (param == null) {
            sdpOutputParams.append(ResManager.loadKDString("输入参数异常，请确认。", "SubDataPacketDispatch_5", "sys-ricc-platform"));
            return sdpOutputParams;
        }

        // The caller passes the config item object under guideInfo; it may be a config item or a
        // base data item, told apart by its entity type name below.
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        if (guideInfo == null) {
            // 找不到配置项数据
            sdpOutputParams.append(getNotFoundGuideData(), "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        String typeName = guideInfo.getDataEntityType().getName();
        // Related entity taken from the page's basedatafield; used for key field handling and to
        // override the form id for config packets.
        String entityId = guideInfo.getString("page.basedatafield.number");

        // 配置项需要处理关键字段
        if(StringUtils.equals(typeName, "ricc_configitems")){

            String importType = guideInfo.getString(IMPORT_TYPE);

            // 处理excel和json导入方式
            if(StringUtils.equals(importType, "excel") || StringUtils.equals(importType, "json")){
                String keyFields = guideInfo.getString("keyfields");
                String guideName = guideInfo.getString("name");
                guideInfo.set("keyfields",ConfigItemHelper.disPoseKeyField(entityId, keyFields, guideName));
            }

        }

        // 获取导入插件
        String exportPlugin;
        try {
            exportPlugin = getPluginByImportType(packetType, guideInfo);
        } catch (Exception e) {
            logger.error("获取导入导出插件发生异常", e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // 调用插件实现
        SdpInputParams sdpInputParams = new SdpInputParams();
        // The plugin gets a copy of param, so keys added below do not appear in the caller's map;
        // the guideInfo object inside is still shared.
        Map<String, Object> paramMap = new HashMap<>(param.size());
        paramMap.putAll(param);
        sdpInputParams.setParam(paramMap);
        // Only the Excel plugin receives the resolved billFormId, its appId, the config number,
        // the packet type and the page type.
        try {
            // 配置项自有form逻辑，需要转换多一道
            if (exportPlugin.equals(STANDARD_PLUGIN)) {
                //这里得到的是页面标识，需要转换为实体标识
                String formId = guideInfo.getString("page.number");

                // 配置项关联了其他实体时，使用关联实体的编码
                if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
                    logger.info(String.format("ricc_packetdispatch, formid:[%s], entityid:[%s]", formId, entityId));
                    // Config packets with a distinct non-empty related entity import into that
                    // entity, as exportPacket does on export.
                    if (!StringUtils.isEmpty(entityId) && !StringUtils.equals(formId, entityId)) {
                        formId = entityId;
                    }
                }

                // appId is read from the metadata of the resolved entity, not of the page.
                String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
                sdpInputParams.getParam().put("appId", appId);
                sdpInputParams.getParam().put("billFormId", formId);
                sdpInputParams.getParam().put("configItemNumber", guideInfo.getString("number"));
                sdpInputParams.getParam().put("packetType", packetType);
                String pageType = guideInfo.getString("pagetype");
                if ("custom".equals(pageType)) {
                    pageType = guideInfo.getString("custompage");
                }
                sdpInputParams.getParam().put("pageType", pageType);
            }
            // Same cached singleton lookup as in exportPacket.
            ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            sdpOutputParams = service.importPacket(sdpInputParams);
        } catch (Exception e) {
            logger.error(e);
            // The message names the plugin; the exception itself is kept as detail.
            sdpOutputParams.append(String.format(ResManager.loadKDString("调用插件 %s 进行数据处理发生异常。", "SubDataPacketDispatch_6", "sys-ricc-platform"), exportPlugin), e);
            sdpOutputParams.setSuccess(false);
        }
        return sdpOutputParams;
    }

    /**
     * 创建基础数据子传输行
     */
    public static DynamicObject createEntryRow(String packetType, Object guideId,
                                               int relyLevel, long fileId, String fileName,
                                               Map<String, Object> custParam, String selectedInfo, int dataCount) {
        // The id is generated up front so the row is identified before it is saved.
        long id = DB.genLongId("t_ricc_subdatapacket");
        DynamicObject subDataPacket = ORM.create().newDynamicObject("ricc_datapacket.subdatapacket");
        long lastModified = System.currentTimeMillis();
        subDataPacket.set("id", id);
        subDataPacket.set("bizobject", guideId);
        // subpackettype tells which object type bizobject refers to; other packet types leave it
        // unset.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_configitems");
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_basedata_item");
        }
        // Create and update times share one millisecond timestamp.
        subDataPacket.set("entrycreatetime", lastModified);
        subDataPacket.set("entryupdatetime", lastModified);
        subDataPacket.set("entrystatus", PacketEntryStatusEnum.NORMAL.getVal());
        subDataPacket.set("packetnum", dataCount);
        subDataPacket.set("relylevel", relyLevel);
        subDataPacket.set("filename", fileName);
        String selectedInfoNoBlank = StringUtils.replaceBlank(selectedInfo);
        final String tipStr = "...";
        // Same 25-character display cut as for dependency rows; the full text goes into the _tag
        // field.
        subDataPacket.set("packetdata", selectedInfoNoBlank.length() > 25 ? selectedInfoNoBlank.substring(0, 25) + tipStr : selectedInfoNoBlank);
        subDataPacket.set("packetdata_tag", selectedInfo);

        // 设置自定义参数
        String custParamStr = JSON.toJSONString(custParam);
        String custParamStrNoBlank = StringUtils.replaceBlank(custParamStr);
        subDataPacket.set("custparam", custParamStrNoBlank.length() > 25 ? custParamStrNoBlank.substring(0, 25) + tipStr : custParamStrNoBlank);
        subDataPacket.set("custparam_tag", custParamStr);

        // 创建文件字段，关联上传后的基础数据
        MulBasedataDynamicObjectCollection fileList = CommonUtil.createAttachmentField(
                subDataPacket.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(), fileId);
        subDataPacket.set("subdatapacketfile", fileList);

        return subDataPacket;
    }


    /**
     * 保存子传输包
     *
     * @param selectedPacketId   选中传输包id
     * @param subDataPacket      子传输包
     */
    public static void saveSubDataPacket(Object selectedPacketId, DynamicObject subDataPacket) {
        // Only the parent id is checked here; the row itself goes on to the batch method.
        if (StringUtils.isBlank(selectedPacketId)) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空!", "SubDataPacketDispatch_7", "sys-ricc-platform"));
        }
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(subDataPacket);
        saveBatchSubDataPacket(selectedPacketId, list);
    }

    /**
     * 保存子传输包
     *
     * @param selectedPacketId  选中传输包id
     * @param subDataPackets    子传输包列表
     */
    public static synchronized void saveBatchSubDataPacket(Object selectedPacketId, List<DynamicObject> subDataPackets) {
        if (subDataPackets.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空!", "SubDataPacketDispatch_7", "sys-ricc-platform"));
        }
        // 查询当前的数据包
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedPacketId, "ricc_datapacket");
        // 获取子传输包集合
        DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
        // 校检文件大小
        List<DynamicObject> newAttachments = getNewAttachments(subDataPackets);
        // Throws, after deleting the new attachments, when the total would pass the limit; nothing
        // has been saved at that point.
        validatePacketFileSize(dCollection, newAttachments);

        // 计算子传输数量
        int subpacketcount = dynamicObject.getInt("subpacketcount");
        int addSize = subDataPackets.size();
        // subpacketcount grows by the number of new rows, so 3 plus 2 new gives 5.
        dynamicObject.set("subpacketcount", subpacketcount + addSize);

        // 设置顺序号
        int seq = dCollection.size();
        for (int i = 0; i < addSize; i++) {
            DynamicObject subDataPacket = subDataPackets.get(i);
            subDataPacket.set("seq", seq + i + 1);
            dCollection.add(subDataPacket);
        }
        dynamicObject.set("subdatapacket", dCollection);

        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[] { dynamicObject }, OperateOption.create());
        // A failed save removes the just-uploaded attachments, then reports all error and
        // validation info.
        if (!operationResult.isSuccess()) {
            deleteNewAttachments(newAttachments);
            throw new RiccBizException(
                    String.format(ResManager.loadKDString("添加子传输包失败。%1$s%2$s", "SubDataPacketDispatch_8", "sys-ricc-platform"),
                            operationResult.getAllErrorInfo().toString(), operationResult.getAllErrorOrValidateInfo().toString()));
        }
    }

    /**
     * Reads the first file reference of each new row and loads those attachment records, whose
     * size and url drive the checks and cleanup; each row must have at least one file entry.
     */
    private static List<DynamicObject> getNewAttachments(List<DynamicObject> subDataPackets) {
        List<Object> attachmentIds = new ArrayList<>();
        subDataPackets.forEach(subPacket -> {
            Object attachmentId = ((DynamicObject) subPacket.getDynamicObjectCollection("subdatapacketfile").get(0)).get("fbasedataid");
            attachmentIds.add(attachmentId);
        });
        QFilter[] attachmentFilter = { new QFilter("id", "in", attachmentIds) };
        // The cached load returns a map keyed by id, so repeated ids yield one record.
        Map<Object, DynamicObject> dyColl = BusinessDataServiceHelper.loadFromCache("bd_attachment", attachmentFilter);
        return new ArrayList<>(dyColl.values());
    }

    /**
     * Sums the first attachment's size over the parent's entries plus the new attachments and
     * compares it with the configured limit in MB turned into bytes; a limit of 100 allows
     * 104857600. Invalid entries, entries without files and entries whose file record does not
     * resolve are skipped.
     */
    private static void validatePacketFileSize(DynamicObjectCollection dCollection, List<DynamicObject> newAttachments) {
        int packSizeLimit = SysParaUtil.getPackSizeLimit();
        int allFileSize = 0;
        for (DynamicObject entry : dCollection) {
            String entryStatus = entry.getString("entrystatus");
            // 当子传输包无效时，它的大小我们不计入总大小中
            if (StringUtils.equals(entryStatus, PacketEntryStatusEnum.INVALID.getVal())) {
                continue;
            }

            DynamicObjectCollection attachments = (DynamicObjectCollection) entry.get("subdatapacketfile");
            if (attachments.isEmpty()) {
                continue;
            }
            DynamicObject attachment = (DynamicObject) attachments.get(0);
            DynamicObject fileBaseData = attachment.getDynamicObject("fbasedataid");
            if (fileBaseData == null) {
                continue;
            }
            int fileSize = fileBaseData.getInt("size");
            allFileSize += fileSize;
        }

        allFileSize += newAttachments.stream().mapToInt(attachment -> attachment.getInt("size")).sum();
        if (allFileSize > packSizeLimit * 1024 * 1024) {
            deleteNewAttachments(newAttachments);
            String msgTpl = ResManager.loadKDString("添加到传输包失败，为保障系统稳定性，传输包的总文件大小不得超过%dMB， 请添加到新的传输包传输或联系管理员在【参数设置】中调整限制",
                    "SubDataPacketDispatch_12", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, packSizeLimit));
        }
    }

    /**
     * Removes both the stored files, skipping urls no longer present in file storage, and the
     * attachment records.
     */
    private static void deleteNewAttachments(List<DynamicObject> newAttachments) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        newAttachments.forEach(att -> {
            String url = att.getString("url");
            if (fileService.exists(url)) {
                fileService.delete(url);
            }
        });
        List<Object> attIds = newAttachments.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DeleteServiceHelper.delete("bd_attachment", new QFilter("id", "in", attIds).toArray());
    }

    /**
     * Base data always uses the Excel plugin. Config items map custom to their plugin class name,
     * excel and json to the built-in plugins, with json replaceable by a subclass of the JSON
     * plugin, and microService to its plugin after checking its JSON config. Any other value
     * leaves plugin empty and throws.
     */
    public static String getPluginByImportType(String packetType, DynamicObject guide) {
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return STANDARD_PLUGIN;
        }
        // 获取导入类型
        String importType = guide.getString(IMPORT_TYPE);
        String guideName = guide.getString("name");
        String customConfig = guide.getString("plugin");

        String plugin = "";
        switch (importType) {
            case "custom":
                //　获取自定义插件
                if (StringUtils.isEmpty(customConfig)) {
                    throw new RiccBizException(
                            String.format(ResManager.loadKDString("基础配置中心项【%s】设置的是自定义导入导出需要填写插件，请修改对应的基础配置中心项，填写二开插件。",
                                    "SubDataPacketDispatch_9", "sys-ricc-platform"), guideName));
                }

                plugin = customConfig;
                break;
            case "excel":
                plugin = STANDARD_PLUGIN;
                break;
            case "json":
                plugin = SERIALIZED_PLUGIN;
                // 如果是json类型，可以支持自定义json实现方式
                try {
                    // The custom class is instantiated once only for the type check; any failure
                    // to load or build it keeps the default JSON plugin without a message.
                    if (StringUtils.isNotBlank(customConfig)) {
                        Class<?> clz = Class.forName(customConfig);
                        if (clz != null && clz.newInstance() instanceof JsonDataPacketImpl) {
                            plugin = customConfig;
                        }
                    }
                } catch (Exception e) {
                    // 自定义实现加载失败时使用默认实现
                }
                break;
            case "microService":
                plugin = MICROSERVICE_PLUGIN;

                String serviceConfig = guide.getString("plugin");
                // For microservices the plugin field holds JSON config rather than a class name.
                JSONObject obj = JSON.parseObject(serviceConfig);
                String appNumber = obj.getString("appid");
                String serviceName = obj.getString("servicename");
                if (StringUtils.isEmpty(appNumber) || StringUtils.isEmpty(serviceName)) {
                    throw new RiccBizException(String.format(
                            ResManager.loadKDString("基础配置中心项【%s】设置的是微服务导入导出，请确认对应的基础配置中心项是否填写微服务所在应用及微服务服务名。",
                                    "SubDataPacketDispatch_10", "sys-ricc-platform"), guideName));
                }
                break;
        }

        if (StringUtils.isEmpty(plugin)) {
            throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】中未设置导入导出方式，请维护后再操作。",
                    "SubDataPacketDispatch_11", "sys-ricc-platform"), guideName));
        }

        return plugin;
    }

    /**
     * 判断是否是继承了树形单据模板
     *
     * @param formMetadata 表单元数据
     * @return true：是；false：否
     */
    private static boolean isExtendTreeModel(FormMetadata formMetadata) {
        // inheritPath is a comma-separated list of ancestor metadata ids; each is resolved to its
        // number and compared with the tree template, returning on the first match.
        String inheritPath = formMetadata.getInheritPath();
        boolean isExtendTreeModel = false;
        if (StringUtils.isNotBlank(inheritPath)) {
            //存在继承关系
            String[] parentIds = inheritPath.split(",");
            for (String parentId : parentIds) {
                String parentNumber = MetadataDao.getNumberById(parentId);
                if (StringUtils.equals(parentNumber, "bos_basetreetpl")) {
                    return true;
                }
            }
        }
        return isExtendTreeModel;
    }


}
