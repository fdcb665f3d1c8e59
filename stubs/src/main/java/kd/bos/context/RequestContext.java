// Stand-in for the platform class kd.bos.context.RequestContext: the current user, org, language and session, held in memory.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    // One context for the whole JVM; a driver or test sets the user and org it acts as.
    private static volatile RequestContext current = new RequestContext();

    private volatile long currUserId;
    private volatile long orgId;
    private volatile String userName = "";
    private volatile String tenantId = "";
    private volatile Lang lang = Lang.zh_CN;
    private volatile String globalSessionId = UUID.randomUUID().toString();
    private volatile String clientFullContextPath = "http://127.0.0.1:8080/app";

    public static RequestContext get() {
        return current;
    }

    /** Replaces the current context, e.g. with a fresh one between tests. */
    public static void set(RequestContext context) {
        current = context == null ? new RequestContext() : context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
