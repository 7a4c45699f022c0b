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

    /** the ids of the tasks a client command dispatched, on the command's thread; null outside a command */
    private static final ThreadLocal<java.util.List<String>> COMMAND_TASKS = new ThreadLocal<>();

    private final ObjectFactory objectFactory = new ObjectFactory();
    /** tasks dispatched by a client command that have not started yet */
    private final Map<String, Runnable> held = new java.util.concurrent.ConcurrentHashMap<>();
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
                : JSON.parseObject(JSON.toJSONString(jobInfo.getParams()), com.alibaba.fastjson.parser.Feature.OrderedField);
        String className = jobInfo.getTaskClassname();
        Runnable start = () -> run(taskId, className, loader, ctx, params);
        if (COMMAND_TASKS.get() != null) {
            // 客户端请求中分发的任务在请求返回之后才开始执行
            held.put(taskId, start);
            COMMAND_TASKS.get().add(taskId);
        } else {
            pool.execute(start);
        }
        return taskId;
    }

    /** a client command begins on this thread: the tasks it dispatches start when it ends */
    public void beginCommand() {
        COMMAND_TASKS.set(new java.util.ArrayList<String>());
    }

    /** the client command of this thread has returned: its tasks start */
    public void endCommand() {
        startCommandTasks();
        COMMAND_TASKS.remove();
    }

    /** the tasks the client command of this thread dispatched so far start now (the client waits for them) */
    public void startCommandTasks() {
        java.util.List<String> ids = COMMAND_TASKS.get();
        for (String id : ids == null ? new java.util.ArrayList<String>() : ids) {
            start(id);
        }
        if (ids != null) {
            ids.clear();
        }
    }

    /** starts a held task now (someone asks for it); nothing for a task that runs already */
    public void start(String taskId) {
        Runnable start = taskId == null ? null : held.remove(taskId);
        if (start != null) {
            pool.execute(start);
        }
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
