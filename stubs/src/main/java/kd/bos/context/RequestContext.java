/* Stand-in for the platform's RequestContext: the tenant and user of the current thread, set by the host per request. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext defaultContext = new RequestContext("", 0L);
    private final String tenantId;
    private final long userId;

    public RequestContext(String tenantId, long userId) {
        this.tenantId = tenantId;
        this.userId = userId;
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? defaultContext : ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static void setDefault(RequestContext ctx) {
        defaultContext = ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getTenantId() {
        return tenantId;
    }
}
