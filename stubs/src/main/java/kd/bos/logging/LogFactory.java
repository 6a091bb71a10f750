/* Stand-in for the platform's LogFactory: writes {}-formatted lines to standard error; a trailing throwable is printed. */
package kd.bos.logging;

import java.time.LocalDateTime;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                write("INFO", name, format, args);
            }

            @Override
            public void warn(String format, Object... args) {
                write("WARN", name, format, args);
            }

            @Override
            public void error(String format, Object... args) {
                write("ERROR", name, format, args);
            }
        };
    }

    private static void write(String level, String name, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        String text = String.valueOf(format);
        for (int at; (at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length; from = at + 2) {
            sb.append(text, from, at).append(args[argIndex++]);
        }
        sb.append(text.substring(from));
        System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + sb);
        if (args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
