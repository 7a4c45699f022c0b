// Stand-in for the Kingdee platform's URL service; the stand-in host serves no web address yet.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    /** the address of the platform's web domain and context (http://host:port/ierp) */
    public static String getDomainContextUrl() {
        throw new UnsupportedOperationException("the host's web address is not in the stand-in");
    }
}
