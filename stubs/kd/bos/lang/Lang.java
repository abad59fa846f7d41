// Stand-in for the host platform: the current language (zh_CN).
package kd.bos.lang;

import java.util.Locale;

public class Lang {
    private static final Lang CURRENT = new Lang();

    public static Lang get() {
        return CURRENT;
    }

    public Locale getLocale() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    @Override
    public String toString() {
        return getLocale().toString();
    }
}
