/*
 * Builds the two integration connection records and points the two preset integration data sources
 * at them, based on the scheme configuration record. doAction first fills the remote link from the
 * scheme's server, account and credential fields, then loads or creates the self link. It then
 * loads the data sources, importing the bundled resource when none exist. Both links are saved
 * together, and only after that succeeds are the data sources given their dblink_id and isv and
 * saved. Any failure sets status 4, appends a message and stops before the later steps.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * description: 生成集成云连接
 *
 */
public class CreateIscLinkAction extends AbstractIscInitAction {
    private static final String CURRENT_TYPE = "currenttype";
    private static final String SERVER_IP = "server_ip";
    private static final String SERVER_PORT = "server_port";
    private static final String ISC_IERP_LINK = "isc_database_link";
    private static final String SRC = "src";
    /**
     * 集成数据源预制数据文件路径
     */
    private static final String ISC_RESOURCE_PATH = "/kd/sys/ricc/datasource/ricc_isc_data_source_A298.dts";
    /**
     * Fixed primary keys of the two preset data sources; getOrImportIscDataSource loads by exactly
     * these, and saveIscDataSource tells them apart by comparing against TAR_DC_ID.
     */
    private static final long TAR_DC_ID = 1262271600149923840L;
    private static final long SRC_DC_ID = 1262273189019387904L;
    private static final String DBLINK_ID = "dblink_id";

    /**
     * 构造函数，设置ID和名称
     */
    public CreateIscLinkAction() {
        setId(IscInitActionHelper.ACTION_CREATEISCLINK_PK);
        setName(ResManager.loadKDString("生成集成连接",
            "CreateIscLinkAction_0", "sys-ricc-platform"));

    }

    /**
     * 方法功能：实现action具体内容
     */
    @Override
    public void doAction() {
        // 获取方案
        DynamicObject schemeConfig = BusinessDataServiceHelper.loadSingle(
            1384008697021203456L, "ricc_schemeconfig");
        // 获取iSC连接（已存在则更新，不存在则返回新对象）
        DynamicObject iscLink = updateOrGenIscLinkObj(schemeConfig);
        // 获取iSC-self连接（已存在则加载，不存在则返回新对象）
        DynamicObject iscSelfLink = getOrGenSelfLink();
        // 获取数据源列表
        DynamicObject[] iscDataSources = getOrImportIscDataSource();
        // Both ids are loaded, so fewer than two results means at least one data source is
        // missing. For example, if only SRC_DC_ID exists, the import was skipped because the first
        // load was not empty, and the action fails here.
        if (iscDataSources.length <= 1) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("保存集成云数据源失败，请重试或查看执行详情",
                "CreateIscLinkAction_1", "sys-ricc-platform"));
            return;
        }
        // 保存连接
        OperationResult result = SaveServiceHelper.saveOperate(ISC_IERP_LINK,
            new DynamicObject[] {iscLink, iscSelfLink}, OperateOption.create());
        // The data sources are written only after both link records are saved, so the dblink_id
        // values they receive refer to records that already exist.
        if (!result.isSuccess()) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("保存集成云连接配置失败，",
                "CreateIscLinkAction_2", "sys-ricc-platform")).append(result.getMessage())
                .append(result.getValidateResult()).append(result.getAllErrorOrValidateInfo());
            return;
        }
        saveIscDataSource(schemeConfig, iscDataSources);
        setStatus(3);
        getMsg().append(ResManager.loadKDString("集成连接创建成功",
            "CreateIscLinkAction_3", "sys-ricc-platform"));
        setProgress(5);
    }

    private DynamicObject updateOrGenIscLinkObj(DynamicObject schemeConfig) {
        // The link uses a fixed id, so the first run creates it and later runs take the load
        // branch. Number, name, type, appid, enable, isv and status are set only on creation,
        // while the connection fields below are overwritten from the scheme on every run.
        boolean exists = QueryServiceHelper.exists(ISC_IERP_LINK, 1437037436273191936L);
        DynamicObject iscLink;
        if (!exists) {
            iscLink = BusinessDataServiceHelper.newDynamicObject(ISC_IERP_LINK);
            iscLink.set("id", 1437037436273191936L);
            iscLink.set("number", "ricc_ierp_link");
            iscLink.set("name", ResManager.loadKDString("实施配置中心_目标数据中心",
                "CreateIscLinkAction_7", "sys-ricc-platform"));
            iscLink.set("database_type", "ierp");
            iscLink.set("appid", "ricc");
            iscLink.set("enable", "1");
            iscLink.set("isv", getPreRiccIsv());
            iscLink.set("status", "C");
        } else {
            iscLink =
                BusinessDataServiceHelper.loadSingle(1437037436273191936L, ISC_IERP_LINK);
        }
        iscLink.set(SERVER_IP, schemeConfig.getString(SERVER_IP));
        iscLink.set(SERVER_PORT, schemeConfig.get(SERVER_PORT));
        iscLink.set("appsecret_new", schemeConfig.get("appsecret"));
        iscLink.set("account", schemeConfig.get("account"));
        iscLink.set("tenant", schemeConfig.get("tenant"));
        iscLink.set("web_app", schemeConfig.get("webapp"));
        iscLink.set("http_protocal", schemeConfig.get("httpprotocal"));
        iscLink.set("user", schemeConfig.get("user"));
        iscLink.set("newpwd", schemeConfig.get("userpwd"));
        iscLink.set("icid", "zh_CN");
        // The proxy user is copied as the referenced object itself, not as a string.
        iscLink.set("ierp_proxy_user", schemeConfig.getDynamicObject("ierpproxyuser"));
        return iscLink;
    }

    /**
     * Only an empty first load triggers the import, so a partial set is returned as loaded. The
     * second argument passed to the import service is Boolean.TRUE, and the reload uses the same
     * two ids.
     */
    private DynamicObject[] getOrImportIscDataSource() {
        MainEntityType entityIscDataSource =
            EntityMetadataCache.getDataEntityType("isc_data_source");
        DynamicObject[] iscDataSources = BusinessDataServiceHelper.load(
            new Object[] {TAR_DC_ID, SRC_DC_ID}, entityIscDataSource);
        if (iscDataSources.length <= 0) {
            String resourceText = loadIscResource(ISC_RESOURCE_PATH);
            DispatchServiceHelper.invokeBizService("isc", "iscb",
                "IscResourceService", "importResourceWithPattern",
                new Object[] {resourceText, Boolean.TRUE});
            iscDataSources = BusinessDataServiceHelper.load(
                new Object[] {TAR_DC_ID, SRC_DC_ID}, entityIscDataSource);
        }
        return iscDataSources;
    }

    private String loadIscResource(String path) {
        URL url = getClass().getResource(path);
        // The resource is looked up before it is opened, so a missing file raises its own message
        // instead of reaching the stream read with no stream.
        if (null == url) {
            throw new RiccBizException(ResManager.loadKDString("找不到指定的集成数据源预置文件",
                "CreateIscLinkAction_4", "sys-ricc-platform"));
        }
        String content = null;
        try (InputStream in = getClass().getResourceAsStream(path)) {
            content = FileUtils.inputStreamToString(in);
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString(
                "读取预置的集成云数据源发生异常：%s",
                "CreateIscLinkAction_5", "sys-ricc-platform"),
                CommonUtil.getExceptionDetailInfo(e)), e);
        }
        return content;
    }

    private DynamicObject getOrGenSelfLink() {
        DynamicObject selfLink = BusinessDataServiceHelper.loadSingle(
            ISC_IERP_LINK,
            new QFilter("id", "=",
                1533952130870752256L).toArray());
        // loadSingle returns null when no row matches, which is the only case that builds a new
        // self link. An existing self link is returned unchanged, unlike the remote link, which is
        // refreshed.
        if (selfLink == null) {
            selfLink = BusinessDataServiceHelper.newDynamicObject(
                ISC_IERP_LINK);
            selfLink.set("id", 1533952130870752256L);
            selfLink.set("number", "ricc_current_link");
            selfLink.set("name",
                new LocaleString("zh_CN", SysParaUtil.getPreIscSelfLinkName()));
            selfLink.set("database_type", "self");
            selfLink.set("isv", getPreRiccIsv());
        }
        return selfLink;
    }

    private void saveIscDataSource(DynamicObject schemeConfig, DynamicObject[] iscDataSources) {
        // Any value other than "src", including null, falls through to the else branch, because
        // the equals call is made on the constant.
        String currentType = schemeConfig.getString(CURRENT_TYPE);
        // 当前为源端：TAR_DC_ID 数据源指向本环境连接，其余指向远程连接
        if (SRC.equals(currentType)) {
            for (DynamicObject dc : iscDataSources) {
                // The id is compared as a string against the decimal text of TAR_DC_ID. With
                // currenttype "src", TAR_DC_ID gets the self link 1533952130870752256 and
                // SRC_DC_ID gets the remote link 1437037436273191936.
                if (String.valueOf(TAR_DC_ID).equals(dc.getString("id"))) {
                    dc.set(DBLINK_ID, 1533952130870752256L);
                } else {
                    dc.set(DBLINK_ID, 1437037436273191936L);
                }
            }
        } else {
            // 其他情况：TAR_DC_ID 数据源指向远程连接，其余指向本环境连接
            for (DynamicObject dc : iscDataSources) {
                if (String.valueOf(TAR_DC_ID).equals(dc.getString("id"))) {
                    dc.set(DBLINK_ID, 1437037436273191936L);
                } else {
                    dc.set(DBLINK_ID, 1533952130870752256L);
                }
            }
        }
        // The isv is stamped on every data source, whatever its link.
        for (DynamicObject dc : iscDataSources) {
            dc.set("isv", getPreRiccIsv());
        }
        SaveServiceHelper.save(iscDataSources);
    }

    /**
     * The isv is a localized resource string, so the value stored depends on the resource lookup.
     */
    private static String getPreRiccIsv() {
        return ResManager.loadKDString("kingdee.实施配置中心",
            "CreateIscLinkAction_6", "sys-ricc-platform");
    }
}
