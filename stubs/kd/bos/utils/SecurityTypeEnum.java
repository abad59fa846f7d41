// Stand-in for the host platform: kinds of security log entries.
package kd.bos.utils;

public enum SecurityTypeEnum {
    OVERPERMISSION
}
