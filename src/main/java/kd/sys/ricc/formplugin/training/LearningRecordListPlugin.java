/*
 * Hosts the learning record list and keeps an embedded summary form in step with it. On new data
 * it opens the summary form in the 'entrypanel' container and caches its page id. Every list data
 * fetch first caches the current filters as serialized strings, then invokes 'refreshdata' on the
 * embedded form, which reads them back. Toolbar operations are forwarded to the embedded form by
 * operation key, except 'createrpt', which opens a modal report config form.
 */
package kd.sys.ricc.formplugin.training;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;

/**
 * 学习记录列表--列表插件
 *
 */
public class LearningRecordListPlugin extends AbstractListPlugin implements TrainCommonMethod {

    private static final Log log = LogFactory.getLog(LearningRecordListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 初始化角色人员信息
        TrainCourseUtils.updateRoleUserMap();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 显示学习情况分录页面
        showEntryPage();
    }

    /**
     * 打开学习情况分录页面
     */
    private void showEntryPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_progressentry");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("entrypanel");

        this.getView().showForm(showParameter);
        // The page id is cached so invokeEntryPageOp can find this embedded view later; until it
        // is set, forwarded operations are skipped.
        this.putCache("EntryPageId", showParameter.getPageId());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Runs on every page fetch, not just the first; the filters are cached before the
                // refresh so the embedded form reads the current ones rather than those from the
                // previous fetch.
                List<QFilter> qFilters = getQFilters();
                cacheQFilters(qFilters);
                invokeEntryPageOp("refreshdata");
                return super.getData(start, limit);
            }
        });
    }

    /**
     * 将过滤条件缓存到PageCache
     */
    private void cacheQFilters(List<QFilter> qFilters) {
        List<String> qFilterJsonList = qFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList());
        // Stored under EntryQFilter, the key the embedded form reads from its parent view's page
        // cache.
        this.putCache("EntryQFilter", qFilterJsonList);
    }

    /**
     * 远程调用分录插件上的操作
     */
    private void invokeEntryPageOp(String operate) {
        String entryPageId = (String) this.getCache("EntryPageId", String.class);

        // A missing page id or view means the operation is silently dropped.
        if (StringUtils.isEmpty(entryPageId)) {
            return;
        }

        IFormView view = this.getView().getView(entryPageId);

        if (view != null) {
            try {
                view.invokeOperation(operate);
                // sendFormAction pushes the embedded view's changes to the client; failures are
                // logged and not rethrown, so the list still loads.
                this.getView().sendFormAction(view);
            } catch (Exception ex) {
                log.error("LearningRecordListPlugin_invokeEntryPageOp", ex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "learnnotify":
                invokeEntryPageOp("notify");
                break;

            case "learndetail":
                invokeEntryPageOp("learndetail");
                break;

            case "exportlist":
                invokeEntryPageOp("exportentry");
                break;

            case "createrpt":
                showTrainReportPage();
                break;

            default:
                break;
        }
    }

    /**
     * 打开培训报告配置页面
     */
    private void showTrainReportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_trainreportconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public Map<String, Supplier<String>> getExecMap() {
        // Returns a new empty map on each call.
        return new HashMap<>(16);
    }
}
