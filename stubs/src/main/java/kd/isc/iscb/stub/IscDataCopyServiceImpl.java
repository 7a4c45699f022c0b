// Stand-in for the ISC app's data-copy service: starts a trigger's copy between two links, tests and deploys a link.
package kd.isc.iscb.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataCopyServiceImpl {

    /**
     * copies the rows of the trigger's scheme from its source link to its target link and records the execution:
     * {success, msg, execution_number}
     */
    public Map<String, Object> start(String triggerNumber, Map<String, Object> params, Object option) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", new QFilter("number", "=", triggerNumber).toArray());
        if (trigger == null || !trigger.getBoolean("enable")) {
            return copyResult(false, (trigger == null ? "启动方案不存在：" : "启动方案未启用：") + triggerNumber, null);
        }
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        execution.set("number", "DC" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        execution.set("data_copy_trigger", trigger);
        execution.set("start_time", new Date());
        DynamicObject copy = trigger.getDynamicObject("data_copy");
        String msg;
        try {
            List<Map<String, Object>> rows = IscLinks.read(linkOf(copy, "src_datasource"), copy.getString("src_entity"));
            int count = IscLinks.write(linkOf(copy, "tar_datasource"), copy.getString("tar_entity"), rows);
            execution.set("state", "success");
            execution.set("total", count);
            msg = "执行成功，复制数据" + count + "条";
        } catch (Exception e) {
            execution.set("state", "fail");
            msg = "执行失败：" + e.getMessage();
        }
        execution.set("message", msg);
        SaveServiceHelper.save(new DynamicObject[]{execution});
        return copyResult("success".equals(execution.getString("state")), msg, execution.getString("number"));
    }

    /** signs in at the link's environment: {success, message} */
    public Map<String, Object> testConnection(String linkNumber) {
        DynamicObject link = IscLinks.link(linkNumber);
        if (link == null) {
            return IscLinks.result(false, "集成连接不存在：" + linkNumber);
        }
        try {
            if (!IscLinks.isSelf(link)) {
                IscLinks.signIn(link);
            }
            return IscLinks.result(true, "连接成功");
        } catch (Exception e) {
            return IscLinks.result(false, "连接失败：" + e.getMessage());
        }
    }

    /** registers this environment (ierpUrl) at the environment of the link (number): {success, message} */
    public Map<String, Object> deployConnection(Map<String, Object> request) {
        DynamicObject link = IscLinks.link(String.valueOf(request.get("number")));
        if (link == null || IscLinks.isSelf(link)) {
            return IscLinks.result(false, "部署失败：集成连接不存在或不是远程连接：" + request.get("number"));
        }
        try {
            return com.alibaba.fastjson.JSON.parseObject(IscLinks.call(link, "/isc/deploy", request)).getInnerMap();
        } catch (Exception e) {
            return IscLinks.result(false, "部署失败：" + e.getMessage());
        }
    }

    private static DynamicObject linkOf(DynamicObject copy, String dataSourceField) {
        DynamicObject dataSource = copy == null ? null : copy.getDynamicObject(dataSourceField);
        DynamicObject link = dataSource == null ? null : dataSource.getDynamicObject("dblink");
        if (link == null) {
            throw new IllegalStateException("集成方案的数据源未关联集成连接：" + (dataSource == null ? dataSourceField : dataSource.getString("number")));
        }
        return link;
    }

    private static Map<String, Object> copyResult(boolean success, String msg, String executionNumber) {
        Map<String, Object> result = IscLinks.body("success", success);
        result.put("msg", msg);
        result.put("execution_number", executionNumber);
        return result;
    }
}
