/*
 * Edits one target-environment account record and, through the field-key getters, tells the
 * DataCenterFormPlugin base class which fields hold the account id, name, environment URL and data
 * center. When the record is saved with the default flag on while another record is already
 * default, the save is cancelled and a confirmation is shown. If the user confirms,
 * confirmCallBack saves the record itself, clears the flag on every other default record, notifies
 * the parent view and closes this form. The test and getdatacenterlist operations are checked for
 * required fields before they run. After they run, afterDoOperation calls ApiUtil to request a
 * token or to fetch the remote data center list.
 */
package kd.sys.ricc.formplugin.setting.account;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.exception.RiccBizException;

public class DestAccountManageEditPlugin extends DataCenterFormPlugin {
    /**
     * Key of the default flag field; queries compare it with "1" and clearing writes "0".
     */
    private static final String ISDEFAULT = "isdefault";
    /**
     * Callback id shared by showConfirm in beforeDoOperation and the match in confirmCallBack.
     */
    private static final String REPLACE_CONFIRM = "replace_confirm";
    private static final String OP_TEST = "test";
    private static final String OP_GETDATACENTER = "getdatacenterlist";
    /**
     * Key of the connection secret; it is masked on display and must be filled before a test.
     */
    private static final String APP_SECURET = "appsecuret";
    private static final Log logger = LogFactory.getLog(DestAccountManageEditPlugin.class);
    /**
     * The account id is kept in the number field and is sent to ApiUtil.getAppToken as the account
     * id.
     */
    public static final String ACCOUNT_ID = "number";
    public static final String EVN_URL = "evnurl";

    /**
     * Field key the base class is given for the account id; the next three getters do the same for
     * name, environment URL and data center.
     */
    @Override
    public String getAccountIdField() {
        return ACCOUNT_ID;
    }
    @Override
    public String getAccountNameField() {
        return "name";
    }
    @Override
    public String getEnvUrlField() {
        return EVN_URL;
    }
    @Override
    public String getDataCenterField() {
        return "datacenter";
    }
    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the mask is applied after the bound values reach the
        // client.
        super.afterBindData(e);
        setPwdFormat();
    }

    /**
     * 如果有密码，则显示******，不显示真实密码
     */
   private void setPwdFormat() {
       // Masking happens only when the model has a primary key value and the stored secret is not
       // empty.
       if (((BillModel) getModel()).getPKValue() != null) {
           IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
           if (!ObjectUtils.isEmpty(getModel().getDataEntity().get(APP_SECURET))) {
               // Only the client display is changed through the view proxy; the model keeps the
               // real secret, which test and save still read.
               proxy.setFieldProperty(APP_SECURET, "v", "******");
           }
       }
   }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations whose source is an AbstractOperate are inspected; anything else passes
        // through untouched.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            // 如果是保存的时候，设置了默认，弹框提示默认账号被替换
            if ("save".equals(opKey)) {
                //修改设置为默认,并且触发了保存,调用查询方法判断数据是否存在默认值
                boolean isdefault = getModel().getDataEntity().getBoolean(ISDEFAULT);
                if (isdefault) {
                    String entityName = getModel().getDataEntityType().getName();
                    Long pkValue = (Long) getModel().getDataEntity().getPkValue();
                    boolean exist;
                    // A primary key of 0 marks an unsaved record, so any existing default counts.
                    // Otherwise the record itself is excluded. For example, re-saving default
                    // record 100 filters on id != 100, finds nothing, and saves without a prompt.
                    if (Long.parseLong(pkValue.toString()) == 0L) {
                        //新建修改默认
                        exist = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter(ISDEFAULT, "=", "1")});
                    } else {
                        //更新时修改默认
                        exist = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "!=", Long.parseLong(pkValue.toString())), new QFilter(ISDEFAULT, "=", "1")});
                    }

                    // The save is cancelled here and is carried out in confirmCallBack only if the
                    // user confirms; if the user declines, nothing is saved.
                    if (exist) {
                        getView().showConfirm(ResManager.loadKDString("已经存在默认的连接数据中心，是否进行替换？", "DestAccountManageEditPlugin_0", "sys-ricc-platform"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(REPLACE_CONFIRM, this));
                        args.setCancel(true);
                        return;
                    }
                }
            } else if (OP_TEST.equals(opKey)) {
                IDataModel model = getModel();
                if (StringUtils.isBlank(model.getValue(EVN_URL))) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址", "DestAccountManageEditPlugin_1", "sys-ricc-platform"));
                    args.setCancel(true);
                    return;
                }
                if (StringUtils.isBlank(model.getValue(ACCOUNT_ID))) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写环境的数据中心id", "DestAccountManageEditPlugin_2", "sys-ricc-platform"));
                    args.setCancel(true);
                    return;
                }
                if (StringUtils.isBlank(model.getValue(APP_SECURET))) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写连接密钥", "DestAccountManageEditPlugin_3", "sys-ricc-platform"));
                    args.setCancel(true);
                    return;
                }
            }
            //获取远端连接的数据中心id
            if (StringUtils.equals(OP_GETDATACENTER, opKey)) {
                if (StringUtils.isBlank(getModel().getValue(EVN_URL))) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址", "DestAccountManageEditPlugin_1", "sys-ricc-platform"));
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * 确认是否替换默认数据
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 新增或修改数据时，默认字段如果选中，需要先弹框提示用户
        if (callBackId.contains(REPLACE_CONFIRM) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //先保存数据,这一步保存既可以保存当前数据,也可以更新之前存在的数据
            DynamicObject dataEntity = getModel().getDataEntity();
            String entityName = dataEntity.getDataEntityType().getName();
            // The save goes through the operation service, so its validations run. It happens
            // before other defaults are cleared, so a failed save leaves the old default in place.
            OperationResult result = OperationServiceHelper.executeOperate("save", entityName, new DynamicObject[]{dataEntity}, OperateOption.create());
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                //取消其他数据的默认标记
                QFilter filter = new QFilter("id", "!=", Long.parseLong(successPkIds.get(0).toString()));
                filter.and(ISDEFAULT, "=", "1");
                // Only id and isdefault are loaded, and only these are written back by
                // SaveServiceHelper.update.
                DynamicObject[] accounts = BusinessDataServiceHelper.load(entityName, "id, isdefault", filter.toArray());
                for (DynamicObject account : accounts) {
                    account.set(ISDEFAULT, "0");
                }
                SaveServiceHelper.update(accounts);
                //在父页面提示成功,并关闭页面
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DestAccountManageEditPlugin_4", "sys-ricc-platform"));
                getView().close();
            } else {
                StringBuilder errorMessage = new StringBuilder();
                // The failure text is the result message followed by each error or validation
                // entry, appended with no separator.
                errorMessage.append(ResManager.loadKDString("保存失败，", "DestAccountManageEditPlugin_5", "sys-ricc-platform")).append(result.getMessage());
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
            IDataModel model = getModel();
            // The account id goes through String.valueOf while the other two are cast;
            // beforeDoOperation has already rejected blank values for all three.
            String accountId = String.valueOf(model.getValue(ACCOUNT_ID));
            String appsecuret = (String) model.getValue(APP_SECURET);
            String evnurl = (String) model.getValue(EVN_URL);
            try {
                // The returned token is discarded; a connection counts as successful when no
                // RiccBizException is thrown.
                ApiUtil.getAppToken(accountId, evnurl, appsecuret);
            } catch (RiccBizException e) {
                // The exception details are shown to the user and also written to the log.
                getView().showMessage(ResManager.loadKDString("连接失败,请检查连接信息是否正确： ", "DestAccountManageEditPlugin_6", "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
                logger.error(CommonUtil.getExceptionDetailInfo(e));
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DestAccountManageEditPlugin_7", "sys-ricc-platform"));
        }
        //连接远端获取远端对外数据中心id
        if (StringUtils.equals(OP_GETDATACENTER, operateKey)) {
            try {
                // The remote response is passed on as a raw string under the "content" key for the
                // dialog to display.
                String dataCenterStr = ApiUtil.getDestDataCenterStr((String) getModel().getValue(EVN_URL));
                Map<String, Object> retData = new HashMap<>();
                retData.put("content", dataCenterStr);

                // The modal content dialog receives retData and the localized title through
                // ShowParameterUtil.
                FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_show_content_dialog", ShowType.Modal, retData, ResManager.loadKDString("数据中心列表", "DestAccountManageEditPlugin_8", "sys-ricc-platform"), "");
                this.getView().showForm(formShowParameter);
            } catch (RiccBizException e) {
                // Here the exception itself is logged, while the user sees its detail text as in
                // the test branch.
                logger.error(e);
                getView().showMessage(ResManager.loadKDString("连接失败,请检查连接信息是否正确： ", "DestAccountManageEditPlugin_6", "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
            }


        }

    }

}
