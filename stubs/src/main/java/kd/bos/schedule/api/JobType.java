// Stand-in for the Kingdee platform's job types: a realtime job runs at once on the executor.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
