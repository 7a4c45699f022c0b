/*
 * Builds the headers for a signed gateway request: client id, millisecond timestamp, a random
 * nonce, and an HMAC-SHA256 signature encoded in Base64. The signed text is the parameters sorted
 * by key and joined as key=value pairs with '&', followed by the timestamp and the nonce on
 * separate lines, so the receiver can rebuild it from the same parts.
 */
package kd.sys.ricc.business.training;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 金蝶云API网关的请求头：应用标识、时间戳、随机数以及对排序后的参数的签名
 *
 */
public class ApiGateWayUtils {

	private static final String ALGORITHM = "HmacSHA256";

	/**
	 * 构建网关请求头
	 *
	 * @param params    参与签名的参数（按键排序）
	 * @param appId     网关应用标识
	 * @param appSecret 网关应用密钥
	 * @return 请求头
	 */
	public static Map<String, String> buildHeader(Map<String, String> params, String appId, String appSecret) {
		// The timestamp and nonce are each computed once and reused in both the signed text and
		// the headers; if they differed, the signature would not match what the headers claim.
		String timestamp = String.valueOf(System.currentTimeMillis());
		// A random UUID with its dashes removed leaves 32 hex characters.
		String nonce = UUID.randomUUID().toString().replace("-", "");
		StringBuilder signText = new StringBuilder();
		// The TreeMap copy sorts keys in natural string order, so the caller's map order does not
		// matter: {b=2, a=1} becomes "a=1&b=2". A null key throws NullPointerException, and a null
		// value is written as the text "null".
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			if (signText.length() != 0) {
				signText.append('&');
			}
			signText.append(entry.getKey()).append('=').append(entry.getValue());
		}
		// For the example above the text becomes "a=1&b=2\n<timestamp>\n<nonce>"; with empty
		// params it starts directly with the newline.
		signText.append('\n').append(timestamp).append('\n').append(nonce);
		Map<String, String> headers = new HashMap<>(8);
		headers.put("X-Api-ClientID", appId);
		headers.put("X-Api-TimeStamp", timestamp);
		headers.put("X-Api-Nonce", nonce);
		headers.put("X-Api-Signature", sign(signText.toString(), appSecret));
		return headers;
	}

	private static String sign(String text, String appSecret) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			// The secret's UTF-8 bytes are the HMAC key, so appSecret must not be null or getBytes
			// throws NullPointerException before any signing.
			mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException ex) {
			// Algorithm or key errors are rethrown as a business exception carrying the cause's
			// message, so callers see a KDBizException rather than a checked exception.
			throw new KDBizException(ResManager.loadKDString("网关签名失败：%1$s", "ApiGateWayUtils_0", "sys-ricc-platform",
					new Object[]{ex.getMessage()}));
		}
	}
}
