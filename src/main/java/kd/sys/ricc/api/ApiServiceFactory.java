/*
 * Maps API names to service class names in a static registry and turns them into singleton
 * instances through TypesContainer. Only "transfer" is registered here, and a lookup by class uses
 * the class's simple name as the key.
 */
package kd.sys.ricc.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>API服务接口实现工厂。系统定义的服务实现类在此进行统一定义注册。
 * <p>Api服务接口实现工厂类，用于根据API名称获取其对应的服务类。推荐将API名称定义为枚举类或常量类。
 */
public class ApiServiceFactory {
	private static Map<String, String> serviceMap = new HashMap<String, String>();

	static {
		serviceMap.put("transfer", "kd.sys.ricc.api.service.DataPkgTransferAndSynService");
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> clazz) {
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String apiName) {
		// An empty name returns null. A name that is not registered throws RiccBizException
		// instead.
		if (StringUtils.isEmpty(apiName)) {
			return null;
		}

		String serviceName = serviceMap.get(apiName);
		if (StringUtils.isEmpty(serviceName)) {
			throw new RiccBizException(String.format(ResManager.loadKDString("%s对应的服务实现在ApiServiceFactory中未找到", "ApiServiceFactory_0", "sys-ricc-platform"), apiName));
		}

		// 单例对象由TypesContainer缓存
		IWebApiService apiService = TypesContainer.getOrRegisterSingletonInstance(serviceName);
		return apiService;
	}

	private ApiServiceFactory() {
	}
}
