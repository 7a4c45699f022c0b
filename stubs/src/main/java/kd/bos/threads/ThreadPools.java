// Stand-in for the Kingdee platform's thread pools: a named job runs once on a daemon thread.
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    /** jobs submitted to the named pools that have not ended yet */
    private static final java.util.concurrent.atomic.AtomicInteger PENDING = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * a fixed pool of daemon threads; each job runs with the request context (the user) of the thread that submitted it
     */
    public static java.util.concurrent.ExecutorService newExecutorService(String name, int size) {
        java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
        return new java.util.concurrent.ThreadPoolExecutor(size, size, 60L, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }) {
            @Override
            public void execute(Runnable command) {
                kd.bos.context.RequestContext ctx = new kd.bos.context.RequestContext();
                ctx.setCurrUserId(kd.bos.context.RequestContext.get().getCurrUserId());
                PENDING.incrementAndGet();
                super.execute(() -> {
                    kd.bos.context.RequestContext.set(ctx);
                    try {
                        command.run();
                    } finally {
                        kd.bos.context.RequestContext.set(null);
                        PENDING.decrementAndGet();
                    }
                });
            }
        };
    }

    /** whether every job submitted to the named pools has ended */
    public static boolean idle() {
        return PENDING.get() == 0;
    }

    public static void executeOnce(String name, Runnable runnable) {
        Thread t = new Thread(runnable, name);
        t.setDaemon(true);
        t.start();
    }

    /** a pool of a fixed number of threads; the request context goes with each job */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }
}
