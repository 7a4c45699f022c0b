/*
 * Rebuilds the configuration data summary. The task stops at once if the key
 * ricc_data_summary_task is already present, so two runs do not overlap. Otherwise it sets that
 * key, deletes every ricc_datasummary record and loads the enabled configuration items. For each
 * item that has a right page it counts the rows in that page's entity and saves one summary record
 * per successful count. The key is removed in a finally block even when the run fails.
 */
package kd.sys.ricc.business.datasummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.exception.RiccBizException;

public class DataSummaryTask extends AbstractSerailTask {

	private static final Log logger = LogFactory.getLog(DataSummaryTask.class);

	/**
	 * One ORM per task instance; getConfigCount uses it for every count query in a run.
	 */
	private ORM orm = ORM.create();

	@Override
	public void realExecute(RequestContext requestContext, Map<String, Object> map) {
		// 判断任务是否在运行 运行不执行
		if (TaskSerailHelper.taskExist("ricc_data_summary_task")) {
			logger.info("后台更新配置数据统计任务已经在执行了，暂不执行。");
			return;
		}
		// 执行动作
		try {
			// 任务开始，记录任务标识
			TaskSerailHelper.putTaskKey("ricc_data_summary_task");
			// A null filter clears all summary rows, so afterwards the table holds only this run's
			// results.
			DeleteServiceHelper.delete("ricc_datasummary", null);
			calculateAndSaveConfigCount();
		} catch (Exception e) {
			// Any failure from the delete or the rebuild is rethrown as RiccBizException with the
			// original exception as its cause.
			throw new RiccBizException("ricc_data_summary calculate error。", e);
		} finally {
			// Removing the key here means a failed run does not block later runs.
			TaskSerailHelper.taskKeyDelete("ricc_data_summary_task");
		}

	}

	/**
	 * 计算和保存配置项的数据情况 并保存
	 */
	private void calculateAndSaveConfigCount() {
		// If no item can be counted, the array is empty and nothing is saved after the delete.
		DynamicObject[] dataSummary = buildOneDataSummary();
		// 保存至数据库
		SaveServiceHelper.save(dataSummary);
	}

	private static final String SELECT_CONFIG_ITEM_FIELDS = "id,number,name,rightpage,configtype";

	/**
	 * 构建数据统计
	 */
	private DynamicObject[] buildOneDataSummary() {
		// 基础数据配置项
		DynamicObject[] needCountItems = getConfigCollection();
		// 数据统计单据
		List<DynamicObject> dataSummaryList = new ArrayList<>(needCountItems.length);
		// 数据统计单据的内容
		for (DynamicObject oneCountItem : needCountItems) {
			ILocaleString name = oneCountItem.getLocaleString("name");
			final String number = oneCountItem.getString("number");
			// Items without a right page have no entity to count and get no summary row.
			if (oneCountItem.getDynamicObject("rightpage") != null) {
				final String entityId = oneCountItem.getDynamicObject("rightpage").getString("number");
				int count = getConfigCount(number, entityId);
				// -1 marks a failed count. That item is left out instead of being saved with a
				// count of zero.
				if (count != -1) {
					String dataType = oneCountItem.getString("configtype");
					DynamicObject dataSummary = buildOneDataSummary(dataType, number, name, count);
					// 将数据统计填充对象加入结果
					dataSummaryList.add(dataSummary);
				}
			}
		}
		// 返回对象数组
		return dataSummaryList.toArray(new DynamicObject[dataSummaryList.size()]);
	}

	/**
	 * 对应的配置项的数目，查询失败时返回-1
	 */
	private int getConfigCount(String number, String entityId) {
		int count = -1;
		try {
			// The first argument is built from the item number, for example number abc gives
			// ricc_count_abc. The null filter counts every row of the entity.
			count = orm.count("ricc_count_" + number, entityId, null);
		} catch (Exception e) {
			// The error is logged and not rethrown, so one bad entity does not stop the other
			// items.
			logger.error(String.format("查询编码[%s]，实体[%s]配置数据总数失败。", number, entityId), e);
		}
		return count;
	}

	private DynamicObject[] getConfigCollection() {
		// Only items whose enable field equals the string 1 are counted.
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObject[] needCountItems = BusinessDataServiceHelper.load("ricc_configitems", SELECT_CONFIG_ITEM_FIELDS,
				qFilter.toArray());
		return needCountItems;

	}

	/**
	 * 填充数据统计单据
	 */
	private DynamicObject buildOneDataSummary(String dataType, String number, ILocaleString name, int count) {
		DynamicObject dataSummary = BusinessDataServiceHelper.newDynamicObject("ricc_datasummary");
		dataSummary.set("datatype", dataType);
		dataSummary.set("number", number);
		dataSummary.set("name", name);
		dataSummary.set("count", count);
		// Each record stores the epoch milliseconds at the moment it was built, so times can
		// differ slightly within one run.
		dataSummary.set("updatetime", System.currentTimeMillis());
		return dataSummary;
	}

}
