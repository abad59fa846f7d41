// Stand-in for the host platform: the security log; entries go to the stand-in's log.
package kd.bos.utils;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.LogFactory;

public class LogPrintUtil {
    public static void writeLog(SecurityTypeEnum type, AppLogInfo info) {
        LogFactory.getLog(LogPrintUtil.class).warn(type + " " + info);
    }
}
