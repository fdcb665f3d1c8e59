// Stand-in for the platform class kd.bos.logging.Log: the logger the plug-ins write to ("{}" placeholders).
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
