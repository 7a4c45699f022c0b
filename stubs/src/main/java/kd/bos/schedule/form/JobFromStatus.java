// Stand-in for the Kingdee platform's status of a job form record (T_SCH_JOBFORM.FSTATUS): Create is a record not yet confirmed.
package kd.bos.schedule.form;

public enum JobFromStatus {

    Create("0");

    private final String value;

    JobFromStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
