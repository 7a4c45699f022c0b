/*
 * Drives the course-assignment list: it shows guide text, computes how many distinct users each
 * assignment covers, and opens pickers that write trainees, roles or a permission transfer back
 * through TrainCourseUtils. Toolbar operations "newcourse", "synccourse" and "transfer" are passed
 * to invokeSaveCheck under the keys that getExecMap binds to newCourse, syncCourseList and
 * transfer. The trainee and role pickers carry a close-callback id ending in "_single" or "_mul".
 * closedCallBack uses that suffix to either replace the focused row's values or add to every
 * selected row, then refreshes the list. A permission transfer takes three steps: a confirm
 * dialog, then a single-select picker limited to users bound to a cloud account, then the transfer
 * call.
 */
package kd.sys.ricc.formplugin.training;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.training.KdCloudUtils;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;
import kd.sys.ricc.business.training.TrainRoleUserUtils;

/**
 * @description 课程分配列表插件
 */
public class TrainCourseAssignListPlugin extends AbstractListPlugin implements TrainCommonMethod {


    /**
     * Updates the role-to-user map before anything else runs; the data provider later reads that
     * map back through getRoleUserMap when it saves role users.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        TrainCourseUtils.updateRoleUserMap();
        invokeCloudCheck(this,"empty");

        this.setGuideText();
    }

    /**
     * 设置引导步骤文案
     */
    private void setGuideText() {
        // Each of the four guide fields gets localized text from the "sys-ricc-platform" resource
        // project, keyed TrainCourseAssignListPlugin_0 to _3.
        this.getModel().setValue("firststep", ResManager.loadKDString("项目经理为项目学员维护需要学习的课程清单，点击“课程维护”前往金蝶云社区进行维护。", "TrainCourseAssignListPlugin_0", "sys-ricc-platform"));
        this.getModel().setValue("secondstep", ResManager.loadKDString("课程清单在金蝶云社区维护完成后，点击“同步课程”将课程清单同步到产品端。", "TrainCourseAssignListPlugin_1", "sys-ricc-platform"));
        this.getModel().setValue("thirdstep", ResManager.loadKDString("将课程清单分配给需要学习的学员。", "TrainCourseAssignListPlugin_2", "sys-ricc-platform"));
        this.getModel().setValue("fourthstep", ResManager.loadKDString("您可以在“学习进度”实时追踪学员状态，保障项目推进。", "TrainCourseAssignListPlugin_3", "sys-ricc-platform"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The stored "total" column is replaced on every page load with a count computed from the
        // row's trainees and roles.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                //应该保存的角色
                List<String> toSaveRoles = new ArrayList<>(16);
                for (DynamicObject datum : data) {
                    DynamicObjectCollection trainees = datum.getDynamicObjectCollection("trainee");
                    // A set is used so that a user who is both a direct trainee and a role member
                    // is counted once; for example, trainees {5, 7} plus role users [7, 9] give a
                    // total of 3.
                    Set<Long> userIds = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());

                    //角色收集
                    DynamicObjectCollection roles = datum.getDynamicObjectCollection("role");
                    //角色id转用户id
                    List<String> roleIds = roles.stream().map(e -> e.getString("fbasedataid_id")).collect(Collectors.toList());
                    // The identity mapper passes the role id strings through unchanged.
                    List<Long> roleUsers = TrainCourseUtils.getRoleUsers(roleIds, e -> e, toSaveRoles);
                    userIds.addAll(roleUsers);

                    // The count is set on the page data only; nothing in this method saves it.
                    datum.set("total", userIds.size());
                }
                //角色去重
                toSaveRoles = toSaveRoles.stream().distinct().collect(Collectors.toList());
                if (toSaveRoles.size() != 0) {
                    TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, TrainCourseUtils.getRoleUserMap());
                }
                return data;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The assign operations pass false, so the picker's choice is added to all selected rows
        // and does not replace the focused row's values.
        switch (operateKey) {
            case "newcourse":
                invokeSaveCheck(this, "newCourse");
                break;
            //同步课程
            case "synccourse":
                invokeSaveCheck(this,"syncCourse");
                break;
            case "assigntrainee":
                assignTrainee(false);
                break;
            //权限移交
            case "transfer":
                invokeSaveCheck(this,"transfer");
                break;
            case "assignrole":
                assignRole(false);
                break;
            default:
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Each handled column cancels the default link action and opens its own form. The
        // "traineecount" and "role_name" columns both check the "assigntrainee" permission of
        // "ricc_courseassign" before they open the single-row picker.
        switch (fieldName) {
            case "name":
                args.setCancel(true);
                viewCourseDetail();
                break;
            case "traineecount":
                args.setCancel(true);
                checkPermission("ricc_courseassign", "assigntrainee");
                assignTrainee(true);
                break;
            case "role_name":
                args.setCancel(true);
                checkPermission("ricc_courseassign", "assigntrainee");
                assignRole(true);
                break;
            case "total":
                args.setCancel(true);
                viewUserList();
                break;
            default:
        }
    }

    /**
     * 查看人员清单，具体到人
     */
    private void viewUserList() {
        // Opens a modal detail form and passes the focused assignment's primary key as the
        // "assignId" parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_assigntraineedetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("assignId", this.getFocusRowPkId());
        this.getView().showForm(showParameter);
    }

    /**
     * 查看课程详情，查看页面
     */
    private void viewCourseDetail() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("ricc_course");
        showParameter.setFormId("ricc_courselistf7");
        showParameter.setF7Style(0);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);

        // The focused assignment is loaded only to read its course list id. A single-select
        // look-up of courses is then limited to that list.
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(this.getFocusRowPkId(), "ricc_courseassign");
        DynamicObject list = assign.getDynamicObject("courselist");
        Long listId = list.getLong("id");
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("courselist", "=", listId));

        this.getView().showForm(showParameter);
    }

    /**
     * 分配学员
     */
    private void assignTrainee(boolean isSingle) {
        // Opens a multi-select user picker. The callback id becomes "assign_single" or
        // "assign_mul", and closedCallBack uses it to pick updateTrainees for the focused row or
        // addTrainees for all selected rows.
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("bos_user");
        para.setFormId("bos_usertreelistf7");
        para.setF7Style(0);
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(styleCss);
        para.setLookUp(true);
        para.setMultiSelect(true);
        para.setShowTitle(false);
        //忽略选择条数限制
        para.setCustomParam("skipCheckSelectRows", true);
        para.setCloseCallBack(new CloseCallBack(this, "assign" + "_" + (isSingle ? "single" : "mul")));
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Only enabled, non-forbidden users outside the fixed excluded ids, with usertype category
        // "1", are offered. A user must also have a non-part-time entry or no department number.
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("isforbidden", "=", "0"));

        List<Long> excludedUserIds = Arrays.asList(1L, 2L, 10L, 3L);
        qFilters.add(new QFilter("id", "not in", excludedUserIds));
        qFilters.add(new QFilter("usertypes.fbasedataid.category", "=", "1"));
        qFilters.add(new QFilter("entryentity.ispartjob", "=", "0").or(QFilter.emptyOrNotExists("entryentity.dpt.number")));

        // In single mode the row's current trainees are preselected, so the returned selection
        // holds the whole new set, which updateTrainees applies to the row.
        if (isSingle) {
            DynamicObject assign = BusinessDataServiceHelper.loadSingle(this.getFocusRowPkId(), "ricc_courseassign");
            DynamicObjectCollection trainees = assign.getDynamicObjectCollection("trainee");
            para.setSelectedRows(trainees.stream().map(e -> e.getLong("fbasedataid_id")).toArray());
        }
        this.getView().showForm(para);
    }

    /**
     * 分配角色
     */
    private void assignRole(boolean isSingle) {
        // Works like assignTrainee but over enabled roles. Its callback ids are
        // "assignRole_single" and "assignRole_mul".
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("perm_role");
        para.setFormId("bos_templatetreelistf7");
        para.setF7Style(0);
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(styleCss);
        para.setLookUp(true);
        para.setMultiSelect(true);
        para.setShowTitle(false);
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("enable", "=", "1"));

        //忽略选择条数限制
        para.setCustomParam("skipCheckSelectRows", true);
        para.setCloseCallBack(new CloseCallBack(this, "assignRole" + "_" + (isSingle ? "single" : "mul")));

        if (isSingle) {
            DynamicObject assign = BusinessDataServiceHelper.loadSingle(this.getFocusRowPkId(), "ricc_courseassign");
            DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
            // Role ids are read as strings, the same way the data provider reads them.
            para.setSelectedRows(roles.stream().map(e -> e.getString("fbasedataid_id")).toArray());
        }

        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        String[] split = actionId.split("#");
        if ("CloudBinding".equals(split[0])) {
            dealClosedCallBack(event);
        }
        Object returnData = event.getReturnData();
        //点了叉直接返回，不管什么页面
        if (returnData == null) {
            return;
        }

        switch (actionId) {
            case "assign_mul":
                TrainCourseUtils.addTrainees(returnData,this.getSelectedRows());
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TrainCourseAssignListPlugin_4", "sys-ricc-platform"));
                this.refreshList();
                break;
            case "assign_single":
                TrainCourseUtils.updateTrainees(returnData,this.getFocusRowPkId());
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TrainCourseAssignListPlugin_4", "sys-ricc-platform"));
                this.refreshList();
                break;
            case "transferPerm":
                dealTransferClose(returnData);
                break;
            case "assignRole_mul":
                TrainCourseUtils.addRoles(returnData,this.getSelectedRows());
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TrainCourseAssignListPlugin_4", "sys-ricc-platform"));
                this.refreshList();
                break;
            case "assignRole_single":
                TrainCourseUtils.updateRoles(returnData,this.getFocusRowPkId());
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TrainCourseAssignListPlugin_4", "sys-ricc-platform"));
                this.refreshList();
                break;
            default:
        }
    }

    /**
     * Expects the single-select picker's row collection. An empty collection ends the method, and
     * otherwise only the first row is used.
     */
    private void dealTransferClose(Object retData) {
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        if (rows.size()==0){
            return;
        }
        ListSelectedRow selectedRow = rows.get(0);
        // The picker lists "bos_user" rows, so the primary key is cast to Long and mapped to the
        // user's cloud uid before the transfer call.
        Long userId = (Long) selectedRow.getPrimaryKeyValue();
        String kdCloudUId = KdCloudUtils.getKdCloudUId(userId);
        CustomApiResult<String> result = TrainCourseUtils.transferPerm(kdCloudUId);
        // On success the returned data is shown as the notice. Failures go to
        // dealTrainResultError, which may reopen the key check.
        if (result.isStatus()) {
            this.getView().showSuccessNotification(result.getData());
        } else {
            dealTrainResultError(result);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if (!callBackId.startsWith("transfer")) {
            return;
        }
        //获取已绑定云账号的用户id
        List<Long> bindingCloudUserIds = KdCloudUtils.getBindingCloudUserIds();
        // The picker is limited to users who already have a bound cloud account, so the selected
        // user has a cloud uid to receive the transfer.
        transferPerm(bindingCloudUserIds);
    }

    @Override
    public Map<String, Supplier<String>> getExecMap() {
        Map<String, Supplier<String>> execMap = new HashMap<>(16);
        execMap.put("newCourse", this::newCourse);
        execMap.put("syncCourse", this::syncCourseList);
        execMap.put("transfer", this::transfer);
        return execMap;
    }

    private String newCourse(){
        // Opens the course maintenance page URL from TrainCourseUtils. There is no result message,
        // so it returns null.
        getView().openUrl(TrainCourseUtils.skipLearnListPage());
        return null;
    }

    private String syncCourseList(){
        // The list is refreshed whether or not the sync succeeded, and the result's message is
        // returned to the caller.
        CustomApiResult<String> result = TrainCourseUtils.syncCourseList();
        refreshList();
        if (result.isStatus()){
            this.getView().showSuccessNotification(result.getData());
        } else {
            dealTrainResultError(result);
        }
        return result.getMessage();
    }

    /**
     * A successful result is ignored. Error code "409" shows a fixed notice that the product key
     * has changed and reopens the key page with "empty"; any other error shows the server's
     * message.
     */
    private void dealTrainResultError(CustomApiResult<String> result) {
        if (result.isStatus()){
            return;
        }
        String errorCode = result.getErrorCode();
        if (!"409".equals(errorCode)){
            this.getView().showErrorNotification(result.getMessage());
            return;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("产品密钥发生变更，请输入正确的密钥。", "TrainCourseAssignListPlugin_5", "sys-ricc-platform"));
        showSaveCheckPage(this,"empty");
    }

    private String transfer() {
        // Uses the callback id "transfer", which confirmCallBack matches with startsWith.
        this.getView().showConfirm(ResManager.loadKDString("权限移交后，接收方将获得当前租户课程的完整管理权限，且您将不再用于管理权限，确定移交吗？", "TrainCourseAssignListPlugin_6", "sys-ricc-platform"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("transfer", this));
        return null;
    }

    /**
     * Opens a single-select user picker over the given ids. Its "transferPerm" callback sends the
     * choice to dealTransferClose.
     */
    private void transferPerm(List<Long> bindingCloudUserIds) {
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("bos_user");
        para.setFormId("bos_usertreelistf7");
        para.setF7Style(0);
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(styleCss);
        para.setLookUp(true);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        // 忽略选择条数限制
        para.setCustomParam("skipCheckSelectRows", true);
        para.setCloseCallBack(new CloseCallBack(this, "transferPerm"));
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("id", "in", bindingCloudUserIds));
        this.getView().showForm(para);
    }

    @Override
    public void dealFailClosedBack(String actionId) {
        if (actionId.startsWith("CloudBinding#")){
            this.getView().close();
        }
    }
}
