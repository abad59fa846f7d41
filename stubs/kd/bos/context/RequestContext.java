// Stand-in for the host platform: who is signed in; the user id comes from the setting kflow.user.id.
package kd.bos.context;

import kd.bos.host.Settings;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return Settings.get("kflow.user.id", "1000001");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public Lang getLang() {
        return Lang.get();
    }

    public long getOrgId() {
        return 100000L;
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "localhost";
    }
}
