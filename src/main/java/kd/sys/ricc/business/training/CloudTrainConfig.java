/*
 * Holds one environment's three addresses, gateway app id, secret and player runtime in final
 * fields fixed by a subclass constructor. The address getters check the system property on every
 * call, so setting it redirects all three to one address without rebuilding the object.
 */
package kd.sys.ricc.business.training;

import kd.bos.util.StringUtils;

/**
 * 金蝶云授课服务的环境配置：接口地址、社区地址、登录地址、网关应用标识和密钥（加密保存）
 * 系统属性 ricc.train.url 设置时，三个地址都指向该地址（授课服务的替代服务）
 *
 */
public abstract class CloudTrainConfig {

	/**
	 * 指向授课服务的设置
	 */
	public static final String URL_SETTING = "ricc.train.url";

	private final String apiServiceHttp;

	private final String serviceHttp;

	private final String cloudHttp;

	private final String appId;

	private final String appSecret;

	private final String runtime;

	protected CloudTrainConfig(String apiServiceHttp, String serviceHttp, String cloudHttp, String appId, String appSecret,
			String runtime) {
		this.apiServiceHttp = apiServiceHttp;
		this.serviceHttp = serviceHttp;
		this.cloudHttp = cloudHttp;
		this.appId = appId;
		this.appSecret = appSecret;
		this.runtime = runtime;
	}

	/**
	 * The property is read on every call; if it is unset or empty the configured url is kept,
	 * otherwise all three address getters return the same property value.
	 */
	private static String withSetting(String url) {
		String setting = System.getProperty(URL_SETTING);
		return StringUtils.isEmpty(setting) ? url : setting;
	}

	/**
	 * 授课服务接口地址
	 */
	public String getApiServiceHttp() {
		return withSetting(apiServiceHttp);
	}

	/**
	 * 金蝶云·社区地址
	 */
	public String getServiceHttp() {
		return withSetting(serviceHttp);
	}

	/**
	 * 金蝶云账号登录地址
	 */
	public String getCloudHttp() {
		return withSetting(cloudHttp);
	}

	/**
	 * Unlike the address getters, this one and getAppSecret and getRuntime ignore the system
	 * property.
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * 网关应用密钥（加密值）
	 */
	public String getAppSecret() {
		return appSecret;
	}

	/**
	 * 课程播放器的运行环境
	 */
	public String getRuntime() {
		return runtime;
	}
}
