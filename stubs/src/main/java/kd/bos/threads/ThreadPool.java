// Stand-in for the Kingdee platform's named thread pool: the submitting thread's request context goes with each job.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final ExecutorService pool;

    ThreadPool(String name, int size) {
        pool = ThreadPools.newExecutorService(name, size);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return pool.submit(task);
    }

    /** no new jobs; the running ones finish */
    public void close() {
        pool.shutdown();
    }
}
