// Stand-in for the Kingdee platform's task executor: runs dispatched jobs' task classes on an unbounded pool, the caller's request context carried over.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ExecutorService {

    private static final Log LOG = LogFactory.getLog(ExecutorService.class);
    private static final ExecutorService INSTANCE = new ExecutorService();
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final ObjectFactory objectFactory = new ObjectFactory();
    // tasks wait on nested tasks, so the pool has no small bound
    private final java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ricc-task-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** records the task as SCHEDULED, runs it on a worker and returns its id; params go through JSON as the platform sends them */
    public String dispatch(JobInfo jobInfo) {
        RequestContext ctx = RequestContext.get();
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ExecutorService.class.getClassLoader();
        String taskId = UUID.randomUUID().toString().replace("-", "");
        TaskInfo task = new TaskInfo();
        task.setId(taskId);
        task.setStatus("SCHEDULED");
        task.setDispachTime(System.currentTimeMillis());
        objectFactory.getTaskDao().add(task);
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<String, Object>()
                : JSON.parseObject(JSON.toJSONString(jobInfo.getParams()));
        String className = jobInfo.getTaskClassname();
        pool.execute(() -> run(taskId, className, loader, ctx, params));
        return taskId;
    }

    private void run(String taskId, String className, ClassLoader loader, RequestContext ctx, Map<String, Object> params) {
        TaskDao dao = objectFactory.getTaskDao();
        RequestContext.set(ctx);
        try {
            dao.setStatus(taskId, "RUNNING", null);
            Class<?> type;
            try {
                type = Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("任务类不存在：" + className, e);
            }
            if (!AbstractTask.class.isAssignableFrom(type)) {
                throw new IllegalStateException("任务类没有继承 AbstractTask：" + className);
            }
            AbstractTask task = (AbstractTask) type.newInstance();
            task.setTaskId(taskId);
            task.execute(ctx, params);
            dao.setStatus(taskId, "COMPLETED", null);
        } catch (Throwable e) {
            LOG.error("后台任务执行失败：" + className, e);
            dao.setStatus(taskId, "FAILED", reason(e));
        } finally {
            RequestContext.set(null);
        }
    }

    private static String reason(Throwable e) {
        Throwable t = e;
        while (t.getMessage() == null && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
