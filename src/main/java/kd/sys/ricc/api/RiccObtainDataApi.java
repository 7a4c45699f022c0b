/*
 * Exposes openApi/data/obtainData. It sets the caller's language, then looks up the
 * IRiccObtainDataService registered for bizType in RiccObtainDataServiceEnum and hands it the
 * whole parameter map. The service's result is returned unchanged. An unknown type yields a "500"
 * failure that names the type.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;

/**
 * webapi获取目标中心数据
 */
@ApiController
(
		value="ricc",
		desc="riccWeb"
)
@ApiMapping("openApi/data")
public class RiccObtainDataApi {
    
    private static final Log logger = LogFactory.getLog(RiccObtainDataApi.class);
    
    
    /**
     * 目标数据中心数据获取
     * @param params 
     * @return 自定义API结果
     */
    @ApiPostMapping(value = "/obtainData", desc = "获取目标数据中心的数据")
    public CustomApiResult<Object> obtainData(@ApiRequestBody("需要的参数") final Map<String, Object> params) {
        logger.info("目标数据中心接口调用成功，数据处理中...");
        // The language is set before the service runs, so the service works under the caller's
        // language.
        if (params.get("lang") != null) {
        	String locale = (String)params.get("lang");
        	RequestContext.getOrCreate().setLang(Lang.from(locale));
        }

    	String type = (String)params.get("bizType");
		IRiccObtainDataService service = RiccObtainDataServiceEnum.getServiceByType(type);
		// A missing or unregistered bizType gives no service and ends here.
		if (service == null) {
			String errorMsg = String.format(ResManager.loadKDString("参数类型异常，找不到类型为【%s】数据获取实现方法。",
					"RiccObtainDataApi_2", "sys-ricc-platform"), type);
			logger.info("kd.sys.ricc.api.RiccObtainDataApi.obtainData:" + errorMsg);
			return CustomApiResult.fail("500", errorMsg);
		}

		// This method catches nothing, so an exception thrown by the service leaves it uncaught.
		return service.obtainData(params);
    }
}
