/*
 * Builds the fixed initialization run in two matching forms. One is the list of step objects the
 * task executes; the other is the entry rows shown for those steps. Each row carries an id, serial
 * number, name, description, initial status and handling page. Both lists follow the same order:
 * scheme import, enable, release, item write, create link, test link, deploy link. The entry ids
 * come from the constants below.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.sys.ricc.business.schemeconfig.actions.CreateIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.DeployIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeEnableAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeImportAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeItemWriteAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeReleaseAction;
import kd.sys.ricc.business.schemeconfig.actions.TestIscLinkAction;

/**
 * 初始化任务生成创建工具类
 */
public class IscInitActionHelper {

    /**
     * Fixed base id; the other ids are offsets from it.
     */
    public static final long ACTION_SCHEMEIMPORT_PK = 1553603468705404928L;
    public static final long ACTION_SCHEMEENABLE_PK = ACTION_SCHEMEIMPORT_PK + 1;
    public static final long ACTION_SCHEMERELEASE_PK = ACTION_SCHEMEENABLE_PK + 1;
    public static final long ACTION_SCHEMEDATAWRITE_PK = ACTION_SCHEMERELEASE_PK + 1;
    /**
     * Item write is base plus 7: the data write id 1553603468705404931 plus 4 gives
     * 1553603468705404935. This places it after the three link ids at base plus 4, 5 and 6, so no
     * two ids clash.
     */
    public static final long ACTION_SCHEMEITEMWRITE_PK = ACTION_SCHEMEDATAWRITE_PK + 4;

    /**
     * Link ids continue from data write: create is base plus 4, test base plus 5, deploy base plus
     * 6.
     */
    public static final long ACTION_CREATEISCLINK_PK = ACTION_SCHEMEDATAWRITE_PK + 1;
    public static final long ACTION_TESTISCLINK_PK = ACTION_CREATEISCLINK_PK + 1;
    public static final long ACTION_DEPLOYISCLINK_PK = ACTION_TESTISCLINK_PK + 1;

    private IscInitActionHelper() {

    }

    public static List<Action> createIscInitActions() {
        // This order is the execution order in IscInitTask, which stops at the first step ending
        // with status 4, so a failure skips every later step.
        List<Action> actions = new ArrayList<>(10);
        actions.add(new IscSchemeImportAction());
        actions.add(new IscSchemeEnableAction());
        actions.add(new IscSchemeReleaseAction());
        actions.add(new IscSchemeItemWriteAction());
        actions.add(new CreateIscLinkAction());
        actions.add(new TestIscLinkAction());
        actions.add(new DeployIscLinkAction());

        return actions;
    }

    /**
     * 生成子任务
     */
    public static List<DynamicObject> createSubTaskEntries() {
        // Serial numbers 1 to 7 follow the same step order as createIscInitActions, and each name,
        // description and page label is loaded as a localized resource by key.
        List<DynamicObject> subTasks = new ArrayList<>();
        subTasks.add(setSubTaskValue(ACTION_SCHEMEIMPORT_PK, 1,
            ResManager.loadKDString("集成方案导入", "IscInitActionHelper_0", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("导入实施配置中心预置的星瀚与星瀚之间数据传输的集成方案", "IscInitActionHelper_1",
                "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("数据集成方案", "IscInitActionHelper_2", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_SCHEMEENABLE_PK, 2,
            ResManager.loadKDString("启用集成启动方案", "IscInitActionHelper_3", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("将导入后的集成启动方案进行启用", "IscInitActionHelper_4", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("启动方案", "IscInitActionHelper_5", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_SCHEMERELEASE_PK, 3,
            ResManager.loadKDString("发布集成服务流程", "IscInitActionHelper_6", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("将导入后的集成服务流程进行发布", "IscInitActionHelper_7", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("服务流程", "IscInitActionHelper_8", "sys-ricc-platform", new Object[0])));

        subTasks.add(setSubTaskValue(ACTION_SCHEMEITEMWRITE_PK, 4,
            ResManager.loadKDString("基础配置清单方案列表更新", "IscInitActionHelper_12", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("集成方案与基础配置中心进行关联，关联后可在基础配置中心快速执行对应基础资料的集成方案",
                "IscInitActionHelper_13", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("基础配置中心", "IscInitActionHelper_14", "sys-ricc-platform", new Object[0])));

        // The three link entries share one handling page label, loaded by the same resource key
        // IscInitActionHelper_17.
        subTasks.add(setSubTaskValue(ACTION_CREATEISCLINK_PK, 5,
            ResManager.loadKDString("生成集成连接", "IscInitActionHelper_15", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("根据您所填写的环境信息生成对应的集成云连接器", "IscInitActionHelper_16", "sys-ricc-platform",
                new Object[0]),
            ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_TESTISCLINK_PK, 6,
            ResManager.loadKDString("测试集成连接", "IscInitActionHelper_18", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("测试生成的集成云连接是否能正常连接", "IscInitActionHelper_19", "sys-ricc-platform",
                new Object[0]),
            ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_DEPLOYISCLINK_PK, 7,
            ResManager.loadKDString("部署集成连接", "IscInitActionHelper_20", "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString(
                "调用集成连接的部署功能将源系统与目标系统进行连接，部署成功后就可以正常使用相关功能了", "IscInitActionHelper_21",
                "sys-ricc-platform", new Object[0]),
            ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform", new Object[0])));
        return subTasks;
    }

    /**
     * 构造子任务数据
     */
    private static DynamicObject setSubTaskValue(long id, int num, String name, String detail, String resultPage) {
        // Creates an empty row of the ricc_schemeconfig entry entity, which is then filled field
        // by field.
        DynamicObject subTask = ORM.create().newDynamicObject("ricc_schemeconfig.entryentity");
        subTask.set("id", id);
        subTask.set("fserialnum", num);
        subTask.set("task_name", name);
        subTask.set("task_description", detail);
        // Every entry starts at status 1, the same value an action object holds before execute
        // moves it to 2.
        subTask.set("taskstatus", 1);
        subTask.set("handlepage", resultPage);

        return subTask;
    }

}
