// Stand-in for the Kingdee platform's job operations on the database: job group ids.
package kd.bos.schedule.dao.dbImpl;

import java.util.concurrent.atomic.AtomicLong;

public final class DbJobOperation {

    private static final AtomicLong GROUPS = new AtomicLong();

    private DbJobOperation() {
    }

    /** a new job group id, above every one handed out */
    public static long getGroupMax() {
        return GROUPS.incrementAndGet();
    }
}
