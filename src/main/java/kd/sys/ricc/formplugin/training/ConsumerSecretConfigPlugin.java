/*
 * Drives a bind dialog: on new data it fills three instruction fields, and three buttons are
 * routed through one click handler. The copy button sends the license product number to a
 * front-end control together with the event name 'showSuccessText', and the custom event of that
 * name shows a success notice. The confirm button posts the typed secret to a remote bind
 * endpoint. On success it stores the encrypted secret and the returned environment id in one
 * fixed-id config record, returns 'success' to the parent and closes.
 */
package kd.sys.ricc.formplugin.training;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainConfigUtils;
import kd.sys.ricc.business.training.TrainCourseUtils;
import kd.sys.ricc.business.training.TrainInterfaceUtils;

/**
 * 获取应用密钥--绑定插件
 *
 */
public class ConsumerSecretConfigPlugin extends AbstractFormPlugin implements TrainCommonMethod {

    /**
     * Fixed primary key of the single ricc_trainconfig record that confirmBind loads or creates,
     * so every bind overwrites the same row.
     */
    private static final Long CONFIG_ID = 2149986466523230208L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a button left out here never reaches that
        // handler.
        this.addClickListeners("btn_confirm", "btn_copy", "btn_code");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("firststep", ResManager.loadKDString("复制当前产品序列号", "ConsumerSecretConfigPlugin_0", "sys-ricc-platform", new Object[0]));
        getModel().setValue("secondstep", ResManager.loadKDString("前往金蝶云·社区，通过产品序列号获取密钥", "ConsumerSecretConfigPlugin_1", "sys-ricc-platform", new Object[0]));
        getModel().setValue("thirdstep", ResManager.loadKDString("填写密钥", "ConsumerSecretConfigPlugin_2", "sys-ricc-platform", new Object[0]));
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        switch (control.getKey()) {
            case "btn_confirm":
                confirmBind();
                break;

            case "btn_copy":
                copyProduct();
                break;

            case "btn_code":
                skipCodePage();
                break;

            default:
                break;
        }
    }

    /**
     * 确认绑定
     */
    private void confirmBind() {
        String secret = (String) getModel().getValue("secret");

        // An empty secret returns without any message, so nothing is posted or saved.
        if (StringUtils.isEmpty(secret)) {
            return;
        }

        Map<String, String> param = new HashMap<>(16);
        param.put("secret", secret);
        JSONObject jsonObject = TrainInterfaceUtils.doPostHttp(param, "/space-checklist/env-bind");

        // On failure the error text comes from the response's message field; if the response is
        // null here, the notification text is empty.
        if (TrainCourseUtils.checkIsInvokeFail(jsonObject)) {
            getView().showErrorNotification(jsonObject == null ? "" : jsonObject.getString("message"));
            return;
        }

        JSONObject dataMap = jsonObject.getJSONObject("data");
        String envId = dataMap.getString("envId");

        // 获取培训配置信息
        DynamicObject trainConfig = BusinessDataServiceHelper.loadSingle(CONFIG_ID, "ricc_trainconfig");
        // Creates the record with the fixed id when it does not exist yet, so the save works on
        // the first bind as well as on later ones.
        if (trainConfig == null) {
            trainConfig = BusinessDataServiceHelper.newDynamicObject("ricc_trainconfig");
            trainConfig.set("id", CONFIG_ID);
        }
        // Both values are stored through TrainConfigUtils.getEncryptString rather than as typed or
        // returned.
        trainConfig.set("secret", TrainConfigUtils.getEncryptString(secret));
        trainConfig.set("environmentid", TrainConfigUtils.getEncryptString(envId));

        SaveServiceHelper.save(new DynamicObject[]{trainConfig});
        // The parent receives 'success' only on this path; empty or failing input leaves the
        // dialog open.
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * 复制产品序列号
     */
    private void copyProduct() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productNo = productInfo.get("productNo");
        // The last argument is the event name that customEvent checks, so the two strings must
        // stay equal.
        this.invokeFrontMethod("customcontrol", "copyText", productNo, "showSuccessText");
    }

    @Override
    public Map<String, Supplier<String>> getExecMap() {
        // Returns a new empty map on each call.
        return new HashMap<>(16);
    }

    /**
     * 跳转到学习列表页面
     */
    private void skipCodePage() {
        this.getView().openUrl(TrainCourseUtils.skipLearnListPage());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();

        if ("showSuccessText".equals(eventName)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ConsumerSecretConfigPlugin_3",
                    "sys-ricc-platform", new Object[0]));
        }
    }
}
