/*
 * Declares the DSI level between driver and connection: it creates connections and can be closed.
 */
package com.pellanex.presto.dsi.core.interfaces;

import com.pellanex.presto.support.exceptions.ErrorException;

/** A DSI environment: it creates connections. */
public interface IEnvironment {
    IConnection createConnection() throws ErrorException;

    void close();
}
