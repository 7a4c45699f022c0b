/*
 * Reads the single training-config row from ricc_trainconfig by a fixed id, decrypts its secret
 * and environment id, and picks a cloud environment config from its envtype. Each public accessor
 * re-queries the row per call; nothing is cached, so an edited config takes effect on the next
 * call.
 */
package kd.sys.ricc.business.training;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

/**
 * 授课云配置相关的操作
 *
 */
public class TrainConfigUtils {

	private static final Log log = LogFactory.getLog(TrainConfigUtils.class);

	private static final String CONFIG_KEY = "TRAIN_CONFIG";

	/**
	 * The config is one row, always looked up by this fixed id.
	 */
	private static final Long CONFIG_ID = 2149986466523230208L;

	/**
	 * 获得授课云相关的配置信息
	 */
	public static DynamicObject getTrainConfig() {
		// getEnvType treats a null result as "no config row".
		return QueryServiceHelper.queryOne("ricc_trainconfig", "id,secret, environmentid, envtype",
				new QFilter[]{new QFilter("id", "=", CONFIG_ID)});
	}

	/**
	 * 查询授课云配置是否存在
	 */
	public static Boolean configExists() {
		return QueryServiceHelper.exists("ricc_trainconfig", new QFilter[]{new QFilter("id", "=", CONFIG_ID)});
	}

	/**
	 * 认证密钥&租户账套id
	 */
	public static Pair<String, String> getEnvConfig() {
		// Checking existence first ensures getTrainConfig below returns a row.
		if (!configExists()) {
			return new Pair<>("", "");
		}
		DynamicObject trainConfig = getTrainConfig();
		String secret = trainConfig.getString("secret");
		String environmentId = trainConfig.getString("environmentid");
		// Blank stored values become "" without decrypting; a stored secret with a blank
		// environment id gives (decrypted secret, "").
		return new Pair<>(StringUtils.isEmpty(secret) ? "" : getDecryptString(secret),
				StringUtils.isEmpty(environmentId) ? "" : getDecryptString(environmentId));
	}

	/**
	 * 字符加密
	 */
	public static String getEncryptString(String text) {
		return EncryptUtils.encrypt(CONFIG_KEY, text);
	}

	/**
	 * 字符解密
	 */
	public static String getDecryptString(String encryptText) {
		// A decryption failure is logged and returns "", which callers cannot tell apart from an
		// unset value.
		String decrypt = "";
		try {
			decrypt = EncryptUtils.decrypt(CONFIG_KEY, encryptText);
		} catch (Exception ex) {
			log.error("TrainConfigUtils_decryptError", ex);
		}
		return decrypt;
	}

	/**
	 * 环境类型
	 * test: 线上研发环境
	 * release：预发环境
	 * 其他：正式生产环境
	 */
	public static String getEnvType() {
		DynamicObject trainConfig = getTrainConfig();
		if (trainConfig == null) {
			return "";
		}
		return trainConfig.getString("envtype");
	}

	/**
	 * 获得授课云的配置
	 */
	public static CloudTrainConfig getCloudConfig() {
		String envType = getEnvType();
		// "test" maps to the test config and "release" to the release config; anything else,
		// including "" when no row exists, falls through to production.
		if ("test".equals(envType)) {
			return new CloudTestConfig();
		} else if ("release".equals(envType)) {
			return new CloudReleaseConfig();
		}
		return new CloudProdConfig();
	}

	/**
	 * 请求地址
	 */
	public static String getApiServiceHttp(String method) {
		CloudTrainConfig cloudConfig = getCloudConfig();
		// No separator is added, so method supplies its own leading slash, e.g. "/x" gives base +
		// "/openapi/school/x".
		return cloudConfig.getApiServiceHttp() + "/openapi/school" + method;
	}

	/**
	 * 网关的AppId
	 */
	public static String getAppId() {
		CloudTrainConfig cloudConfig = getCloudConfig();
		return cloudConfig.getAppId();
	}

	/**
	 * 网关的AppSecret
	 */
	public static String getAppSecret() {
		CloudTrainConfig cloudConfig = getCloudConfig();
		String appSecret = cloudConfig.getAppSecret();
		// The environment config's app secret is stored encrypted under the same key; unlike
		// getDecryptString, a failure here propagates to the caller.
		return EncryptUtils.decrypt(CONFIG_KEY, appSecret);
	}

}
