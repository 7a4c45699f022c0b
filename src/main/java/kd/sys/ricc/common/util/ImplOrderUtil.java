/*
 * Builds dotted order numbers for a group tree and for the items inside each group. A root gets a
 * plain number, and a child gets its parent's order plus a dot and a two-digit sequence. Each path
 * reads the parent or group row for its order, scans the sibling rows for the largest last segment
 * through getLastNum, and adds one. The two form-event methods write the result into the current
 * model and leave the record itself out of the scan, while the two getters return the order for a
 * record that is not stored yet.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置项及分组排序号工具类
 * 排序号规则：根节点为顺序号（1、2、3...），下级为上级排序号加两位顺序号（1.01、1.02、1.01.01...）
 */
public class ImplOrderUtil {

    private static final String ID = "id";

    private static final String PARENT = "parent";

    private static final String GROUP = "group";

    private static final String ORDER_SEPARATOR = ".";

    /**
     * This is the threshold for zero padding: sequence numbers up to 9 get a leading 0 (1.01 to
     * 1.09), and larger ones are appended as they are (1.10).
     */
    private static final int TWO_DIGITS = 9;

    private ImplOrderUtil() {
    }

    /**
     * 树形分组的上级变化（或新增）时，按新上级重新生成当前节点的排序号：同级最大顺序号加1
     *
     * @param view 当前分组页面
     * @param orderField 排序字段
     */
    public static void treeParentChange(IFormView view, String orderField) {
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        DynamicObject parent = (DynamicObject) model.getValue(PARENT);
        // With no parent, the sibling query below matches rows whose parent is 0.
        Object parentId = parent == null ? 0L : parent.getPkValue();

        // 上级的排序号，根节点无上级
        String parentOrder = null;
        if (parent != null) {
            DynamicObject parentRow = QueryServiceHelper.queryOne(entityName, orderField,
                    new QFilter(ID, "=", parentId).toArray());
            // If the parent row cannot be found, the parent order stays null and the node is
            // numbered like a root.
            parentOrder = parentRow == null ? null : parentRow.getString(orderField);
        }

        // 同级节点中最大的顺序号，排除当前节点自身
        Object currentId = model.getDataEntity().getPkValue();
        DynamicObjectCollection siblings = QueryServiceHelper.query(entityName, ID + "," + orderField,
                new QFilter(PARENT, "=", parentId).toArray());
        int maxNum = 0;
        for (DynamicObject sibling : siblings) {
            // Keys are compared as strings, so the same key held in different numeric classes
            // still matches. Skipping the current node keeps its number when it is saved under the
            // same parent: siblings 1.01 and 1.02, with the current node at 1.02, give max 1 and
            // again 1.02.
            if (String.valueOf(currentId).equals(String.valueOf(sibling.get(ID)))) {
                continue;
            }
            maxNum = Math.max(maxNum, getLastNum(sibling.getString(orderField)));
        }

        int newNum = maxNum + 1;
        String newOrder;
        if (StringUtils.isEmpty(parentOrder)) {
            newOrder = String.valueOf(newNum);
        } else {
            // Example: parent 1.02 with largest sibling 3 gives 1.02.04, and parent 1 with largest
            // sibling 11 gives 1.12.
            newOrder = newNum > TWO_DIGITS ? parentOrder + ORDER_SEPARATOR + newNum
                    : parentOrder + ORDER_SEPARATOR + "0" + newNum;
        }
        model.setValue(orderField, newOrder);
    }

    /**
     * 配置项的分组变化（或新增）时，按新分组重新生成当前配置项的排序号：分组排序号加分组内最大顺序号加1
     *
     * @param view 当前配置项页面
     * @param orderField 配置项的排序字段
     * @param treeOrderField 分组的排序字段
     * @param treeEntity 分组实体
     */
    public static void groupChange(IFormView view, String orderField, String treeOrderField, String treeEntity) {
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        DynamicObject group = (DynamicObject) model.getValue(GROUP);
        // The current record's key is passed on, so its own stored order is ignored when finding
        // the group's largest number.
        Object currentId = model.getDataEntity().getPkValue();
        model.setValue(orderField, buildItemOrder(entityName, orderField, treeOrderField, treeEntity, group, currentId));
    }

    /**
     * 生成新配置项在分组中的排序号：分组排序号加分组内最大顺序号加1
     *
     * @param entityName 配置项实体
     * @param orderField 配置项的排序字段
     * @param treeOrderField 分组的排序字段
     * @param treeEntity 分组实体
     * @param group 分组，为空时按无分组的配置项排序
     * @return java.lang.String 排序号
     */
    public static String getNewOder(String entityName, String orderField, String treeOrderField, String treeEntity,
            DynamicObject group) {
        // A new item is not stored yet, so nothing needs to be excluded from the scan.
        return buildItemOrder(entityName, orderField, treeOrderField, treeEntity, group, null);
    }

    /**
     * 生成新树形分组节点的排序号：上级排序号加同级最大顺序号加1，根节点为同级最大顺序号加1
     *
     * @param entityName 分组实体
     * @param orderField 排序字段
     * @param level 上级节点的层级，0表示没有上级（根节点）
     * @param parentId 上级节点ID
     * @return java.lang.String 排序号
     */
    public static String getTreeNewOrder(String entityName, String orderField, int level, long parentId) {
        String parentOrder = null;
        // Level 0 means root: there is no parent lookup, and the sibling filter uses 0 whatever
        // parentId was passed.
        if (level > 0) {
            DynamicObject parentRow = QueryServiceHelper.queryOne(entityName, orderField,
                    new QFilter(ID, "=", parentId).toArray());
            parentOrder = parentRow == null ? null : parentRow.getString(orderField);
        }
        return buildOrder(entityName, orderField, new QFilter(PARENT, "=", level > 0 ? parentId : 0L), parentOrder,
                null);
    }

    /**
     * 配置项的排序号：分组的排序号加分组内最大顺序号加1，可排除当前配置项自身
     */
    private static String buildItemOrder(String entityName, String orderField, String treeOrderField,
            String treeEntity, DynamicObject group, Object excludeId) {
        Object groupId = group == null ? 0L : group.getPkValue();
        String groupOrder = null;
        if (group != null) {
            DynamicObject groupRow = QueryServiceHelper.queryOne(treeEntity, treeOrderField,
                    new QFilter(ID, "=", groupId).toArray());
            groupOrder = groupRow == null ? null : groupRow.getString(treeOrderField);
        }
        // Siblings are the items in the same group, and group 0 collects the items without a
        // group. Example: group order 2.01 with items ending at 03 gives 2.01.04.
        return buildOrder(entityName, orderField, new QFilter(GROUP, "=", groupId), groupOrder, excludeId);
    }

    /**
     * 按同级数据中最大的顺序号加1生成排序号，上级排序号不为空时加在其后（两位顺序号）
     */
    private static String buildOrder(String entityName, String orderField, QFilter siblingFilter, String parentOrder,
            Object excludeId) {
        DynamicObjectCollection siblings = QueryServiceHelper.query(entityName, ID + "," + orderField,
                siblingFilter.toArray());
        int maxNum = 0;
        for (DynamicObject sibling : siblings) {
            // A null excludeId keeps every sibling in the scan.
            if (excludeId != null && String.valueOf(excludeId).equals(String.valueOf(sibling.get(ID)))) {
                continue;
            }
            maxNum = Math.max(maxNum, getLastNum(sibling.getString(orderField)));
        }
        int newNum = maxNum + 1;
        if (StringUtils.isEmpty(parentOrder)) {
            return String.valueOf(newNum);
        }
        return newNum > TWO_DIGITS ? parentOrder + ORDER_SEPARATOR + newNum
                : parentOrder + ORDER_SEPARATOR + "0" + newNum;
    }

    /**
     * 获取排序号最后一段的顺序号，无法识别时返回0
     *
     * @param order 排序号
     * @return int 顺序号
     */
    private static int getLastNum(String order) {
        if (StringUtils.isEmpty(order)) {
            return 0;
        }
        // lastIndexOf gives -1 when there is no dot, so the whole string is taken: 1.02.07 gives
        // 7, and 3 gives 3.
        String lastPart = order.substring(order.lastIndexOf(ORDER_SEPARATOR) + 1).trim();
        try {
            return Integer.parseInt(lastPart);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
