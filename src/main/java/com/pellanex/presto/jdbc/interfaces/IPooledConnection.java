/*
 * Callbacks a pooled connection receives when its handle, or a prepared statement made from that
 * handle, closes or fails.
 */
package com.pellanex.presto.jdbc.interfaces;

import java.sql.SQLException;

/** A pooled connection told of what happens to its handle and the handle's prepared statements. */
public interface IPooledConnection {
    void onHandleClose();

    void onHandleError(SQLException e);

    void onHandleStatementClose(IJDBCPreparedStatement statement);

    void onHandleStatementError(IJDBCPreparedStatement statement, SQLException e);
}
