// Stand-in for the ISC app's service-flow service: starts the latest released version of a flow and records a process instance.
package kd.isc.iscb.stub;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscFlowServiceImpl {

    public Long start(String flowNumber) {
        return start(flowNumber, null);
    }

    /** the id of the new process instance; values are the input variables [{name, value}] */
    public Long start(String flowNumber, List<Map<String, Object>> values) {
        DynamicObject[] released = BusinessDataServiceHelper.load("isc_service_flow_r", "id,flow,version",
                new QFilter("number", "=", flowNumber).toArray(), "version desc", 1);
        if (released.length == 0) {
            throw new IllegalStateException("服务流程未发布：" + flowNumber);
        }
        DynamicObject flow = released[0].getDynamicObject("flow");
        if (flow == null || !flow.getBoolean("enable")) {
            throw new IllegalStateException("服务流程不存在或已禁用：" + flowNumber);
        }
        DynamicObject instance = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        instance.set("number", flowNumber + "-" + System.currentTimeMillis());
        instance.set("flow", released[0]);
        instance.set("state", "complete");
        instance.set("start_time", new Date());
        instance.set("variables", values == null ? "[]" : JSON.toJSONString(values));
        SaveServiceHelper.save(new DynamicObject[]{instance});
        return (Long) instance.getPkValue();
    }
}
