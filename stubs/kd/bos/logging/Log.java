// Stand-in for the host platform: a log; errors and warnings go to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String message) {
    }

    public void info(String message) {
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }

    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }
}
