package kd.sys.ricc.common.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 传输相关页面的工具类
 */
public class TransferUtil {

    /**
     * 传输提示分录及其字段：配置项名称、传输提示
     */
    private static final String TRANS_TIP_ENTRY = "transtipentry";

    private static final String ITEM_NAME = "itemname";

    private static final String TRANS_TIP = "transtip";

    private TransferUtil() {
    }

    /**
     * 把配置项的传输提示填入传输提示分录，有提示时显示提示面板
     *
     * @param view 页面
     * @param transTipMap 配置项名称 - 传输提示
     */
    public static void fillTransTipEntry(IFormView view, Map<String, String> transTipMap) {
        if (transTipMap == null || transTipMap.isEmpty()) {
            return;
        }
        view.setVisible(Boolean.TRUE, "transtippanelap");
        IDataModel model = view.getModel();
        model.deleteEntryData(TRANS_TIP_ENTRY);
        for (Map.Entry<String, String> transTip : transTipMap.entrySet()) {
            int row = model.createNewEntryRow(TRANS_TIP_ENTRY);
            model.setValue(ITEM_NAME, transTip.getKey(), row);
            model.setValue(TRANS_TIP, transTip.getValue(), row);
        }
    }
}
