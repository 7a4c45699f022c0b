/*
 * Calls another environment over HTTP using Apache HttpClient and fastjson. Each data call
 * (getDestAccountData, getDestAccountMetaLogData, transfer) first normalizes the base URL. It then
 * gets an access token through getAccessToken, which fetches an app token and logs in, and only
 * after that posts the JSON body with the token as a query parameter. The tenant lookup fetches
 * the public data-center list and runs twice per login, so one data call makes five requests.
 * Nothing is cached or shared between calls, and every failure surfaces as RiccBizException with a
 * localized message.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 调用目标环境（另一套苍穹环境）接口的工具类，目标环境地址为ricc_destaccount的evnurl
 */
public class ApiUtil {

    private static final Log logger = LogFactory.getLog(ApiUtil.class);

    /**
     * 目标环境预置的第三方应用编码
     */
    private static final String APP_ID = "ricc";

    /**
     * 获取应用令牌接口
     */
    private static final String GET_APP_TOKEN_PATH = "/api/getAppToken.do";

    /**
     * 获取对外数据中心列表接口
     */
    private static final String GET_DATA_CENTERS_PATH = "/auth/getAllDatacenters.do";

    /**
     * 获取目标环境数据接口
     */
    private static final String GET_TARGET_DATA_PATH = "/kapi/openApi/dataCompare/getTargetData";

    /**
     * 获取目标环境数据接口（元数据日志等，RiccObtainDataApi）
     */
    private static final String OBTAIN_DATA_PATH = "/kapi/openApi/data/obtainData";

    /**
     * 用户登录接口
     */
    private static final String LOGIN_PATH = "/api/login.do";

    /**
     * 实施配置中心自定义WebAPI（RiccWebApi）
     */
    private static final String WEB_API_PATH = "/kapi/app/ricc/webapi";

    /**
     * 接收传输包的服务名称（ApiServiceFactory）
     */
    private static final String TRANSFER_API_NAME = "transfer";

    private static final String URL_END = "/";

    /**
     * 连接超时时间（毫秒）
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * 读取超时时间（毫秒）
     */
    private static final int SOCKET_TIMEOUT = 60000;

    private static final String ACCOUNT_ID = "accountId";

    private static final String TENANT_ID = "tenantId";

    private ApiUtil() {
    }

    /**
     * 获取目标环境的应用令牌（app_token），同时用于测试目标环境连接信息是否正确
     *
     * @param accountId 目标环境数据中心ID
     * @param url 目标环境地址
     * @param appSecret 第三方应用密钥
     * @return java.lang.String 应用令牌
     * @throws RiccBizException 连接失败、返回失败或未返回令牌时抛出
     */
    public static String getAppToken(String accountId, String url, String appSecret) {
        // The URL is normalized first, so a blank or malformed address fails before any request is
        // sent. Called on its own, this makes two requests: the data-center list and the token.
        String baseUrl = formatUrl(url);
        JSONObject param = new JSONObject();
        param.put("appId", APP_ID);
        param.put("appSecuret", appSecret);
        // The tenant is looked up in the target's data-center list, falling back to the local
        // tenant.
        param.put("tenantid", getDestTenantId(baseUrl, accountId));
        param.put(ACCOUNT_ID, accountId);
        param.put("language", RequestContext.get().getLang().toString());

        String response = doPost(baseUrl + GET_APP_TOKEN_PATH, param.toJSONString());
        JSONObject result = parseObject(response);
        // A false or missing status counts as failure. The target's message is reported, or the
        // raw response when there is no message.
        if (!result.getBooleanValue("status")) {
            String message = result.getString("message");
            throw new RiccBizException(String.format(ResManager.loadKDString("获取目标环境应用令牌失败：%s", "ApiUtil_0",
                    "sys-ricc-platform", new Object[0]), StringUtils.isEmpty(message) ? response : message));
        }
        JSONObject data = result.getJSONObject("data");
        // A successful status without data.app_token is still rejected.
        String appToken = data == null ? null : data.getString("app_token");
        if (StringUtils.isEmpty(appToken)) {
            throw new RiccBizException(String.format(ResManager.loadKDString("目标环境未返回应用令牌：%s", "ApiUtil_1",
                    "sys-ricc-platform", new Object[0]), response));
        }
        return appToken;
    }

    /**
     * 获取目标环境对外公开的数据中心列表
     *
     * @param url 目标环境地址
     * @return java.util.List 数据中心列表，每项含accountId、accountName
     * @throws RiccBizException 连接失败或返回内容无法解析时抛出
     */
    public static List<JSONObject> getDestDataCenterList(String url) {
        String response = getDestDataCenterStr(url);
        JSONArray dataCenters;
        List<JSONObject> dataCenterList;
        try {
            dataCenters = JSON.parseArray(response);
            // A null parse result is reported as a missing list. This exception is not caught
            // below, because that catch handles only parse and cast errors.
            if (dataCenters == null) {
                throw new RiccBizException(ResManager.loadKDString("目标环境未返回数据中心列表", "ApiUtil_2",
                        "sys-ricc-platform", new Object[0]));
            }
            dataCenterList = new ArrayList<>(dataCenters.size());
            for (int i = 0; i < dataCenters.size(); i++) {
                // An element that is not a JSON object ends up in the ClassCastException branch.
                dataCenterList.add(dataCenters.getJSONObject(i));
            }
        } catch (JSONException | ClassCastException e) {
            // The cause is kept and the raw response is shown, so a non-JSON reply can be
            // diagnosed.
            throw new RiccBizException(String.format(ResManager.loadKDString("目标环境返回的数据中心列表格式不正确：%s", "ApiUtil_3",
                    "sys-ricc-platform", new Object[0]), response), e);
        }
        return dataCenterList;
    }

    /**
     * 获取目标环境对外公开的数据中心列表原文
     *
     * @param url 目标环境地址
     * @return java.lang.String 接口返回的原始内容
     * @throws RiccBizException 连接失败时抛出
     */
    public static String getDestDataCenterStr(String url) {
        // Returns the raw body so that callers can parse or display it themselves.
        return doGet(formatUrl(url) + GET_DATA_CENTERS_PATH);
    }

    /**
     * 获取目标环境的数据（对比、预览等）：以目标数据中心用户登录目标环境，调用目标环境的数据获取接口
     *
     * @param params 接口参数
     * @param loginParams 目标环境登录参数：evnurl、appsecuret、accountId、targetdatacenteruser
     * @param bizType 业务类型（biz、meta、batchdatacompare、preview）
     * @return java.lang.String 接口返回内容（CustomApiResult的JSON：status、data、message、errorCode）
     * @throws RiccBizException 连接失败、获取令牌失败或登录失败时抛出
     */
    public static String getDestAccountData(Map<String, Object> params, Map<String, Object> loginParams, String bizType) {
        // loginParams must hold evnurl, accountId and appsecuret as strings, or the casts fail.
        // targetdatacenteruser is passed through as it is.
        String baseUrl = formatUrl((String) loginParams.get("evnurl"));
        String accessToken = getAccessToken(baseUrl, loginParams);
        // The body starts from the caller's params. bizType and lang are then set, replacing any
        // keys of the same name.
        JSONObject body = new JSONObject(params);
        body.put("bizType", bizType);
        body.put("lang", RequestContext.get().getLang().toString());
        // The access token goes in the query string, and the body is sent as JSON.
        return doPost(baseUrl + GET_TARGET_DATA_PATH + "?access_token=" + accessToken, body.toJSONString());
    }

    /**
     * 获取日志环境的元数据日志：以目标数据中心用户登录目标环境，调用目标环境的数据获取接口
     *
     * @param params 接口参数：metaIds（元数据id集合）
     * @param loginParams 目标环境登录参数：evnurl、appsecuret、accountId、targetdatacenteruser
     * @param bizType 业务类型（meta_log）
     * @return java.lang.String 接口返回内容（CustomApiResult的JSON：status、data为元数据日志、message、errorCode）
     * @throws RiccBizException 连接失败、获取令牌失败或登录失败时抛出
     */
    public static String getDestAccountMetaLogData(Map<String, Object> params, Map<String, Object> loginParams, String bizType) {
        // Uses the same login and body as getDestAccountData; only the endpoint differs.
        String baseUrl = formatUrl((String) loginParams.get("evnurl"));
        String accessToken = getAccessToken(baseUrl, loginParams);
        JSONObject body = new JSONObject(params);
        body.put("bizType", bizType);
        body.put("lang", RequestContext.get().getLang().toString());
        return doPost(baseUrl + OBTAIN_DATA_PATH + "?access_token=" + accessToken, body.toJSONString());
    }

    /**
     * 以目标数据中心用户登录目标环境（先获取应用令牌），返回访问令牌
     *
     * @param baseUrl 目标环境地址
     * @param loginParam 目标环境登录参数：appsecuret、accountId、targetdatacenteruser
     * @return java.lang.String 访问令牌（access_token）
     * @throws RiccBizException 获取令牌失败或登录失败时抛出
     */
    private static String getAccessToken(String baseUrl, Map<String, Object> loginParam) {
        String accountId = (String) loginParam.get(ACCOUNT_ID);
        // The app token must come first, because the login request carries it.
        String appToken = getAppToken(accountId, baseUrl, (String) loginParam.get("appsecuret"));
        JSONObject login = new JSONObject();
        login.put("user", loginParam.get("targetdatacenteruser"));
        login.put("apptoken", appToken);
        login.put("tenantid", getDestTenantId(baseUrl, accountId));
        login.put(ACCOUNT_ID, accountId);
        login.put("usertype", "Mobile");
        String response = doPost(baseUrl + LOGIN_PATH, login.toJSONString());
        JSONObject result = parseObject(response);
        JSONObject loginData = result.getJSONObject("data");
        String accessToken = loginData == null ? null : loginData.getString("access_token");
        // Login fails when status is false, and also when status is true but no access_token came
        // back.
        if (!result.getBooleanValue("status") || StringUtils.isEmpty(accessToken)) {
            String message = result.getString("message");
            // The user from loginParam and either the target's message or the raw response fill
            // the two placeholders.
            throw new RiccBizException(String.format(ResManager.loadKDString("目标环境用户“%1$s”登录失败：%2$s", "ApiUtil_10",
                    "sys-ricc-platform", new Object[0]), loginParam.get("targetdatacenteruser"),
                    StringUtils.isEmpty(message) ? response : message));
        }
        return accessToken;
    }

    /**
     * 在线传输：以目标数据中心用户登录目标环境，把传输包数据发送到目标环境的传输接口
     *
     * @param data 传输数据：data（传输包压缩文件的16进制串）、packetNumber、methodName（transfer、transferandsyn、onlysyn）
     * @param loginParam 目标环境登录参数：evnurl、appsecuret、accountId、targetdatacenteruser
     * @return java.lang.String 接口返回内容（ApiResult的JSON：success、data为传输状态、message为LogRecorder的JSON）
     * @throws RiccBizException 连接失败、获取令牌失败或登录失败时抛出
     */
    public static String transfer(Map<String, String> data, Map<String, Object> loginParam) {
        String baseUrl = formatUrl((String) loginParam.get("evnurl"));
        String accessToken = getAccessToken(baseUrl, loginParam);
        JSONObject body = new JSONObject();
        // Entries from data go in first, so apiName and lang replace any keys of the same name in
        // data.
        body.putAll(data);
        body.put("apiName", TRANSFER_API_NAME);
        body.put("lang", RequestContext.get().getLang().toString());
        return doPost(baseUrl + WEB_API_PATH + "?access_token=" + accessToken, body.toJSONString());
    }

    /**
     * 获取目标数据中心所属租户，目标环境未公开数据中心列表或找不到时取当前租户
     */
    private static String getDestTenantId(String baseUrl, String accountId) {
        try {
            // A RiccBizException while fetching or parsing the list is logged at info level and
            // falls through to the local tenant, so the caller does not fail at this step.
            for (JSONObject dataCenter : getDestDataCenterList(baseUrl)) {
                String tenantId = dataCenter.getString(TENANT_ID);
                // A center is used only when its accountId matches and it has a non-empty
                // tenantId.
                if (StringUtils.equals(accountId, dataCenter.getString(ACCOUNT_ID)) && StringUtils.isNotEmpty(tenantId)) {
                    return tenantId;
                }
            }
        } catch (RiccBizException e) {
            logger.info("ricc_getDestTenantId: " + e.getMessage());
        }
        return RequestContext.get().getTenantId();
    }

    /**
     * 校验地址并去掉首尾空格及末尾的“/”
     */
    private static String formatUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("目标环境地址为空，请先填写环境的连接地址", "ApiUtil_4",
                    "sys-ricc-platform", new Object[0]));
        }
        String baseUrl = url.trim();
        if (!StringUtils.isUrl(baseUrl)) {
            throw new RiccBizException(String.format(ResManager.loadKDString("目标环境地址格式不正确：%s", "ApiUtil_5",
                    "sys-ricc-platform", new Object[0]), baseUrl));
        }
        while (baseUrl.endsWith(URL_END)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    private static String doGet(String url) {
        return execute(new HttpGet(url));
    }

    private static String doPost(String url, String body) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return execute(post);
    }

    /**
     * 发送请求并返回响应内容，非200状态或连接异常时抛出RiccBizException
     */
    private static String execute(HttpRequestBase request) {
        String url = request.getURI().toString();
        // Connecting and waiting for a connection are each limited to 10 s, and reading to 60 s.
        // Each request builds and closes its own client, so connections are not reused.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
        request.setConfig(requestConfig);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, so a non-200 error can include what the
            // target returned.
            String content = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (statusCode != HttpStatus.SC_OK) {
                throw new RiccBizException(String.format(ResManager.loadKDString("请求目标环境失败，地址：%1$s，状态码：%2$s，返回：%3$s",
                        "ApiUtil_6", "sys-ricc-platform", new Object[0]), url, statusCode, content));
            }
            return content;
        } catch (IOException | IllegalArgumentException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("连接目标环境失败，地址：%1$s，原因：%2$s", "ApiUtil_7",
                    "sys-ricc-platform", new Object[0]), url, e.getMessage()), e);
        }
    }

    /**
     * 将接口返回内容解析为JSON对象
     */
    private static JSONObject parseObject(String response) {
        JSONObject result;
        try {
            result = JSON.parseObject(response);
        } catch (JSONException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("目标环境返回内容格式不正确：%s", "ApiUtil_8",
                    "sys-ricc-platform", new Object[0]), response), e);
        }
        // A null parse result is rejected, so callers can read fields without null checks.
        if (result == null) {
            throw new RiccBizException(ResManager.loadKDString("目标环境未返回内容", "ApiUtil_9", "sys-ricc-platform",
                    new Object[0]));
        }
        return result;
    }
}
