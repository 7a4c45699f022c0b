// Stand-in for the Kingdee platform's job types: a realtime job runs at once on the executor, as does a business job sent by a schedule.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ
}
