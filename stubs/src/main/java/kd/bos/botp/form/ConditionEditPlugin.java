// Stand-in for the Kingdee platform's condition form: on closing it returns the condition (a CRCondition) as the platform's JSON text.
package kd.bos.botp.form;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.botp.CRCondition;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class ConditionEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object condition = ((FormView) getView()).getReturnData();
        if (condition != null) {
            String json = condition instanceof String ? (String) condition : JSON.toJSONString(condition);
            getView().returnDataToParent(JSON.toJSONString(JSON.parseObject(json, CRCondition.class)));
        }
    }
}
