// Stand-in for the Kingdee platform's transaction handle: the outermost handle of a thread commits, or rolls back when any handle marked it.
package kd.bos.db.tx;

import kd.bos.stub.Db;

public class TXHandle implements AutoCloseable {

    private final Propagation propagation;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Propagation propagation) {
        this.propagation = propagation;
        this.outer = TX.outermost();
        if (outer == null) {
            Db.begin();
        }
        TX.enter(this);
    }

    public Propagation getPropagation() {
        return propagation;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.leave(this);
        if (outer == null) {
            Db.end(!rollback);
        }
    }
}
