// Stand-in for the Kingdee platform's URL service: the host's web address is the system property ricc.url.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    /** the address of the platform's web domain and context (http://host:port/ierp) */
    public static String getDomainContextUrl() {
        // 替身主机的网址：系统属性 ricc.url
        return System.getProperty("ricc.url", "http://127.0.0.1:8080/ierp");
    }
}
