// Stand-in for the Kingdee platform's attachment panel metadata: its upload size limit in MB.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {

    /** 附件上传大小限制（MB），系统属性ricc.maxatmsize，默认2000 */
    private int maxAtmSize = Integer.getInteger("ricc.maxatmsize", 2000);

    @Override
    protected String getType() {
        return "AttachmentPanel";
    }

    public int getMaxAtmSize() {
        return maxAtmSize;
    }
}
