/*
 * Runs the list view of ricc_destaccount records. Unless the list is opened as an F7 picker, it
 * checks for admin rights before the list opens. The setdefault operation needs exactly one
 * selected row. An already-default row only gets a tip. When no default exists, the row is
 * flagged, its number is copied to datacenter and it is saved at once. When another default
 * exists, the row's key is stored in the page cache, the operation is cancelled and a confirmation
 * is shown. confirmCallBack then reloads that row, saves it and clears every other default. The
 * test operation loads the selected row after the operation and asks ApiUtil for a token.
 */
package kd.sys.ricc.formplugin.setting.account;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 目标环境连接插件
 */
public class DestAccountManageListPlugin extends AbstractListPlugin {
    /**
     * Account id field key; its value is also copied into datacenter whenever a record becomes the
     * default.
     */
    public static final String ACCOUNT_ID = "number";
    public static final String EVN_URL = "evnurl";
    private static final String ISDEFAULT = "isdefault";
    private static final String OP_SETDEFAULT = "setdefault";
    private static final String REPLACE_CONFIRM = "replace_confirm";
    /**
     * Display time passed with each tip notification that takes a duration.
     */
    private static final int NOTIFI_TIME = 5000;
    private static final String OP_TEST = "test";
    private static final String APP_SECURET = "appsecuret";
    private static final Log logger = LogFactory.getLog(DestAccountManageListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The F7 marker skips the admin check; any other openStyle value, including none, goes
        // through PermissionUtil.preOpenFormIsAdmin.
        String openStyle = (String) e.getFormShowParameter().getCustomParam("openStyle");
        // 非F7方式打开时校验管理员权限
        if (!StringUtils.equals(openStyle, "openStyle_f7")) {
            PermissionUtil.preOpenFormIsAdmin(e);
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            // 如果是设置为默认，弹框提示默认账号被替换
            if (OP_SETDEFAULT.equals(opKey)) {
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // The size check comes before the empty check, so only a selection of exactly one
                // row reaches the load below.
                if (selectedRows.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("只能选择一条数据执行该操作", "DestAccountManageListPlugin_0", "sys-ricc-platform"), NOTIFI_TIME);
                    args.setCancel(true);
                    return;
                }
                if (selectedRows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据再执行该操作", "DestAccountManageListPlugin_1", "sys-ricc-platform"), NOTIFI_TIME);
                    args.setCancel(true);
                    return;
                }
                Object pk = selectedRows.get(0).getPrimaryKeyValue();
                // The full record is loaded so the default flag is read from storage rather than
                // from the list row.
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "ricc_destaccount");
                //判断是否是默认值,如果是提示 如果不是,就需要对比默认值
                boolean isdefault = dyo.getBoolean(ISDEFAULT);
                if (!isdefault) {
                    // Unlike the edit form, this query does not exclude the selected row; that row
                    // is already known not to be default here.
                    boolean exist = QueryServiceHelper.exists("ricc_destaccount", new QFilter[]{new QFilter(ISDEFAULT, "=", "1")});
                    if (exist) {
                        getView().showConfirm(ResManager.loadKDString("已经存在默认的连接数据中心，是否进行替换？", "DestAccountManageListPlugin_2", "sys-ricc-platform"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(REPLACE_CONFIRM, this));
                        // The key is stored as a string in the page cache because confirmCallBack
                        // runs in a later request and reads it back from there.
                        this.getPageCache().put("selectedpk", String.valueOf(dyo.getPkValue()));
                        args.setCancel(true);
                    } else {
                        // 修改默认的数据中心信息
                        dyo.set(ISDEFAULT, "1");
                        //数据中心和id同步
                        dyo.set("datacenter", dyo.get(ACCOUNT_ID));
                        // With no existing default, the record is saved at once with no
                        // confirmation, and the setdefault operation is not cancelled on this
                        // path.
                        OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_destaccount", new DynamicObject[]{dyo}, OperateOption.create());
                        if (!result.isSuccess()) {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append(ResManager.loadKDString("保存失败，", "DestAccountManageListPlugin_3", "sys-ricc-platform")).append(result.getMessage());
                            result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
                            getView().showErrorNotification(errorMessage.toString());
                            return;
                        }
                        //保存成功
                        this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "DestAccountManageListPlugin_4", "sys-ricc-platform"));
                        this.getView().updateView();
                    }
                } else {
                    // A row that is already default is left unchanged and the operation is
                    // cancelled.
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的已经是默认数据了", "DestAccountManageListPlugin_5", "sys-ricc-platform"), NOTIFI_TIME);
                    args.setCancel(true);
                }

            }

        }
    }

    /**
     * 修改默认的数据中心信息
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 用户确认替换后，将选中的数据设为默认
        if (callBackId.contains(REPLACE_CONFIRM) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The cached value is the string key written in beforeDoOperation and is passed as is
            // to loadSingle.
            Object pk = this.getPageCache().get("selectedpk");
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "ricc_destaccount");
            //更改默认数据
            dyo.set(ISDEFAULT, "1");
            //同步更改数据中心
            dyo.set("datacenter", dyo.get(ACCOUNT_ID));
            // The selected record is saved before the others are cleared, so a failed save leaves
            // the previous default in place.
            OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_destaccount", new DynamicObject[]{dyo}, OperateOption.create());
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                // For example, if record 7 is being made default and record 3 was the default, the
                // filter id != 7 and isdefault = 1 loads record 3. Its flag is set to "0" and it
                // is updated.
                QFilter filter = new QFilter("id", "!=", Long.parseLong(successPkIds.get(0).toString()));
                filter.and(ISDEFAULT, "=", "1");
                DynamicObject[] accounts = BusinessDataServiceHelper.load("ricc_destaccount", "id, isdefault", filter.toArray());
                for (DynamicObject account : accounts) {
                    account.set(ISDEFAULT, "0");
                }
                SaveServiceHelper.update(accounts);
                //保存成功
                this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "DestAccountManageListPlugin_4", "sys-ricc-platform"));
                // The list is refreshed so the changed default flags show.
                this.getView().updateView();
            } else {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(ResManager.loadKDString("保存失败，", "DestAccountManageListPlugin_3", "sys-ricc-platform")).append(result.getMessage());
                result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
                getView().showErrorNotification(errorMessage.toString());
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //测试连接
        if (StringUtils.equals(OP_TEST, operateKey)) {
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            // More than one row is rejected, but this check comes after the operation has already
            // run, unlike the setdefault checks.
            if (listSelectedRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "DestAccountManageListPlugin_6", "sys-ricc-platform"));
                return;
            }
            // The filter uses all selected keys, though at most one remains after the check above,
            // and only the listed fields are loaded.
            QFilter[] qFilter = {new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues())};

            DynamicObject destAccount = BusinessDataServiceHelper.loadSingle("ricc_destaccount", "id,name,number,appsecuret,evnurl", qFilter);

            // No record comes back when the selected row has been deleted since the list was
            // loaded.
            if (destAccount == null) {
                getView().showTipNotification(ResManager.loadKDString("勾选的数据不存在，可能已经被删除了，请刷新页面重试。", "DestAccountManageListPlugin_7", "sys-ricc-platform"));
                return;
            }
            String accountId = destAccount.getString(ACCOUNT_ID);
            String appsecuret = destAccount.getString(APP_SECURET);
            String evnurl = destAccount.getString(EVN_URL);
            try {
                // The same token check as the edit form, but the values come from the stored
                // record rather than an open form, so unsaved edits are not tested.
                ApiUtil.getAppToken(accountId, evnurl, appsecuret);
            } catch (RiccBizException e) {
                getView().showMessage(ResManager.loadKDString("连接失败,请检查连接信息是否正确： ", "DestAccountManageListPlugin_8", "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
                logger.error(CommonUtil.getExceptionDetailInfo(e));
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DestAccountManageListPlugin_9", "sys-ricc-platform"));
        }
    }


}
