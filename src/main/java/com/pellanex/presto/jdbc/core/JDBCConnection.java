/*
 * Implements java.sql.Connection over a DSI IConnection; most calls go through checkOpen, then
 * through dsi, which turns an ErrorException into an SQLException. Transaction state rests on two
 * flags: m_autoCommit, which the caller sets, and m_inTransaction. This class sets m_inTransaction
 * itself, and the DSI connection also sets it through the ITransactionListener callbacks when SQL
 * begins or ends a transaction. Open statements are tracked in a set so that close can close them
 * before it ends the transaction and disconnects.
 */
package com.pellanex.presto.jdbc.core;

import com.pellanex.presto.dsi.core.interfaces.*;
import com.pellanex.presto.dsi.core.utilities.*;
import com.pellanex.presto.exceptions.*;
import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.jdbc.interfaces.IJDBCConnection;
import com.pellanex.presto.support.*;
import com.pellanex.presto.support.exceptions.*;

import java.sql.*;
import java.util.*;
import java.util.concurrent.*;

import static com.pellanex.presto.exceptions.JDBCMessageKey.*;
import static com.pellanex.presto.support.exceptions.ExceptionType.*;

/** The driver's Connection over a DSI connection; it keeps its open statements and whether a transaction is open. */
public class JDBCConnection implements IJDBCConnection, ITransactionListener {
    private final IConnection m_dsiConnection;
    private final String m_url;
    private final ILogger m_log;
    private final WarningListener m_warningListener = new WarningListener();
    /**
     * Concurrent so that statements can be added, removed and iterated from different threads; its
     * iterator tolerates removal during closeChildObjects.
     */
    private final Set<JDBCStatement> m_statements = ConcurrentHashMap.newKeySet();
    private volatile boolean m_isClosed;
    /**
     * Read and written only in synchronized methods.
     */
    private boolean m_autoCommit = true;
    /** The listener methods set it without the lock: the DSI connection calls them holding its own. */
    private volatile boolean m_inTransaction;

    public JDBCConnection(IConnection dsiConnection, String url) {
        m_dsiConnection = dsiConnection;
        m_url = url;
        m_log = dsiConnection.getConnectionLog();
        // Registering here means transaction SQL run through the DSI connection changes
        // m_inTransaction, which keeps commit and rollback in step with the server.
        dsiConnection.setTransactionListener(this);
    }

    @Override
    public Statement createStatement() throws SQLException {
        LogUtilities.logFunctionEntrance(m_log);
        checkOpen();
        // Tracked so that close can close it; removeStatement takes it out of the set.
        return add(new JDBCStatement(this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_log, sql);
        checkOpen();
        return add(new JDBCPreparedStatement(this, sql));
    }

    @Override
    public void close() throws SQLException {
        LogUtilities.logFunctionEntrance(m_log);
        // A second close does nothing, so the connection is never disconnected twice.
        if (m_isClosed) {
            return;
        }
        try {
            // Both steps run before m_isClosed is set, because endTransaction calls checkOpen; an
            // open transaction is rolled back, not committed.
            closeChildObjects();
            endTransaction(false);
        } catch (SQLException e) {
            // A failure is only logged, so the finally block still disconnects and closes the DSI
            // connection.
            LogUtilities.logError("Closing failed", e, m_log);
        } finally {
            m_isClosed = true;
            m_dsiConnection.disconnect();
            m_dsiConnection.close();
        }
    }

    @Override
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
        LogUtilities.logFunctionEntrance(m_log, autoCommit);
        // Switching auto-commit on commits any open transaction first, as JDBC requires.
        if (autoCommit) {
            endTransaction(true);
        }
        m_autoCommit = autoCommit;
        // Switching auto-commit off starts a transaction at once: setAutoCommit(false) with none
        // open calls beginTransaction and sets m_inTransaction.
        beginTransactionIfNeeded();
    }

    @Override public void commit() throws SQLException { LogUtilities.logFunctionEntrance(m_log); endTransaction(true); }
    @Override public void rollback() throws SQLException { LogUtilities.logFunctionEntrance(m_log); endTransaction(false); }

    private synchronized void endTransaction(boolean commit) throws SQLException {
        checkOpen();
        // With no open transaction neither DSI call is made, so commit or rollback then only
        // clears the flag.
        if (m_inTransaction && commit) {
            dsi(() -> { m_dsiConnection.commit(); return null; });
        } else if (m_inTransaction) {
            dsi(() -> { m_dsiConnection.rollback(); return null; });
        }
        m_inTransaction = false;
    }

    /** Begins a transaction when auto-commit is off and none is open; statements call it before they run. */
    synchronized void beginTransactionIfNeeded() throws SQLException {
        checkOpen();
        if (!m_autoCommit && !m_inTransaction) {
            // The flag is set only after the DSI call returns, so a failed begin leaves no
            // transaction recorded.
            dsi(() -> { m_dsiConnection.beginTransaction(); return null; });
            m_inTransaction = true;
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // Only the four JDBC isolation levels are accepted; TRANSACTION_NONE, which is 0, is
        // rejected.
        if (level != TRANSACTION_READ_UNCOMMITTED && level != TRANSACTION_READ_COMMITTED
                && level != TRANSACTION_REPEATABLE_READ && level != TRANSACTION_SERIALIZABLE) {
            throw error(INVALID_ISOLATION_LEVEL, NON_TRANSIENT, String.valueOf(level));
        }
        // Stored as a long; getTransactionIsolation reads the same key back with getInt.
        setProperty(26, Variant.TYPE_LONG, (long) level);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            m_dsiConnection.setClientInfoProperty(name, value);
        } catch (ErrorException e) {
            // The DSI method throws a ClientInfoException, which the converter maps to an
            // SQLClientInfoException, so the cast matches.
            throw (SQLClientInfoException) ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Stops at the first name that fails; the names set before it stay set.
        for (String name : properties.stringPropertyNames()) {
            setClientInfo(name, properties.getProperty(name));
        }
    }

    @Override
    public Properties getClientInfo() {
        Properties result = new Properties();
        // Properties cannot hold a null value, so properties with no value are left out.
        m_dsiConnection.getClientInfoProperties().values().stream().filter(data -> null != data.m_value)
                .forEach(data -> result.setProperty(data.m_name, data.m_value));
        return result;
    }

    @Override
    public void closeChildObjects() throws SQLException {
        // Because the set is concurrent, statements that leave it while this loop runs cause no
        // ConcurrentModificationException.
        for (JDBCStatement statement : m_statements) {
            statement.close();
        }
    }

    @Override public DatabaseMetaData getMetaData() throws SQLException { checkOpen(); return JDBCDatabaseMetaData.create(this); }
    /**
     * Reports false while a transaction is open even when auto-commit is on, for example after SQL
     * began one and notifyBeginTransaction ran.
     */
    @Override public synchronized boolean getAutoCommit() { return m_autoCommit && !m_inTransaction; }
    /**
     * With no stored value the level reads as TRANSACTION_READ_UNCOMMITTED.
     */
    @Override public int getTransactionIsolation() { Variant v = m_dsiConnection.getProperty(26); return null == v ? TRANSACTION_READ_UNCOMMITTED : v.getInt(); }
    @Override public void setReadOnly(boolean r) throws SQLException { checkOpen(); dsi(() -> { PropertyUtilities.setReadOnly(m_dsiConnection, r); return null; }); }
    @Override public boolean isReadOnly() { return PropertyUtilities.isReadOnly(m_dsiConnection); }
    @Override public void setCatalog(String catalog) throws SQLException { setProperty(22, Variant.TYPE_WSTRING, catalog); }
    @Override public String getCatalog() { return stringProperty(22); }
    @Override public void setSchema(String schema) throws SQLException { setProperty(1008, Variant.TYPE_WSTRING, schema); }
    @Override public String getSchema() { return stringProperty(1008); }
    @Override public String getClientInfo(String name) throws SQLException { checkOpen(); return dsi(() -> m_dsiConnection.getClientInfo(name)); }
    @Override public SQLWarning getWarnings() { return m_warningListener.getWarnings(); }
    @Override public void clearWarnings() { m_warningListener.clear(); }
    @Override public String nativeSQL(String sql) { return sql; }
    /**
     * The connection counts as valid when it is not closed here and the DSI connection still
     * reports itself alive.
     */
    @Override public boolean isValid(int timeout) { return !m_isClosed && m_dsiConnection.isAlive(); }
    @Override public boolean isClosed() { return m_isClosed; }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { return unwrap(this, iface); }
    @Override public boolean isWrapperFor(Class<?> iface) { return null != iface && iface.isInstance(this); }
    @Override public IConnection getDSIConnection() { return m_dsiConnection; }
    @Override public WarningListener getWarningListener() { return m_warningListener; }
    @Override public void notifyBeginTransaction() { m_inTransaction = true; }
    @Override public void notifyCommit() { m_inTransaction = false; }
    @Override public void notifyRollback() { m_inTransaction = false; }
    String getURL() { return m_url; }
    void removeStatement(JDBCStatement statement) { m_statements.remove(statement); }

    void checkOpen() throws SQLException {
        if (m_isClosed) {
            // Thrown as a connection-type error, which ExceptionConverter maps to
            // SQLNonTransientConnectionException.
            throw error(CONNECTION_CLOSED, NON_TRANSIENT_CONNECTION);
        }
    }

    String stringProperty(int key) {
        Variant value = m_dsiConnection.getProperty(key);
        return null == value ? null : value.getString();
    }

    private void setProperty(int key, int type, Object value) throws SQLException {
        checkOpen();
        dsi(() -> { m_dsiConnection.setProperty(key, new Variant(type, value)); return null; });
    }

    private <T extends JDBCStatement> T add(T statement) {
        m_statements.add(statement);
        return statement;
    }

    static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException {
        // A null interface shows as "null" in the message.
        if (null == iface || !iface.isInstance(wrapper)) {
            throw error(NOT_A_WRAPPER, NON_TRANSIENT, String.valueOf(iface));
        }
        return iface.cast(wrapper);
    }

    public static SQLException error(JDBCMessageKey key, ExceptionType type, String... params) {
        // No warning listener is passed; the error is only returned, and the caller throws it.
        return ExceptionConverter.getInstance().toSQLException(key, null, type, params);
    }

    public interface DsiCall<T> {
        T call() throws ErrorException;
    }

    /** The DSI call's result; its ErrorException becomes an SQLException. */
    public static <T> T dsi(DsiCall<T> call) throws SQLException {
        // DSI calls that have no result use a lambda that returns null, as commit does.
        try {
            return call.call();
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    static SQLException unsupported(String method) {
        return error(JDBCMessageKey.FEATURE_NOT_SUPPORTED, ExceptionType.FEATURE_NOT_SUPPORTED, method);
    }

    /** The error of the calling method, which the driver does not support. */
    static SQLException unsupported() {
        // Frame 0 is this method, so skip(1) reaches its caller; for example, getHoldability
        // yields an error that names getHoldability.
        return unsupported(StackWalker.getInstance().walk(f -> f.skip(1).findFirst().get().getMethodName()));
    }

    // Not supported:
    public Statement createStatement(int t, int c) throws SQLException { throw unsupported(); }
    public Statement createStatement(int t, int c, int h) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String s, int t, int c) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String s, int t, int c, int h) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String s, int k) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String s, int[] c) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String s, String[] c) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String s) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String s, int t, int c) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String s, int t, int c, int h) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> m) throws SQLException { throw unsupported(); }
    public void setHoldability(int h) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String n) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint s) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint s) throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String t, Object[] e) throws SQLException { throw unsupported(); }
    public Struct createStruct(String t, Object[] a) throws SQLException { throw unsupported(); }
    public void abort(Executor e) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor e, int m) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
