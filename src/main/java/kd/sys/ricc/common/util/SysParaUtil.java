/*
 * Reads the parameter settings record and the sync scheme record, each kept under one fixed ID,
 * and answers environment control questions from them. Most checks go through getCurrentEnvEntry,
 * which loads the settings again on every call, takes its environment role and picks the control
 * entry row whose environment type equals that role; a missing record, role or row makes the
 * permission checks return false. It also removes the integration links, reads preset control rows
 * from a JSON resource on the classpath, and supplies pack size and count limits with fallbacks.
 */
package kd.sys.ricc.common.util;

import java.io.InputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 实施配置中心参数设置工具类
 */
public class SysParaUtil {

    /**
     * 参数设置实体
     */
    private static final String RICC_INITCONFIG = "ricc_initconfig";

    /**
     * 参数设置的固定配置ID
     */
    private static final long INIT_CONFIG_ID = 1367275628033736704L;

    /**
     * 当前环境角色字段
     */
    private static final String ENV_ROLE = "envrole";

    /**
     * 环境管控分录
     */
    private static final String ENV_ENTRY = "enventry";

    /**
     * 分录中的环境类型字段
     */
    private static final String ENV_TYPE_INFO = "envtypeinfo";

    /**
     * 分录中允许同步、上传的传输包状态字段
     */
    private static final String UPLOAD_PACKET_STATUS = "uploadpacketstatus";

    /**
     * Boolean columns of an environment control entry row, each read by hasControlPerm from the
     * current environment's row.
     */
    private static final String CAN_UPLOAD_PACKET = "canuploadpacket";

    private static final String CAN_DOWNLOAD_PACKET = "candownloadpacket";

    private static final String CAN_CREATE_PACKET = "cancreatepacket";

    private static final String CAN_ADD_PACKET = "canaddpacket";

    private static final String CAN_META_PACK = "canmetapack";

    private static final String CAN_ONE_KEY_PACK = "canonekeypack";

    private static final String CAN_REMOTE_SYNC = "canremotesync";

    /**
     * 分录中的基础资料变更权限类型字段
     */
    private static final String CHANGE_PERM_TYPE = "changepermtype";

    /**
     * 同步方案配置实体及其固定配置ID
     */
    private static final String RICC_SCHEMECONFIG = "ricc_schemeconfig";

    /**
     * Only this one record of the scheme entity is ever read.
     */
    private static final long SCHEME_CONFIG_ID = 1384008697021203456L;

    /**
     * 同步方案配置的初始化状态字段，3为初始化成功
     */
    private static final String INIT_STATUS = "init_status";

    /**
     * Kept as text because the status field is read with getString.
     */
    private static final String INIT_STATUS_SUCCESS = "3";

    /**
     * 传输包压缩密码字段
     */
    private static final String PACKET_SECRET = "packetsecret";

    /**
     * 单据创建信息（创建人、创建时间）覆盖配置字段
     */
    private static final String BILL_CREATE_INFO_COVER = "billcreateinfocover";

    /**
     * 传输包总文件大小上限字段（MB）及其默认值
     */
    private static final String PACK_SIZE_LIMIT = "packsizelimit";

    /**
     * Fallback used when the settings record is missing or its stored limit is zero or negative.
     */
    private static final int DEFAULT_PACK_SIZE_LIMIT = 500;

    /**
     * 批量打包数据数量上限字段
     */
    private static final String BATCH_PACK_MANUAL_COUNT = "batchpackmanualcount";

    /**
     * 集成连接、集成数据源实体，实施配置中心预置的连接（目标数据中心、当前数据中心）与数据源（目标、源）ID
     */
    private static final String ISC_DATABASE_LINK = "isc_database_link";

    private static final String ISC_DATA_SOURCE = "isc_data_source";

    private static final String DBLINK = "dblink";

    /**
     * The two link records that iscLinkDelete deletes; the two data sources below are kept but
     * have their dblink cleared.
     */
    private static final Object[] ISC_LINK_IDS = {1437037436273191936L, 1533952130870752256L};

    private static final Object[] ISC_DATA_SOURCE_IDS = {1262271600149923840L, 1262273189019387904L};

    /**
     * 预置的环境管控分录数据（按管控方式，每个环境角色一行）
     */
    private static final String CONTROL_ENTRY_PRE_DATA = "/kd/sys/ricc/setting/controlentry_predata.json";

    private static final Log logger = LogFactory.getLog(SysParaUtil.class);

    private SysParaUtil() {
    }

    /**
     * 获取参数设置数据
     *
     * @return kd.bos.dataentity.entity.DynamicObject 参数设置，未进行参数配置时返回null
     */
    public static DynamicObject getInitConfig() {
        QFilter idFilter = new QFilter("id", "=", INIT_CONFIG_ID);
        // The existence query comes first so that a settings record that was never saved yields
        // null instead of being loaded.
        boolean exists = QueryServiceHelper.exists(RICC_INITCONFIG, idFilter.toArray());
        if (!exists) {
            return null;
        }
        // Nothing is cached in this class: each call runs an existence query and a full load, so
        // every check built on it reads the settings again.
        return BusinessDataServiceHelper.loadSingle(INIT_CONFIG_ID, RICC_INITCONFIG);
    }

    /**
     * 当前环境是否允许上传（同步）传输包
     *
     * @return boolean 允许返回true
     */
    public static boolean canUploadPacket() {
        // Like the other can methods, false when the settings record, the environment role or the
        // matching control row is missing, otherwise that row's boolean column.
        return hasControlPerm(CAN_UPLOAD_PACKET);
    }

    /**
     * 当前环境是否允许下载传输包
     *
     * @return boolean 允许返回true
     */
    public static boolean canDownLoadPacket() {
        return hasControlPerm(CAN_DOWNLOAD_PACKET);
    }

    /**
     * 当前环境是否允许创建传输包
     *
     * @return boolean 允许返回true
     */
    public static boolean canCreatePacket() {
        return hasControlPerm(CAN_CREATE_PACKET);
    }

    /**
     * 当前环境是否允许添加数据到传输包
     *
     * @return boolean 允许返回true
     */
    public static boolean canAddPacket() {
        return hasControlPerm(CAN_ADD_PACKET);
    }

    /**
     * 当前环境是否允许被远程同步（源环境传输并同步到当前环境）
     *
     * @return boolean 允许返回true
     */
    public static boolean canRemoteSync() {
        return hasControlPerm(CAN_REMOTE_SYNC);
    }

    /**
     * 当前环境是否允许元数据打包
     *
     * @return boolean 允许返回true
     */
    public static boolean canMetaPacket() {
        return hasControlPerm(CAN_META_PACK);
    }

    /**
     * 当前环境是否允许一键打包（批量打包）
     *
     * @return boolean 允许返回true
     */
    public static boolean canBatchPack() {
        return hasControlPerm(CAN_ONE_KEY_PACK);
    }

    /**
     * 当前环境的基础资料变更权限类型，取值见BaseDataRightEnum
     *
     * @return java.lang.String 变更权限类型，未配置参数或无当前环境的管控分录时返回null
     */
    public static String getChangePermType() {
        DynamicObject envEntry = getCurrentEnvEntry();
        return envEntry == null ? null : envEntry.getString(CHANGE_PERM_TYPE);
    }

    /**
     * 获取同步方案配置数据（集成连接的目标环境、当前环境类型、初始化状态）
     *
     * @return kd.bos.dataentity.entity.DynamicObject 同步方案配置，未配置时返回null
     */
    public static DynamicObject getSchemeConfig() {
        QFilter idFilter = new QFilter("id", "=", SCHEME_CONFIG_ID);
        if (!QueryServiceHelper.exists(RICC_SCHEMECONFIG, idFilter.toArray())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(SCHEME_CONFIG_ID, RICC_SCHEMECONFIG);
    }

    /**
     * 集成同步配置是否已完成：同步方案配置存在且初始化成功
     *
     * @return boolean 已完成返回true
     */
    public static boolean isIscConfigOk() {
        DynamicObject schemeConfig = getSchemeConfig();
        // The constant is the first argument, so a null status field simply gives false.
        return schemeConfig != null && StringUtils.equals(INIT_STATUS_SUCCESS, schemeConfig.getString(INIT_STATUS));
    }

    /**
     * 删除实施配置中心生成的集成连接（目标数据中心连接、当前数据中心连接），并去掉预置数据源与连接的关联
     *
     * @return boolean 删除成功返回true
     */
    public static boolean iscLinkDelete() {
        try {
            // The data sources' dblink references are cleared and saved before the link records
            // are deleted.
            DynamicObject[] dataSources = BusinessDataServiceHelper.load(ISC_DATA_SOURCE_IDS,
                    EntityMetadataCache.getDataEntityType(ISC_DATA_SOURCE));
            for (DynamicObject dataSource : dataSources) {
                dataSource.set(DBLINK, null);
            }
            SaveServiceHelper.save(dataSources);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK), ISC_LINK_IDS);
            // Any exception from the save or the delete is logged and turned into false; a save
            // that already succeeded is not undone in this method.
            return true;
        } catch (Exception e) {
            logger.error("ricc.SysParaUtil.iscLinkDelete 删除集成连接发生异常", e);
            return false;
        }
    }

    /**
     * 获取管控方式预置的环境管控分录数据，每个环境角色一行，键为环境管控分录的字段
     *
     * @param mode 管控方式，见ControlMode
     * @return com.alibaba.fastjson.JSONArray 预置分录数据，无该管控方式的预置数据时为空
     */
    public static JSONArray getControlEntryPreData(String mode) {
        try (InputStream in = SysParaUtil.class.getResourceAsStream(CONTROL_ENTRY_PRE_DATA)) {
            // The resource holds one JSON object keyed by control mode; a missing resource or an
            // unknown mode gives null here and an empty array below, so callers never get null.
            JSONArray preData = in == null ? null : JSONObject.parseObject(FileUtils.inputStreamToString(in)).getJSONArray(mode);
            return preData == null ? new JSONArray() : preData;
        } catch (Exception e) {
            // Read or parse errors also give an empty array, so a broken resource looks the same
            // as a mode with no preset rows.
            logger.error("ricc.SysParaUtil.getControlEntryPreData 读取预置环境管控数据发生异常", e);
            return new JSONArray();
        }
    }

    /**
     * 清除环境管控配置的缓存。参数设置及其环境管控分录每次均从数据库读取（见getInitConfig），没有需要清除的缓存
     */
    public static void cleanControlConfigCache() {
        logger.info("ricc.SysParaUtil.cleanControlConfigCache 参数设置未缓存，无需清除");
    }

    /**
     * 实施配置中心预置的当前数据中心集成连接的名称
     *
     * @return java.lang.String 连接名称
     */
    public static String getPreIscSelfLinkName() {
        return ResManager.loadKDString("实施配置中心_当前数据中心", "SysParaUtil_0", "sys-ricc-platform", new Object[0]);
    }

    /**
     * 当前环境角色
     *
     * @return java.lang.String 环境角色，未进行参数配置时返回null
     */
    public static String getenvRole() {
        return getInitConfigValue(ENV_ROLE);
    }

    /**
     * 传输包压缩密码，下载、传输时加密，上传、接收时解密
     *
     * @return java.lang.String 密码，为空时不加密
     */
    public static String getPacketSecret() {
        return getInitConfigValue(PACKET_SECRET);
    }

    /**
     * 同步时单据创建信息的覆盖配置，为“all”时新增数据的创建人、创建时间取当前用户、当前时间
     *
     * @return java.lang.String 覆盖配置
     */
    public static String getBillCreateInfoCoverConfig() {
        return getInitConfigValue(BILL_CREATE_INFO_COVER);
    }

    /**
     * 传输包文件的保存路径（文件服务器上的目录，后接传输包编码）
     *
     * @return java.lang.String 保存路径
     */
    public static String getSavePath() {
        // Built from the request's tenant, e.g. tenant t1 gives "/t1/ricc/datapacket/", so each
        // tenant's packets sit under their own folder.
        return "/" + RequestContext.get().getTenantId() + "/ricc/datapacket/";
    }

    /**
     * 传输包的总文件大小上限（MB），参数设置中未设置时为默认值
     *
     * @return int 大小上限（MB）
     */
    public static int getPackSizeLimit() {
        DynamicObject initConfig = getInitConfig();
        // Example: a stored 0 or a missing record both give 500 MB, while a stored 200 is returned
        // as 200.
        int limit = initConfig == null ? 0 : initConfig.getInt(PACK_SIZE_LIMIT);
        return limit > 0 ? limit : DEFAULT_PACK_SIZE_LIMIT;
    }

    /**
     * 批量打包时单个配置项按过滤条件打包的数据数量上限（参数设置中的手工选择数量），未设置时不限制
     *
     * @return int 数量上限
     */
    public static int getPackDataLimit() {
        DynamicObject initConfig = getInitConfig();
        int limit = initConfig == null ? 0 : initConfig.getInt(BATCH_PACK_MANUAL_COUNT);
        // Integer.MAX_VALUE lets callers compare counts against the limit without a separate
        // no-limit case.
        return limit > 0 ? limit : Integer.MAX_VALUE;
    }

    /**
     * 当前环境是否允许同步该状态的传输包，同isAllowUploadWithPacketStatus
     *
     * @param status 传输包单据状态
     * @return boolean 允许返回true
     */
    public static boolean canSyncPacketStatus(String status) {
        return isAllowUploadWithPacketStatus(status);
    }

    /**
     * 当前环境是否允许上传、同步该状态的传输包
     * 分录中的传输包状态为空时不限制，否则为允许的状态（多个以逗号分隔）
     *
     * @param status 传输包单据状态
     * @return boolean 允许返回true
     */
    public static boolean isAllowUploadWithPacketStatus(String status) {
        DynamicObject envEntry = getCurrentEnvEntry();
        // Without a settings record, role or matching row the answer is false, though an empty
        // status list in a found row allows every status.
        if (envEntry == null) {
            return false;
        }
        String allowStatus = envEntry.getString(UPLOAD_PACKET_STATUS);
        // The isEmpty check covers null before trim is called; blank text such as " " also means
        // no restriction.
        if (StringUtils.isEmpty(allowStatus) || allowStatus.trim().isEmpty()) {
            return true;
        }
        // Entries are trimmed but compared case-sensitively: with "A, B" configured, status "B"
        // matches and "b" does not.
        for (String oneStatus : allowStatus.split(",")) {
            if (StringUtils.equals(oneStatus.trim(), status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 参数设置的环境管控中，该环境类型是否开启了该管控项（如目标环境类型是否允许被远程同步）
     *
     * @param envType 环境类型
     * @param controlItem 管控项字段，见ConfigControlItems
     * @return boolean 开启返回true，未配置参数或无该环境类型的管控分录时返回false
     */
    public static boolean hasPermInEnvType(String envType, String controlItem) {
        DynamicObject initConfig = getInitConfig();
        // Unlike hasControlPerm, the environment type comes from the caller instead of the current
        // environment role.
        if (initConfig == null || StringUtils.isEmpty(envType)) {
            return false;
        }
        for (DynamicObject envEntry : initConfig.getDynamicObjectCollection(ENV_ENTRY)) {
            // The first row with a matching type decides, even when its column is false and a
            // later row would say true.
            if (StringUtils.equals(envType, envEntry.getString(ENV_TYPE_INFO))) {
                return envEntry.getBoolean(controlItem);
            }
        }
        return false;
    }

    /**
     * 当前环境在环境管控中是否开启了该管控项
     *
     * @param controlItem 管控项字段
     * @return boolean 开启返回true，未配置参数或无当前环境的管控分录时返回false
     */
    private static boolean hasControlPerm(String controlItem) {
        DynamicObject envEntry = getCurrentEnvEntry();
        return envEntry != null && envEntry.getBoolean(controlItem);
    }

    /**
     * 获取参数设置中字段的值
     *
     * @param field 字段
     * @return java.lang.String 值，未进行参数配置时返回null
     */
    private static String getInitConfigValue(String field) {
        DynamicObject initConfig = getInitConfig();
        return initConfig == null ? null : initConfig.getString(field);
    }

    /**
     * 获取当前环境角色对应的环境管控分录行
     *
     * @return kd.bos.dataentity.entity.DynamicObject 分录行，找不到时返回null
     */
    private static DynamicObject getCurrentEnvEntry() {
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            return null;
        }
        // The environment role is the lookup key: rows are matched by their environment type field
        // against it.
        String envRole = initConfig.getString(ENV_ROLE);
        if (StringUtils.isEmpty(envRole)) {
            return null;
        }
        DynamicObjectCollection envEntries = initConfig.getDynamicObjectCollection(ENV_ENTRY);
        if (envEntries == null) {
            return null;
        }
        // The first matching row wins, so any later row for the same role is ignored.
        for (DynamicObject envEntry : envEntries) {
            if (StringUtils.equals(envRole, envEntry.getString(ENV_TYPE_INFO))) {
                return envEntry;
            }
        }
        return null;
    }
}
