/*
 * Extends java.sql.Connection with the underlying DSI connection, a warning listener, and closing
 * of child objects while the connection itself stays open.
 */
package com.pellanex.presto.jdbc.interfaces;

import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.jdbc.common.WarningListener;

import java.sql.Connection;
import java.sql.SQLException;

/** The driver's java.sql.Connection; it redeclares no java.sql method. */
public interface IJDBCConnection extends Connection {
    IConnection getDSIConnection();

    /** Closes the connection's statements and result sets but not the connection. */
    void closeChildObjects() throws SQLException;

    WarningListener getWarningListener();
}
