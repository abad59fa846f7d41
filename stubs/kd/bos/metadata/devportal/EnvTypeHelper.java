// Stand-in for the host platform: whether the platform is being deployed (setting kflow.deploying).
package kd.bos.metadata.devportal;

import kd.bos.host.Settings;

public class EnvTypeHelper {
    public static boolean isDeploying() {
        return Boolean.parseBoolean(Settings.get("kflow.deploying", "false"));
    }
}
