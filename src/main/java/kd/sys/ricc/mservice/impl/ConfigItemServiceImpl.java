/*
 * Saves and deletes configuration tree nodes (ricc_configtree) and configuration items
 * (ricc_configitems) on behalf of remote callers, and answers with a JSONObject that carries a
 * success flag, a msg and, for deletes, per-id details. Both save methods follow the same path.
 * They load records whose ids were supplied, create new records for ids that are missing, fill
 * fields from each parameter map, and run the platform "save" operation once for new records and
 * once for edited ones. Errors from every step collect in one StringBuilder per call, and any text
 * in it turns the reply into a failure. Item saves pass each map through setBaseDataInfo,
 * setTransferInfo and setEntryInfo in that order, and an item with problems is left out of the
 * save. Delete methods run the "delete" operation and report successPkIds, plus failPkIdsInfo when
 * the operation fails.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.ImplOrderUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 配置项及配置项左树微服务实现<br/>
 * 接口参数均为非必传，必传项需在实现中做非空判断并返回错误信息<br/>
 */
public class ConfigItemServiceImpl {
    
    private static final Log logger = LogFactory.getLog(ConfigItemServiceImpl.class);
    
    
    /**
     * Each of these keys except SUCCESS is used twice: as the key read from the incoming parameter
     * map and as the property name written on the config item. Renaming one side alone would break
     * that mapping.
     */
    private static final String PAGE_TYPE = "pagetype";
    private static final String PLUGIN = "plugin";
    private static final String IS_OVERRIDE_ENTRY = "isoverrideentry";
    private static final String IMPORT_TYPE = "importtype";
    private static final String SUPPORT_ADD_TO_PACKET = "supportaddtopacket";
    private static final String CUSTOM_PAGE = "custompage";
    private static final String CAN_EXPORT_ALL = "canexportall";
    private static final String SUCCESS = "success";
    
    /**
     * 调用接口时构建成功返回<br/>
     *
     * @return 放回json格式<br/>
     * {@code
     * {
     * "success":true
     * }
     * }
     */
    public static JSONObject success() {
        // Bare success reply, used when a save finishes with an empty error buffer and when a
        // delete succeeds.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SUCCESS, Boolean.TRUE);
        return jsonObject;
    }
    
    /**
     * 调用成功时，返回成功消息<br/>
     *
     * @param info 成功消息
     * @return 放回json格式<br/>
     * {@code
     * {
     * "success":true,
     * "msg": "保存成功",
     * }
     * }
     */
    public static JSONObject success(String info) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SUCCESS, Boolean.TRUE);
        jsonObject.put("msg", info);
        return jsonObject;
    }
    
    /**
     * 调用接口失败时返回<br/>
     *
     * @param msg 放回消息
     * @return 放回json格式<br/>
     * {@code
     * {
     * "success":false,
     * "msg":"操作失败"
     * }
     * }
     */
    public static JSONObject fail(String msg) {
        JSONObject jsonObject = new JSONObject();
        // msg holds the accumulated error text. When it comes from the save paths, each error ends
        // with a newline.
        jsonObject.put(SUCCESS, Boolean.FALSE);
        jsonObject.put("msg", msg);
        return jsonObject;
    }
    
    
    /**
     * 保存配置项左树树结构
     *
     * @param paramMapList 参数信息
     */
    public Object saveConfigTree(List<Map<String, Object>> paramMapList) {
        // One buffer is shared by the empty-input check and both saveData calls, so errors from
        // the new-record save and the edit save end up in one msg.
        StringBuilder errorInfo = new StringBuilder();
        if (paramMapList == null || paramMapList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入录入配置项左树所需的参数", "ConfigItemServiceImpl_0",
                    "sys-ricc-platform", new Object[0]));
            return fail(errorInfo.toString());
        }
        logger.info("微服务保存配置项左树数据{}", paramMapList);
        // Maps without an id are skipped here, so they can only become new records in the loop
        // below.
        Object[] ids = paramMapList.stream().filter(p -> p.get("id") != null).map(p -> p.get("id"))
                .toArray();
        // 从缓存中获取已经保存过的数据进行修改
        Map<Object, DynamicObject> existMap = BusinessDataServiceHelper.loadFromCache(ids,
                EntityMetadataCache.getDataEntityType("ricc_configtree"));
        // The two lists are saved in separate operations, so a failure in one does not stop the
        // other from being attempted.
        List<DynamicObject> newList = new ArrayList<>(paramMapList.size());
        List<DynamicObject> editList = new ArrayList<>(paramMapList.size());
        // 构建保存的配置项左树信息，若没传id则是新建数据需要处理各个字段
        for (Map<String, Object> paramMap : paramMapList) {
            // The cast requires a Long value. With no id, 0 is used, which matches nothing in
            // existMap, so a new node is created with id 0.
            long id = (long) paramMap.getOrDefault("id", 0L);
            boolean isNew = false;
            DynamicObject configTree = existMap.get(id);
            if (configTree == null) {
                isNew = true;
                // A new node gets its creator, the status "C", and the id exactly as passed (0
                // when absent).
                configTree = BusinessDataServiceHelper.newDynamicObject("ricc_configtree");
                // 设置id
                configTree.set("id", id);
                // 当前创建人处理
                configTree.set("creator", UserServiceHelper.getCurrentUserId());
                // 当前状态处理
                configTree.set("status", "C");
                newList.add(configTree);
            } else {
                editList.add(configTree);
            }
            // The parent is resolved by getBaseData, which uses the id when it is positive and
            // otherwise the number. A lookup error comes back as null.
            long parentId = (long) paramMap.getOrDefault("parent.id", 0L);
            String parentNumber = (String) paramMap.getOrDefault("parent.number", "");
            DynamicObject newParent = getBaseData("ricc_configtree", parentId, parentNumber);
            // The old parent is read before parent is overwritten, so the order step can tell
            // whether the node moved.
            DynamicObject oldParent = configTree.getDynamicObject("parent");
            long oldParentId = oldParent == null ? 0L : oldParent.getLong("id");
            long newParentId = newParent == null ? 0L : newParent.getLong("id");
            configTree.set("parent_id", newParentId);
            configTree.set("parent", newParent);
            // A positive parent id that could not be resolved is still stored as parent_id while
            // parent stays null. Example: parent.id 100 is not found, so parent is null and
            // parent_id is 100. For ordering, newParentId remains 0 here.
            if (newParentId == 0L && parentId > 0L) {
                configTree.set("parent_id", parentId);
            }
            // 配置树排序处理 用户指定排序 || 新建数据 || 移动树节点到其他层级
            String orderField = (String) paramMap.getOrDefault("orderfield", "");
            if (StringUtils.isNotEmpty(orderField)) {
                configTree.set("orderfield", orderField);
            } else if (isNew || (oldParentId != newParentId)) {
                // A root node (no parent) is ordered at level 0, and a child is ordered at its
                // parent's level value.
                int level = newParent == null ? 0 : newParent.getInt("level");
                String newOder = ImplOrderUtil
                        .getTreeNewOrder("ricc_configtree", "orderfield", level, newParentId);
                configTree.set("orderfield", newOder);
            }
            String number = (String) paramMap.getOrDefault("number", "");
            String name = (String) paramMap.getOrDefault("name", "");
            // name may be a JSON object (for example one value per language) or plain text. When
            // parsing throws, the raw string is stored instead. number is set in both branches, so
            // the parse outcome never affects it.
            try {
                JSONObject nameObject = JSONObject.parseObject(name);
                setValue(configTree, "number", number);
                setValue(configTree, "name", nameObject);
            } catch (Exception e) {
                setValue(configTree, "number", number);
                setValue(configTree, "name", name);
            }
            // 是否预制数据
            boolean isPreset = (boolean) paramMap.getOrDefault("ispreset", configTree.getBoolean("ispreset"));
            configTree.set("ispreset", isPreset);
            // 是否启用
            String enable = (String) paramMap.getOrDefault("enable", "1");
            if (!"1".equals(enable) && !"0".equals(enable)) {
                enable = "1";
            }
            configTree.set("enable", enable);
        }
        if (!newList.isEmpty()) {
            // 保存数据
            saveData("ricc_configtree", newList, errorInfo);
        }
        if (!editList.isEmpty()) {
            // 保存数据
            saveData("ricc_configtree", editList, errorInfo);
        }
        // 有异常则返回
        if (errorInfo.length() > 0) {
            return fail(errorInfo.toString());
        }
        return success();
    }
    
    
    /**
     * 删除配置项左树，并返回删除成功的数据id
     *
     * @param idList 待删除的id
     */
    public Object delConfigTrees(List<Long> idList) {
        StringBuilder errorInfo = new StringBuilder();
        if (idList == null || idList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请填写需要删除的配置项左树所需的参数", "ConfigItemServiceImpl_13",
                    "sys-ricc-platform", new Object[0]));
            return fail(errorInfo.toString());
        }
        logger.info("微服务删除配置项左树数据{}", idList);
        // All ids go into one delete operation, so some may succeed while others fail.
        OperationResult resultSet =
                OperationServiceHelper.executeOperate("delete", "ricc_configtree", idList.toArray(), OperateOption.create());
        boolean isSuccess = resultSet.isSuccess();
        JSONObject returnInfo;
        // successPkIds is added to the reply in both branches, so a partial failure still tells
        // the caller which ids were removed.
        List<Object> successPkIds = resultSet.getSuccessPkIds();
        // 删除操作失败时返回的错误信息
        if (!isSuccess) {
            // The failure map is keyed by primary key, and errorInfo is filled as a side effect so
            // it can become the msg.
            Map<Object, Object> failPkIdMap = buildDelFailInfoMap(resultSet, idList, errorInfo);
            returnInfo = fail(errorInfo.toString());
            returnInfo.put("failPkIdsInfo", failPkIdMap);
        } else {
            returnInfo = success();
        }
        // 返回成功的内码
        returnInfo.put("successPkIds", successPkIds);
        return returnInfo;
    }
    
    
    /**
     * Builds a map from primary key to {errorCode, errorMsg} for a failed delete, and appends each
     * row message to errorInfo on its own line.
     */
    private static Map<Object, Object> buildDelFailInfoMap(OperationResult resultSet, List<Long> idList, StringBuilder errorInfo) {
        List<IOperateInfo> allErrorOrValidateInfo = resultSet.getAllErrorOrValidateInfo();
        Map<Object, Object> failPkIdMap = new HashMap<>(idList.size());
        // 不存在记录时处理 直接构建返回即可
        if (!resultSet.isSuccess() && allErrorOrValidateInfo.isEmpty()) {
            for (Long id : idList) {
                Map<String, String> msgMap = new HashMap<>(2);
                msgMap.put("errorCode", "notExistRecords");
                msgMap.put("errorMsg", resultSet.getMessage());
                failPkIdMap.put(id, msgMap);
            }
        }
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // Each info entry is cast to OperateErrorInfo to read its error code and primary key.
            OperateErrorInfo operateErrorInfo = (OperateErrorInfo) iOperateInfo;
            String errorCode = operateErrorInfo.getErrorCode();
            Object pkValue = operateErrorInfo.getPkValue();
            String message = operateErrorInfo.getMessage();
            errorInfo.append(message).append('\n');
            Map<String, String> msgMap = new HashMap<>(2);
            msgMap.put("errorCode", errorCode);
            msgMap.put("errorMsg", message);
            // When one key has several infos, the later entry replaces the earlier one in the map,
            // while errorInfo keeps every message.
            failPkIdMap.put(pkValue, msgMap);
        }
        return failPkIdMap;
    }
    
    
    /**
     * 保存配置项
     *
     * @param paramMapList 参数信息
     */
    public Object saveConfigItem(final List<Map<String, Object>> paramMapList) {
        // Before the empty-input check, the current user id is logged.
        logger.info("配置项新增修改操作开始，操作用户：" + UserServiceHelper.getCurrentUserId());
        StringBuilder errorInfo = new StringBuilder();
        if (paramMapList == null || paramMapList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入录入配置项所需的参数", "ConfigItemServiceImpl_1",
                    "sys-ricc-platform", new Object[0]));
            return fail(errorInfo.toString());
        }
        logger.info("微服务保存配置项数据{}", paramMapList);
        Object[] ids = paramMapList.stream().filter(p -> p.get("id") != null).map(p -> p.get("id"))
                .toArray();
        // 从缓存中获取已经保存过的数据进行修改
        Map<Object, DynamicObject> existMap = BusinessDataServiceHelper.loadFromCache(ids,
                EntityMetadataCache.getDataEntityType("ricc_configitems"));
        List<DynamicObject> newList = new ArrayList<>(paramMapList.size());
        List<DynamicObject> editList = new ArrayList<>(paramMapList.size());
        // 构建保存的配置项信息，若没传id则是新建数据需要处理各个字段
        for (Map<String, Object> paramMap : paramMapList) {
            // Problems for this item alone collect here. They decide whether the item is saved and
            // are later wrapped into errorInfo with its number and name.
            StringBuilder msgInfo = new StringBuilder();
            // 当前id
            long id = (long) paramMap.getOrDefault("id", 0L);
            boolean isNew = false;
            DynamicObject configItem = existMap.get(id);
            if (configItem == null) {
                configItem = BusinessDataServiceHelper.newDynamicObject("ricc_configitems");
                configItem.set("creator", UserServiceHelper.getCurrentUserId());
                configItem.set("status", "C");
                configItem.set("id", id);
                isNew = true;
            }
            // The order matters. setBaseDataInfo resolves the page before setPageType reads it.
            // setTransferInfo and setEntryInfo still run after a base-data error, and their
            // problems add to the same msgInfo.
            setBaseDataInfo(configItem, isNew, paramMap, msgInfo);
            setTransferInfo(configItem, paramMap, msgInfo);
            setEntryInfo(configItem, paramMap);
            // 若存在报错信息则拼装成错误信息返回前端
            if (msgInfo.length() > 0) {
                String number = (String) paramMap.getOrDefault("number", "");
                String name = (String) paramMap.getOrDefault("name", "");
                try {
                    // For the error text, a JSON name is reduced to the value under the current
                    // locale string, for example "zh_CN". When parsing throws, the raw name string
                    // is used instead.
                    JSONObject nameObject = JSONObject.parseObject(name);
                    name = nameObject.getString(RequestContext.getOrCreate().getLang().getLocale().toString());
                } catch (Exception e) {
                    logger.error(e);
                    name = (String) paramMap.getOrDefault("name", "");
                }
                // %1$s is the number, %2$s the name and %3$s the item's collected messages. Each
                // failed item adds one block ending in a newline.
                errorInfo.append(String.format(
                        ResManager.loadKDString("配置项编码：%1$s 配置项名称：%2$s" + "配置项保存失败，具体原因如下：%3$s"
                                , "ConfigItemServiceImpl_15", "sys-ricc-platform", new Object[0]), number, name, msgInfo))
                        .append('\n');
                continue;
            }
            if (isNew) {
                newList.add(configItem);
                continue;
            }
            editList.add(configItem);
        }
        if (!newList.isEmpty()) {
            // 保存数据
            saveData("ricc_configitems", newList, errorInfo);
        }
        if (!editList.isEmpty()) {
            // 保存数据
            saveData("ricc_configitems", editList, errorInfo);
        }
        // 有异常则返回
        if (errorInfo.length() > 0) {
            return fail(errorInfo.toString());
        }
        return success();
    }
    
    
    /**
     * 删除配置项，并返回删除成功的数据id
     *
     * @param idList 待删除的id
     */
    public Object delConfigItems(List<Long> idList) {
        StringBuilder errorInfo = new StringBuilder();
        if (idList == null || idList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入删除配置项所需的参数", "ConfigItemServiceImpl_14",
                    "sys-ricc-platform", new Object[0]));
            return fail(errorInfo.toString());
        }
        logger.info("微服务删除配置项数据{}", idList);
        // Works the same way as the tree delete, but against ricc_configitems.
        OperationResult resultSet =
                OperationServiceHelper.executeOperate("delete", "ricc_configitems", idList.toArray(), OperateOption.create());
        boolean isSuccess = resultSet.isSuccess();
        JSONObject returnInfo;
        List<Object> successPkIds = resultSet.getSuccessPkIds();
        // 删除操作失败时返回的错误信息
        if (!isSuccess) {
            Map<Object, Object> failPkIdMap = buildDelFailInfoMap(resultSet, idList, errorInfo);
            returnInfo = fail(errorInfo.toString());
            returnInfo.put("failPkIdsInfo", failPkIdMap);
        } else {
            returnInfo = success();
        }
        // 返回成功的内码
        returnInfo.put("successPkIds", successPkIds);
        return returnInfo;
    }
    
    
    /**
     * Runs one save operation for the whole list and reports problems only through errorInfo.
     * Callers find out about failure from the buffer's length.
     */
    private void saveData(String entityNumber, List<DynamicObject> saveList, StringBuilder errorInfo) {
        OperateOption option = OperateOption.create();
        // The option is passed along with the save operation.
        option.setVariableValue("ishasright", String.valueOf(true));
        // 保存数据
        OperationResult resultSet =
                OperationServiceHelper.executeOperate("save", entityNumber, saveList.toArray(new DynamicObject[0]), option);
        // 对保存失败的数据进行处理
        boolean success = resultSet.isSuccess();
        // 不成功时的错误信息
        if (!success) {
            // Each error or validation message is written on its own line.
            resultSet.getAllErrorOrValidateInfo().forEach(p -> errorInfo.append(p.getMessage()).append('\n'));
            // When the result is unsuccessful but has no detailed infos, the overall message is
            // recorded so the failure is not silent.
            if (resultSet.getAllErrorOrValidateInfo().isEmpty()) {
                errorInfo.append(resultSet.getMessage()).append('\n');
            }
        }
    }
    
    
    /**
     * 设置配置项的基础信息
     *
     * @param configItem 配置项实体
     * @param isNew      是否新增
     * @param paramMap   参数信息
     */
    private void setBaseDataInfo(DynamicObject configItem, boolean isNew, Map<String, Object> paramMap, StringBuilder errorInfo) {
        // errorInfo here is the caller's per-item msgInfo. An early return leaves every later
        // field of the item unchanged.
        String number = (String) paramMap.getOrDefault("number", "");
        String name = (String) paramMap.getOrDefault("name", "");
        try {
            JSONObject nameObject = JSONObject.parseObject(name);
            setValue(configItem, "number", number);
            setValue(configItem, "name", nameObject);
        } catch (Exception e) {
            setValue(configItem, "number", number);
            setValue(configItem, "name", name);
        }
        long groupId = (long) paramMap.getOrDefault("group.id", 0L);
        String groupNumber = (String) paramMap.getOrDefault("group.number", "");
        DynamicObject group = null;
        // The current group is captured before any change, so the ordering step can compare the
        // old and new group ids.
        DynamicObject configGroup = configItem.getDynamicObject("group");
        // The group is looked up only when a positive id or a non-empty number is supplied. If it
        // is not found, a message is recorded and the page, type, entry-parameter and enable steps
        // are skipped.
        if (groupId > 0 || StringUtils.isNotEmpty(groupNumber)) {
            group = getBaseData("ricc_configtree", groupId, groupNumber);
            if (group == null) {
                errorInfo.append(String.format(
                        ResManager.loadKDString("参数错误，输入的配置项分组id：%1$s 分组编码：%2$s" + "在当前环境未找到，请确认分组是否已正常新增\n", "ConfigItemServiceImpl_2", "sys-ricc-platform", new Object[0]),
                        groupId, groupNumber));
                return;
            }
            configItem.set("group_id", group.getPkValue());
            configItem.set("group", group);
        }
        // An explicit orderfield wins. Otherwise a new order is built from the resolved group for
        // new items or when the compared group ids differ. Example: a new item in group 12 gets an
        // order computed by ImplOrderUtil for group 12.
        String orderField = (String) paramMap.getOrDefault("orderfield", "");
        if (StringUtils.isNotEmpty(orderField)) {
            configItem.set("orderfield", orderField);
        } else {
            // 排序处理
            long oldGroupId = configGroup == null ? 0 : configGroup.getLong("id");
            long newGroupId = group == null ? 0 : group.getLong("id");
            // 用户未指定orderfield && 新增数据 || 分组变化时构建新的排序
            if (isNew || oldGroupId != newGroupId) {
                // 排序字段构建
                String newOder = ImplOrderUtil
                        .getNewOder("ricc_configitems", "orderfield", "orderfield",
                                "ricc_configtree", group);
                configItem.set("orderfield", newOder);
            }
        }
        // 配置链接
        String pageId = (String) paramMap.getOrDefault("page.id", "");
        // page.number defaults to the item's current page number, so an item that already has a
        // page triggers a fresh lookup even when no page parameter is sent.
        String pageNumber = (String) paramMap.getOrDefault("page.number", configItem.getString("page.number"));
        DynamicObject page = configItem.getDynamicObject("page");
        // getPage prefers the id when it is non-empty. A failed lookup records a message and
        // returns before controlled, rightpage and the remaining fields are set.
        if (StringUtils.isNotEmpty(pageId) || StringUtils.isNotEmpty(pageNumber)) {
            page = getPage(pageId, pageNumber);
            if (page == null) {
                errorInfo.append(String.format(
                        ResManager.loadKDString("参数错误，输入的配置表单id：%1$s 配置表单编码：%2$s" + "在当前环境未找到，请确认配置表单数据是否正常\n", "ConfigItemServiceImpl_3",
                                "sys-ricc-platform", new Object[0]), pageId, pageNumber));
                return;
            }
            configItem.set("page", page);
        }
        // 受控处理
        boolean controlled = (boolean) paramMap.getOrDefault("controlled", Boolean.FALSE);
        configItem.set("controlled", controlled);
        // For a controlled item, the right page is the rightpage lookup result, falling back to
        // the main page when the lookup returns null. An uncontrolled item always uses the main
        // page.
        if (controlled) {
            String rightPageId = (String) paramMap.getOrDefault("rightpage.id", "");
            String rightPageNumber = (String) paramMap.getOrDefault("rightpage.number", "");
            DynamicObject rightPage = getPage(rightPageId, rightPageNumber);
            if (rightPage == null) {
                configItem.set("rightpage", page);
            } else {
                configItem.set("rightpage", rightPage);
            }
        } else {
            configItem.set("rightpage", page);
        }
        // 配置类型
        String configType = (String) paramMap.getOrDefault("configtype", "");
        // The String overload of setValue skips empty values, so an omitted configtype, explain or
        // helptext leaves the existing value in place.
        setValue(configItem, "configtype", configType);
        // 是否预制
        boolean isPreset = (boolean) paramMap.getOrDefault("ispreset", configItem.getBoolean("ispreset"));
        configItem.set("ispreset", isPreset);
        // 配置说明
        String explain = (String) paramMap.getOrDefault("explain", "");
        setValue(configItem, "explain", explain);
        // 页面类型处理
        String pageType = (String) paramMap.getOrDefault(PAGE_TYPE, "");
        String customPage = (String) paramMap.getOrDefault(CUSTOM_PAGE, "");
        // This must run after the page step, because an empty pagetype is derived from the item's
        // page.
        setPageType(configItem, pageType, customPage);
        // 页面入口参数处理
        String pageEnterParam = (String) paramMap.getOrDefault("pageenterparam", "");
        // 校验页面入口
        if (!checkPageEnterParam(pageEnterParam, errorInfo)) {
            return;
        }
        setValue(configItem, "pageenterparam", pageEnterParam);
        // 帮助说明
        String helpText = (String) paramMap.getOrDefault("helptext", "");
        setValue(configItem, "helptext", helpText);
        // 是否启用
        String enable = (String) paramMap.getOrDefault("enable", "1");
        // Normalized as for tree nodes: only "0" or "1" is stored, and anything else becomes "1".
        if (!"1".equals(enable) && !"0".equals(enable)) {
            enable = "1";
        }
        configItem.set("enable", enable);
    }
    
    
    /**
     * Fills the transfer settings. The import branch depends on importtype, which falls back to
     * the item's stored value when no parameter is sent.
     */
    private void setTransferInfo(DynamicObject configItem, Map<String, Object> paramMap, StringBuilder errorInfo) {
        // 数据传输
        boolean supportAddToPacket = (boolean) paramMap.getOrDefault(SUPPORT_ADD_TO_PACKET, configItem.getBoolean(SUPPORT_ADD_TO_PACKET));
        configItem.set(SUPPORT_ADD_TO_PACKET, supportAddToPacket);
        // When transfer is switched off, the import fields keep whatever the item already had.
        if (supportAddToPacket) {
            // 导入方式
            String importType = (String) paramMap.getOrDefault(IMPORT_TYPE, configItem.getString(IMPORT_TYPE));
            setValue(configItem, IMPORT_TYPE, importType);
            // 关键字段
            String keyFields = (String) paramMap.getOrDefault("keyfields", "");
            setValue(configItem, "keyfields", keyFields);
            // 排序字段
            String sortField = (String) paramMap.getOrDefault("sortfield", "");
            setValue(configItem, "sortfield", sortField);
            // 排序方式
            String sortWay = (String) paramMap.getOrDefault("sortway", "");
            setValue(configItem, "sortway", sortWay);
            if ("excel".equals(importType)) {
                // 数据导入方式
                String dataImportType = (String) paramMap.getOrDefault("dataimporttype", "");
                setValue(configItem, "dataimporttype", dataImportType);
                // 导入模板id
                long importTemplateId = Long.parseLong(paramMap.getOrDefault("importtemplate.id", 0L).toString());
                String importTemplateNumber = (String) paramMap.getOrDefault("importtemplate.number", "");
                DynamicObject importTemplate = getBaseData("bos_importtemplate", importTemplateId, importTemplateNumber);
                // A template that cannot be found leaves importtemplateid unchanged and adds no
                // message.
                if (importTemplate != null) {
                    configItem.set("importtemplateid", importTemplate.getPkValue());
                }
                // 覆盖分录
                boolean isOverrideEntry = (boolean) paramMap.getOrDefault(IS_OVERRIDE_ENTRY, configItem.getBoolean(IS_OVERRIDE_ENTRY));
                configItem.set(IS_OVERRIDE_ENTRY, isOverrideEntry);
            } else if ("custom".equals(importType)) {
                // 处理类
                String plugin = (String) paramMap.getOrDefault(PLUGIN, "");
                setValue(configItem, PLUGIN, plugin);
            } else if ("microService".equals(importType)) {
                // 微服务参数
                Map<String, Object> microParam = (Map<String, Object>) paramMap.getOrDefault("microParam", Collections.emptyMap());
                if (!microParam.isEmpty()) {
                    boolean check = checkMicroParam(microParam, errorInfo);
                    if (check) {
                        configItem.set(PLUGIN, JSON.toJSONString(microParam));
                    }
                }
            } else {
                // Only excel, custom, microService and json are accepted. Any other value records
                // an error and returns, skipping the custparampage and export settings.
                if (!"json".equals(importType)) {
                    errorInfo.append(ResManager
                            .loadKDString("传输方式错误，请确认\n", "ConfigItemServiceImpl_4", "sys-ricc-platform",
                                    new Object[0]));
                    return;
                }
            }
        }
        // 自定义参数页面
        String custParamPage = (String) paramMap.getOrDefault("custparampage", "");
        setValue(configItem, "custparampage", custParamPage);
        // 可以导出此配置项
        boolean canExportAll = (boolean) paramMap.getOrDefault(CAN_EXPORT_ALL, configItem.getBoolean(CAN_EXPORT_ALL));
        configItem.set(CAN_EXPORT_ALL, canExportAll);
        // Export filters are written only when export is enabled. Disabling export leaves any
        // stored filters untouched.
        if (canExportAll) {
            // 导出条件描述
            String exportFiltersDesc = (String) paramMap.getOrDefault("exportfiltersdesc", "");
            // 导出条件
            String exportFilters = (String) paramMap.getOrDefault("exportfilters", "");
            setValue(configItem, "exportfiltersdesc", exportFiltersDesc);
            setValue(configItem, "exportfilters", exportFilters);
        }
    }
    
    
    /**
     * Replaces both entry collections with the rows from the parameters. The row ids are stored as
     * given, with no lookup.
     */
    private void setEntryInfo(DynamicObject configItem, Map<String, Object> paramMap) {
        // 依赖项
        List<Map<String, String>> relyItemEntry = (List<Map<String, String>>) paramMap.getOrDefault("relyitementry", Collections.emptyList());
        DynamicObjectCollection relyEntryObj = configItem.getDynamicObjectCollection("relyitementry");
        // 先清空已有分录
        relyEntryObj.clear();
        // 依赖项
        if (!relyItemEntry.isEmpty()) {
            for (Map<String, String> relyItem : relyItemEntry) {
                String relyItemId = relyItem.getOrDefault("relyitem.id", "");
                String relyRelationField = relyItem.getOrDefault("relyrelationfield", "");
                DynamicObject dynamicObject = new DynamicObject(relyEntryObj.getDynamicObjectType());
                dynamicObject.set("relyitem_id", relyItemId);
                dynamicObject.set("relyrelationfield", relyRelationField);
                relyEntryObj.add(dynamicObject);
            }
        }
        // 方案分录
        List<Map<String, String>> schemeEntry = (List<Map<String, String>>) paramMap.getOrDefault("ricc_schemeentry", Collections.emptyList());
        DynamicObjectCollection schemeEntryObj = configItem.getDynamicObjectCollection("ricc_schemeentry");
        // Scheme rows follow the same replace-all rule as the dependency rows.
        schemeEntryObj.clear();
        if (!schemeEntry.isEmpty()) {
            for (Map<String, String> scheme : schemeEntry) {
                String iscType = scheme.getOrDefault("isctype", "");
                String schemeId = scheme.getOrDefault("scheme.id", "");
                String entryExplain = scheme.getOrDefault("entryexplain", "");
                DynamicObject dynamicObject = new DynamicObject(schemeEntryObj.getDynamicObjectType());
                dynamicObject.set("isctype", iscType);
                dynamicObject.set("scheme_id", schemeId);
                dynamicObject.set("entryexplain", entryExplain);
                schemeEntryObj.add(dynamicObject);
            }
        }
    }
    
    
    /**
     * Stores the given type and custom page, then fills in the type from the page's list form only
     * when no type was given.
     */
    private void setPageType(DynamicObject configItem, String pageType, String customPage) {
        setValue(configItem, PAGE_TYPE, pageType);
        setValue(configItem, CUSTOM_PAGE, customPage);
        // 已指定页面类型时不再根据表单推断
        if (!StringUtils.isEmpty(pageType)) {
            return;
        }
        DynamicObject page = configItem.getDynamicObject("page");
        FormConfig listFormConfig = page == null ? null : FormMetadataCache.getListFormConfig(page.getString("number"));
        // With no page, or no list form config for it, the type becomes bos_dynamicform.
        if (listFormConfig == null) {
            // 若未找到，则给与bos表单
            setValue(configItem, PAGE_TYPE, "bos_dynamicform");
            return;
        }
        String pageTypeList = listFormConfig.getListFormId();
        // The three standard list form ids are stored as the type. Any other id makes the type
        // "custom" with that id as custompage, replacing a customPage passed by the caller.
        if (pageTypeList.equals("bos_list") || pageTypeList.equals("bos_templatetreelist") || pageTypeList.equals("bos_treelist")) {
            setValue(configItem, PAGE_TYPE, pageTypeList);
        } else {
            setValue(configItem, PAGE_TYPE, "custom");
            setValue(configItem, CUSTOM_PAGE, pageTypeList);
        }
    }
    
    /**
     * Looks up by id when id is positive and by number otherwise. Exceptions are logged and turned
     * into null, so callers treat a failed lookup the same as a missing record.
     */
    private DynamicObject getBaseData(String entityName, long id, String number) {
        QFilter groupQf;
        if (id > 0) {
            groupQf = new QFilter("id", "=", id);
        } else {
            groupQf = new QFilter("number", "=", number);
        }
        DynamicObject baseData = null;
        try {
            baseData = BusinessDataServiceHelper.loadSingle(entityName, groupQf.toArray());
        } catch (Exception e) {
            logger.error(e);
        }
        return baseData;
    }
    
    /**
     * Looks up a form in bos_formmeta by id when pageId is non-empty, otherwise by number. A
     * lookup error is logged and returns null.
     */
    private DynamicObject getPage(String pageId, String pageNumber) {
        QFilter pageQf;
        if (!StringUtils.isEmpty(pageId)) {
            pageQf = new QFilter("id", "=", pageId);
        } else {
            pageQf = new QFilter("number", "=", pageNumber);
        }
        DynamicObject page = null;
        try {
            page = BusinessDataServiceHelper.loadSingle("bos_formmeta", pageQf.toArray());
        } catch (Exception e) {
            logger.error(e);
        }
        return page;
    }
    
    /**
     * Chosen for arguments typed as String. Null and empty values are skipped, so an omitted
     * parameter never clears an existing field.
     */
    private void setValue(final DynamicObject dynamicObject, final String key, final String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        dynamicObject.set(key, value);
    }
    
    /**
     * Chosen for non-String arguments such as a parsed JSONObject. Only null is skipped.
     */
    private void setValue(final DynamicObject dynamicObject, final String key, final Object value) {
        if (value == null) {
            return;
        }
        dynamicObject.set(key, value);
    }
    
    /**
     * Validates the JSON page entry parameter, appending one message and returning false on the
     * first problem. An empty string, or JSON without a "params" object, counts as valid.
     */
    private boolean checkPageEnterParam(String pagEnterParamStr, StringBuilder errorInfo) {
        if (StringUtils.isEmpty(pagEnterParamStr)) {
            return true;
        }
        Map<String, Map<String, Object>> map;
        try {
            // Only JSONException is caught. Its text becomes part of the message, so a malformed
            // string is reported instead of thrown.
            map = (Map) JSON.parseObject(pagEnterParamStr).getJSONObject("params");
        } catch (JSONException e) {
            logger.error(e);
            String errorTips = String.format(ResManager
                    .loadKDString("解析页面入口参数失败，请确认页面入口参数格式是否正常，具体原因：%1$s\n",
                            "ConfigItemServiceImpl_8", "sys-ricc-platform", new Object[0]), e.getMessage());
            errorInfo.append(errorTips);
            return false;
        }
        if (map == null || map.isEmpty()) {
            return true;
        }
        Map<String, Object> captionMap = map.get("setCaption");
        // setCaption, when present and non-empty, must carry a non-empty caption. Example:
        // {"params":{"setCaption":{"caption":""}}} fails with the caption message.
        if (captionMap != null && !captionMap.isEmpty()) {
            String caption = (String) captionMap.get("caption");
            if (StringUtils.isEmpty(caption)) {
                String errorTips = ResManager
                        .loadKDString("setCaption的值未填写，请填写setCaption参数值\n", "ConfigItemServiceImpl_9",
                                "sys-ricc-platform", new Object[0]);
                errorInfo.append(errorTips);
                return false;
            }
        }
        Map<String, Object> appIdMap = map.get("setAppId");
        // setAppId, when present and non-empty, must carry a non-empty appId.
        if (appIdMap != null && !appIdMap.isEmpty()) {
            String appId = (String) appIdMap.get("appId");
            if (StringUtils.isEmpty(appId)) {
                String errorTips = ResManager.loadKDString("setAppId的值未填写，请填写setAppId参数值\n", "ConfigItemServiceImpl_10",
                        "sys-ricc-platform", new Object[0]);
                errorInfo.append(errorTips);
                return false;
            }
        }
        Map<String, Object> customPluginMap = map.get("addCustPlugin");
        // Every addCustPlugin value must be non-empty, and the first empty one is reported by its
        // key. Values are cast to String, so other value types must not appear.
        if (customPluginMap != null && !customPluginMap.isEmpty()) {
            for (Map.Entry<String, Object> customPluginEntry : customPluginMap.entrySet()) {
                String plugin = (String) customPluginEntry.getValue();
                String key = customPluginEntry.getKey();
                if (StringUtils.isEmpty(plugin)) {
                    String errorTips = ResManager
                            .loadKDString("addCustPlugin的%1$s值未填写，请填写addCustPlugin参数值\n",
                                    "ConfigItemServiceImpl_11", "sys-ricc-platform", new Object[0]);
                    errorInfo.append(String.format(errorTips, key));
                    return false;
                }
            }
        }
        Map<String, Object> customParamMap = map.get("setCustomParam");
        // Every setCustomParam entry needs both a non-empty name and a non-empty value, and the
        // first gap ends the check.
        if (customParamMap != null && !customParamMap.isEmpty()) {
            for (Map.Entry<String, Object> customPluginEntry : customParamMap.entrySet()) {
                String value = (String) customPluginEntry.getValue();
                String key = customPluginEntry.getKey();
                if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
                    String errorTips = ResManager.loadKDString(
                            "setCustomParam存在参数名称或者参数值未填写，请填写setCustomParam参数名称和参数值\n", "ConfigItemServiceImpl_12",
                            "sys-ricc-platform", new Object[0]);
                    errorInfo.append(errorTips);
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * The app id and service name are checked first and each stops at the first gap. The params
     * rows are checked only when both are present.
     */
    private boolean checkMicroParam(Map<String, Object> microParam, StringBuilder errorInfo) {
        // 检查微服务参数
        // 检查appid
        String appId = (String) microParam.getOrDefault("appid", "");
        if (StringUtils.isEmpty(appId)) {
            errorInfo.append(ResManager
                    .loadKDString("请输入微服务导入导出的业务应用", "ConfigItemServiceImpl_5",
                            "sys-ricc-platform", new Object[0])).append('\n');
            return false;
        }
        // 检查微服务名称
        String serviceName = (String) microParam.getOrDefault("servicename", "");
        if (StringUtils.isEmpty(serviceName)) {
            errorInfo.append(ResManager
                    .loadKDString("请输入微服务导入导出的服务名称", "ConfigItemServiceImpl_6",
                            "sys-ricc-platform", new Object[0])).append('\n');
            return false;
        }
        // 检查params分录信息
        List<Map<String, String>> paramList =
                (List<Map<String, String>>) microParam.getOrDefault("params", Collections.emptyList());
        return checkMicroEntryParam(paramList, errorInfo);
    }
    
    
    /**
     * A missing or empty list is valid. Otherwise every row without a val adds a message with its
     * 1-based row number.
     */
    private boolean checkMicroEntryParam(List<Map<String, String>> paramList, StringBuilder errorInfo) {
        if (paramList == null || paramList.isEmpty()) {
            return true;
        }
        // 检查分录信息 参数值必填
        int i = 1;
        // Despite its name, this flag stays true only while every row checked so far has a value,
        // and it is the return value.
        boolean hasError = true;
        // The loop does not stop at the first gap, so all missing rows are reported. Example: vals
        // "a", "" and "" give messages for rows 2 and 3, and the check returns false.
        for (Map<String, String> param : paramList) {
            String val = param.get("val");
            if (StringUtils.isEmpty(val)) {
                errorInfo.append(
                        String.format(ResManager.loadKDString("请填写微服务导入导出自定义参数第%1$s行参数值\n",
                                "ConfigItemServiceImpl_7", "sys-ricc-platform", new Object[0]), i));
                hasError = false;
            }
            i++;
        }
        return hasError;
    }
}
