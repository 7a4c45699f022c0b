// Stand-in for the Kingdee platform's transactions: handles per thread; the stand-in runs each statement on its own.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    static void enter(TXHandle handle) {
        HANDLES.get().push(handle);
    }

    static void leave(TXHandle handle) {
        HANDLES.get().remove(handle);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Propagation.REQUIRES_NEW);
    }

    public static TXHandle required() {
        return new TXHandle(Propagation.REQUIRED);
    }

    public static TXHandle nested() {
        return new TXHandle(Propagation.NESTED);
    }

    public static TXHandle notSupported() {
        return new TXHandle(Propagation.NOT_SUPPORTED);
    }

    /** the propagation of the innermost open transaction, or null outside one */
    public static Propagation getPropagation() {
        TXHandle handle = HANDLES.get().peek();
        return handle == null ? null : handle.getPropagation();
    }
}
