/*
 * Serializable holder for a learning record: item id and uid as strings, an int status, and two
 * long values named for when the item was finished and last visited. Every field stays null or 0
 * until its setter runs.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;

public class LearningRecord implements Serializable {
    /**
     * A fixed id keeps serialized instances readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -2206143928415546610L;
    private String itemId;
    private String uid;
    private int status;
    private long finishedAt;
    private long lastVisitAt;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public long getLastVisitAt() {
        return lastVisitAt;
    }

    public void setLastVisitAt(long lastVisitAt) {
        this.lastVisitAt = lastVisitAt;
    }
}
