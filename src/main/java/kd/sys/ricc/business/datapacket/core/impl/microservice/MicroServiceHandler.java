/*
 * Runs a named method of a microservice and returns its result, choosing the dispatch route from
 * the cloud number. The parameter-object overload logs the parameters and then calls the
 * positional overload. The positional overload builds one summary message across the whole call,
 * with the route taken, the call time, the result and the total time. It writes that message in a
 * finally block, so it is logged on success and on failure. A failing call is rethrown as a
 * RiccBizException that wraps the cause.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description 实施配置中心微服务执行封装类
 */
public class MicroServiceHandler {

    /**
     * Logger shared by all instances; it receives per-step timestamps and the final summary
     * message.
     */
    protected static Log logger = LogFactory.getLog(MicroServiceHandler.class);

    /**
     * 根据微服务参数执行微服务
     *
     * @param microServiceParam 微服务参数
     * @return 微服务返回结果
     */
    public Object execute(MicroServiceParam microServiceParam) {
        StringBuilder log = new StringBuilder(ResManager.loadKDString("微服务参数：", "MicroServiceHandler_13", "sys-ricc-platform"));
        logger.info(log.append(microServiceParam).toString());
        // Only unpacks the parameter object; routing, timing and error wrapping all happen in the
        // overload below.
        return execute(microServiceParam.getCloudNumber(), microServiceParam.getAppNumber(),
                microServiceParam.getServiceName(), microServiceParam.getMethodName(),
                microServiceParam.getParas());
    }

    /**
     * 执行微服务接口
     *
     * @param cloudNumber 云编码
     * @param appNumber   应用编码
     * @param serviceName 微服务名称
     * @param methodName  方法名
     * @param paras       入参
     * @return 微服务返回结果
     */
    public Object execute(String cloudNumber, String appNumber, String serviceName, String methodName, Object... paras) {
        // Start of the whole call, used for the total time appended in the finally block.
        long begin = System.currentTimeMillis();
        logger.info(String.format("执行实施配置中心微服务MicroServiceHandler：%s", begin));
        // Summary message accumulated step by step and logged once, in the finally block.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行微服务", "MicroServiceHandler_0", "sys-ricc-platform"));
        Object result = null;
        try {
            List<String> list = new ArrayList<>(4);
            list.add("WFS");
            list.add("DEV");
            list.add("EIP");
            list.add("SYS");
            String inCloudNumber = cloudNumber;
            // A cloud number in this list is cleared, so the call takes the platform route below
            // instead of the business route.
            if (list.contains(cloudNumber)) {
                inCloudNumber = null;
            }
            long beginMicroService = System.currentTimeMillis();
            logger.info(String.format("调用微服务接口：%s", beginMicroService));
            // Only a non-empty cloud number outside the list reaches the business route; null,
            // empty or listed values use the platform route.
            if (StringUtils.isNotEmpty(inCloudNumber)) {
                sb.append(String.format(ResManager.loadKDString("执行【%1$s】云下【%2$s】应用的微服务接口", "MicroServiceHandler_1", "sys-ricc-platform"), cloudNumber, appNumber)).append(',');
                // The original cloud number is passed in lower case; the cleared copy is used only
                // for choosing the branch.
                result = DispatchServiceHelper.invokeBizService(cloudNumber.toLowerCase(), appNumber, serviceName, methodName, paras);
            } else {
                sb.append(String.format(ResManager.loadKDString("执行平台【%1$s】应用的微服务接口，", "MicroServiceHandler_2", "sys-ricc-platform"), appNumber));
                result = DispatchServiceHelper.invokeBOSService(appNumber, serviceName, methodName, paras);
            }
            long endMicroService = System.currentTimeMillis();
            logger.info(String.format("微服务接口调用完成：%s", endMicroService));
            // Time of the remote call alone, excluding the logging around it.
            sb.append(String.format(ResManager.loadKDString("执行微服务接口耗时%s微服务执行完毕。", "MicroServiceHandler_5", "sys-ricc-platform"), endMicroService - beginMicroService));
            if (result != null) {
                sb.append(ResManager.loadKDString("微服务接口返回结果为：%s", "MicroServiceHandler_7", "sys-ricc-platform", result));
            } else {
                sb.append(ResManager.loadKDString("微服务接口无返回值。", "MicroServiceHandler_8", "sys-ricc-platform"));
            }
        } catch (Exception e) {
            sb.append(String.format(ResManager.loadKDString("微服务【%1$s-%2$s-%3$s】执行失败，原因：%4$s。", "MicroServiceHandler_9", "sys-ricc-platform"),
                    cloudNumber, appNumber, methodName, e.getMessage()));
            // The original exception is kept as the cause; the finally block still logs the
            // summary, which now includes the failure text.
            throw new RiccBizException(String.format(ResManager.loadKDString("执行微服务失败：%s", "MicroServiceHandler_11", "sys-ricc-platform"), e.getMessage()), e);
        } finally {
            long end = System.currentTimeMillis();
            logger.info(String.format("实施配置中心微服务MicroServiceHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("MicroServiceHandler耗时：", "MicroServiceHandler_12", "sys-ricc-platform")).append(end - begin).append("ms。");
            logger.info(sb.toString());
        }
        // Reached only on success; result may be null when the service returns nothing.
        return result;
    }
}
