// Stand-in for the host platform's LogFactory: logs to stderr, "{}" placeholders filled in order, a
// trailing Throwable printed with its message.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            // Debug messages are dropped in this stub, unlike the platform log, which writes them
            // whenever debug level is enabled.
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            // Only the throwable's toString is written here, with no stack trace, unlike the
            // platform log.
            @Override
            public void error(Throwable throwable) {
                write("ERROR", String.valueOf(throwable));
            }

            private void write(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        text.append(' ').append(arg);
                    }
                }
                System.err.println(level + " " + type.getSimpleName() + " - " + text);
            }
        };
    }
}
