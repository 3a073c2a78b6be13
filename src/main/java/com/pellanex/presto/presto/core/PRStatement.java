/*
 * Wraps a PRConnection as a DSI statement. Each execute runs a fresh PRQueryExecutor, which
 * registers itself here, so the result set, the update count and cancel all refer to the latest
 * run.
 */
package com.pellanex.presto.presto.core;

import com.pellanex.presto.dsi.core.interfaces.IStatement;
import com.pellanex.presto.jdbc.common.WarningListener;
import com.pellanex.presto.presto.dataengine.PRQueryExecutor;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ErrorException;

import javax.sql.rowset.CachedRowSet;
import java.util.List;

/** A statement of a PRConnection; it knows the query it runs, so that the query can be canceled. */
public class PRStatement implements IStatement {
    private final PRConnection m_connection;

    /**
     * Volatile because cancel may come from another thread while execute is running; null until
     * the first execute.
     */
    private volatile PRQueryExecutor m_executor;

    public PRStatement(PRConnection connection) {
        m_connection = connection;
    }

    public PRConnection getParentConnection() {
        return m_connection;
    }

    @Override
    public boolean execute(String sql, List<String> parameters, WarningListener warnings) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), sql);
        // The executor calls setExecutor before its first request, so cancel can reach it while
        // this call is still blocked.
        return new PRQueryExecutor(this, sql, true).execute(parameters, warnings);
    }

    @Override
    public CachedRowSet getResultSet() {
        PRQueryExecutor executor = m_executor;
        // Read once into a local so that a concurrent setExecutor cannot swap it between the null
        // check and the call.
        return null == executor ? null : executor.getResultSet();
    }

    @Override
    public long getUpdateCount() {
        PRQueryExecutor executor = m_executor;
        // -1 before any statement has run, the same value the executor keeps for a result set.
        return null == executor ? -1 : executor.getUpdateCount();
    }

    /** Called by an executor when it starts to run this statement's query. */
    public void setExecutor(PRQueryExecutor executor) {
        m_executor = executor;
    }

    /** Sends DELETE to the running query, if any. */
    @Override
    public void cancel() {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        PRQueryExecutor executor = m_executor;
        if (null != executor) {
            executor.cancel();
        }
    }

    /** Cancels the running query when CancelOnClose is set. */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        if (m_connection.getSettings().m_cancelOnClose) {
            cancel();
        }
    }
}
