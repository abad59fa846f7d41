// Stand-in for the host platform: permissions; every permission is granted (1).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        return 1;
    }
}
