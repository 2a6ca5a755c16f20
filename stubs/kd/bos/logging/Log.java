/** Stand-in for the Kingdee Cosmic platform: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void debug(String msg, Object... args);

    boolean isDebugEnabled();
}
