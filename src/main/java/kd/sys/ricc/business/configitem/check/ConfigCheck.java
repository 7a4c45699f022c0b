package kd.sys.ricc.business.configitem.check;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配置检查接口
 */
public interface ConfigCheck {

    /**
     * 执行检查
     * @param configItem 配置项
     * @param taskNo 任务编号（健康检查单编号）
     * @param checkBillId 健康检查单ID
     * @param seq 序号
     */
    void execute(DynamicObject configItem, String taskNo, long checkBillId, int seq);
}
