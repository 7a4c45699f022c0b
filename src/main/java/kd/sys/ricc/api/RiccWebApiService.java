/*
 * Runs every web API service through one fixed sequence: service builds an ApiArgs from the
 * request parameters and applies the language, then calls checkParam and beforeDoService. Unless
 * either set the cancel flag, it then calls doService and afterDoService, and finally returns the
 * args' result. The hooks are empty here, and subclasses override them.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>webapi服务基类，所有的webapi服务类都必须继承该基类。
 * <p>参数args会根据具体业务由子类定义，通过args.addParam(param);进行添加服务定义所需的参数。
 */
public class RiccWebApiService implements IWebApiService {

    private static Log log = LogFactory.getLog(RiccWebApiService.class);

    @Override
    public ApiResult service(Map<String, Object> param) {

        log.info("###初始化参数。");
        ApiArgs args = new ApiArgs();
        
        // 设置语言
        if (null != param.get("lang")) {
        	String locale = (String)param.get("lang");
        	RequestContext.getOrCreate().setLang(Lang.from(locale));
        }
        
        // 检查参数，决定是否需要执行后续处理，根据情况填写setCancel方法
        args.addParam(param);

        checkParam(args);
		beforeDoService(args);

		// A cancel set in checkParam or beforeDoService skips both later steps. The result is
		// returned as it stands, still successful unless a hook changed it.
		if (!args.isCancel()) {
    		doService(args);
    		afterDoService(args);
		}

		return args.getResult();
    }

	/**
	 * 服务执行前处理，可通过ApiArgs.setCancel取消后续执行
	 * @param args
	 */
	protected void beforeDoService(ApiArgs args) {
	}

	/**
	 * @param args
	 */
	protected void doService(ApiArgs args) {
	}
	
	/**
	 * @param args
	 */
	protected void afterDoService(ApiArgs args) {
	}

	/**
	 * 接口参数检验
	 * @param args
	 */
	protected void checkParam(ApiArgs args) {
	}
}
