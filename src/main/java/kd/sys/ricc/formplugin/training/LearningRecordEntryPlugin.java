/*
 * Fills and acts on the per-user summary grid embedded in the learning record list. On new data
 * and on the 'refreshdata' operation it reads serialized filters from the parent view's page cache
 * and queries learning detail rows. It then writes one grid row per user with a total and
 * per-status counts. The 'learndetail' operation and cell clicks pass the selected users, or a
 * clicked user and status type, to viewLearningDetails. The 'notify' operation sends reminders,
 * inside a new transaction, to selected users who still have unfinished courses.
 */
package kd.sys.ricc.formplugin.training;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;

/**
 * 学习情况分录--表单插件
 *
 */
public class LearningRecordEntryPlugin extends AbstractFormPlugin implements CellClickListener, TrainCommonMethod {

    private static final Log log = LogFactory.getLog(LearningRecordEntryPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Registers this plugin for both single and double clicks on the grid cells.
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        refreshRecordData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "refreshdata":
                refreshRecordData();
                break;

            case "learndetail":
                viewLearningDetails(getSelectUsers(), "all");
                break;

            case "notify":
                notifyTrainee();
                break;

            default:
                break;
        }
    }

    /**
     * 刷新学习记录数据
     */
    private void refreshRecordData() {
        // The filters are in the parent list's cache under EntryQFilter, so this works only while
        // the form is opened inside that list; each entry is a serialized QFilter string.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String entryQFilterJson = pageCache.get("EntryQFilter");
        List<String> qFilterJsonList = (List<String>) SerializationUtils.fromJsonString(entryQFilterJson, ArrayList.class);

        // 获取过滤后的人员详情数据
        this.getModel().deleteEntryData("entryentity");
        // Existing rows are cleared first, so a query with no results leaves an empty grid;
        // results are ordered by user name and carry only user, name, course and status.
        DynamicObjectCollection learningDetails = QueryServiceHelper.query("ricc_learningdetail", "user, user.name, course, status"
                , qFilterJsonList.stream().map(QFilter::fromSerializedString).toArray(QFilter[]::new), "user.name");

        // 根据人员进行分组
        Map<Long, List<DynamicObject>> learningMap = learningDetails.stream().collect(Collectors.groupingBy(e -> e.getLong("user")));

        // With no matching records the cleared grid stays empty and no rows are created.
        if (learningMap.size() == 0) {
            return;
        }

        // 批量新建行
        int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", learningMap.size());

        // 遍历人员对应的记录
        int index = 0;
        // One grid row per user, filled in the map's iteration order; index advances with each
        // entry, so rows[index] is the row created for this user.
        for (Map.Entry<Long, List<DynamicObject>> entry : learningMap.entrySet()) {
            Long userId = entry.getKey();
            List<DynamicObject> records = entry.getValue();

            // 设置人员、总数
            this.getModel().setValue("name", userId, rows[index]);
            // total counts every record of the user, including any whose status is none of the
            // three counted below; e.g. 2 complete, 1 learning and 2 unstart give a total of 5.
            this.getModel().setValue("total", records.size(), rows[index]);

            // 根据状态进行分组
            Map<String, List<DynamicObject>> recordStatusMap = records.stream().collect(Collectors.groupingBy(e -> e.getString("status")));
            // getOrDefault yields 0 for a status in which the user has no records.
            this.getModel().setValue("complete", recordStatusMap.getOrDefault("complete", new ArrayList<>()).size(), rows[index]);
            this.getModel().setValue("learning", recordStatusMap.getOrDefault("learning", new ArrayList<>()).size(), rows[index]);
            this.getModel().setValue("unstart", recordStatusMap.getOrDefault("unstart", new ArrayList<>()).size(), rows[index]);

            index++;
        }
    }

    /**
     * 获取选中的人员ID
     */
    private List<Long> getSelectUsers() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        // No selection yields an empty list rather than null.
        if (rows == null || rows.length == 0) {
            return new ArrayList<>(16);
        }

        return Arrays.stream(rows).mapToObj(e -> {
            DynamicObject user = (DynamicObject) this.getModel().getValue("name", e);

            // A row without a user maps to id 0, so the list keeps one entry per selected row.
            if (user == null) {
                return 0L;
            }

            return user.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * 提醒学员
     */
    private void notifyTrainee() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        // With nothing selected, the tip is shown on the parent list view, and sendFormAction
        // pushes it to the client because this form is embedded there.
        if (rows == null || rows.length == 0) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "LearningRecordEntryPlugin_0", "sys-ricc-platform", new Object[0]));
                this.getView().sendFormAction(parentView);
            }
            return;
        }

        // 获取选中行实体
        List<DynamicObject> selectRows = Arrays.stream(rows).mapToObj(row -> this.getModel().getEntryRowEntity("entryentity", row)).collect(Collectors.toList());
        // Runs in its own new transaction; any exception marks it for rollback, is logged and is
        // shown as an error instead of propagating.
        try (TXHandle tx = TX.requiresNew("notifyTrainee")) {
            try {
                OperationResult result = new OperationResult();
                result.setBillCount(selectRows.size());
                List<MessageInfo> messageInfos = new ArrayList<>(16);

                for (int i = 0; i < selectRows.size(); i++) {
                    DynamicObject selectRow = selectRows.get(i);
                    int learning = selectRow.getInt("learning");
                    int unStart = selectRow.getInt("unstart");
                    // The row index is used for both index arguments, and the user name is set as
                    // the bill number so that result entries name the user.
                    ExtendedDataEntity dataEntity = new ExtendedDataEntity(selectRow, i, i);
                    dataEntity.setBillNo(selectRow.getDynamicObject("name").getString("name"));

                    // A user with nothing in progress and nothing unstarted gets an error entry
                    // and no message.
                    if (learning == 0 && unStart == 0) {
                        TrainCourseUtils.addErrorInfo(result, dataEntity, ResManager.loadKDString("成员所有课程均为已完成，无需提醒。", "LearningRecordEntryPlugin_1", "sys-ricc-platform", new Object[0]), ResManager.loadKDString("学习提醒", "LearningRecordEntryPlugin_2", "sys-ricc-platform", new Object[0]), selectRows.size() == 1);
                        continue;
                    }

                    // 创建提醒消息
                    messageInfos.add(TrainCourseUtils.createNotifyMessageInfo(selectRow.getLong("name_id"), learning + unStart));
                    // The reminder count passed above is learning plus unstarted courses, e.g. 1
                    // learning and 2 unstarted give 3; the user id is then recorded as a success.
                    result.getSuccessPkIds().add(selectRow.getLong("name_id"));
                }

                // Messages go out in one batch, and only when at least one user qualified.
                if (messageInfos.size() != 0) {
                    MessageCenterServiceHelper.batchSendMessages(messageInfos);
                }

                // The success text is set only when the result reports success; the result is
                // shown either way.
                if (result.isSuccess()) {
                    result.setMessage(ResManager.loadKDString("提醒成功。", "LearningRecordEntryPlugin_3", "sys-ricc-platform", new Object[0]));
                }

                this.getView().showOperationResult(result);
            } catch (Exception ex) {
                tx.markRollback();
                log.error("LearningRecordEntryPlugin_notifyTrainee", ex);
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // Single and double clicks behave the same.
        String fieldKey = event.getFieldKey();
        int row = event.getRow();
        clickToViewLearningDetails(fieldKey, row);
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        int row = event.getRow();
        clickToViewLearningDetails(fieldKey, row);
    }

    /**
     * 点击查看对应的学习记录
     */
    private void clickToViewLearningDetails(String fieldKey, int row) {
        DynamicObject user = (DynamicObject) this.getModel().getValue("name", row);
        // A row without a user passes id 0.
        long userId = user == null ? 0 : user.getLong("id");
        String type = "";

        // Only the total column and the three status columns open details; total maps to 'all',
        // and each status column passes its own key, which matches the status values counted in
        // refreshRecordData.
        switch (fieldKey) {
            case "total":
                type = "all";
                break;

            case "complete":
            case "learning":
            case "unstart":
                type = fieldKey;
                break;
            default:
                break;
        }

        if (StringUtils.isEmpty(type)) {
            return;
        }

        viewLearningDetails(userId, type);
    }

    @Override
    public Map<String, Supplier<String>> getExecMap() {
        // Returns a new empty map on each call.
        return new HashMap<>(16);
    }
}
