/*
 * Fills the scheme entries of the preset configuration items by running a bundled SQL script
 * against the system database route. The result is reported through the inherited status, message
 * and progress. isOver decides whether the script is still needed by counting those entries.
 * doAction runs the script once, but only when the script resource exists.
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
 * 基础配置单更新
 */
public class IscSchemeItemWriteAction extends AbstractIscInitAction {
    //更新完成标志，数量
    private static final int SCHEME_ENTRY_COUNT = 98;
    //基础配置单数据更新SQL
    private static final String CONFIGITEMS_ENTRY_PREINS_SQL = "/kd/sys/ricc/scheme/kd_1.5.28_scheme_itemconfigs_item_entry_preins.sql";
    public IscSchemeItemWriteAction() {
        super();
        this.setId(IscInitActionHelper.ACTION_SCHEMEITEMWRITE_PK);
        this.setName(ResManager.loadKDString("基础配置中心清单方案列表更新", "IscSchemeItemWriteAction_0", "sys-ricc-platform", new Object[0]));
    }

    /**
     * 返回基础配置单是否已更新
     * @return true，已更新；false，未更新
     */
    @Override
    public boolean isOver() {
        QFilter presetFilter = new QFilter("ispreset","=", true);
        //清单配置预置数据
        DynamicObject[] baseDataItems = BusinessDataServiceHelper.load("ricc_configitems", "ispreset, ricc_schemeentry", presetFilter.toArray());
        int count = 0;
        // Scheme entries are summed across all preset items, so items with 40, 40 and 18 entries
        // give 98 and count as done.
        for(DynamicObject item : baseDataItems){
            int schemeCount = item.getDynamicObjectCollection("ricc_schemeentry").size();
            count += schemeCount;
        }
        boolean isOver = (count >= SCHEME_ENTRY_COUNT);
        if (isOver){
            getMsg().append(ResManager.loadKDString("基础配置中心列表已全部更新", "IscSchemeItemWriteAction_1", "sys-ricc-platform", new Object[0]));
            setProgress(0);
        }
        return isOver;
    }

    /**
     * 更新基础配置单。
     */
    @Override
    public void doAction() {
        URL url = getClass().getResource(CONFIGITEMS_ENTRY_PREINS_SQL);
        // A missing script ends the action with status 3 and a message instead of an error.
        if (url == null){
            setStatus(3);
            getMsg().append(ResManager.loadKDString("暂无基础配置中心清单方案列表数据需要导入。", "IscSchemeItemWriteAction_2", "sys-ricc-platform", new Object[0]));
            setProgress(0);
            return;
        }

        // SYS_DB_ROUTE is inherited from the base action; the helper reports failure through its
        // boolean return value rather than by throwing.
        boolean success = SqlImportUtil.excuteSqlFileByFilePath(CONFIGITEMS_ENTRY_PREINS_SQL, SYS_DB_ROUTE);
        // On failure, status 4 is set and progress is left as it was.
        if (!success){
            setStatus(4);
            getMsg().append(ResManager.loadKDString("数据导入执行失败，请重试，或者联系管理员检查monitor分析数据执行日志", "IscSchemeItemWriteAction_3", "sys-ricc-platform", new Object[0]));
            return;
        }
        setStatus(3);
        getMsg().append(ResManager.loadKDString("基础配置中心列表已全部更新", "IscSchemeItemWriteAction_1", "sys-ricc-platform", new Object[0]));
        setProgress(0);
    }
}
