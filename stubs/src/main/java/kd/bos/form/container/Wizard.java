// Stand-in for the Kingdee platform's step bar (wizard): the shell prints the current step a plug-in sets.
package kd.bos.form.container;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Host;

public class Wizard extends Container {

    /** currentStep (from 0) and currentStatus (process, finish, error) */
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        Host.print("WIZARD " + getKey() + " " + JSON.toJSONString(currentStep));
    }
}
