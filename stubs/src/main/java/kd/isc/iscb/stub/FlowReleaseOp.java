// Stand-in for the ISC app's release operation of a service flow: the flow is enabled and a new released version records its definition.
package kd.isc.iscb.stub;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlowReleaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject flow : e.getDataEntities()) {
            DynamicObject[] last = BusinessDataServiceHelper.load("isc_service_flow_r", "version",
                    new QFilter("flow", "=", flow.getPkValue()).toArray(), "version desc", 1);
            DynamicObject released = BusinessDataServiceHelper.newDynamicObject("isc_service_flow_r");
            released.set("number", flow.getString("number"));
            released.set("name", flow.getString("name"));
            released.set("flow", flow);
            released.set("version", last.length == 0 ? 1 : last[0].getInt("version") + 1);
            released.set("init_mode", flow.getString("init_mode"));
            released.set("define_json_tag", flow.getString("define_json_tag"));
            released.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{released});
            flow.set("enable", "1");
            flow.set("status", "C");
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
