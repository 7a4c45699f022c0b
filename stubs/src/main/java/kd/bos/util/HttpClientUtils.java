// Stand-in for the Kingdee platform's HTTP client helper: GET with query parameters and JSON POST, on Apache httpclient.
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /** GET url?params with the headers; the response body */
    public static String get(String url, Map<String, String> header, Map<String, String> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach(builder::addParameter);
            }
            return execute(new HttpGet(builder.build()), header);
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException("HTTP请求失败：" + url + "，" + e.getMessage());
        }
    }

    /** POST the body as application/json with the headers; the response body */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
        return execute(post, header);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header) throws IOException {
        if (header != null) {
            header.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + "：" + body);
            }
            return body;
        }
    }
}
