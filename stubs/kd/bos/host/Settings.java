// Stand-in for the host platform: the stand-in's settings, each a system property or, failing that,
// an environment variable (upper case, dots as underscores), or its default.
package kd.bos.host;

public final class Settings {
    private Settings() {
    }

    public static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }
}
