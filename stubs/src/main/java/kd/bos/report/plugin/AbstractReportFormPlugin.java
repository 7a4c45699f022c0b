// Stand-in for the Kingdee platform's form plug-in of a report: it may refuse a query.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** whether the query may run */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
