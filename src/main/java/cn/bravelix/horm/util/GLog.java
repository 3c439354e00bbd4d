package cn.bravelix.horm.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's one logger; messages use slf4j's {} placeholders, and a trailing Throwable is
 * logged with its stack trace.
 */
public final class GLog {

    private static final Logger LOG = LoggerFactory.getLogger("cn.bravelix.horm");

    private GLog() {
    }

    public static void debug(String msg, Object... args) {
        LOG.debug(msg, args);
    }

    public static void info(String msg, Object... args) {
        LOG.info(msg, args);
    }

    public static void warn(String msg, Object... args) {
        LOG.warn(msg, args);
    }

    public static void error(String msg, Object... args) {
        LOG.error(msg, args);
    }

    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }
}
