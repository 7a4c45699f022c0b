// Stand-in for the Kingdee platform's request context: who runs the request, in which tenant and data centre.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile RequestContext main = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String tenantId = "ricc";
    private String accountId = "1";
    private Lang lang = Lang.zh_CN;
    private final String traceId = Long.toHexString(System.nanoTime());

    public static RequestContext getOrCreate() {
        return get();
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? main : ctx;
    }

    /** the context of this thread (a task thread gets its caller's); on the main thread the context of the run */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** a new context for the run: the preset administrator */
    public static void reset() {
        main = new RequestContext();
        CURRENT.remove();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
