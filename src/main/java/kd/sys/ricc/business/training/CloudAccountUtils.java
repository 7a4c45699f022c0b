/*
 * Fetches a one-time login code for a user's bound cloud account: it looks up the account uid,
 * posts it with signed gateway headers to the auth-code endpoint and wraps the answer in
 * CustomApiResult. Problems inside the request block come back as fail results rather than
 * exceptions: "1001" when no account is bound, the service's own errorCode and message when the
 * reply is unsuccessful, and "1002" for any exception.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * 金蝶云账号相关的操作：为已绑定金蝶云账号的用户获取一次性登录码
 *
 */
public class CloudAccountUtils {

	private static final Log log = LogFactory.getLog(CloudAccountUtils.class);

	/**
	 * 当前用户的一次性登录码
	 */
	public static CustomApiResult<String> getCloudAuthCodeNew() {
		return getCloudAuthCodeNew(null);
	}

	/**
	 * 用户的一次性登录码
	 *
	 * @param userId 用户id，为空时取当前用户
	 * @return 登录码
	 */
	public static CustomApiResult<String> getCloudAuthCodeNew(Long userId) {
		// This lookup runs outside the try block, so an exception thrown here reaches the caller
		// instead of becoming a "1002" result.
		String uid = KdCloudUtils.getKdCloudUId(userId == null ? UserServiceHelper.getCurrentUserId() : userId);
		if (StringUtils.isEmpty(uid)) {
			return CustomApiResult.fail("1001", ResManager.loadKDString("当前用户未绑定金蝶云账号。", "CloudAccountUtils_0",
					"sys-ricc-platform", new Object[0]));
		}
		Map<String, Object> body = new HashMap<>(4);
		body.put("uid", uid);
		try {
			// An empty parameter map means the signature covers only the newline, timestamp and
			// nonce; the uid travels in the JSON body and is not part of the signed text.
			Map<String, String> headers = ApiGateWayUtils.buildHeader(new HashMap<>(4), TrainConfigUtils.getAppId(),
					TrainConfigUtils.getAppSecret());
			String url = TrainConfigUtils.getCloudConfig().getCloudHttp() + "/sso/auth-code";
			JSONObject result = JSON.parseObject(HttpClientUtils.postAppJson(url, headers, body));
			// A reply with no data object counts as a failure even when it is not reported as
			// failed; a null reply maps to code "1002" with an empty message.
			if (TrainCourseUtils.checkIsInvokeFail(result) || result.getJSONObject("data") == null) {
				return CustomApiResult.fail(result == null ? "1002" : result.getString("errorCode"),
						result == null ? "" : result.getString("message"));
			}
			return CustomApiResult.success(result.getJSONObject("data").getString("authCode"));
		} catch (Exception ex) {
			// Any exception in the request, parsing or reading of the reply is logged with its
			// stack and returned as "1002" carrying the exception message.
			log.error("CloudAccountUtils_getCloudAuthCodeNew", ex);
			return CustomApiResult.fail("1002", ex.getMessage());
		}
	}
}
