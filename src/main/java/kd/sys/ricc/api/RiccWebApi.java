/*
 * Acts as the bill web API plugin entry point: doCustomService reads apiName from the parameters,
 * gets the matching service from ApiServiceFactory and delegates the whole parameter map to it. It
 * answers with a failed ApiResult coded "400" when apiName is missing and "404" when no service
 * comes back.
 */
package kd.sys.ricc.api;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

/**
 * 自定义服务入口
 */
@SuppressWarnings("serial")
public class RiccWebApi implements IBillWebApiPlugin{

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult apiResult = new ApiResult();
        Object apiName = params.get("apiName");
        if (apiName == null) {
	    	apiResult.setData(ResManager.loadKDString("没有数据", "RiccWebApi_0", "sys-ricc-platform"));
        	apiResult.setSuccess(false);
        	apiResult.setErrorCode("400");
        	apiResult.setMessage(ResManager.loadKDString("请求参数中API名称：apiName为空，无法获取服务端的相应服务！", "RiccWebApi_1", "sys-ricc-platform"));
    		return apiResult;
        }

        // 根据API名称从工厂获取对应的服务实现
        RiccWebApiService apiService = (RiccWebApiService) ApiServiceFactory.getService(apiName.toString());

        // The factory returns null only for an empty name; a name that is not registered throws
        // RiccBizException before reaching here. The registered class must extend
        // RiccWebApiService for the cast above to succeed.
        if (apiService == null) {
	    	apiResult.setData(ResManager.loadKDString("没有数据", "RiccWebApi_0", "sys-ricc-platform"));
	        apiResult.setSuccess(false);
	    	apiResult.setErrorCode("404");
			apiResult.setMessage(MessageFormat.format(ResManager.loadKDString("请求参数中API名称：{0}没有找到相应服务，可能是未定义服务，或服务插件不存在，或服务实例化失败，请检查 API服务注册表！", "RiccWebApi_2", "sys-ricc-platform"), apiName));
	    	return apiResult;
        }

        // The service's result replaces the local ApiResult entirely.
        apiResult = apiService.service(params);

        return  apiResult;
    }
}
