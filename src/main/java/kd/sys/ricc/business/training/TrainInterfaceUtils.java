/*
 * Calls the training cloud open API through a gateway, with headers built from the app id and
 * secret that TrainConfigUtils resolves for the current environment. GET sends sorted parameters
 * as the query, POST sends them as a JSON body. Callers use addEnvParam beforehand to put the
 * decrypted secret and environment id into the parameter map.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.Pair;

/**
 * 授课服务相关的接口方法
 *
 */
public class TrainInterfaceUtils {

	private static final Log log = LogFactory.getLog(TrainInterfaceUtils.class);

	/**
	 * 添加环境相关的参数
	 */
	public static void addEnvParam(Map<String, String> param, boolean needSecret, boolean needEnvId) {
		Pair<String, String> envConfig = TrainConfigUtils.getEnvConfig();
		if (needSecret) {
			// A missing config adds the keys with "" values rather than leaving them out.
			param.put("secret", envConfig.getKey());
		}
		if (needEnvId) {
			param.put("envId", envConfig.getValue());
		}
	}

	/**
	 * Get形式调用接口
	 */
	public static JSONObject doGetHttp(Map<String, String> param, String method) {
		// TreeMap orders the keys, so the headers are built over the parameters in key order and
		// the same sorted entries are sent as the query.
		SortedMap<String, String> tmp = new TreeMap<String, String>(param);
		Map<String, String> headers = ApiGateWayUtils.buildHeader(tmp, TrainConfigUtils.getAppId(),
				TrainConfigUtils.getAppSecret());
		String url = TrainConfigUtils.getApiServiceHttp(method);
		log.info("TrainInterfaceUtils_doGetHttp", url);
		// There is no try here, so HTTP or parse errors reach the caller, unlike the POST path.
		return JSON.parseObject(HttpClientUtils.get(url, headers, new HashMap<String, String>(tmp)));
	}

	/**
	 * POST形式调用接口，参数为字符串键值
	 */
	public static JSONObject doPostHttp(Map<String, String> param, String method) {
		// Copying widens the map to Map<String, Object> so both POST entry points share one
		// implementation.
		return doCommonPostHttp(new HashMap<>(param), method);
	}

	/**
	 * POST形式调用接口
	 */
	public static JSONObject doCommonPostHttp(Map<String, Object> param, String method) {
		// 日志中不输出认证密钥
		Map<String, Object> logParam = param == null ? null : new HashMap<>(param);
		// The copy is what gets stripped, so removing "secret" for the log leaves the request
		// untouched.
		if (logParam != null) {
			logParam.remove("secret");
		}
		log.info("TrainInterfaceUtils_doPostHttp", JSON.toJSONString(logParam));
		Map<String, String> tmp = new HashMap<String, String>(16);
		// Headers are built over an empty map, so the body values play no part in them.
		Map<String, String> headers = ApiGateWayUtils.buildHeader(tmp, TrainConfigUtils.getAppId(),
				TrainConfigUtils.getAppSecret());
		JSONObject requestBody = new JSONObject();
		requestBody.putAll(param);

		try {
			return JSON.parseObject(HttpClientUtils.postAppJson(TrainConfigUtils.getApiServiceHttp(method), headers,
					requestBody.getInnerMap()));
		} catch (Exception ex) {
			log.error("TrainInterfaceUtils_doPostHttp", ex);
			// Any failure, including an unparsable response, returns an empty JSONObject, which
			// callers cannot tell apart from an empty reply.
			return new JSONObject();
		}
	}

}
