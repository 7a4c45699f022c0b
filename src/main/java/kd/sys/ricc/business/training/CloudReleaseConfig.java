/*
 * Pre-release settings: hands the base class the pre-release API, community and login addresses,
 * the gateway app id, its secret and the runtime code "pre".
 */
package kd.sys.ricc.business.training;

/**
 * 授课服务预发环境的配置
 *
 */
public class CloudReleaseConfig extends CloudTrainConfig {

	public CloudReleaseConfig() {
		super("https://api-pre.kingdee.com", "https://vip-pre.kingdee.com", "https://passport-pre.kingdee.com",
				"ricc_train_release", "J9IwpKYdSpH2G2O5OZp+Fuz/DvuNJzgrm+BGkAoRdtU=", "pre");
	}
}
