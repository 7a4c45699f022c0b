/*
 * Runs the initialization steps one after another and records the outcome on the scheme
 * configuration record. The first step ending with status 4 stops the run and sets init_status to
 * 4; otherwise init_status becomes 3 after all steps finish.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;

/**
 * 实施配置中心初始化任务
 */
public class IscInitTask extends AbstractSerailTask {

    private static final String MAIN_TASK_STATUS = "init_status";

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        List<Action> subTask = IscInitActionHelper.createIscInitActions();
        for (Action action : subTask) {
            action.execute();
            if (action.getStatus() == 4) {
                updateInitTaskStatus(4);
                return;
            }
        }
        // 表示成功
        updateInitTaskStatus(3);
    }

    /**
     * 更新初始化任务状态
     *
     * @param status
     */
    private void updateInitTaskStatus(int status) {
        // Loads only the init_status field of a ricc_schemeconfig record with an empty filter
        // array, then saves it with the new value.
        DynamicObject schemeConfig = BusinessDataServiceHelper.loadSingle("ricc_schemeconfig", MAIN_TASK_STATUS,
            new QFilter[] {});
        schemeConfig.set(MAIN_TASK_STATUS, status);
        SaveServiceHelper.save(new DynamicObject[] {schemeConfig});
    }

}
