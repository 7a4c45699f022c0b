/*
 * Fills the scheme entries of the basic data centre list from a bundled SQL script and judges
 * completion by counting entries. isOver sums the scheme entry rows of every preset
 * ricc_basedata_item and treats the step as done once the sum reaches 98. doAction runs the script
 * against SYS_DB_ROUTE, treats an absent script as nothing to do, and reports success or failure
 * through status and message.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * @Description 基础数据中心清单方案列表更新Action
 *
 */
@Deprecated
public class IscSchemeDateWriteAction extends AbstractIscInitAction {
    /**
     * 基础数据中心清单方案预置数据数量
     */
    private static final int SCHEME_ENTRY_COUNT = 98;
    /**
     * 基础数据中心清单方案预置脚本路径
     */
    private static final String BASEDATA_ITEM_ENTRY_PREINS_SQL =
        "/kd/sys/ricc/scheme/kd_1.5.28_scheme_basedata_item_entry_preins.sql";

    /**
     * 构造函数，初始化Action的ID和名称
     */
    public IscSchemeDateWriteAction() {
        setId(IscInitActionHelper.ACTION_SCHEMEDATAWRITE_PK);
        setName(ResManager.loadKDString("基础数据中心清单方案列表更新",
            "IscSchemeDateWriteAction_0", "sys-ricc-platform"));
    }

    /**
     * 检查Action是否完成，通过检查基础数据中心清单方案列表中的方案数量是否达到预设值来判断
     *
     * @return boolean 如果达到预设的方案数量，则返回true，表示更新完成；否则返回false
     */
    @Override
    public boolean isOver() {
        // 获取是否为预设数据的过滤条件
        QFilter isPresetFilter = new QFilter("ispreset", "=", Boolean.TRUE);
        // 加载基础数据中心清单方案条目
        DynamicObject[] basedataItems = BusinessDataServiceHelper.load(
            "ricc_basedata_item",
            "ispreset, ricc_schemeentry",
            isPresetFilter.toArray());
        // 统计总方案条目数量
        int count = 0;
        // The count spans all preset items, so three items with 40, 40 and 18 entries give 98 and
        // the step is over, while 97 leaves it pending.
        for (DynamicObject item : basedataItems) {
            // 获取每个基础数据中心的方案条目数量
            int schemeCount = item.getDynamicObjectCollection("ricc_schemeentry").size();
            // 累加方案条目
            count += schemeCount;
        }
        // 判断是否达到预设的方案数量
        boolean isOver = count >= SCHEME_ENTRY_COUNT;
        // 如果更新完成
        if (isOver) {
            // 设置消息
            getMsg().append(ResManager.loadKDString("基础数据中心列表已全部更新",
                "IscSchemeDateWriteAction_1", "sys-ricc-platform"));
            // 设置进度
            setProgress(5);
        }
        // When the threshold is not reached, no message or progress is set.
        return isOver;
    }

    /**
     * 执行基础数据中心清单方案列表的更新操作
     * 该方法主要负责从指定的资源路径中读取SQL数据，并据此更新基础数据中心清单方案列表
     */
    @Override
    public void doAction() {
        // 加载基础数据条目预置数据文件路径
        URL url = getClass().getResource(BASEDATA_ITEM_ENTRY_PREINS_SQL);

        // 检查文件路径是否存在
        if (url == null) {
            // 无数据需要导入，按完成处理
            setStatus(3);
            // 添加提示消息
            getMsg().append(ResManager.loadKDString("暂无基础数据中心清单方案列表数据需要导入。",
                "IscSchemeDateWriteAction_2", "sys-ricc-platform"));
            // 设置进度
            setProgress(5);
            // An absent script ends with the same status 3 and progress 5 as a successful import,
            // differing only in message.
            return;
        }
        // 执行SQL文件导入操作
        boolean success = SqlImportUtil.excuteSqlFileByFilePath(BASEDATA_ITEM_ENTRY_PREINS_SQL,
            SYS_DB_ROUTE);
        // 如果导入失败，记录失败信息并返回
        if (!success) {
            // A failed import sets status 4 without progress, and nothing is rolled back here.
            setStatus(4);
            getMsg().append(
                ResManager.loadKDString(
                    "数据导入执行失败，请重试，或者联系管理员检查monitor分析数据执行日志",
                    "IscSchemeDateWriteAction_3", "sys-ricc-platform"));
            return;
        }
        // 如果导入成功，记录成功信息
        setStatus(3);
        // Success reuses the message key that isOver uses, so both paths report the same text.
        getMsg().append(ResManager.loadKDString("基础数据中心列表已全部更新",
            "IscSchemeDateWriteAction_1", "sys-ricc-platform"));
        // 设置进度为5
        setProgress(5);
    }
}
