/*
 * Helpers for the transfer pages: they fill the tip entry, put the default target data center and
 * its latest user on a header field or on the first row of the target entry, set each row's
 * transfer type from what the center's environment type permits, check required row fields, tell
 * whether any row syncs, and build the login parameters for a target account. Both center setters
 * share one lookup that queries ricc_destaccount under the current user's center filter.
 * setEntryTransferType changes only rows whose center is already set.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.query.CommonQuery;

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

    /**
     * 目标数据中心、目标数据中心用户、传输方式字段及目标数据分录
     */
    private static final String TARGET_DATA_CENTER = "targetdatacenter";

    private static final String TARGET_DATA_CENTER_USER = "targetdatacenteruser";

    private static final String TRANSFER_TYPE = "transfertype";

    private static final String TARGET_DATA_ENTRY = "targetdataentry";

    /**
     * Entity of target data centers; the default-center lookup and the login parameters both load
     * from it.
     */
    private static final String RICC_DESTACCOUNT = "ricc_destaccount";

    /**
     * 传输方式：在线传输、传输并同步、仅同步
     */
    private static final String TRANSFER = "transfer";

    private static final String TRANSFER_AND_SYN = "transferandsyn";

    private static final String ONLY_SYN = "onlysyn";

    private TransferUtil() {
    }

    /**
     * 把配置项的传输提示填入传输提示分录，有提示时显示提示面板
     *
     * @param view 页面
     * @param transTipMap 配置项名称 - 传输提示
     */
    public static void fillTransTipEntry(IFormView view, Map<String, String> transTipMap) {
        // A null or empty map leaves the panel's visibility and any existing tip rows as they
        // were.
        if (transTipMap == null || transTipMap.isEmpty()) {
            return;
        }
        view.setVisible(Boolean.TRUE, "transtippanelap");
        IDataModel model = view.getModel();
        // Existing rows are cleared first so repeated calls replace the tips instead of appending;
        // one row is then added per map entry, in the map's iteration order.
        model.deleteEntryData(TRANS_TIP_ENTRY);
        for (Map.Entry<String, String> transTip : transTipMap.entrySet()) {
            int row = model.createNewEntryRow(TRANS_TIP_ENTRY);
            model.setValue(ITEM_NAME, transTip.getKey(), row);
            model.setValue(TRANS_TIP, transTip.getValue(), row);
        }
    }

    /**
     * 设置默认的目标数据中心及最近使用的目标数据中心用户（表头字段）
     *
     * @param view 页面
     */
    public static void setDefaultCenterAndUser(IFormView view) {
        DynamicObject center = getDefaultDataCenter();
        if (center == null) {
            return;
        }
        IDataModel model = view.getModel();
        // The header field gets the center's primary key; the user field gets the latest user
        // phone recorded for that center id.
        model.setValue(TARGET_DATA_CENTER, center.getPkValue());
        model.setValue(TARGET_DATA_CENTER_USER, CommonQuery.getTransferLatestUserPhone(center.getLong("id")));
    }

    /**
     * 在目标数据分录的第一行设置默认的目标数据中心及最近使用的目标数据中心用户
     *
     * @param view 页面
     */
    public static void setDefaultCenterAndUserMulti(IFormView view) {
        DynamicObject center = getDefaultDataCenter();
        if (center == null) {
            return;
        }
        IDataModel model = view.getModel();
        // A row is added only when the entry is empty; otherwise row 0 is overwritten, whatever
        // center it held.
        if (model.getEntryRowCount(TARGET_DATA_ENTRY) == 0) {
            model.createNewEntryRow(TARGET_DATA_ENTRY);
        }
        model.setValue(TARGET_DATA_CENTER, center.getPkValue(), 0);
        model.setValue(TARGET_DATA_CENTER_USER, CommonQuery.getTransferLatestUserPhone(center.getLong("id")), 0);
    }

    /**
     * 目标数据分录的传输方式：目标数据中心的环境类型不允许被远程同步时只能在线传输
     *
     * @param view 页面
     */
    public static void setEntryTransferType(IFormView view) {
        IDataModel model = view.getModel();
        // Rows are read from the data entity so each row's center and current type can be
        // inspected; the loop index is also the entry row index passed to setValue and setEnable.
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(TARGET_DATA_ENTRY);
        for (int row = 0; row < rows.size(); row++) {
            DynamicObject center = rows.get(row).getDynamicObject(TARGET_DATA_CENTER);
            if (center == null) {
                continue;
            }
            // Permission is looked up by the center's environment type against the remote-sync
            // control item.
            boolean canRemoteSync = SysParaUtil.hasPermInEnvType(center.getString("evntype"),
                    ConfigControlItems.CAN_REMOTE_SYNC.getValue());
            // Without remote sync the type is forced to online transfer and the field is locked;
            // with it, an empty type defaults to transfer-and-sync, a chosen type is kept, and the
            // field stays editable.
            if (!canRemoteSync) {
                model.setValue(TRANSFER_TYPE, TRANSFER, row);
            } else if (StringUtils.isEmpty(rows.get(row).getString(TRANSFER_TYPE))) {
                model.setValue(TRANSFER_TYPE, TRANSFER_AND_SYN, row);
            }
            view.setEnable(canRemoteSync, row, TRANSFER_TYPE);
        }
    }

    /**
     * 校验目标数据分录的必录项：目标数据中心、目标数据中心用户、传输方式
     *
     * @param targetDataEntry 目标数据分录
     * @return java.lang.String 提示信息，全部已录入时为空串
     */
    public static String mustInputValidate(DynamicObjectCollection targetDataEntry) {
        // A null or empty entry yields one message rather than an empty string, so an entry with
        // no rows also fails the check.
        if (targetDataEntry == null || targetDataEntry.isEmpty()) {
            return ResManager.loadKDString("请至少添加一个目标数据中心。", "TransferUtil_0", "sys-ricc-platform");
        }
        StringBuilder msg = new StringBuilder();
        // Messages for all rows and fields are concatenated with 1-based row numbers; e.g. index 0
        // missing both center and user adds two messages for 第1行. The result is empty only when
        // every row has all three values.
        for (int i = 0; i < targetDataEntry.size(); i++) {
            DynamicObject row = targetDataEntry.get(i);
            if (row.getDynamicObject(TARGET_DATA_CENTER) == null) {
                msg.append(String.format(ResManager.loadKDString("第%s行：请填写目标数据中心。", "TransferUtil_1",
                        "sys-ricc-platform"), i + 1));
            }
            if (StringUtils.isEmpty(row.getString(TARGET_DATA_CENTER_USER))) {
                msg.append(String.format(ResManager.loadKDString("第%s行：请填写目标数据中心用户。", "TransferUtil_2",
                        "sys-ricc-platform"), i + 1));
            }
            if (StringUtils.isEmpty(row.getString(TRANSFER_TYPE))) {
                msg.append(String.format(ResManager.loadKDString("第%s行：请选择传输方式。", "TransferUtil_3",
                        "sys-ricc-platform"), i + 1));
            }
        }
        return msg.toString();
    }

    /**
     * 目标数据分录中是否有需要同步的传输方式（传输并同步、仅同步）
     *
     * @param targetDataEntry 目标数据分录
     * @return boolean 有返回true
     */
    public static boolean isHasSyn(DynamicObjectCollection targetDataEntry) {
        // Stops at the first row whose type involves sync; rows with online transfer or no type
        // don't count, and an empty collection returns false.
        for (DynamicObject row : targetDataEntry) {
            String transferType = row.getString(TRANSFER_TYPE);
            if (TRANSFER_AND_SYN.equals(transferType) || ONLY_SYN.equals(transferType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 目标环境的登录参数：地址、应用密钥、数据中心、用户、环境类型、目标数据中心id
     *
     * @param destAccountPk 目标数据中心id
     * @param targetCenterUser 目标数据中心用户
     * @return java.util.Map 登录参数
     */
    public static Map<String, Object> destAccountLoginParams(long destAccountPk, String targetCenterUser) {
        DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(destAccountPk, RICC_DESTACCOUNT);
        // Capacity 8 holds the six entries without resizing.
        Map<String, Object> loginParams = new HashMap<>(8);
        loginParams.put("evnurl", destAccount.getString("evnurl"));
        loginParams.put("appsecuret", destAccount.getString("appsecuret"));
        // accountId carries the account's number, not its id; the id goes in as tarDataCenterPk.
        loginParams.put("accountId", destAccount.getString("number"));
        // The user entry is keyed by the form field name targetdatacenteruser.
        loginParams.put(TARGET_DATA_CENTER_USER, targetCenterUser);
        loginParams.put("evntype", destAccount.getString("evntype"));
        loginParams.put("tarDataCenterPk", destAccountPk);
        return loginParams;
    }

    /**
     * 默认的目标数据中心：当前用户可用的数据中心中设为默认的一个
     */
    private static DynamicObject getDefaultDataCenter() {
        // Combines the current user's data-center filter with isdefault = true.
        QFilter filter = CommonUtil.getDataCenterFilter().and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject[] centers = BusinessDataServiceHelper.load(RICC_DESTACCOUNT, "id,number,name", filter.toArray());
        // When several centers match, the first loaded one is used; none gives null, and both
        // setters then return without changes.
        return centers.length == 0 ? null : centers[0];
    }
}
