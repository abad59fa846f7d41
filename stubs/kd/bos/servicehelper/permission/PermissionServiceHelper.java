// Stand-in for the host platform: permissions; every permission is granted (1) but the permission
// items listed in the setting kflow.permission.denied (comma-separated), which are refused (0).
package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.host.Settings;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        return Arrays.asList(Settings.get("kflow.permission.denied", "").split(",")).contains(permItemId) ? 0 : 1;
    }
}
