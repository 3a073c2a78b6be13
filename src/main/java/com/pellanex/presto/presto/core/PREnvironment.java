package com.pellanex.presto.presto.core;

import com.pellanex.presto.dsi.core.impl.DSIEnvironment;
import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ErrorException;

/**
 * A Presto Environment
 *
 */
public class PREnvironment extends DSIEnvironment {
    /**
     * Constructs a new PREnvironment for the given driver.
     *
     * @param driver The driver that created this PREnvironment.
     * @throws ErrorException
     */
    protected PREnvironment(PRDriver driver)
            throws ErrorException {
        super(driver);

        // This logs through the driver's log, which getDriverLog creates on first use.
        LogUtilities.logFunctionEntrance(driver.getDriverLog(), driver);
    }

    @Override
    public void close() {
        // This only logs; this override releases nothing.
        LogUtilities.logFunctionEntrance(getLog());
    }

    @Override
    public IConnection createConnection() throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog());

        // Each call returns a new PRConnection bound to this environment.
        return new PRConnection(this);
    }
}
