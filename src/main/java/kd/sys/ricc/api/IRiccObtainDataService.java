package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * webapi数据获取抽象
 */
public interface IRiccObtainDataService {

	/**
	 * 目标数据中心数据获取
	 *
	 * @param params
	 * @return 自定义API结果
	 */
	CustomApiResult<Object> obtainData(Map<String, Object> params);
	
}
