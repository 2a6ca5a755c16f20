/** Stand-in for the Kingdee Cosmic platform: the current request's user and org, from _context.json. */
package kd.bos.context;

import java.util.Map;

import kd.bos.algo.impl.Conv;
import kd.bos.orm.impl.EntityStore;

/** _context.json keys: userId, orgId, client, loginIP. */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    /**
     * Returns one shared instance for every thread, whereas the platform keeps a separate context
     * per request thread.
     */
    public static RequestContext get() {
        return INSTANCE;
    }

    public static RequestContext getOrCreate() {
        return INSTANCE;
    }

    private static Map<String, Object> values() {
        return EntityStore.get().context();
    }

    public long getOrgId() {
        Long v = Conv.toLong(values().get("orgId"));
        return v == null ? 0L : v;
    }

    public long getCurrUserId() {
        Long v = Conv.toLong(values().get("userId"));
        return v == null ? 0L : v;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getClient() {
        return Conv.toStr(values().get("client"));
    }

    public String getLoginIP() {
        return Conv.toStr(values().get("loginIP"));
    }
}
