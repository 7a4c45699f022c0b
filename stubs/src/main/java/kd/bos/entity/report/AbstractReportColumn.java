// Stand-in for the Kingdee platform's column of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
