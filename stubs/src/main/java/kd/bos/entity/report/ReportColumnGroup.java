// Stand-in for the Kingdee platform's group of report columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private String key;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
