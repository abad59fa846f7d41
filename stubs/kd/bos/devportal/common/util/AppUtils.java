// Stand-in for the host platform: the application log; entries go to the stand-in's log.
package kd.bos.devportal.common.util;

import kd.bos.logging.LogFactory;

public class AppUtils {
    public static void addLog(String formId, String opName, String description) {
        LogFactory.getLog(AppUtils.class).info(formId + " " + opName + ": " + description);
    }
}
