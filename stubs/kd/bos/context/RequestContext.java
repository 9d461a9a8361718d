// Stand-in for the host platform's API, not its code: the signed-in user and org; the example signs in (sign-in stand-in).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static void signIn(long userId, long orgId) {
        CURRENT.userId = userId;
        CURRENT.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
