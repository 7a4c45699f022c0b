/*
 * Builds the client-action payloads that make a configuration-item list page on the server show
 * one item and open its number link. getHyperLinkClickParam first sends a grid filter request
 * through FormViewUtil.batchInvokeAction. It then returns a second payload that selects row 0 and
 * clicks its number link, which the caller has to send itself. isHaveOpType checks an entity's
 * operation metadata for a given type.
 */
package kd.sys.ricc.business.configitem.check.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class ConfigCheckItemUtil {

	private ConfigCheckItemUtil() {
		throw new IllegalStateException("Utility class");
	}
	/**
	 * 获取配置项超链接打开表单需要的参数集
	 * 
	 * @param configListViewPageId
	 * @param configItem
	 * @return
	 */
	public static String getHyperLinkClickParam(String configListViewPageId, DynamicObject configItem) {
		// The cast needs the primary key to be a Long, and the unboxing throws if the key is null.
		long itemId = (Long) configItem.getPkValue();
		String itemName = configItem.getString("name");
		String itemNumber = configItem.getString("number");
		// The item number becomes the only filter value on the number field, so the grid should
		// list just this item.
		String param = "[{\"key\":\"billlistap\",\"methodName\":\"getGridDataByFilter\",\"args\":[[{\"FieldName\":[\"number\"],\"Value\":[\""
				+ itemNumber + "\"],\"Compare\":[\"67\"]}]],\"postData\":[{\"treeview\":{\"focus\":{\"id\":\"8609760E-EF83-4775-A9FF-CCDEC7C0B689\",\"parentid\":\"\",\"text\":\"全部\",\"isParent\":true}}},[]]}]";
		// The filter must run first because the payload below assumes the item sits at row 0 of
		// the filtered grid.
		FormViewUtil.batchInvokeAction("ricc", configListViewPageId, param);
		param = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"number\",\"row\":0,\"selRows\":[0],\"selDatas\":[[\""
				+ itemId + "\",\"" + itemNumber + "\",\"" + itemName
				+ "\",\"C\"]],\"isClientNewRow\":false,\"clientNewRows\":\"\"}},[]]},{\"key\":\"billlistap\",\"methodName\":\"hyperLinkClick\",\"args\":[\"number\",0],\"postData\":[{},[]]}]";
		return param;
	}
	/**
	 * 判断指定实体和操作类型是否存在
	 * 
	 * @param entityNumber
	 * @param opType
	 * @return
	 */
	public static boolean isHaveOpType(String entityNumber, String opType) {
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
		// Returns on the first operation whose type matches, so an entity with no operations
		// yields false.
		for (Map<String, Object> op : ops) {
			String type = (String) op.get("type");
			if (opType.equals(type)) {
				return true;
			}
		}
		return false;
	}
}
