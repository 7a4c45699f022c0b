// Stand-in for the Kingdee platform's form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getMainView();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showSuccessNotification(String msg);

    /** the notice stays for the given milliseconds */
    default void showSuccessNotification(String msg, int duration) {
        // This stub drops the duration and shows the notice as the one-argument call does, unlike
        // the platform, where the notice stays for the given time.
        showSuccessNotification(msg);
    }

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    /** a confirm with a detail text under the message */
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void setStatus(kd.bos.bill.OperationStatus status);

    void setFormTitle(LocaleString title);

    void showErrMessage(String errorCode, String title);

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void close();

    void activate();

    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);

    void download(String url);

    /** opens a web page in a new browser tab */
    void openUrl(String url);

    /** an open view of the same session by page id */
    IFormView getView(String pageId);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void returnDataToParent(Object data);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> config);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
