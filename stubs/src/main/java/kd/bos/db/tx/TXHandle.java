// Stand-in for the Kingdee platform's transaction handle: rollback marks are kept, the stand-in's writes are not undone.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final Propagation propagation;
    private boolean rollback;

    TXHandle(Propagation propagation) {
        this.propagation = propagation;
        TX.enter(this);
    }

    public Propagation getPropagation() {
        return propagation;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.leave(this);
    }
}
