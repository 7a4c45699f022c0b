// Stand-in for the Kingdee platform's log factory: errors and warnings go to standard error, the rest only with -Dricc.log=debug.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        final boolean debug = "debug".equals(System.getProperty("ricc.log"));
        return new Log() {
            private void print(String level, String msg, Object[] args, boolean always) {
                if (always || debug) {
                    String text = msg;
                    for (Object arg : args) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    System.err.println("[" + level + "] " + name + ": " + text);
                }
            }

            @Override
            public void info(String msg, Object... args) {
                print("INFO", msg, args, false);
            }

            @Override
            public void warn(String msg, Object... args) {
                print("WARN", msg, args, true);
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args, true);
            }

            // Both error overloads that take a throwable print only its toString text with no
            // stack trace, whereas the platform's log records the stack trace.
            @Override
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e), new Object[0], true);
            }

            @Override
            public void error(String msg, Throwable e) {
                print("ERROR", msg + " " + e, new Object[0], true);
            }
        };
    }
}
