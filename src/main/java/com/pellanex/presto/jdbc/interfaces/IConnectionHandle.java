/*
 * Adds to the JDBC connection a way to open it and a way to close the physical connection behind a
 * pooled handle.
 */
package com.pellanex.presto.jdbc.interfaces;

import java.sql.SQLException;

/** A pooled connection's handle to its physical connection. */
public interface IConnectionHandle extends IJDBCConnection {
    void open() throws SQLException;

    /** Closes the physical connection. */
    void forceClose() throws SQLException;
}
