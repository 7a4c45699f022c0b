// Stand-in for the Kingdee platform's transactions: handles per thread; nested handles join the outermost one.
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

    /** the outermost open transaction of this thread, or null */
    static TXHandle outermost() {
        return HANDLES.get().peekLast();
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Propagation.REQUIRES_NEW);
    }

    /** a named transaction; the stand-in joins it to the outermost one of the thread, as the others */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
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

    /** the propagation of the innermost open transaction; NOT_SUPPORTED (no transaction) outside one */
    public static Propagation getPropagation() {
        TXHandle handle = HANDLES.get().peek();
        return handle == null ? Propagation.NOT_SUPPORTED : handle.getPropagation();
    }
}
