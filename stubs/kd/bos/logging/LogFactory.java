/** Stand-in for the Kingdee Cosmic platform: loggers; they write to stderr only when -Dkd.log=true. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        final boolean on = Boolean.getBoolean("kd.log");
        return new Log() {
            private void write(String level, String msg, Object... args) {
                if (on) {
                    String s = String.valueOf(msg);
                    for (Object a : args) {
                        s = s.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                    }
                    System.err.println(level + " " + name + ": " + s);
                }
            }

            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void debug(String msg, Object... args) {
                write("DEBUG", msg, args);
            }

            public boolean isDebugEnabled() {
                return on;
            }
        };
    }
}
