/*
 * Service contract: takes the request parameter map and returns an ApiResult.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * webapi服务接口，用于API走插件实现接口时定义服务抽象方法
 */
public interface IWebApiService {
	public ApiResult service(Map<String, Object> param);
}
