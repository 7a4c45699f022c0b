/*
 * Production settings: hands the base class the production API, community and login addresses, the
 * gateway app id, its secret and the runtime code "prod".
 */
package kd.sys.ricc.business.training;

/**
 * 授课服务正式生产环境的配置
 *
 */
public class CloudProdConfig extends CloudTrainConfig {

	public CloudProdConfig() {
		super("https://api.kingdee.com", "https://vip.kingdee.com", "https://passport.kingdee.com",
				"ricc_train", "n2alpd/jJw4Zeg935xjJE1MCZXd0VjwNCVtzc/xssDY=", "prod");
	}
}
