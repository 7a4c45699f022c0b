/*
 * Shows a yes/no confirmation before a transfer-and-sync operation and cancels the operation in
 * progress, so it can only continue through the named plugin's confirm callback.
 */
package kd.sys.ricc.business.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 同步的公共方法
 */
public class SyncUtil {

    /**
     * 传输并同步的确认框回调ID
     */
    private static final String TRANSFER_AND_SYN = "transferandsyn";

    /**
     * Only static methods; the constructor is private so no instance is ever made.
     */
    private SyncUtil() {
    }

    /**
     * 传输并同步前提示确认是否已做好同步准备，并取消本次操作：确认后由插件的确认回调（transferandsyn）继续
     *
     * @param view 页面
     * @param args 操作前事件参数
     * @param pluginName 处理确认回调的插件
     */
    public static void showSyncMessageBox(IFormView view, BeforeDoOperationEventArgs args, String pluginName) {
        String msg = ResManager.loadKDString("传输并同步会把数据直接同步到目标环境，请确认目标环境已做好数据同步的准备（如已备份数据），是否继续？",
                "SyncUtil_0", "sys-ricc-platform");
        // The user's answer is delivered to pluginName under this callback id, so that plugin has
        // to recognize the id to carry the operation on.
        view.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(TRANSFER_AND_SYN, pluginName));
        // Cancelling here stops the original operation whatever the user answers; any real work
        // has to start from the confirm callback.
        args.setCancel(true);
    }
}
