/*
 * Helpers that write entries to an ILogger; each one does nothing when the log is null. Entrance
 * logging captures a stack trace, so it runs only when FINER is enabled.
 */
package com.pellanex.presto.support;

import java.util.Arrays;
import java.util.logging.Level;

/** Helpers that write the driver's usual log entries. */
public final class LogUtilities {
    private LogUtilities() {
    }

    /** Logs the entrance of the calling method with its arguments. */
    public static void logFunctionEntrance(ILogger log, Object... args) {
        if (null == log || !log.isEnabled(Level.FINER)) {
            return;
        }
        // Index 0 of the trace is this method, so index 1 is its caller. A call from f(1, "a")
        // logs "Cls.f[1, a]".
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        log.log(Level.FINER, caller.getClassName() + "." + caller.getMethodName()
                + (0 == args.length ? "()" : Arrays.deepToString(args)), null);
    }

    public static void logInfo(String message, ILogger log) {
        if (null != log) {
            log.log(Level.INFO, message, null);
        }
    }

    public static void logError(String message, Throwable cause, ILogger log) {
        if (null != log) {
            log.log(Level.SEVERE, message, cause);
        }
    }
}
