package com.pellanex.presto.support;

import java.util.logging.Level;

/** A log that the driver's objects write to. */
public interface ILogger {
    /** Writes a message at the given level. */
    void log(Level level, String message, Throwable cause);

    /** Whether messages of the given level are written. */
    boolean isEnabled(Level level);
}
