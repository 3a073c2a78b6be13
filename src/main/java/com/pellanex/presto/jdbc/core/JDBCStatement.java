/*
 * Runs SQL through a DSI statement and exposes the rows it returns. Every execution goes through
 * run, which closes the previous result set, clears warnings, begins a transaction when needed,
 * executes, and records either a result set or an update count. query and update then check that
 * the outcome fits the calling method. Result sets are hostView proxies over the DSI CachedRowSet,
 * and detachResultSet lets a caller keep one past the statement. The result set and update count
 * are guarded by this object's monitor, while the closed flag is volatile.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.dsi.core.interfaces.IStatement;
import com.pellanex.presto.exceptions.JDBCMessageKey;
import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.jdbc.interfaces.IJDBCStatement;
import com.pellanex.presto.support.*;
import com.pellanex.presto.support.exceptions.ExceptionType;

import javax.sql.rowset.CachedRowSet;
import java.lang.reflect.*;
import java.sql.*;
import java.util.List;

import static com.pellanex.presto.exceptions.JDBCMessageKey.*;
import static com.pellanex.presto.jdbc.core.JDBCConnection.*;

/** The driver's Statement over a DSI statement; a query's rows are the DSI statement's CachedRowSet, seen through hostView. */
public class JDBCStatement implements IJDBCStatement {
    protected final JDBCConnection m_connection;
    protected final IStatement m_dsiStatement;
    protected final ILogger m_log;
    private final WarningListener m_warningListener = new WarningListener();
    /**
     * Volatile so that checkOpen and isClosed see a close from another thread without taking the
     * lock a running query holds.
     */
    private volatile boolean m_isClosed;
    private ResultSet m_resultSet;
    /**
     * Stays -1 until an execution returns no rows, and returns to -1 whenever one does.
     */
    private int m_updateCount = -1;

    JDBCStatement(JDBCConnection connection) throws SQLException {
        m_connection = connection;
        m_log = connection.getDSIConnection().getConnectionLog();
        m_dsiStatement = dsi(() -> connection.getDSIConnection().createStatement());
    }

    @Override public boolean execute(String sql) throws SQLException { LogUtilities.logFunctionEntrance(m_log, sql); return run(sql, null); }
    @Override public ResultSet executeQuery(String sql) throws SQLException { LogUtilities.logFunctionEntrance(m_log, sql); return query(run(sql, null)); }
    @Override public int executeUpdate(String sql) throws SQLException { LogUtilities.logFunctionEntrance(m_log, sql); return update(run(sql, null)); }

    /** Runs the SQL, first beginning a transaction if auto-commit is off; true when it returned rows. */
    protected synchronized boolean run(String sql, List<String> parameters) throws SQLException {
        checkOpen();
        closeResultSet();
        m_warningListener.clear();
        m_connection.beginTransactionIfNeeded();
        // Warnings go to the just-cleared listener, so getWarnings reports only the latest run.
        boolean rows = dsi(() -> m_dsiStatement.execute(sql, parameters, m_warningListener));
        m_resultSet = rows ? hostView(m_dsiStatement.getResultSet()) : null;
        // The DSI count is a long and is narrowed to int here.
        m_updateCount = rows ? -1 : (int) m_dsiStatement.getUpdateCount();
        return rows;
    }

    protected ResultSet query(boolean rows) throws SQLException {
        // The SQL has already run when this throws; the error only reports that executeQuery got
        // no rows.
        if (!rows) {
            throw error(NO_RESULT_SET);
        }
        return m_resultSet;
    }

    protected int update(boolean rows) throws SQLException {
        // The unwanted result set is closed first so it does not stay open on the statement.
        if (rows) {
            closeResultSet();
            throw error(RESULT_SET_RETURNED);
        }
        return m_updateCount;
    }

    /** The rows for a JDBC host: isClosed() answers, next() stays false at the end, getStatement() is null once detached. */
    private ResultSet hostView(CachedRowSet rows) {
        // Element 0 records that close was called and element 1 that next reached the end. Arrays
        // let the lambda change them.
        boolean[] closedAndEnded = new boolean[2];
        return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isClosed": return closedAndEnded[0];
                // Once detached or replaced by a later run, the proxy is no longer the current
                // result set and reports no statement.
                case "getStatement": return getResultSet() == proxy ? this : null;
                // The first false from the row set sets the end flag. Later calls return false
                // without moving the underlying cursor.
                case "next": return !closedAndEnded[1] && !(closedAndEnded[1] = !rows.next());
                // After the flag is set, control leaves the switch and the close is also passed on
                // to the row set.
                case "close": closedAndEnded[0] = true;
            }
            try {
                return method.invoke(rows, args);
            } catch (InvocationTargetException e) {
                // Unwrapping the reflective wrapper makes callers see the row set's own exception.
                throw e.getCause();
            }
        });
    }

    /** Hands over the current result set, which this statement then no longer closes. */
    synchronized ResultSet detachResultSet() {
        // Clearing the field means closeResultSet, getResultSet and the getStatement check no
        // longer see this result set.
        ResultSet resultSet = m_resultSet;
        m_resultSet = null;
        return resultSet;
    }

    @Override
    public void cancel() throws SQLException {
        LogUtilities.logFunctionEntrance(m_log);
        checkOpen();
        m_dsiStatement.cancel();
    }

    @Override
    public void close() throws SQLException {
        LogUtilities.logFunctionEntrance(m_log);
        if (m_isClosed) {
            return;
        }
        // Set before any cleanup, so concurrent calls fail checkOpen and a second close returns
        // early.
        m_isClosed = true;
        m_connection.removeStatement(this);
        m_dsiStatement.close(); // with CancelOnClose this cancels a running query, which ends run()
        // The lock is taken only here, so the DSI close above can proceed while run holds it. This
        // block then waits for run to finish before closing its result set.
        synchronized (this) {
            closeResultSet();
        }
    }

    /**
     * Each execution yields a single result, so this always closes the current one and answers
     * false.
     */
    @Override public synchronized boolean getMoreResults() throws SQLException { checkOpen(); closeResultSet(); m_updateCount = -1; return false; }
    @Override public synchronized ResultSet getResultSet() { return m_resultSet; }
    @Override public synchronized int getUpdateCount() { return m_updateCount; }
    @Override public boolean isClosed() { return m_isClosed; }
    @Override public SQLWarning getWarnings() { return m_warningListener.getWarnings(); }
    @Override public void clearWarnings() { m_warningListener.clear(); }
    @Override public WarningListener getWarningListener() { return m_warningListener; }
    @Override public Connection getConnection() { return m_connection; }
    // Accepted without effect:
    @Override public int getFetchSize() { return 0; }
    @Override public void setFetchSize(int n) { }
    @Override public int getMaxRows() { return 0; }
    @Override public void setMaxRows(int n) { }
    @Override public int getQueryTimeout() { return 0; }
    @Override public void setQueryTimeout(int n) { }
    @Override public void setEscapeProcessing(boolean b) { }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { return JDBCConnection.unwrap(this, iface); }
    @Override public boolean isWrapperFor(Class<?> iface) { return null != iface && iface.isInstance(this); }

    protected void checkOpen() throws SQLException {
        if (m_isClosed) {
            throw error(STATEMENT_CLOSED);
        }
    }

    protected static SQLException error(JDBCMessageKey key, String... params) {
        return JDBCConnection.error(key, ExceptionType.NON_TRANSIENT, params);
    }

    private void closeResultSet() throws SQLException {
        if (null != m_resultSet) {
            // The field is cleared before close is called, so it is null even if close throws.
            detachResultSet().close();
        }
    }

    // Not supported:
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int m) throws SQLException { throw unsupported(); }
    public void setCursorName(String n) throws SQLException { throw unsupported(); }
    public void setFetchDirection(int d) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
    public int getResultSetType() throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public void addBatch(String s) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public boolean getMoreResults(int c) throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public int executeUpdate(String s, int k) throws SQLException { throw unsupported(); }
    public int executeUpdate(String s, int[] c) throws SQLException { throw unsupported(); }
    public int executeUpdate(String s, String[] c) throws SQLException { throw unsupported(); }
    public boolean execute(String s, int k) throws SQLException { throw unsupported(); }
    public boolean execute(String s, int[] c) throws SQLException { throw unsupported(); }
    public boolean execute(String s, String[] c) throws SQLException { throw unsupported(); }
    public void setPoolable(boolean p) throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
}
