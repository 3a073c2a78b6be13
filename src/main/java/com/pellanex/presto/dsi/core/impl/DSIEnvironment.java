/*
 * Gives each environment a log by handing out the driver's own log, so an environment and the
 * driver that made it write to the same ILogger.
 */
package com.pellanex.presto.dsi.core.impl;

import com.pellanex.presto.dsi.core.interfaces.IDriver;
import com.pellanex.presto.dsi.core.interfaces.IEnvironment;
import com.pellanex.presto.support.ILogger;
import com.pellanex.presto.support.exceptions.ErrorException;

/** The base of a driver's environment. */
public abstract class DSIEnvironment implements IEnvironment {
    private final IDriver m_driver;

    protected DSIEnvironment(IDriver driver) throws ErrorException {
        m_driver = driver;
    }

    public ILogger getLog() {
        return m_driver.getDriverLog();
    }
}
