// Stand-in for the platform class kd.bos.logging.LogFactory: hands out Log instances backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    /** Log over a java.util.logging Logger; "{}" placeholders are filled in order. */
    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            log(Level.WARNING, msg);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, logger.getName(), null, msg, t);
            }
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Object[] params = args == null ? new Object[0] : args;
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while (used < params.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(params[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            // A throwable left over after the placeholders is logged with its stack trace.
            Throwable thrown = null;
            if (used < params.length && params[params.length - 1] instanceof Throwable) {
                thrown = (Throwable) params[params.length - 1];
            }
            // The logger's name (the plug-in class) is shown as the source.
            logger.logp(level, logger.getName(), null, sb.toString(), thrown);
        }
    }
}
