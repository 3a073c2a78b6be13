/*
 * Passes ILogger calls straight to a java.util.logging Logger of the given name. That library
 * returns one Logger per name, so DSILoggers made with the same name share levels and handlers.
 */
package com.pellanex.presto.dsi.core.impl;

import com.pellanex.presto.support.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** An ILogger over java.util.logging, named after its owner. */
public class DSILogger implements ILogger {
    private final Logger m_logger;

    public DSILogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    @Override
    public void log(Level level, String message, Throwable cause) {
        m_logger.log(level, message, cause);
    }

    @Override
    public boolean isEnabled(Level level) {
        return m_logger.isLoggable(level);
    }
}
