/*
 * Test settings: hands the base class the test API, community and login addresses, the gateway app
 * id, its secret and the runtime code "test".
 */
package kd.sys.ricc.business.training;

/**
 * 授课服务线上研发环境的配置
 *
 */
public class CloudTestConfig extends CloudTrainConfig {

	public CloudTestConfig() {
		super("https://api-test.kingdee.com", "https://vip-test.kingdee.com", "https://passport-test.kingdee.com",
				"ricc_train_test", "KRtOI83JNWeDmzVF9yZU0qc4UwdnSo8PDVSaAzwwhWw=", "test");
	}
}
