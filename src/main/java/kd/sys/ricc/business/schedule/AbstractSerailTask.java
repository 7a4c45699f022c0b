/*
 * Wraps a scheduled task so that the keys listed under "ricconcekey" in its parameters are
 * registered with TaskSerailHelper before the subclass's realExecute runs. They are removed after
 * it, whether it returns or throws.
 */
package kd.sys.ricc.business.schedule;

import java.util.Collection;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public abstract class AbstractSerailTask extends AbstractTask {

    private void beforeExecute(Map<String, Object> map) {
        //获取参数，判断是否为串行定时任务
        Collection<Object> taskKeyArray = (Collection<Object>) map.get("ricconcekey");
        // When present, the value must be a Collection or the cast throws. Each element is
        // registered by its String.valueOf text, so a number and a string with the same text map
        // to one key.
        if (taskKeyArray != null) {
            taskKeyArray.forEach(taskKey -> TaskSerailHelper.putTaskKey(String.valueOf(taskKey)));
        }
    }

    private void afterExecute(Map<String, Object> map) {
        Collection<Object> taskKeyArray = (Collection<Object>) map.get("ricconcekey");
        if (taskKeyArray != null) {
            taskKeyArray.forEach(taskKey -> TaskSerailHelper.taskKeyDelete(String.valueOf(taskKey)));
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        try {
            beforeExecute(map);
            realExecute(requestContext, map);
        } finally {

            // Runs in finally, so the keys are removed even when realExecute throws.
            afterExecute(map);
        }
    }

    /**
     * 子类实现
     */
    public abstract void realExecute(RequestContext requestContext, Map<String, Object> map);

}
