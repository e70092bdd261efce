/*
 * Maps the library's five levels onto one java.util.logging logger: error and fatal share SEVERE,
 * and fatal is marked only by a text prefix.
 */
package fm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging under the logger named "fm"; debug maps to FINE and fatal to
 * SEVERE. The format variants fill {0}-style placeholders as StringExtensions.format does.
 */
public class Log
{
    /**
     * Output and filtering follow whatever handlers and level are configured for this logger name.
     */
    private static final Logger logger = Logger.getLogger("fm");

    /**
     * False unless the logger's effective level is FINE or finer.
     */
    public static boolean getIsDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public static boolean getIsInfoEnabled()
    {
        return logger.isLoggable(Level.INFO);
    }

    public static boolean getIsWarnEnabled()
    {
        return logger.isLoggable(Level.WARNING);
    }

    public static boolean getIsErrorEnabled()
    {
        return logger.isLoggable(Level.SEVERE);
    }

    public static void debug(String message)
    {
        logger.log(Level.FINE, message);
    }

    public static void debug(String message, Throwable ex)
    {
        // The throwable goes into the log record with the message, for handlers to print.
        logger.log(Level.FINE, message, ex);
    }

    public static void debugFormat(String format, Object... args)
    {
        // Checking the level first skips the formatting work when the message would be dropped.
        if (getIsDebugEnabled())
        {
            debug(StringExtensions.format(format, args));
        }
    }

    /**
     * Plain calls hand the message to the logger, which drops it below its level.
     */
    public static void info(String message)
    {
        logger.log(Level.INFO, message);
    }

    public static void infoFormat(String format, Object... args)
    {
        if (getIsInfoEnabled())
        {
            info(StringExtensions.format(format, args));
        }
    }

    public static void warn(String message)
    {
        logger.log(Level.WARNING, message);
    }

    public static void warn(String message, Throwable ex)
    {
        logger.log(Level.WARNING, message, ex);
    }

    public static void warnFormat(String format, Object... args)
    {
        if (getIsWarnEnabled())
        {
            warn(StringExtensions.format(format, args));
        }
    }

    public static void error(String message)
    {
        logger.log(Level.SEVERE, message);
    }

    public static void error(String message, Throwable ex)
    {
        logger.log(Level.SEVERE, message, ex);
    }

    public static void errorFormat(String format, Object... args)
    {
        if (getIsErrorEnabled())
        {
            error(StringExtensions.format(format, args));
        }
    }

    public static void fatal(String message)
    {
        // Fatal records differ from errors only by this prefix, so the level checks cannot tell
        // them apart.
        logger.log(Level.SEVERE, "FATAL: " + message);
    }

    public static void fatal(String message, Throwable ex)
    {
        logger.log(Level.SEVERE, "FATAL: " + message, ex);
    }
}
