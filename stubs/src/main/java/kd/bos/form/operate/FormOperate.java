// Stand-in for the Kingdee platform's operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
