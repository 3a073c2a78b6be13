/*
 * Declares the root DSI object: it makes environments, which in turn make connections, and it
 * holds the driver log and properties keyed by int.
 */
package com.pellanex.presto.dsi.core.interfaces;

import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.support.ILogger;
import com.pellanex.presto.support.exceptions.ErrorException;

/** A DSI driver: the root that creates environments. */
public interface IDriver {
    IEnvironment createEnvironment() throws ErrorException;

    ILogger getDriverLog();

    Variant getProperty(int key);
}
