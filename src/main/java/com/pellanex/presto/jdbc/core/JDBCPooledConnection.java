/*
 * Represents one physical connection of a pool and hands out one logical handle to it at a time.
 * getConnection closes any earlier handle, then has PooledConnObjectHandler wrap the connection in
 * a new one. It passes itself so the handle can report back. The onHandle... callbacks turn those
 * reports into ConnectionEvent and StatementEvent objects for the registered listeners.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.exceptions.JDBCMessageKey;
import com.pellanex.presto.jdbc.common.PooledConnObjectHandler;
import com.pellanex.presto.jdbc.interfaces.*;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ExceptionType;

import javax.sql.*;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A pool's physical connection; it passes what its PooledConnObjectHandler handles report on to the listeners. */
public class JDBCPooledConnection implements PooledConnection, IPooledConnection {
    private final IJDBCConnection m_connection;
    /**
     * Copy-on-write lists let listeners be added or removed from other threads, or from inside a
     * callback, while events are being delivered. Each forEach walks a snapshot.
     */
    private final List<ConnectionEventListener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<StatementEventListener> m_statementListeners = new CopyOnWriteArrayList<>();
    /**
     * The handle last handed out, or null before the first getConnection.
     */
    private IConnectionHandle m_handle;

    public JDBCPooledConnection(IJDBCConnection connection) {
        m_connection = connection;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getDSIConnection().getConnectionLog());
        if (m_connection.isClosed()) {
            throw JDBCConnection.error(JDBCMessageKey.CONNECTION_CLOSED, ExceptionType.NON_TRANSIENT_CONNECTION);
        }
        if (null != m_handle) {
            m_handle.close(); // a new handle closes the last one
        }
        // Passing this makes the pooled connection the target of the handle's close and error
        // reports.
        m_handle = PooledConnObjectHandler.wrapConnection(m_connection, this);
        m_handle.open();
        return m_handle;
    }

    @Override public void close() throws SQLException { m_connection.close(); } // which logs
    @Override public void addConnectionEventListener(ConnectionEventListener l) { m_listeners.add(l); }
    @Override public void removeConnectionEventListener(ConnectionEventListener l) { m_listeners.remove(l); }
    @Override public void addStatementEventListener(StatementEventListener l) { m_statementListeners.add(l); }
    @Override public void removeStatementEventListener(StatementEventListener l) { m_statementListeners.remove(l); }
    /**
     * Each listener gets its own event object, with this pooled connection as the source.
     */
    @Override public void onHandleClose() { m_listeners.forEach(l -> l.connectionClosed(new ConnectionEvent(this))); }
    @Override public void onHandleError(SQLException e) { m_listeners.forEach(l -> l.connectionErrorOccurred(new ConnectionEvent(this, e))); }
    @Override public void onHandleStatementClose(IJDBCPreparedStatement s) { m_statementListeners.forEach(l -> l.statementClosed(new StatementEvent(this, s))); }
    @Override public void onHandleStatementError(IJDBCPreparedStatement s, SQLException e) { m_statementListeners.forEach(l -> l.statementErrorOccurred(new StatementEvent(this, s, e))); }
}
