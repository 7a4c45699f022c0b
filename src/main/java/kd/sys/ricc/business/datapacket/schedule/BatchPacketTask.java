/*
 * Scheduled job that adds every configuration item of a pack scheme to one data packet. It reads
 * the entries and packet id from the job parameters, loads the packet record into a compact
 * reference, and hands both to a BatchPackTaskHandler. Fewer than five entries run on the job
 * thread; otherwise two pool threads share the same handler. The packet number, total, saved log
 * id and, when anything failed, the success count and error text are pushed as custom data before
 * progress is marked complete.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 批量打包定时任务
 */
public class BatchPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(BatchPacketTask.class);
    /**
     * Created lazily, since it is keyed by the task id.
     */
    private AddPacketProgress addPacketProgress;
    ConfigLog configLog = new ConfigLogImpl();

    @SuppressWarnings("unchecked")
    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        JSONArray packSchemeEntry = (JSONArray) map.get("packschemeentry");
        // Shows zero of the entry count before any work starts.
        getAddPacketProgress().feedbackProgress(packSchemeEntry.size(), 0);

        Object packetId = map.get("packetId");
        DynamicObject batchPacket = BusinessDataServiceHelper.loadSingle(packetId, "ricc_datapacket");

        JSONObject packet = new JSONObject();
        packet.put("pkv", batchPacket.get("id"));
        packet.put("na", batchPacket.getString("name"));
        packet.put("nu", batchPacket.getString("number"));

        BatchPackTaskHandler taskHandler = new BatchPackTaskHandler(packSchemeEntry, getAddPacketProgress(), packet);

        Map<String, Object> data = new HashMap<>(4);

        Object packSchemeId = map.get("packSchemeId");
        // 在执行打包逻辑前，预先写入打包日志
        configLog.preWriteBatchPackLog("2", taskId, (Long) packetId, packSchemeId);
        // 存入数据
        data.put("packetNumber", packet.getString("nu"));
        data.put("total", taskHandler.getTotal());

        if (packSchemeEntry.size() < 5) {
            taskHandler.call();
        } else {
            // 两个线程共用同一个处理器并发执行
            ThreadPool threadPool = ThreadPools.newFixedThreadPool("OneKeyPackThreadPool", 2);
            try {
                // The same handler is submitted twice; its internal lock hands each thread
                // different items, and both return once the list is empty.
                Future f1 = threadPool.submit(taskHandler);
                Future f2 = threadPool.submit(taskHandler);
                waitToEnd(f1, f2);
            } catch (RiccBizException e) {
                // Repeated interruption of the wait is recorded as an error, yet the job still
                // saves its log and reports; the pool is closed either way.
                taskHandler.getErrMsg().append(e.getMessage(), e);
            } finally {
                threadPool.close();
            }
        }
        taskHandler.getErrMsg().setEndTime(System.currentTimeMillis());
        // 最后执行结果
        if (taskHandler.getSuccessCount().get() < taskHandler.getTotal()) {
            data.put("successCount", taskHandler.getSuccessCount());
            data.put("failmsg", taskHandler.getErrMsg().toString());
        }
        Object logId = savePackingLog(taskHandler);
        data.put("logId", logId);
        getAddPacketProgress().feedbackCustData(data);
        getAddPacketProgress().complete();
    }

    private Object savePackingLog(BatchPackTaskHandler taskHandler) {
        configLog.afterWriteLog(taskHandler.getTotal(), taskHandler.getSuccessCount().get(), taskHandler.getErrMsg());
        return configLog.getLogId();
    }

    /**
     * 阻塞等待异步任务完成
     */
    private void waitToEnd(Future f1, Future f2) {
        // The wait starts at 500 ms and is recalculated after each check by getDynamicSleepSecond
        // from the current value and 5000.
        int sleepSecond = 500;
        int interruptedCount = 0;
        while (!(f1.isDone() && f2.isDone())) {
            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                // Post-increment means the first four interruptions are tolerated: counts 0 to 3
                // pass, and the fifth, seeing 4, throws.
                if (interruptedCount++ > 3) {
                    logger.error("BatchPacketTask.waitToEnd error: ", e);
                    throw new RiccBizException(ResManager.loadKDString("批量打包任务等待被多次强制中断,请稍后重试", "BatchPacketTask_0", "sys-ricc-platform"), e);
                }
            }
            // 动态sleep
            sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
        }
    }

    public AddPacketProgress getAddPacketProgress() {
        if (this.addPacketProgress == null) {
            this.addPacketProgress = new AddPacketProgress(this.taskId);
        }
        return this.addPacketProgress;
    }
}
