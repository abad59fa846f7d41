// Stand-in for the host platform: the current ISV, from the setting kflow.isv.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;
import kd.bos.host.Settings;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(Settings.get("kflow.isv", "devisv"));
    }
}
