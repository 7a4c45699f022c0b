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

    private static final String ORDER_SEPARATOR = ".";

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
        Object parentId = parent == null ? 0L : parent.getPkValue();

        // 上级的排序号，根节点无上级
        String parentOrder = null;
        if (parent != null) {
            DynamicObject parentRow = QueryServiceHelper.queryOne(entityName, orderField,
                    new QFilter(ID, "=", parentId).toArray());
            parentOrder = parentRow == null ? null : parentRow.getString(orderField);
        }

        // 同级节点中最大的顺序号，排除当前节点自身
        Object currentId = model.getDataEntity().getPkValue();
        DynamicObjectCollection siblings = QueryServiceHelper.query(entityName, ID + "," + orderField,
                new QFilter(PARENT, "=", parentId).toArray());
        int maxNum = 0;
        for (DynamicObject sibling : siblings) {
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
            newOrder = newNum > TWO_DIGITS ? parentOrder + ORDER_SEPARATOR + newNum
                    : parentOrder + ORDER_SEPARATOR + "0" + newNum;
        }
        model.setValue(orderField, newOrder);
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
        String lastPart = order.substring(order.lastIndexOf(ORDER_SEPARATOR) + 1).trim();
        try {
            return Integer.parseInt(lastPart);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
